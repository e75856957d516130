package com.selverix.blur.model;

import java.util.List;

/**
 * The top query tags served by the search server ({@code {"queries": [...]}}), also the format of
 * the top_queries cache files.
 */
public class TopQueriesResponse {

  public List<String> queries;

  public List<String> getQueries() {
    return queries;
  }

  @Override
	public String toString() {
		return "TopQueriesResponse [queries=" + queries + "]";
	}

}
