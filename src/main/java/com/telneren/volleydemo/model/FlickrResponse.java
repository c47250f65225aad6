/*
 * Data model pairing a response id with a list of FlickrImage items returned by getPhotos.
 */
package com.telneren.volleydemo.model;

import java.util.List;

public class FlickrResponse {
	
	public String id;
	List<FlickrImage> photo;
	
	public List<FlickrImage> getPhotos()
	{
		return photo;
	}

}
