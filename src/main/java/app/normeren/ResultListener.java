/*
 * Callback through which TopQueriesLoadTask hands over its response, which may be null, together
 * with the activity.
 */
package app.normeren;

import com.selverix.blur.GalleryActivity;
import com.selverix.blur.model.TopQueriesResponse;

public interface ResultListener {
    void onResult(TopQueriesResponse response, GalleryActivity activity);
}
