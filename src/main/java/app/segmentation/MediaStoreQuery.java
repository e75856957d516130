package app.segmentation;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for querying media store and grouping result for gallery
 *
 *
 */


public class MediaStoreQuery {


    /**
     * Index of the next cursor row to read; each call reads from here and moves it to the end of
     * the page.
     */
    public int offset = 0; // offset denoting position of the cursor. Specific offset after user scrolls down the gallery
    /**
     * Rows taken so far; compared with the cursor count to detect that nothing new is left.
     */
    public int total = 0; // amount of items returned from media store so far

    // loading is finished when the total so far equals media store provided total
    // means media store provided no new data and loader task at gallery end
    public volatile boolean finished = false;

    // means loading is occupied
    public volatile boolean loading = false;

    // constant determining amount of images loaded per query
    private static final byte imagesPerPage = 40;



    /**
     * Returns up to 40 content URI strings, newest first, starting at offset; null for a null
     * context, and an empty list when finished or on failure. The whole query runs on every call
     * and paging is done by cursor position. With a directory, only files directly inside it are
     * kept: the second pattern drops paths with a further folder level below it.
     */
    public List queryImages(Context cont, File specificDir) {
        if (cont == null) return null;

        try {

            List uris = new ArrayList(imagesPerPage);

            String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
            Cursor mCursor = null;

            // check if user list images for the whole storage, means no specific directory
            if (specificDir == null) {
                mCursor = cont.getContentResolver()
                        .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection,
                                null,
                                null,
                                MediaStore.Images.Media.DATE_ADDED + " DESC");
            } else {
                // user listing images for some directory, use directory as filter for images

                // directory as wildcard filter
                String dirFilter = "%" + specificDir + "%";
                // nested folder wildcard filter
                String dirNestedFilter = "%" + specificDir + "/%/%";
                // sql  query
                String selection = "_data LIKE ? AND _data NOT LIKE ? ";

                // populate sql query
                mCursor = cont.getContentResolver()
                        .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection,
                                selection,
                                new String[]{dirFilter, dirNestedFilter},
                                MediaStore.Images.Media.DATE_ADDED + " DESC");
            }


            if (mCursor != null) {
                // Once finished, every later call returns an empty list.
                if (finished) {
                    mCursor.close();
                    return uris; // media store provided nothing or nothing new
                }

                // finished becomes true when earlier calls already took all rows, e.g. total 100
                // and size 100; this call then reads no rows since offset equals size.
                int size = mCursor.getCount();

                // set finished if no new data to load
                finished = total == size;

                // Clamped to the row count, e.g. offset 80 with 100 rows reads rows 80 to 99.
                int limit = offset + imagesPerPage;
                if (limit > mCursor.getCount()){
                    limit = mCursor.getCount();
                }

                for (int i = offset; i < limit; i++) {

                    mCursor.moveToPosition(i);

                    long imageId = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));

                    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);

                    // Rows that give no usable URI are skipped, so a page can hold fewer than 40
                    // entries.
                    if (uri == null || Uri.EMPTY.equals(uri)) continue;

                    uris.add(uri.toString());
                }

                // limit is exclusive of cursor entry
                offset = limit;

                // remember how much was taken from media store in the process
                if(imagesPerPage <= size && total < size){
                    // At most 40 rows remain, so total jumps to size, e.g. total 80 and size 100
                    // gives 100. When size is below 40 or total already reached it, total is set
                    // to size.
                    if(size - total <= imagesPerPage) total = size;
                    else total += imagesPerPage;
                }else total = size;

                mCursor.close();
            }

            return uris;
        }catch (Exception e){
            // Any failure is reported here and an empty list returned.
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }

        return new ArrayList();
    }


    /**
     * Combines sequential images into groups
     * @return groups of sequential images
     */
    public List groupImages(Context context){

        // Cuts one page into groups of eight in order, e.g. 20 URIs give groups of 8, 8 and 4.
        // Passing null as directory lists the whole storage.
        List groups = new ArrayList(2);

        ImageGroup group = new ImageGroup();

        for (String uri : (List<String>) queryImages(context, null)){
            group.addPath(uri);
            if (group.getCount() == 8){
                groups.add(group);
                group = new ImageGroup();
            }
        }

        // The last partial group is kept; an empty one is not.
        if (!group.isEmpty()) groups.add(group);

        return groups;
    }


    /**
     * @return gallery loading state (whether it's finished loading or not)
     */
    public boolean isFinished() {
        return finished;
    }


    /**
     * @return data loading state (whether it's occupied or not)
     */
    public boolean isLoading() {
        return loading;
    }


    /**
     * Sets data loading state
     * @param loading denotes whether data loading is occupied
     *
     */
    public void setLoading(boolean loading) {
        // loading is volatile, so a value set on one thread is seen by the others.
        this.loading = loading;
    }
}
