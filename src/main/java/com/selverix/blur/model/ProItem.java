/*
 * Holds two int values, image ID and title, which the constructor sets together. Both can be read
 * or replaced through the public fields or the accessors.
 */
package com.selverix.blur.model;

public class ProItem {

  public int imageID;

  public int title;


  public ProItem(int imageID, int title) {
    this.imageID = imageID;
    this.title = title;
  }

  public int getImageID() {
    return imageID;
  }

  public int getTitle() {
    return title;
  }

  public void setImageID(int imageID) {
    this.imageID = imageID;
  }

  public void setTitle(int title) {
    this.title = title;
  }
}
