/*
 * Lets the user pick a picture from the device gallery, from four example images or from a web
 * image search, and hands the choice back to the caller through finishWithResult as an "imageUri"
 * extra, plus an optional "backgroundFailoverUri". onCreate wires two recyclers: the gallery list
 * pages through MediaStoreQuery by way of refreshLoader, and the search list is filled by tasks
 * started from runSearch and executeSearch. Search state lives in SharedPreferences (last search
 * time, recent-query cache, remaining count), and at most one search task runs at a time. The
 * banner ad, pro upsell dialog and tutorial are shown only when remote config, billing state and
 * stored flags allow.
 */
package com.selverix.blur;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.segmentation.AsyncTaskExecutor;
import app.segmentation.EndlessScrollListener;
import app.segmentation.GalleryAdapter;
import app.segmentation.ImageLoadTask;
import app.segmentation.MediaStoreQuery;
import app.segmentation.SubjectBackgroundRemover;

import app.normeren.ImageGridAdapter;
import app.normeren.ImageSearchTask;
import app.normeren.SearchTasks;
import app.normeren.TopQueriesRenderer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selverix.blur.application.AdsManager;
import com.selverix.blur.application.BillingHolder;
import com.selverix.blur.application.RemoteConfigManager;
import com.selverix.blur.dialog.BillingIsNotReachedDialog;
import com.selverix.blur.dialog.PhotoSearchPreview;
import com.selverix.blur.dialog.ProDialog;
import com.selverix.blur.dialog.ProDialogBuilder;
import com.selverix.blur.dialog.ProTrialFullScreenSaleDialogHandler;
import com.selverix.blur.dialog.ProTrialFullScreenSaleDialogHandlerEldarExpo;
import com.selverix.blur.dialog.ProTrialFullScreenSaleDialogHandlerEldarMonthly;
import com.selverix.blur.dialog.ProTrialFullScreenSaleDialogHandlerEldarWeekly;
import com.selverix.blur.dialog.ProTrialFullScreenSaleDialogHandlerMonthlyExpo;
import com.selverix.blur.dialog.TutorialDialog;
import com.selverix.blur.model.Image;
import com.selverix.blur.model.QueriesType;
import com.selverix.blur.model.Source;
import com.selverix.blur.model.TutorialSource;
import com.selverix.blur.view.SquareCardView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.util.AnalyticsLogger;
import app.util.BackgroundRemovalResult;
import app.util.BlurImageLoader;
import app.util.TooltipHelper;
import app.util.TutorialDialogUtils;

/**
 * Activity that is also the billing cancel listener, so a user who backs out of a purchase flow
 * can be shown a follow-up pro dialog in onCancelledByUser.
 */
public class GalleryActivity extends AppCompatActivity implements BillingHolder.CancelledByUserListener {
    public static final String TAG = GalleryActivity.class.toString();

    /**
     * The only search task tracked; isPreviousTaskFinished checks its status so a new search
     * cannot start while this one is pending or running.
     */
    public ImageSearchTask searchTask = null;
    /**
     * Set on the first switch into search mode so the default query runs only once per activity
     * instance.
     */
    public boolean searchStarted = false;
    public FrameLayout adContainer;
    public RelativeLayout bannerLayout;
    public ProDialog proDialog;
    public PhotoSearchPreview photoSearchPreview;
    public RecyclerView galleryRecycler;
    /**
     * Last query passed to executeSearch; in BLUR mode it carries a "-language" suffix so
     * runSearch can split it back apart when the billing callback reruns it.
     */
    public String searchQuery = null;
    public RecyclerView searchRecycler;
    public RemoteConfigManager remoteConfig;
    public AdView adView;
    public AnalyticsLogger eventSender;
    public MediaStoreQuery loader;
    /**
     * Result URI returned to the caller; it stays null for error results or when a selected search
     * image has no content URL.
     */
    public Uri imageUri = null;
    /**
     * Thumbnail URL of a chosen search image, returned as an extra only when set.
     */
    public Uri backgroundFailoverUri = null;
    public BillingHolder billingHolder;
    public TutorialDialog tutorialDialog;
    public SharedPreferences preferences;
    /**
     * Decides which default query and which stored tutorial flag apply; it defaults to BACKGROUND
     * when the launching intent has no extras or no "type" entry.
     */
    public QueriesType queriesType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, which this block calls next,
        // or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // Any failure while building the screen is logged, reported and ends the activity with
        // result code 3, the same code galleryClick returns.
        try {
            setContentView(getLayoutId());
            remoteConfig = AdsManager.getInstance(this).getRemoteConfig();
            eventSender = AdsManager.getInstance(this).getAnalytics();
            billingHolder = AdsManager.getInstance(this).getBilling();
            preferences = getSharedPreferences("com.example.blur", Context.MODE_PRIVATE);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                queriesType = (QueriesType) extras.getSerializable("type");
                if (queriesType == null) {
                    queriesType = QueriesType.BACKGROUND;
                }
            } else {
                queriesType = QueriesType.BACKGROUND;
            }

            galleryRecycler = findViewById(R.id.gallery_recycler);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            galleryRecycler.setLayoutManager(layoutManager);

            loader = new MediaStoreQuery();
            GalleryAdapter adapter = new GalleryAdapter(null, this);
            galleryRecycler.setAdapter(adapter);
            // Paging is driven by the scroll listener: it stops asking while the loader is busy or
            // finished, and otherwise each near-end scroll queues one more ImageLoadTask.
            galleryRecycler.addOnScrollListener(new EndlessScrollListener(layoutManager) {
                @Override
                public boolean isLoading() {
                    return loader.isLoading();
                }

                @Override
                public boolean isLastPage() {
                    return loader.isFinished();
                }

                @Override
                public void loadMore() {
                    if (loader != null && loader.isFinished()) {
                        return;
                    }

                    refreshLoader();
                }
            });

            adContainer = findViewById(R.id.ad_container);
            bannerLayout = findViewById(R.id.bannerLayout);

            // Posted so it runs after layout, when adContainer has a measured width that
            // createAdSize can use instead of the full screen width.
            adContainer.post(new Runnable() {
                @Override
                public void run() {
                    if (!AdsManager.isAdFree(GalleryActivity.this)) {
                        createBanner(preferences, eventSender);
                    } else {
                        bannerLayout.setVisibility(View.GONE);
                    }
                }
            });

            // The examples live on the image host, where the warm-up preloads the same paths.
            String cloudPrefix = remoteConfig != null ? remoteConfig.getCloudPrefix() : "https://images.example";
            // Each example pair fills the next of the four image and container slots in order: the
            // first value is drawn as a 128x128 bitmap thumbnail, and the second is stored as the
            // container tag, which exampleClick later reads as the selected URI string.
            List<BackgroundRemovalResult> pairs = new BlurImageLoader(this, cloudPrefix).getExamplePairs();

            List<ImageView> blurredImages = new ArrayList<>();
            blurredImages.add(findViewById(R.id.blurred1));
            blurredImages.add(findViewById(R.id.blurred2));
            blurredImages.add(findViewById(R.id.blurred3));
            blurredImages.add(findViewById(R.id.blurred4));
            List<SquareCardView> blurredContainers = new ArrayList<>();
            blurredContainers.add(findViewById(R.id.blur_container1));
            blurredContainers.add(findViewById(R.id.blur_container2));
            blurredContainers.add(findViewById(R.id.blur_container3));
            blurredContainers.add(findViewById(R.id.blur_container4));

            int index = 0;
            for (BackgroundRemovalResult backgroundRemovalResult : pairs) {
                ImageView image = blurredImages.get(index);
                SquareCardView container = blurredContainers.get(index);
                // The tag is read back in exampleClick as a String, so this second value must be a
                // URI string.
                container.setTag(backgroundRemovalResult.getSecond());
                Glide.with(this)
                        .asBitmap()
                        .apply(new RequestOptions().override(128, 128))
                        .load((String) backgroundRemovalResult.getFirst())
                        .into(image);
                index++;
            }

            setupBackButton();
            setupSearchButton();

            // Top queries are requested here, before the search recycler is created, so they are
            // already loading by the time the user opens search mode.
            prefetchImages();

            searchRecycler = findViewById(R.id.search_recycler);
            final LinearLayoutManager searchLayoutManager = new LinearLayoutManager(this);
            searchRecycler.setLayoutManager(searchLayoutManager);

            ImageGridAdapter searchAdapter = new ImageGridAdapter(null, this);
            searchRecycler.setAdapter(searchAdapter);

            // Tapping the limit placeholder opens the pro dialog with a close handler that does
            // nothing, Source.SEARCH, and no not-reached dialog, banner or animation.
            findViewById(R.id.placeholder_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProDialog(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }, Source.SEARCH, false, false, false);
                }
            });

            // The tutorial overlay stays visible only when this query type's stored flag is true
            // and remote config enables search; onResumeFragments checks the same two conditions
            // before it offers the tutorial dialog.
            if (!preferences.getBoolean(queriesType.name(), false) || !remoteConfig.isSearchEnabled()) {
                eventSender.logEvent("tags_not_inited" + queriesType.name().toLowerCase());
                findViewById(R.id.tutorial_layout).setVisibility(View.GONE);
            }

            // When billing reports completion, and only if a pro dialog has been created in this
            // activity, the dialog is closed and the last query is searched again, or the default
            // query if none ran yet.
            AdsManager.getInstance(this).setBillingAdsListener(new AdsManager.AdCallback() {
                @Override
                public void onComplete() {
                    if (proDialog != null) {
                        if (proDialog.isVisible()) {
                            // dismiss throws IllegalStateException once instance state is saved;
                            // the fallback dismisses without committing that state.
                            try {
                                proDialog.dismiss();
                            } catch (IllegalStateException e) {
                                proDialog.dismissAllowingStateLoss();
                            }
                        }
                        if (searchQuery != null) {
                            runSearch(searchQuery);
                        } else {
                            runSearch(getDefaultQueryText());
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "failed to create activity", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            finishWithResult(3);
        }

        // Runs even when the block above failed and the activity is finishing; errors here are
        // only reported, never shown.
        try {
            SubjectBackgroundRemover subjectBackgroundRemover = new SubjectBackgroundRemover();
            subjectBackgroundRemover.installModel(this, eventSender, SubjectBackgroundRemover.ModuleStage.GALLERY);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed before super.onDestroy so the ad view releases its resources
        // while the activity still exists.
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        AdsManager adsManager = AdsManager.getInstance(this);
        if (adsManager != null) {
            // Each return to the foreground counts as an app open and queues another gallery page
            // load through refreshLoader.
            adsManager.recordAppOpen();
        }
        super.onResume();
        refreshLoader();
    }

    public final int getLayoutId() {
        return R.layout.gallery_activity;
    }

    /**
     * Zero means no search has been recorded, which shouldShowSearchPromo and showSearchLimit
     * treat as "no recent search".
     */
    public long getLastSearchTime() {
        return preferences.getLong("search_last_time", 0L);
    }

    /**
     * May return null when nothing has been cached; the returned set belongs to SharedPreferences
     * and is copied before changes in addSearchQuery.
     */
    public Set getSearchCache() {
        return preferences.getStringSet("search_cache", null);
    }

    public QueriesType getQueriesType() {
        return queriesType;
    }

    /**
     * A query with exactly one dash is read as "text-language": "cats-en" searches "cats" in "en".
     * "cats" or "a-b-c" is searched whole in the device's default language.
     */
    public final void runSearch(String query) {
        if (query == null) {
            return;
        }
        String[] split = query.split("-");
        if (split.length == 2) {
            executeSearch(split[0], split[1]);
        } else {
            executeSearch(query, Locale.getDefault().getLanguage());
        }
    }

    public void hideAdPlaceholders() {
        findViewById(R.id.ad_placeholder1).setVisibility(View.GONE);
        findViewById(R.id.ad_placeholder2).setVisibility(View.GONE);
        findViewById(R.id.ad_placeholder3).setVisibility(View.GONE);
        findViewById(R.id.placeholder_layout).setVisibility(View.GONE);
    }

    public long getRestCount() {
        // Until a count has been saved, the remaining search count is the remote config search
        // count.
        return preferences.getLong("search_rest_count", remoteConfig.getSearchCount());
    }

    public void saveSearchCache(Set searchCache) {
        // Empty sets are never written, so an existing cache is not overwritten by an empty one;
        // addSearchQuery always adds at least the new query.
        if (searchCache == null || searchCache.isEmpty()) {
            return;
        }

        SharedPreferences.Editor edit = preferences.edit();
        edit.putStringSet("search_cache", searchCache);
        edit.apply();
    }

    /**
     * True only for users who are not ad-free, have rated the app and searched within the
     * configured number of minutes.
     */
    public boolean shouldShowSearchPromo() {
        AdsManager adsManager = AdsManager.getInstance(this);
        if (AdsManager.isAdFree(this)) {
            return false;
        }
        if (!isRated()) {
            return false;
        }
        long lastSearchTime = getLastSearchTime();
        if (lastSearchTime == 0) {
            return false;
        }

        long now = System.currentTimeMillis();
        long timeDiffMin = now - lastSearchTime;
        // toMinutes truncates: 179 seconds since the last search counts as 2 minutes, so with a
        // threshold of 5 the result is true until a full 5 minutes have passed.
        timeDiffMin = TimeUnit.MILLISECONDS.toMinutes(timeDiffMin);
        return timeDiffMin < remoteConfig.getSearchLimitTimeThreshold();
    }

    /**
     * BACKGROUND uses the background first tag; every other type, and a null type, uses the blur
     * first tag.
     */
    public final String getDefaultQueryText() {
        String defaultQueryText;
        if (queriesType != null) {
            switch (queriesType) {
                case BACKGROUND:
                    defaultQueryText = remoteConfig.getFirstSearchTagBackground();
                    break;
                default:
                    defaultQueryText = remoteConfig.getFirstSearchTagBlur();
            }
        } else {
            defaultQueryText = remoteConfig.getFirstSearchTagBlur();
        }
        return defaultQueryText;
    }

    /**
     * Stored with apply, so the write happens in the background and getLastSearchTime reads the
     * new value right away from the in-memory preferences.
     */
    public void saveSearchTime(long lastSearchTime) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong("search_last_time", lastSearchTime);
        edit.apply();
    }

    public void executeSearch(String query, String language) {
        // A second request while a search is in flight is dropped silently, not queued.
        if (!isPreviousTaskFinished()) {
            Log.i(TAG, "previous task still running ...");
            return;
        }

        // Only BLUR mode keeps the language on the saved query, so only BLUR reruns reuse the
        // original language.
        if (QueriesType.BLUR.equals(queriesType)) {
            searchQuery = query + "-" + language;
        } else {
            searchQuery = query;
        }

        // Timeout passed to the search task, in milliseconds: 15 seconds.
        int requestTimeout = 15 * 1000;
        // Offset 0: every search shows the first results of its query (nothing pages further).
        searchTask = SearchTasks.startImageSearch(this, query, 0L, requestTimeout, false, language);
    }

    public void backClick(View view) {
        finish();
    }

    public void exampleClick(View view) {
        // The view is an example container whose tag was set in onCreate to the URI string of the
        // example image.
        eventSender.logItemWithString(91, "url", (String) view.getTag(), "examples_click");

        AdsManager.getInstance(this).getNewUserHandler().trackFirstExamplesClick();
        // Sets the result URI from the tag and returns RESULT_OK to the caller.
        imageUri = Uri.parse((String) view.getTag());
        finishWithResult(RESULT_OK);
    }

    /**
     * Replaces the loading indicator with ad placeholders and a bold title followed by a wait
     * message whose wording depends on the configured threshold in minutes.
     */
    public void showSearchLimit() {
        findViewById(R.id.search_loading_indicator).setVisibility(View.GONE);
        findViewById(R.id.ad_placeholder1).setVisibility(View.VISIBLE);
        findViewById(R.id.ad_placeholder3).setVisibility(View.VISIBLE);
        TextView textView = findViewById(R.id.placeholder_text);
        textView.setVisibility(View.VISIBLE);

        SpannableStringBuilder builder = new SpannableStringBuilder();

        builder.append(getResources().getString(R.string.search_limit_title));
        StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
        // The bold span is set before anything else is appended, and exclusive bounds keep later
        // text from taking on the bold style.
        builder.setSpan(boldStyle, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.append("\n");
        if (remoteConfig != null) {
            // A threshold of 1 uses the one-minute message; thresholds up to 60 show minutes left,
            // and larger thresholds add only the general subtitle.
            if (remoteConfig.getSearchLimitTimeThreshold() == 1) {
                builder.append(" ");
                builder.append(String.format(getResources().getString(R.string.search_limit_subtitle_1min), String.valueOf(remoteConfig.getSearchLimitTimeThreshold())));
            } else if (remoteConfig.getSearchLimitTimeThreshold() <= 60) {
                builder.append(" ");
                long lastSearchTime = getLastSearchTime();
                long diff = 0;
                // With a threshold of 30 and a last search 12 minutes ago, diff is 18; with no
                // recorded search it stays 0.
                if (lastSearchTime > 0) {
                    long now = System.currentTimeMillis();
                    long timeDiffMin = now - lastSearchTime;
                    timeDiffMin = TimeUnit.MILLISECONDS.toMinutes(timeDiffMin);
                    diff = remoteConfig.getSearchLimitTimeThreshold() - timeDiffMin;
                }
                builder.append(String.format(getResources().getString(R.string.search_limit_subtitle_min), String.valueOf(diff)));
            }
            builder.append(" ");
            builder.append(getResources().getString(R.string.search_limit_subtitle));

            // Without remote config the text view is shown but neither filled nor revealed inside
            // its placeholder layout.
            textView.setText(builder);
            findViewById(R.id.placeholder_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Result code 3 tells the caller to fall back, with imageUri as it currently stands.
     */
    public void galleryClick(View view) {
        finishWithResult(3);
    }

    /**
     * Picks the dialog builder from remote config flags, where each later check overrides an
     * earlier one: the monthly expo builder by default, the full-screen sale builder when the new
     * dialog is enabled, the Eldar monthly or Eldar expo builder when a different pro is enabled,
     * and the weekly builder over all others.
     */
    public final void showProDialog(View.OnClickListener onClickListener,
                                    Source source,
                                    boolean showNotReached,
                                    boolean showBanner,
                                    boolean playAnimation) {

        eventSender.logItemWithString(59, "source", source.toString(), "show_pro_full_screen_dialog_event");
        AdsManager adsManager = AdsManager.getInstance(this);
        // Passes this activity, which implements the billing cancel listener, so a cancelled
        // purchase can reach onCancelledByUser.
        adsManager.setPurchaseCancelled(this);
        ProDialogBuilder builder = new ProTrialFullScreenSaleDialogHandlerMonthlyExpo.Builder();
        if (remoteConfig.isNewProDialogEnabled()) {
            builder = new ProTrialFullScreenSaleDialogHandler.Builder();
        }
        if (remoteConfig.isDifferentProEnabled()) {
            builder = new ProTrialFullScreenSaleDialogHandlerEldarMonthly.Builder();
            if (remoteConfig.isNewProDialogEnabled()) {
                builder = new ProTrialFullScreenSaleDialogHandlerEldarExpo.Builder();
            }
        }

        if (remoteConfig.isWeeklyEnabled()) {
            builder = new ProTrialFullScreenSaleDialogHandlerEldarWeekly.Builder();
        }
        BillingHolder.SkuPrices prices = billingHolder.getPrices();
        // With no fallback price and no price retry, no dialog is built and proDialog keeps its
        // previous value; the not-reached dialog appears only when the caller asks for it.
        if (prices.isProFallbackPriceEmpty() && !remoteConfig.isPricesRetryEnabled()) {
            eventSender.logItemWithString(94, "source", source.toString(), "prices_is_empty");
            if (showNotReached) {
                new BillingIsNotReachedDialog(this).show();
            }
            return;
        }
        builder.withSkuPrices(prices)
                .withNotificationSender(eventSender)
                .withCurrentActivity(this)
                .withRemoteConfigManager(remoteConfig)
                .withSource(source)
                .withCloseHandler(onClickListener);
        builder.enableDoubleDialog(remoteConfig.isProDoubleDialogEnabled());
        if (showBanner) {
            builder.showAds();
        }
        if (!playAnimation) {
            builder.disableAnimation();
        }
        // The stored dialog is what the billing callback dismisses and what onCancelledByUser asks
        // to show its double dialog.
        proDialog = builder.buildAndShow();
    }

    /**
     * Used by the gallery list to return a device image URI string directly with RESULT_OK.
     */
    public void selectUri(String uri) {
        imageUri = Uri.parse(uri);
        finishWithResult(RESULT_OK);
    }

    /**
     * Any parse failure ends the activity with result 3 instead of RESULT_OK.
     */
    public void onImageSelected(Image selectedImage) {
        try {
            // When the content URL is null, imageUri keeps its prior value, which is null unless
            // something set it earlier.
            if (selectedImage.contentUrl != null) {
                imageUri = Uri.parse(selectedImage.contentUrl);
            }
            // The thumbnail URL travels back as a second URI the caller can fall back to.
            if (selectedImage.thumbnailUrl != null) {
                backgroundFailoverUri = Uri.parse(selectedImage.thumbnailUrl);
            }
            finishWithResult(RESULT_OK);
        } catch (Exception e) {
            Log.e(TAG, "failed to select photo from search", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            finishWithResult(3);
        }
    }

    public void showPhotoPreview(Image selectedImage) {
        // A dialog fragment cannot be shown once the activity is finishing; other show failures
        // are caught and reported.
        if (isFinishing()) {
            return;
        }
        try {
            final PhotoSearchPreview dialog = new PhotoSearchPreview();
            photoSearchPreview = dialog;
            photoSearchPreview.setImage(selectedImage);
            dialog.show(getSupportFragmentManager(), "PhotoSearchPreview");
            sendEvent(eventSender, "photo_search_preview_show");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Dismisses only a preview that is currently showing, and allows state loss so this still
     * works after instance state is saved.
     */
    public void dismissPhotoPreview() {
        if (photoSearchPreview != null
                && photoSearchPreview.getDialog() != null
                && photoSearchPreview.getDialog().isShowing()) {
            photoSearchPreview.dismissAllowingStateLoss();
        }
    }

    /**
     * Shows the first two ad placeholders and hides the spinner.
     */
    public void showSearchLoading() {
        findViewById(R.id.search_loading_indicator).setVisibility(View.GONE);
        findViewById(R.id.ad_placeholder1).setVisibility(View.VISIBLE);
        findViewById(R.id.ad_placeholder2).setVisibility(View.VISIBLE);
    }

    /**
     * The spinner and the search list are shown in turn: this pair and showSearchResults always
     * set them opposite to each other.
     */
    public void showLoadingIndicator() {
        searchRecycler.setVisibility(View.GONE);
        findViewById(R.id.search_loading_indicator).setVisibility(View.VISIBLE);
    }

    public void showSearchResults() {
        searchRecycler.setVisibility(View.VISIBLE);
        findViewById(R.id.search_loading_indicator).setVisibility(View.GONE);
    }

    /**
     * Builds a new set with the query followed by the cached ones, so a repeated query is stored
     * once and the set from SharedPreferences is never modified in place.
     */
    public void addSearchQuery(String query) {
        Set existing = getSearchCache();

        if (existing == null) {
            existing = new HashSet(1);
        }

        Set updated = new HashSet();
        updated.add(query);
        updated.addAll(existing);
        saveSearchCache(updated);
    }

    /**
     * Written with apply; getRestCount reads it back instead of the remote config default from
     * then on.
     */
    public void saveRestCount(long restCount) {
        preferences.edit().putLong("search_rest_count", restCount).apply();
    }

    /**
     * A task that is PENDING or RUNNING blocks executeSearch; only a null or FINISHED task lets a
     * new one start.
     */
    public boolean isPreviousTaskFinished() {
        return searchTask == null
                || AsyncTask.Status.FINISHED.equals(searchTask.getStatus());
    }

    @Override
    public void onResumeFragments() {
        try {
            super.onResumeFragments();
            // A tutorial dialog already created for this activity is not offered again on later
            // resumes.
            if (tutorialDialog != null) {
                return;
            }
            // Mirrors the onCreate check that hides the tutorial overlay; the null checks cover
            // the case where onCreate failed before setting these fields.
            if (preferences == null
                    || remoteConfig == null
                    || queriesType == null
                    || !preferences.getBoolean(queriesType.name(), false)
                    || !remoteConfig.isSearchEnabled()) {
                return;
            }
            // TooltipHelper decides from the "gallery_tutorial" preference whether the callback
            // runs; the callback keeps the created dialog in tutorialDialog.
            TooltipHelper.showOnce(preferences, "gallery_tutorial", new TooltipHelper.ShowCallback() {
                @Override
                public void show() {
                    tutorialDialog = TutorialDialogUtils.showTutorialDialog(GalleryActivity.this, R.raw.search_tutorial_dialog, TutorialSource.GALLERY.name());
                }
            }, eventSender);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Switches the screen to search: the gallery list is hidden, the button icons and titles are
     * swapped, and the default query runs the first time only.
     */
    public final void showSearchModeView() {
        galleryRecycler.setVisibility(View.GONE);
        searchRecycler.setVisibility(View.VISIBLE);

        ImageView searchButton = findViewById(R.id.search_button);
        searchButton.setImageResource(R.drawable.search_bg_active);

        ImageView galleryButton = findViewById(R.id.gallery_image_button);
        galleryButton.setImageResource(R.drawable.gallery_bg);

        findViewById(R.id.button_layout2).setVisibility(View.GONE);
        findViewById(R.id.search_header_layout).setVisibility(View.VISIBLE);

        TextView recentPhotos = findViewById(R.id.recent_photos);
        recentPhotos.setText(R.string.search_results);

        TextView title = findViewById(R.id.search_title);
        title.setText(R.string.search);

        if (!searchStarted) {
            searchStarted = true;
            runSearch(getDefaultQueryText());
        }
        sendEvent(eventSender, "active_search_click");
    }

    /**
     * Reverses showSearchModeView, but does not cancel a running search or clear its results.
     */
    public final void showGalleryModeView() {
        galleryRecycler.setVisibility(View.VISIBLE);
        searchRecycler.setVisibility(View.GONE);

        ImageView searchButton = findViewById(R.id.search_button);
        searchButton.setImageResource(R.drawable.search_bg);

        ImageView galleryButton = findViewById(R.id.gallery_image_button);
        galleryButton.setImageResource(R.drawable.gallery_bg_active);

        TextView title = findViewById(R.id.search_title);
        title.setText(R.string.search_for_photos);

        findViewById(R.id.button_layout2).setVisibility(View.VISIBLE);
        findViewById(R.id.search_header_layout).setVisibility(View.GONE);
        TextView recentPhotos = findViewById(R.id.recent_photos);
        recentPhotos.setText(R.string.your_recent_gallery);
        sendEvent(eventSender, "active_gallery_click");
    }

    /**
     * The back button in the search header returns to gallery mode; the activity itself is closed
     * only through backClick.
     */
    public final void setupBackButton() {
        View backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGalleryModeView();
            }
        });
    }

    /**
     * Records the user's first search open before switching views.
     */
    public final void setupSearchButton() {
        final View searchButton = findViewById(R.id.search_button_layout);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdsManager.getInstance(GalleryActivity.this).getNewUserHandler().trackFirstSearchOpen();

                showSearchModeView();
            }
        });
    }

    /**
     * Each call queues one ImageLoadTask on the shared loader; whether it fetches anything depends
     * on the loader's own loading and finished state.
     */
    public final void refreshLoader() {
        AsyncTaskExecutor.execute(new ImageLoadTask(loader, this));
    }

    /**
     * Builds the banner only after AdsManager has started initialising ads; otherwise no banner is
     * created and the container stays as it is.
     */
    public final void createBanner(SharedPreferences preferences, AnalyticsLogger eventSender) {
        AdsManager adsManager = AdsManager.getInstance(this);
        if (adsManager.getInitStarted().get()) {
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adContainer.removeAllViews();
            adContainer.addView(adView);
            AdSize adSize = createAdSize();
            adView.setAdSize(adSize);

            // When the "blur_tooltip" preference is true, the request asks the AdMob adapter for a
            // banner that collapses toward the bottom, and that choice is logged.
            boolean showTooltip = preferences != null && preferences.getBoolean("blur_tooltip", false);
            AdRequest.Builder adBuilder = adsManager.newAdRequestBuilder();
            if (showTooltip) {
                Bundle extras = new Bundle();
                extras.putString("collapsible", "bottom");
                adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                sendEvent(eventSender, "ads_banner_collapse");
            }
            AdRequest adRequest = adBuilder.build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Adaptive banners take a width in dp: 1080 px at density 2.625 gives 411 dp after the cast
     * truncates.
     */
    public final AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainer.getWidth();

        // Before layout the container width is 0, so the full screen width is used instead.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Events are skipped when the logger is null, as after a failed onCreate.
     */
    public final void sendEvent(AnalyticsLogger eventSender, String eventName) {
        if (eventSender != null) {
            eventSender.logEvent(eventName);
        }
    }

    /**
     * Only read by shouldShowSearchPromo; the "rated" flag is not set anywhere in this activity.
     */
    public boolean isRated() {
        return preferences.getBoolean("rated", false);
    }

    /**
     * Runs only when remote config enables it and the activity is not finishing; the event is sent
     * even when no pro dialog exists.
     */
    @Override
    public void onCancelledByUser() {
        if (remoteConfig != null && remoteConfig.isUserCanceledDialogEnabled()) {
            if (!isFinishing()) {
                try {
                    // The double dialog is shown at most once at a time, and only on a pro dialog
                    // this activity created.
                    if (proDialog != null && !proDialog.isProDoubleShowing()) {
                        proDialog.showDoubleDialog(true);
                    }

                    sendEvent(eventSender, "pro_after_cancel_show");

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * Loads the top queries with the URLs, credentials, timeout and item limit from remote config;
     * nothing is loaded without remote config.
     */
    public final void prefetchImages() {
        if (remoteConfig != null) {
            SearchTasks.loadTopQueries(this, new TopQueriesRenderer(), remoteConfig.getQueryUrls(), remoteConfig.getSearchAppAuthUsername(), remoteConfig.getSearchAppAuthPassword(), remoteConfig.getRequestTimeout(), remoteConfig.getMaxItemCount());
        }
    }

    /**
     * imageUri is always written to the result, even when it is null; the fallback URI is added
     * only when set.
     */
    public final void finishWithResult(int status) {
        Intent returnData = new Intent();
        returnData.putExtra("imageUri", imageUri);
        if (backgroundFailoverUri != null) {
            returnData.putExtra("backgroundFailoverUri", backgroundFailoverUri);
        }
        setResult(status, returnData);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }
}
