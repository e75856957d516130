/*
 * Holds one ping URL string, and toString prints it.
 */
package com.selverix.blur.model;

public class Instrumentation {

  public String pageLoadPingUrl;

 

  @Override
	public String toString() {
		return "Instrumentation [pageLoadPingUrl=" + pageLoadPingUrl + "]";
	}

}
