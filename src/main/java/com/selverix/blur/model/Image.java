/*
 * Holds one image search result in public fields: names and URLs as strings, pixel width and
 * height as ints, a nested Thumbnail, and IDs and tokens. toString prints every field in a fixed
 * order.
 */
package com.selverix.blur.model;

public class Image {

  public String name;

  public String webSearchUrl;

  public String thumbnailUrl;

  public String datePublished;

  public String contentUrl;

  public String hostPageUrl;

  public String hostPageDisplayUrl;

  /**
   * Width and height stay 0 when never set.
   */
  public int width;

  public int height;

  public String contentSize;

  public String encodingFormat;

  public Thumbnail thumbnail;

  public String imageInsightsToken;

  public String imageId;

  public String accentColor;

 

  @Override
	public String toString() {
		return "Image [name=" + name + ", contentUrl=" + contentUrl + ", width=" + width + ", height=" + height
				+ ", contentSize=" + contentSize + ", thumbnailUrl=" + thumbnailUrl + ", thumbnail=" + thumbnail
				+ ", encodingFormat=" + encodingFormat
				+ ", webSearchUrl=" + webSearchUrl + ", datePublished=" + datePublished + ", hostPageUrl=" + hostPageUrl
				+ ", hostPageDisplayUrl=" + hostPageDisplayUrl + ", imageInsightsToken=" + imageInsightsToken
				+ ", imageId=" + imageId + ", accentColor=" + accentColor + "]";
	}

}
