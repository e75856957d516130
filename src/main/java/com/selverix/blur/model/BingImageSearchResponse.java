/*
 * Holds an image search response in public fields: a list of Image results, a type string, an
 * Instrumentation object and a list of errors. toString prints all four.
 */
package com.selverix.blur.model;

import java.util.List;

public class BingImageSearchResponse {

  public List<Image> value;

  public String _type;

  public Instrumentation instrumentation;

  public List<Error> errors;

 

  @Override
	public String toString() {
		return "BingImageSearchResponse [value=" + value + ", _type=" + _type + ", instrumentation=" + instrumentation
				+ ", errors=" + errors + "]";
	}

}
