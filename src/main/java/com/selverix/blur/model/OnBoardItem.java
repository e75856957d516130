/*
 * Mutable holder of an int image ID and two strings, title and description, with plain getters and
 * setters. The fields are also public, so both routes read and write the same values.
 */
package com.selverix.blur.model;

public class OnBoardItem {

  public int imageID;

  public String title;

  public String description;


  public String getDescription() {
    return this.description;
  }

  public int getImageID() {
    return this.imageID;
  }

  public String getTitle() {
    return this.title;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setImageID(int imageID) {
    this.imageID = imageID;
  }

  public void setTitle(String title) {
    this.title = title;
  }
}
