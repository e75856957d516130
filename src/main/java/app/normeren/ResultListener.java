package app.normeren;

import com.selverix.blur.GalleryActivity;
import com.selverix.blur.model.NormeRenResponse;

/**
 * response is null on any failure, and activity is null if it was collected.
 */
public interface ResultListener {
    void onResult(NormeRenResponse response, GalleryActivity activity);
}
