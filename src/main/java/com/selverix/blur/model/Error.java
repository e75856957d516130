package com.selverix.blur.model;

/**
 * One entry of a Bing-shaped response's errors list.
 */
public class Error {

  public String code;

  public String message;

 

  @Override
	public String toString() {
		return "Error [code=" + code + ", message=" + message + "]";
	}

}
