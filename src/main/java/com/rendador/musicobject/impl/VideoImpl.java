/*
 * Video object, built empty or from a ResultSet row; every field comes from VideoDTOImpl.
 */
package com.rendador.musicobject.impl;

import com.rendador.musicobject.Video;
import com.rendador.musicobject.dto.impl.VideoDTOImpl;

import java.sql.ResultSet;

public class VideoImpl extends VideoDTOImpl implements Video
{
	public VideoImpl( ResultSet rs ) {
		super(rs);
	}
	
	public VideoImpl() {
		super();
	}

}
