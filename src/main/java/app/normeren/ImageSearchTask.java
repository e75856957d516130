/*
 * Runs one image search off the main thread and shows the outcome on the gallery screen. runSearch
 * first updates the user's search allowance. It then tries a JSON file cached under search_cache
 * for the same query, and only after that asks BingImageSearchClient, storing any non-empty
 * successful reply back to that file. Results are split into groups of at most eight images for
 * showResults; on failure it returns null and leaves a code in errorCode, which showResults reads
 * to pick the screen state. The activity is held weakly, so it is checked again before use.
 */
package app.normeren;

import android.os.AsyncTask;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.selverix.blur.GalleryActivity;
import com.selverix.blur.R;
import com.selverix.blur.application.AdsManager;
import com.selverix.blur.application.RemoteConfigManager;
import com.selverix.blur.model.BingImageSearchResponse;
import com.selverix.blur.model.Image;
import com.selverix.blur.model.TopQueriesResponse;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.util.AnalyticsLogger;
import app.util.FileUtils;

public class ImageSearchTask extends AsyncTask<ImageSearchTask.SearchParams, Void, List> {

    /**
     * Set by runSearch on the worker thread and read by showResults afterwards. It holds the first
     * error's code, 700 for an exhausted allowance or 604 for an empty result list, and stays null
     * when no response was obtained or an exception was thrown.
     */
    public String errorCode;
    /**
     * Weak so a running task does not keep a closed activity alive; getActivity returns null once
     * the activity has been collected.
     */
    public WeakReference activityRef;

    /**
     * Arguments for one search, passed as the first element of the execute array; only params[0]
     * is used.
     */
    public static class SearchParams {
        public String query;
        public long offset;
        public int timeout;
        public boolean adult;
        public String market;

        public SearchParams(String query, long offset, int timeout,
                            boolean adult, String market) {
            this.query = query;
            this.offset = offset;
            this.timeout = timeout;
            this.adult = adult;
            this.market = market;
        }
    }

    /**
     * Returns the search cache directory inside the given directory, creating it when missing.
     */
    public static File getSearchCacheDir(File storageDir) {
        File cache = new File(storageDir, "search_cache");
        if (!cache.exists()) {
            cache.mkdirs();
        }
        return cache;
    }

    /**
     * Compares canonical paths, so ".." parts and links are resolved first. The trailing separator
     * stops a sibling such as search_cache_old from passing as a prefix match. An IOException
     * counts as outside, which skips both reading and writing the cache file.
     */
    private static boolean isInCacheDir(File cacheDir, File file) {
        try {
            String dirPath = cacheDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    public ImageSearchTask(GalleryActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public final GalleryActivity getActivity() {
        return (GalleryActivity) activityRef.get();
    }

    /**
     * Runs on the worker thread and returns a list of ImageGroup or null; any exception is
     * recorded and ends in null.
     */
    public List runSearch(SearchParams... params) {
        try {
            SearchParams searchParams = params[0];
            if (getActivity() == null) {
                return null;
            }
            GalleryActivity activity = getActivity();
            AnalyticsLogger logger = AdsManager.getInstance(activity).getAnalytics();
            RemoteConfigManager remoteConfig = AdsManager.getInstance(activity).getRemoteConfig();
            BingImageSearchResponse imageSearchResponse = null;


            // Allowance rule: a count above zero is lowered by one, so 3 becomes 2. At zero,
            // either the 700 limit response is made when the promo should show, or the count is
            // refilled from remote config and this search still goes ahead.
            long searchesCount = activity.getRestCount();
            if (searchesCount == 0) {
                if (activity.shouldShowSearchPromo()) {
                    imageSearchResponse = ErrorResponseBuilder.create(
                            String.valueOf(700),
                            "Empty query"
                    );
                    logger.logEvent("exceed_search_limit");
                } else {
                    activity.saveRestCount(remoteConfig.getSearchCount());
                }
            } else {
                activity.saveRestCount(searchesCount - 1);
            }

            // The cache is tried only when the allowance check made no response. The query must be
            // in the activity's search cache set, and its file must resolve inside the cache
            // directory, since the raw query is used as the file name.
            if (imageSearchResponse == null) {
                Set<String> searchCache = getActivity().getSearchCache();
                if (searchCache != null && !searchCache.isEmpty() && searchCache.contains(searchParams.query)) {
                    File cacheDir = getSearchCacheDir(FileUtils.getAppStorageDir(getActivity()));
                    File cacheFile = new File(cacheDir, searchParams.query);
                    JsonAdapter adapter = new Moshi.Builder().build().adapter(BingImageSearchResponse.class);
                    try {
                        if (isInCacheDir(cacheDir, cacheFile)) {
                            imageSearchResponse = (BingImageSearchResponse) adapter.fromJson(FileUtils.readFileToString(cacheFile));
                            if (logger != null) {
                                logger.logEvent("internet_photo_search_cache");
                            }
                        }
                    } catch (IOException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }


            // The network is asked only when nothing was found so far and non-empty top queries of
            // the activity's current type are cached. Otherwise the response stays null and the
            // task returns null with errorCode unset.
            if (imageSearchResponse == null) {
                TopQueriesResponse topQueries =
                        TopQueriesCache.loadCached(getActivity(), getActivity().getQueriesType().name());
                if (topQueries != null && topQueries.getQueries() != null
                        && !topQueries.getQueries().isEmpty()) {
                    BingImageSearchClient searchClient = new BingImageSearchClient();
                    imageSearchResponse = searchClient.search(
                            remoteConfig.getBingUrl(),
                            remoteConfig.getSearchAppAuthUsername(),
                            remoteConfig.getSearchAppAuthPassword(),
                            searchParams.query,
                            searchParams.offset,
                            searchParams.timeout,
                            searchParams.adult,
                            searchParams.market
                    );

                    logger.logEvent("internet_photo_search_bing_cache");
                }
                // Only a non-empty reply without errors is written. A reply read from the cache
                // never reaches this point, because this block sits under the null check above.
                if (imageSearchResponse != null
                        && imageSearchResponse.value != null
                        && !imageSearchResponse.value.isEmpty()
                        && imageSearchResponse.errors == null
                        && getActivity() != null) {
                    Moshi mapper = new Moshi.Builder()
                            .build();
                    JsonAdapter jsonAdapter = mapper.adapter(BingImageSearchResponse.class);
                    String json = jsonAdapter.toJson(imageSearchResponse);
                    File cacheDir = getSearchCacheDir(FileUtils.getAppStorageDir(getActivity()));
                    File cacheFile = new File(cacheDir, searchParams.query);
                    boolean inCacheDir = isInCacheDir(cacheDir, cacheFile);
                    // The old file is removed first so the new JSON fully replaces it.
                    if (inCacheDir && cacheFile.exists()) {
                        cacheFile.delete();
                    }

                    BufferedWriter output = null;
                    try {
                        if (inCacheDir) {
                            output = new BufferedWriter(new FileWriter(cacheFile));
                            output.write(json);
                            // The query is recorded as cached only after its JSON was written,
                            // which keeps the set in step with the files.
                            getActivity().addSearchQuery(searchParams.query);
                            logger.logEvent("internet_photo_search_cache_put");
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } finally {
                        if (output != null) {
                            try {
                                output.close();
                            } catch (IOException ioe) {
                                FirebaseCrashlytics.getInstance().recordException(ioe);
                            }
                        }
                    }

                }
            }


            if (imageSearchResponse != null
                    && imageSearchResponse.value != null
                    && !imageSearchResponse.value.isEmpty()
                    && imageSearchResponse.errors == null) {
                // Split the results into groups of eight images.
                final int maxSize = 8;
                List<ImageGroup> imageGroups = new ArrayList<>(imageSearchResponse.value.size() / (maxSize - 2));
                ImageGroup currentGroup = new ImageGroup();
                // Example: 20 images fill groups of 8, 8 and 4, and the partial last group is
                // added after the loop.
                for (Image image : imageSearchResponse.value) {
                    currentGroup.add(image);
                    if (currentGroup.size() == maxSize) {
                        imageGroups.add(currentGroup);
                        currentGroup = new ImageGroup();
                    }
                }
                if (!currentGroup.isEmpty()) {
                    imageGroups.add(currentGroup);
                }
                if (getActivity() != null) {
                    // The search time is saved only when results are returned.
                    getActivity().saveSearchTime(System.currentTimeMillis());
                }
                return imageGroups;
            } else if (imageSearchResponse != null
                    && imageSearchResponse.errors != null
                    && !imageSearchResponse.errors.isEmpty()) {
                // Only the first error's code is kept.
                errorCode = imageSearchResponse.errors.get(0).code;
            }
            // This case and the one above never both match: that one needs a non-null errors list
            // and this one needs it null.
            if (imageSearchResponse != null
                    && imageSearchResponse.errors == null
                    && imageSearchResponse.value != null
                    && imageSearchResponse.value.isEmpty()) {
                errorCode = "604";
            }
        } catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return null;
    }

    @Override
    public List doInBackground(SearchParams[] params) {
        return runSearch(params);
    }

    /**
     * Runs on the main thread. A non-null list replaces the grid adapter's items and then shows
     * the results view. For null, errorCode picks the screen: 700 shows the limit screen, and 600
     * and 604 show loading and then still reach showSearchResults. A null, empty or any other code
     * shows loading only.
     */
    public void showResults(List images) {
        try {
            if (getActivity() != null) {
                if (images != null) {
                    RecyclerView recyclerView = getActivity().findViewById(R.id.search_recycler);
                    recyclerView.setVisibility(View.VISIBLE);
                    final ImageGridAdapter adapter = ((ImageGridAdapter) recyclerView.getAdapter());
                    adapter.updateItems(images);

                } else {
                    if (errorCode == null || errorCode.isEmpty()) {
                        getActivity().showSearchLoading();
                        return;
                    } else if (errorCode.equals("604")
                            || errorCode.equals("600")) {
                        getActivity().showSearchLoading();
                    } else if (errorCode.equals("700")) {
                        getActivity().showSearchLimit();
                        return;
                    } else {
                        getActivity().showSearchLoading();
                        return;
                    }
                }
                getActivity().showSearchResults();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onPostExecute(List images) {
        showResults(images);
    }

    @Override
    public void onPreExecute() {
        // Runs on the main thread before doInBackground, so the loading state is visible before
        // any file or network work starts.
        if (getActivity() != null) {
            getActivity().showLoadingIndicator();
            getActivity().hideAdPlaceholders();
        }
        super.onPreExecute();
    }
}
