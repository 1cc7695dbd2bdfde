/*
 * Extends WishlistDTO with a get/set pair linking a GlobalSong.
 */
package com.rendador.musicobject;

import com.rendador.musicobject.dto.WishlistDTO;

public interface Wishlist extends WishlistDTO {

	public GlobalSong getGlobalSong();

	public void setGlobalSong(GlobalSong globalSong);

}
