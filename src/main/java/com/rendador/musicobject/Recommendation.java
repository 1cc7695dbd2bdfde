/*
 * Extends RecommendationDTO with a get/set pair for a list of RecoAlternate objects.
 */
package com.rendador.musicobject;

import com.rendador.musicobject.dto.RecommendationDTO;

import java.util.ArrayList;

public interface Recommendation extends RecommendationDTO {
	public ArrayList<RecoAlternate> getAlternates();

	public void setAlternates(ArrayList<RecoAlternate> alternates);
}
