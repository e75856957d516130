package com.selverix.blur.model;

/**
 * Size of a Bing result's thumbnail.
 */
public class Thumbnail {

  public int width;

  public int height;

 

  @Override
	public String toString() {
		return "Thumbnail [width=" + width + ", height=" + height + "]";
	}

}
