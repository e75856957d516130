/*
 * Runs the gallery screen under Robolectric against a local ImageServer on a free loopback port,
 * with a temporary remote-config file pointing search and image URLs at it and a SQLite-backed
 * provider answering MediaStore queries. setUp resets the AdsManager singleton and idles the main
 * looper so the new config is in force before any activity starts; tearDown stops the server and
 * clears both. Helpers launch GalleryActivity with the BLUR type, poll until background work
 * lands, and force a RecyclerView layout so rows can be clicked. Each test then checks the
 * activity's fields, preferences and result intent.
 */
package com.selverix.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.selverix.blur.application.AdsManager;
import com.selverix.blur.model.QueriesType;
import com.selverix.blur.model.Source;
import com.selverix.blur.util.TagLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.segmentation.GalleryAdapter;
import app.segmentation.ImageGroup;
import app.segmentation.MediaStoreQuery;
import app.util.FileUtils;
import server.ImageServer;

/**
 * Issue 8: the gallery's six jobs as a user runs them from GalleryActivity (started as the home screen starts it:
 * extra "type" = BLUR), against the search and image server stand-in on a loopback port, and the rules they rest
 * on (paging, the cache path guard, the quota, error codes 600/604/700).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest {

    /**
     * Given both to the ImageServer and to the remote config below, so the app's search requests
     * authenticate against the same server.
     */
    private static final String USER = "gallery-test";
    private static final String PASS = "gallery-secret";

    /**
     * Started fresh in each setUp; some tests stop it mid-test so later requests fail or must be
     * served from the app's cache.
     */
    private ImageServer server;
    private String base;
    private Context app;
    /**
     * The app's preference file; tests seed quota and cache keys such as rated, search_rest_count
     * and search_cache here and read back what the activity stored.
     */
    private SharedPreferences prefs;

    /** MediaStore's images table, as the platform's media provider serves it (sorting included). */
    public static class TestMediaProvider extends ContentProvider {
        /**
         * In-memory database made in onCreate, so each registration of this provider starts with
         * an empty images table.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Column names match MediaStore.Images.Media's _ID, DATA and DATE_ADDED; as an INTEGER
            // PRIMARY KEY, _id is assigned 1, 2, 3… in insert order.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Selection, arguments and sortOrder pass straight to SQLite, so the caller's ordering
            // (for example by date_added descending) decides which rows come first.
            return db.query("images", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // db.insert returns the new row id (or -1 on failure), appended to the caller's uri;
            // the 50th insert yields the EXTERNAL_CONTENT_URI with "/50".
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports the same type.
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Rows are never removed; the count is always zero.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Rows are never changed; the count is always zero.
            return 0;
        }
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // Registered under MediaStore.AUTHORITY so the content resolver routes MediaStore.Images
        // queries and inserts to TestMediaProvider.
        Robolectric.setupContentProvider(TestMediaProvider.class, MediaStore.AUTHORITY);
        server = new ImageServer(new File("stubs/server/index"), USER, PASS);
        // Port 0 lets the system choose a free port; start returns the one it bound, so parallel
        // runs do not clash.
        base = "http://127.0.0.1:" + server.start(0);
        // Written fresh per test and deleted when the JVM exits.
        File settings = File.createTempFile("gallery-remote", ".properties");
        settings.deleteOnExit();
        try (Writer w = new FileWriter(settings)) {
            // cloud_prefix is also the server root, so example and result image URLs resolve to
            // this server; search_enabled turns the search feature on.
            w.write("search_url=" + base + "/search\ncloud_prefix=" + base + "\nsearch_app_auth_username=" + USER
                    + "\nsearch_app_auth_password=" + PASS + "\nsearch_enabled=true\n");
        }
        // Cleared in tearDown so a later test class does not read this server's address.
        System.setProperty("remote.config.file", settings.getPath());
        // The app is started: the home screen made the AdsManager (and its remote config fetch) long before.
        AdsManager.instance = null;
        // A new instance, created after the property is set, reads this test's config file.
        AdsManager.getInstance(app);
        // Runs the work posted while the manager was created before any activity is launched.
        idle();
        prefs = app.getSharedPreferences("com.example.blur", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // Stopping again after a test has already stopped the server is part of the normal path.
        server.stop();
        System.clearProperty("remote.config.file");
        AdsManager.instance = null;
    }

    /**
     * Runs every main-looper task that is due now, delivering results posted from background
     * threads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times at 25 ms (about five seconds), idling the main looper each round so
     * posted results land, then fails with the given description if the condition is still false.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    /** As SelectActivity.launchGallery starts it. */
    private GalleryActivity launch() {
        // The "type" extra picks which top-query set and cache file the gallery uses.
        Intent intent = new Intent(app, GalleryActivity.class).putExtra("type", QueriesType.BLUR);
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class, intent);
        // setup() drives create, start, resume and visible, so the layout and its first loads have
        // begun.
        GalleryActivity activity = controller.setup().get();
        idle();
        return activity;
    }

    /** The top-query tags of the gallery (job 3), once they are shown. */
    private TagLayout awaitTags(GalleryActivity activity) throws InterruptedException {
        TagLayout tags = activity.findViewById(R.id.tags);
        // Tags appear only after the top-query fetch completes on a background thread.
        await("top query tags", () -> tags.getChildCount() > 0);
        return tags;
    }

    /** The first gallery visit: it fetches and caches the top queries, so a later visit offers search. */
    private void visitGalleryOnce() throws InterruptedException {
        GalleryActivity first = launch();
        awaitTags(first);
        // Finishing lets the second launch in launchWithSearch start from the stored cache and
        // preference flag.
        first.finish();
        idle();
    }

    private GalleryActivity launchWithSearch() throws InterruptedException {
        visitGalleryOnce();
        GalleryActivity activity = launch();
        // On a first visit this layout is GONE; VISIBLE here shows that the cached top queries now
        // turn search on.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorial_layout).getVisibility());
        return activity;
    }

    private static void awaitSearch(GalleryActivity activity) throws InterruptedException {
        // The activity reports its last search task finished, so its results and error code can be
        // read.
        await("search task", activity::isPreviousTaskFinished);
    }

    private static int searchRows(GalleryActivity activity) {
        // Counts adapter rows, not images: one row holds up to eight results.
        return activity.searchRecycler.getAdapter().getItemCount();
    }

    private static TextView tag(TagLayout tags, String text) {
        // Looks in each tag view's inner R.id.tag text; throws an AssertionError when no tag
        // matches.
        for (int i = 0; i < tags.getChildCount(); i++) {
            TextView t = tags.getChildAt(i).findViewById(R.id.tag);
            if (t.getText().toString().equals(text)) {
                return t;
            }
        }
        throw new AssertionError("no tag " + text);
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Scrolling alone creates no view holders; the exact 1080 by 1920 measure and layout pass
        // binds the row, otherwise findViewHolderForAdapterPosition returns null.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " not laid out", holder);
        return holder;
    }

    private void insertImages(int count) {
        // Image i gets _id i and date_added 1700000000 + i, so the last inserted is both the
        // newest and the highest id: with 50, id 50 comes first.
        for (int i = 1; i <= count; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, "/sdcard/DCIM/img" + i + ".jpg");
            values.put(MediaStore.Images.Media.DATE_ADDED, 1_700_000_000L + i);
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    // Job 1: device photos, newest first, 40 a page in rows of 8, more on scroll; a pick returns imageUri.
    @Test
    public void browseDevicePhotosAndPickOne() throws InterruptedException {
        insertImages(50);
        GalleryActivity activity = launch();
        RecyclerView list = activity.galleryRecycler;
        // 50 images give a first page of 40, cut into 40 / 8 = 5 rows.
        await("first page", () -> list.getAdapter().getItemCount() >= 5);
        // Scrolling to the last row triggers the next page load.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // The remaining 10 images add rows of 8 and 2, so the count reaches 5 + 2 = 7.
        await("second page", () -> list.getAdapter().getItemCount() == 7);

        // Row 0's first image is the newest, id 50.
        GalleryAdapter.GalleryViewHolder first = (GalleryAdapter.GalleryViewHolder) row(list, 0);
        first.image1.performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 50),
                shadow.getResultIntent().getParcelableExtra("imageUri"));
        // A pick sets the result and finishes the activity at once.
        assertTrue(activity.isFinishing());
    }

    // Paging rules: 40 rows a page, cut into groups of 8, newest first, then the rest, then finished.
    @Test
    public void mediaStorePagesOf40InGroupsOf8() {
        insertImages(50);
        // Used directly, without the activity; each groupImages call returns the next page and
        // advances the loader's own position.
        MediaStoreQuery loader = new MediaStoreQuery();

        List<ImageGroup> page1 = loader.groupImages(app);
        assertEquals(5, page1.size());
        // Every group of the first page is full: the fifth holds images 42 down to 35 in id terms,
        // eight in all.
        assertEquals(8, page1.get(4).getCount());
        // Paths are content URI strings, not file paths; the first path of the first group is the
        // newest image.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 50).toString(),
                page1.get(0).getPaths().get(0));
        List<ImageGroup> page2 = loader.groupImages(app);
        assertEquals(2, page2.size());
        // Ten left over split into 8 and 2; the last group's second path is id 1, the oldest
        // image.
        assertEquals(2, page2.get(1).getCount());
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1).toString(),
                page2.get(1).getPaths().get(1));
        // A non-empty page leaves the loader open; only the empty third call sets it finished.
        assertFalse(loader.isFinished());
        assertTrue(loader.groupImages(app).isEmpty());
        assertTrue(loader.isFinished());
    }

    // Job 2: four example previews load from the image host; a click returns the full image's url.
    @Test
    public void examplePhotosLoadFromTheImageHostAndReturnTheFullImage() throws InterruptedException {
        GalleryActivity activity = launch();
        // Each preview is loaded over HTTP from cloud_prefix, so each is awaited separately.
        int[] previews = {R.id.blurred1, R.id.blurred2, R.id.blurred3, R.id.blurred4};
        for (int id : previews) {
            ImageView preview = activity.findViewById(id);
            await("example preview", () -> preview.getDrawable() != null);
        }

        // Container 3 maps to the full image named 3.jpg on the examples path, not to the preview.
        activity.findViewById(R.id.blur_container3).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.parse(base + "/auto-blur-images-examples/images/3.jpg"),
                shadowOf(activity).getResultIntent().getParcelableExtra("imageUri"));
    }

    // Job 3: the top-query tags are fetched, cached, flagged and shown; a tag click searches it.
    @Test
    public void topQueryTagsAreCachedShownAndSearchable() throws InterruptedException {
        GalleryActivity first = launch();
        // Checked before any top queries are cached, so the first visit offers no search.
        assertEquals(View.GONE, first.findViewById(R.id.tutorial_layout).getVisibility());
        TagLayout firstTags = awaitTags(first);
        // The cache file name carries the type name, here BLUR, under the app storage folder.
        File cache = new File(FileUtils.getAppStorageDir(first), "top_queries_cache/top_queries-BLUR.json");
        assertTrue(cache.exists());
        // The cached flag is keyed by the type's name in the app preferences.
        assertTrue(prefs.getBoolean(QueriesType.BLUR.name(), false));
        assertEquals("animal", ((TextView) firstTags.getChildAt(0).findViewById(R.id.tag)).getText().toString());
        first.finish();

        GalleryActivity activity = launch();
        // The search button runs a search first; its tags are awaited only after the task ends.
        activity.findViewById(R.id.search_button_layout).performClick();
        awaitSearch(activity);
        TagLayout tags = awaitTags(activity);
        // Clicking a tag searches its text with the "-en" suffix, giving "cat-en".
        tag(tags, "cat").performClick();
        awaitSearch(activity);

        assertEquals("cat-en", activity.searchQuery);
        assertEquals(1, searchRows(activity));
    }

    // Job 4: the search button runs the default query; results fill the 8-slot grid; a result's preview
    // "use" returns the content url and the thumbnail.
    @Test
    public void webSearchFillsTheGridAndReturnsTheChosenImage() throws InterruptedException {
        GalleryActivity activity = launchWithSearch();
        activity.findViewById(R.id.search_button_layout).performClick();
        awaitSearch(activity);

        // With no tag chosen, the default query is "portrait-en".
        assertEquals("portrait-en", activity.searchQuery);
        assertEquals(View.VISIBLE, activity.searchRecycler.getVisibility());
        RecyclerView.ViewHolder row = row(activity.searchRecycler, 0);
        // Slots without a result are INVISIBLE rather than GONE, keeping their space; here the
        // second slot is filled and the third is not.
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.top_card_2).getVisibility());
        assertEquals(View.INVISIBLE, row.itemView.findViewById(R.id.top_card_3).getVisibility());

        // Clicking a result opens its preview fragment instead of returning at once.
        row.itemView.findViewById(R.id.top_query_image_1).performClick();
        idle();
        assertNotNull(activity.photoSearchPreview);
        activity.photoSearchPreview.getView().findViewById(R.id.useImage).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // imageUri carries the full content URL, while backgroundFailoverUri carries the thumbnail
        // as a second choice.
        assertEquals(Uri.parse(base + "/images/08.jpg"), result.getParcelableExtra("imageUri"));
        assertEquals(Uri.parse(base + "/thumbs/08.jpg"), result.getParcelableExtra("backgroundFailoverUri"));
    }

    // Job 5: a repeated query comes from search_cache; once the rest count is spent within the time threshold
    // the limit screen shows (700) and its click opens the pro dialog SEARCH.
    @Test
    public void repeatedQueryFromCacheThenQuotaLimitOpensProDialog() throws InterruptedException {
        GalleryActivity activity = launchWithSearch();
        // rated set to true puts the search under the time-threshold quota; a rest count of 2
        // allows two searches: 2, 1, then 0.
        prefs.edit().putBoolean("rated", true).putLong("search_rest_count", 2).apply();
        activity.findViewById(R.id.search_button_layout).performClick();
        awaitSearch(activity);
        assertEquals(1, searchRows(activity));
        // The cache key is the query without its "-en" suffix.
        assertTrue(prefs.getStringSet("search_cache", Collections.emptySet()).contains("portrait"));

        // With the server gone, the next result can only come from the cache.
        server.stop();
        TagLayout tags = activity.findViewById(R.id.tags);
        tag(tags, "portrait").performClick();
        awaitSearch(activity);
        // A null error code means the cached result was used as a success.
        assertNull(activity.searchTask.errorCode);
        assertEquals(1, searchRows(activity));
        // The cached search still spends quota, bringing the count from 1 to 0.
        assertEquals(0, prefs.getLong("search_rest_count", -1));

        tag(tags, "portrait").performClick();
        awaitSearch(activity);
        // With nothing left inside the threshold, the task ends with code 700 instead of
        // searching.
        assertEquals("700", activity.searchTask.errorCode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.placeholder_layout).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.placeholder_text)).getText().toString()
                .contains(activity.getString(R.string.search_limit_title)));

        activity.findViewById(R.id.placeholder_layout).performClick();
        idle();
        assertNotNull(activity.proDialog);
        assertTrue(activity.proDialog.isAdded());
        // The pro dialog's source is read back from the analytics events it logs.
        assertEquals(Source.SEARCH.toString(), lastProDialogSource());
    }

    /**
     * Returns the source of the last logged pro-dialog event, since later events overwrite earlier
     * ones, or null when none was logged.
     */
    private String lastProDialogSource() {
        String source = null;
        for (com.google.firebase.analytics.FirebaseAnalytics.LoggedEvent e
                : com.google.firebase.analytics.FirebaseAnalytics.getInstance(app).getLoggedEvents()) {
            if (e.name.equals("show_pro_full_screen_dialog_event")) {
                source = e.params.getString("source");
            }
        }
        return source;
    }

    // Quota: a spent count is refilled from search_count when the last search is past the threshold, or when
    // the user has not rated; the search then runs.
    @Test
    public void spentQuotaIsRefilledOutsideTheThreshold() throws InterruptedException {
        GalleryActivity activity = launchWithSearch();
        // The last search was six minutes ago, which this test expects to be past the threshold,
        // so the spent count is refilled and the search runs.
        prefs.edit().putBoolean("rated", true).putLong("search_rest_count", 0)
                .putLong("search_last_time", System.currentTimeMillis() - 6 * 60_000L).apply();
        activity.findViewById(R.id.search_button_layout).performClick();
        awaitSearch(activity);
        assertEquals(1, searchRows(activity));
        assertEquals(10, prefs.getLong("search_rest_count", -1));

        // Now unrated with the count spent again; the refill should no longer depend on when the
        // last search ran.
        prefs.edit().putBoolean("rated", false).putLong("search_rest_count", 0).apply();
        tag(activity.findViewById(R.id.tags), "dog").performClick();
        awaitSearch(activity);
        assertNull(activity.searchTask.errorCode);
        assertEquals(10, prefs.getLong("search_rest_count", -1));
    }

    // Error codes: an empty term is 600 and a term without hits 604 (placeholders and the empty result list);
    // any other failure (here the server gone) shows only the placeholders.
    @Test
    public void searchErrorCodes() throws InterruptedException {
        GalleryActivity activity = launchWithSearch();
        // A first successful search puts a result list on screen for the error cases to act on.
        activity.findViewById(R.id.search_button_layout).performClick();
        awaitSearch(activity);

        // Only the suffix is left once "-en" is taken off, an empty term, so code 600.
        activity.runSearch("-en");
        awaitSearch(activity);
        assertEquals("600", activity.searchTask.errorCode);
        // For 600 and 604 the list stays visible with its placeholders.
        assertEquals(View.VISIBLE, activity.searchRecycler.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_placeholder1).getVisibility());

        activity.runSearch("zebra-en");
        awaitSearch(activity);
        // The server has no hits for this term, so code 604.
        assertEquals("604", activity.searchTask.errorCode);
        assertEquals(View.VISIBLE, activity.searchRecycler.getVisibility());

        server.stop();
        activity.runSearch("sky-en");
        awaitSearch(activity);
        // A failed request reports 500 and hides the result list, leaving only the ad
        // placeholders.
        assertEquals("500", activity.searchTask.errorCode);
        assertEquals(View.GONE, activity.searchRecycler.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_placeholder2).getVisibility());
    }

    // The cache path guard: a query naming a path outside search_cache is neither written there nor read.
    @Test
    public void searchCacheStaysInsideItsFolder() throws InterruptedException, IOException {
        GalleryActivity activity = launchWithSearch();
        File storage = FileUtils.getAppStorageDir(activity);
        // Planted in the storage root in the same JSON shape as a search result, so reading it
        // would yield one row named "planted".
        try (Writer w = new FileWriter(new File(storage, "planted"))) {
            w.write("{\"value\":[{\"name\":\"planted\",\"contentUrl\":\"http://planted/x.jpg\"}]}");
        }
        // Listing the name as cached makes the activity take its read-from-cache path for this
        // query.
        prefs.edit().putStringSet("search_cache", Collections.singleton("../planted")).apply();

        activity.runSearch("../planted");
        awaitSearch(activity);
        // The read is refused, so no row comes from the planted file and the search ends as 604
        // with an empty list.
        assertEquals("604", activity.searchTask.errorCode);
        assertEquals(0, searchRows(activity));

        activity.runSearch("../portrait");
        awaitSearch(activity);
        // The search itself still runs against the server and yields one row.
        assertEquals(1, searchRows(activity));
        // Nothing is written one level up under the plain name, and the name is not recorded as
        // cached.
        assertFalse(new File(storage, "portrait").exists());
        assertFalse(prefs.getStringSet("search_cache", Collections.emptySet()).contains("../portrait"));
    }

    // Job 6: "gallery" hands over to the system picker (result 3).
    @Test
    public void systemPickerButtonReturnsResult3() {
        GalleryActivity activity = launch();
        activity.findViewById(R.id.gallery_image_button).performClick();
        // Result code 3 tells the caller to open the system picker; no imageUri is set.
        assertEquals(3, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
