/*
 * Runs the photo editor screen, which switches between blur, filters, backgrounds, crop, overlays
 * and background removal. The mode field names the open tool, and editMode picks the view that
 * holds the image: imageView, brushView or stickerView, through getImageView. A tool click sets
 * mode and opens its toolbar. A preview tap or brush stroke produces an effect bitmap, which
 * runBlurTask or one of the two nested tasks composites over sourceBitmap, and the result returns
 * through showResult. finishActionClick commits the result into sourceBitmap and resetEditor goes
 * back to the main toolbar. Save and share pass through the pro, watermark and permission steps
 * before the confirmation dialog.
 */
package com.selverix.blur;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import sticker.StickerItem;
import sticker.StickerDrawable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ads.RewardManager;

import nativeads.NativeAdController;

import app.segmentation.ImageEngine;
import app.segmentation.SubjectBackgroundRemover;

import effects.EffectSource;
import effects.EffectAdapter;
import effects.EffectTouchHandler;

import editor.EditMode;
import editor.SaveAction;

import com.nabinbhandari.android.permissions.PermissionHandler;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.selverix.blur.application.AdsManager;
import com.selverix.blur.application.BillingHolder;
import com.selverix.blur.application.RemoteConfigManager;
import com.selverix.blur.dialog.BillingIsNotReachedDialog;
import com.selverix.blur.dialog.ConfirmationDialog;
import com.selverix.blur.dialog.ConfirmationDialogRateStars;
import com.selverix.blur.dialog.DemoDialog;
import com.selverix.blur.dialog.GalleryEffectsDialog;
import com.selverix.blur.dialog.ProDialog;
import com.selverix.blur.dialog.ProDialogBuilder;
import com.selverix.blur.dialog.ProSaveDialog;
import com.selverix.blur.dialog.ProTrialFullScreenSaleDialogHandler;
import com.selverix.blur.dialog.ProTrialFullScreenSaleDialogHandlerEldarExpo;
import com.selverix.blur.dialog.ProTrialFullScreenSaleDialogHandlerEldarMonthly;
import com.selverix.blur.dialog.ProTrialFullScreenSaleDialogHandlerEldarWeekly;
import com.selverix.blur.dialog.ProTrialFullScreenSaleDialogHandlerMonthlyExpo;
import com.selverix.blur.dialog.ProWatermarkDialog;
import com.selverix.blur.dialog.RateDialog;
import com.selverix.blur.dialog.RateDialogStars;
import com.selverix.blur.dialog.TutorialDialog;
import com.selverix.blur.exception.ConvertMatFromBitmapException;
import com.selverix.blur.exception.NullStickerDrawableException;
import com.selverix.blur.gallery.BaseStickerView;
import com.selverix.blur.model.FiltersHolder;
import com.selverix.blur.model.PreviewItem;
import com.selverix.blur.model.QueriesType;
import com.selverix.blur.model.Source;
import com.selverix.blur.model.TutorialSource;
import com.selverix.blur.model.Undo;
import com.selverix.blur.view.BrushView;
import app.recyclerview.snap.SnapRecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import app.util.AnalyticsLogger;
import app.util.AutoEffectPolicy;
import app.util.BitmapUtils;
import app.util.BlurImageLoader;
import app.util.PermissionUtils;
import app.util.SocialLinks;
import app.util.TooltipHelper;
import app.util.TutorialDialogUtils;

/**
 * Editor screen that switches between the blur, filter, background, crop, overlay and
 * background-removal tools. mode selects the active tool, and editMode selects which view holds
 * the image. A purchase cancelled by the user arrives through onCancelledByUser.
 */
public class SmartProcessingActivity extends ProcessingActivity implements BillingHolder.CancelledByUserListener {
    /**
     * Values of mode, where -1 means no tool is open and the main toolbar shows. MODE_MODEL_FILTER
     * is the background-removal tool that removeActionClick opens. applyToolToSet,
     * getSelectionForMode and getEffectsPerRowLimit all branch on these values.
     */
    private static final int MODE_BLUR = 0;
    private static final int MODE_FILTERS = 1;
    private static final int MODE_BACKGROUND = 2;
    private static final int MODE_CROP = 3;
    private static final int MODE_OVERLAY = 4;
    private static final int MODE_MODEL_FILTER = 5;

    public LinearLayout mainToolbar;
    public LinearLayout topPanel;
    public LinearLayout effectsToolbar;
    public BrushView brushView;
    public LinearLayout brushToolbar;
    public LinearLayout proBanner;
    /**
     * The preview view that carries the selection border, so the next tap can clear it.
     * selectedIndex is the adapter position parsed from the tapped view's tag. applyToolToSet and
     * the reward callback reuse it, so a brush stroke re-applies the last tapped effect.
     */
    public View selectedPreview;
    public int selectedIndex;

    public ImageView lockIcon;
    public ImageView blurButton;
    public ImageView eraserButton;
    public ImageView freeBadge;
    public ImageView undoButton;
    public BaseStickerView stickerView;
    public SeekBar brushSeekBar;

    /**
     * Created in onCreate and loaded by loadRewardAd only when rewarded ads are enabled, the user
     * is not ad-free and ad init has started. checkEffectUnlocked and the gallery effects dialog
     * use it to unlock a locked preview.
     */
    public RewardManager rewardManager;
    public TutorialDialog tutorialDialog;

    public ImageView closeButton;

    public BlurImageLoader remoteImageLoader;

    public RemoteConfigManager remoteConfig;
    /**
     * Holds the last dialog built by showProDialog. It is volatile because billing callbacks read
     * it to dismiss it or to open its second offer.
     */
    public volatile ProDialog proDialog;
    public ConfirmationDialog confirmationDialog;

    /**
     * Starts at -1, so no tool is open until one of the *ActionClick methods sets it. resetEditor
     * sets it back to -1.
     */
    public int mode = -1;
    /**
     * The background image, cropped to the size of sourceBitmap, that the background tool
     * composites behind the subject. It is replaced and recycled whenever a new background
     * arrives.
     */
    public volatile Bitmap processedBitmap = null;
    /**
     * VIEW, BRUSH or BACKGROUND. getImageView maps each value to the view that currently shows the
     * image.
     */
    public EditMode editMode = EditMode.VIEW;
    /**
     * Positions of locked previews that a reward has unlocked, kept separately for filters,
     * backgrounds and overlays and read by checkEffectUnlocked. They are cleared only in
     * onDestroy, so an unlock lasts while the screen is open.
     */
    public List effectsSelections = new ArrayList<>();
    public List backgroundSelections = new ArrayList<>();
    public List overlaySelections = new ArrayList<>();
    /**
     * Saved and restored across recreation under the key "imageUribackground".
     */
    public volatile Uri backgroundUri;

    /**
     * Each entry is a folder name and a count joined by "-". buildColorTabs splits it, so "SEA-8"
     * gives a tab labelled SEA that loads 8 background thumbnails.
     */
    public static String[] tagItems = new String[]{"PHOTO-23", "3D-10", "BLUR-10", "HOLIDAY-12", "INTERIOR-10", "BALLONS-12", "SEA-8", "SKY-11", "STREET-8", "GRAFFITI-8", "NATURE-8"};
    public NativeAdController nativeAdController = null;
    /**
     * One Undo entry per finished brush stroke, holding the points, the engine mode and the brush
     * size. It is cleared by finishBrush and resetEditor.
     */
    public LinkedList undoStack = new LinkedList<>();
    /**
     * Delay in milliseconds before the blur tooltip that showTutorial schedules.
     */
    public long tooltipDelay = 900;
    /**
     * Matches the first tag item, "PHOTO-23", so backgrounds open on the PHOTO folder with 23
     * thumbnails until a tab is tapped.
     */
    public String selectedTag = "PHOTO";
    public Integer selectedTagCount = 23;
    /**
     * Set after a reward unlock so the next showResult scrolls the preview list to the unlocked
     * item. It is cleared only once that scroll happens.
     */
    public boolean pendingScroll = false;
    /**
     * Color tag of the last background-removal button tapped. It is reused when a brush stroke
     * re-applies that color in MODE_MODEL_FILTER.
     */
    public Object lastStickerTag = null;

    /**
     * Tracks whether the horizontal background menu is open, toggled by mainMenuBackgroundClick
     * and closed by resetEditor.
     */
    public boolean mainMenuOpen = false;

    /**
     * The save and share buttons, passed on to saveClick and shareClick when a save or share is
     * resumed.
     */
    public View saveButton;
    public View shareButton;
    /**
     * Glide requests for the backgrounds picked from the gallery or the device.
     */
    public RequestManager requestManager;
    /**
     * The confirmation dialog's rate flag, read each time the dialog is shown.
     */
    public boolean rateShouldBeShown = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is reported and logged, and the screen finishes with
        // RESULT_CANCELED. If that also fails, the exception is only reported.
        try {
            super.onCreate(savedInstanceState);
            AdsManager ads = AdsManager.getInstance(this);
            remoteConfig = ads.getRemoteConfig();
            ads.getNewUserHandler().trackFirstEditorOpen();
            topPanel = findViewById(R.id.controls_layout);
            mainToolbar = findViewById(R.id.main_toolbar);
            effectsToolbar = findViewById(R.id.effects_toolbar);
            brushView = findViewById(R.id.result_brush_image);
            lockIcon = findViewById(R.id.result_brush_image_thumb);
            brushToolbar = findViewById(R.id.brush_toolbar);
            blurButton = findViewById(R.id.blur_brush_button);
            eraserButton = findViewById(R.id.eraser_brush_button);
            closeButton = findViewById(R.id.close_button);
            brushSeekBar = findViewById(R.id.seekBar);
            saveButton = findViewById(R.id.save_button);
            shareButton = findViewById(R.id.share_button);
            requestManager = Glide.with(this);


            // Falls back to a fixed prefix when remote config is missing, so the image loader can
            // still be built.
            String cloudPrefix = remoteConfig != null ? remoteConfig.getCloudPrefix() : "https://cdn.sample.example";
            remoteImageLoader = new BlurImageLoader(this, cloudPrefix);
            stickerView = findViewById(R.id.sticker_view);
            freeBadge = findViewById(R.id.free_badge);
            proBanner = findViewById(R.id.pro_banner);
            bottomMenu = findViewById(R.id.bottom_menu);
            undoButton = findViewById(R.id.undo_button);
            rewardManager = new RewardManager(this, analytics);
            findViewById(R.id.main_pro_banner_close).setAlpha(0.5f);

            // The folder tabs are built once here, before any background list is loaded.
            buildColorTabs();

            SubjectBackgroundRemover subjectBackgroundRemover = new SubjectBackgroundRemover();
            // Installs the segmentation model for the processing stage before any tool can ask for
            // a subject mask.
            subjectBackgroundRemover.installModel(this, analytics, SubjectBackgroundRemover.ModuleStage.PROCESSING);

            // The touch handler gets the sticker view and two callbacks, resetEditor and
            // processBackground. No reference to it is kept here.
            new EffectTouchHandler(stickerView, this::resetEditor, this::processBackground);

            // Also decides the watermark flag and the pro banner's first visibility, so it runs
            // after the views are found.
            restoreProCount();

            setupListeners();
            setupBrushSeekBar();
            setupConfirmationDialog(ads);
            loadRewardAd(ads);
        } catch (Exception ex) {
            try {
                FirebaseCrashlytics.getInstance().recordException(ex);
                if (analytics != null) {
                    analytics.logEvent("failed_to_process");
                }
                finishWithResult(RESULT_CANCELED);
            } catch (Exception ex2) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    @Override
    public void setLayout() {
        setContentView(R.layout.smart_processing_activity);
    }

    @Override
    public void showDemoDialog() {
        // The link button opens TikTok when remote config enables it and Instagram otherwise. Any
        // failure to open the link shows a toast.
        DemoDialog demoDialog = new DemoDialog(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (remoteConfig.isTiktokEnabled()) {
                        SocialLinks.openTikTok(SmartProcessingActivity.this, analytics);
                    } else {
                        SocialLinks.openInstagram(SmartProcessingActivity.this, analytics);
                    }
                } catch (Exception e) {
                    Toast.makeText(SmartProcessingActivity.this, getString(R.string.unable_to_load_data), Toast.LENGTH_SHORT).show();
                }
            }
        }, remoteConfig.isTiktokEnabled());
        demoDialog.show();
    }

    public final void setupBrushSeekBar() {
        // Size changes are applied only when the drag ends, so the engine and the brush view get
        // one new radius per drag, not one per tick.
        brushSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                blurEngine.setBrushSize(seekBar.getProgress());
                brushView.setBrushRadius(seekBar.getProgress());
            }
        });
    }

    public final void setupListeners() {
        // Runs when billing or ads complete. The effects list is rebuilt with the new free limit,
        // autoBlur is cleared so no watermark is drawn, and the open pro dialog is dismissed. A
        // save that was waiting on the purchase then resumes.
        AdsManager.getInstance(this).setBillingAdsListener(new AdsManager.AdCallback() {
            @Override
            public void onComplete() {
                loadEffectsList(getEffectsPerRowLimit());

                autoBlur = false;
                if (proDialog != null && proDialog.isVisible()) {
                    try {
                        // dismiss throws IllegalStateException after the state is saved, so
                        // dismissAllowingStateLoss is the fallback.
                        proDialog.dismiss();
                    } catch (IllegalStateException ignored) {
                        proDialog.dismissAllowingStateLoss();
                    }
                }

                proBanner.setVisibility(View.GONE);
                if (saveAction == SaveAction.SAVE) {
                    continueAfterRate();
                }
            }
        });
        // Each finished stroke pushes an Undo entry with the engine's current mode and brush size
        // before the tool is applied. The set holds the stroked points and limits where the tool's
        // effect is drawn.
        brushView.setDrawFinishedHandler(new BrushView.DrawFinishedHandler() {

            @Override
            public void onStrokeFinished(Set selectedSet) {
                if (sourceBitmap != null) {
                    brushView.setProcessing(true);
                    undoStack.add(new Undo(selectedSet, blurEngine.getMode(), blurEngine.getBrushSize()));
                    applyToolToSet(selectedSet);
                    // A stroke that starts no processing gets no result, so the brush is freed here
                    if (processingLayout.getVisibility() != View.VISIBLE) {
                        brushView.clearPaths();
                    }
                }
            }
        });
        // Share completion per tool. With no tool open, the source is copied into resultBitmap
        // first so there is something to share. Crop mode has no branch here, so completing a
        // share in crop mode does nothing.
        AdsManager.getInstance(this).setShareListener(new AdsManager.AdCallback() {
            @Override
            public void onComplete() {
                if (sourceBitmap != null) {
                    if (mode == -1) {
                        resultBitmap = BitmapUtils.copyBitmap(sourceBitmap);
                        showProcessing();
                    }
                    if (mode == MODE_MODEL_FILTER) {
                        showProcessing();
                    }
                    if (mode == MODE_BLUR) {
                        shareResult(processingLayout, controlsLayout);
                    }
                    if (mode == MODE_FILTERS) {
                        shareResult(processingLayout, effectsToolbar);
                    }
                    if (mode == MODE_BACKGROUND) {
                        shareResult(processingLayout, effectsToolbar);
                    }
                    if (mode == MODE_OVERLAY) {
                        shareResult(processingLayout, effectsToolbar);
                    }
                }
            }
        });
    }

    public final void setupConfirmationDialog(AdsManager ads) {
        // The default dialog is built first and replaced by the star-rating variant when remote
        // config enables it. Both get the same three listeners: share, show image, and remove
        // watermark.
        confirmationDialog = new ConfirmationDialog(this, analytics, prefs, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareClick(v);

            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageClick(v);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With rewarded ads on, removing the watermark goes through the watermark dialog,
                // which can save anyway. Otherwise it opens the pro offer.
                if (remoteConfig.isRewardedEnabled()) {
                    closeConfirmationAndWatermark();
                } else {
                    openProDialog(Source.WATERMARK_DIALOG);
                }
                analytics.logItem(88, "remove_watermark_click_event");
            }
        }, this, remoteConfig);

        if (remoteConfig.isStarsRatingEnabled()) {
            confirmationDialog = new ConfirmationDialogRateStars(this, analytics, prefs, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareClick(v);

                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImageClick(v);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (remoteConfig.isRewardedEnabled()) {
                        closeConfirmationAndWatermark();
                    } else {
                        openProDialog(Source.WATERMARK_DIALOG);
                    }
                    analytics.logItem(88, "remove_watermark_click_event");
                }
            }, this, remoteConfig);
        }
        confirmationDialog.setTooltipEnabled(remoteConfig.isWatermarkTooltipEnabled());
        confirmationDialog.setRewardedEnabled(remoteConfig.isRewardedEnabled());
        confirmationDialog.setWatermarkWaitEnabled(remoteConfig.isWatermarkWaitEnabled());
        confirmationDialog.setWatermarkWaitInterval(remoteConfig.getWatermarkWaitInterval());
        // The ad container and the inflated native ad view come from the confirmation dialog, so
        // the ad renders inside it.
        FrameLayout adContainer = (FrameLayout) confirmationDialog.findViewById(R.id.confirmation_native_ad_container);
        NativeAdView nativeAdView = confirmationDialog.inflate();

        // A native ad is wired only when remote config allows it, the user is not ad-free and ad
        // init has started. Otherwise nativeAdController stays null.
        if (remoteConfig.isConfirmationNativeAdsEnabled() && !AdsManager.isAdFree(this) && ads.getInitStarted().get()) {
            nativeAdController = new NativeAdController(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adContainer, nativeAdView, confirmationDialog, analytics, remoteConfig);
        }
    }

    public final void loadRewardAd(AdsManager ads) {
        // The rewarded ad is preloaded only under the same three conditions that decide the native
        // ad.
        if (remoteConfig.isRewardedEnabledNew() && !AdsManager.isAdFree(this) && ads.getInitStarted().get()) {
            if (rewardManager != null) {
                rewardManager.loadAd();
            }
        }
    }

    public EffectAdapter previewAdapter;
    public LinearLayoutManager previewLayoutManager;

    /**
     * Rebuilds the preview list for the current mode with no item marked as selected.
     */
    public final void loadEffectsList(int limit) {
        loadEffectsList(limit, null);
    }

    public final void loadEffectsList(int limit, Integer selected) {

        List<PreviewItem> previewItems = new ArrayList<>();
        // The adapter is created over the still-empty list and assigned before the fill methods
        // run, because they call previewAdapter.notifyDataSetChanged as items arrive. Search is
        // offered only when the background query preference is set and remote config enables
        // search.
        previewAdapter = new EffectAdapter(this, previewItems, limit, getSelectionForMode(), selected, prefs.getBoolean(QueriesType.BACKGROUND.name(), false) && remoteConfig.isSearchEnabled(), remoteConfig.isRewardedEnabledNew());


        // Only filters, backgrounds and overlays fill the list. For any other mode the adapter
        // stays empty.
        if (mode == MODE_FILTERS) {
            fillFilterPreviews(previewItems);
        }

        if (mode == MODE_BACKGROUND) {
            fillEffectPreviews(previewItems, selectedTag, selectedTagCount);
        }
        if (mode == MODE_OVERLAY) {
            fillOverlayPreviews(previewItems);

        }
        SnapRecyclerView recyclerView = findViewById(R.id.multi_snap_rv_main);
        previewLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(previewLayoutManager);
        recyclerView.setAdapter(previewAdapter);
    }


    public final void showGalleryEffectsDialog() {
        // The reward callback marks selectedIndex as unlocked in the current mode's list, applies
        // that effect, and rebuilds the list with it selected. Backgrounds are rebuilt through
        // loadPreviewList so the current folder and count are kept. pendingScroll makes showResult
        // scroll to the item.
        new GalleryEffectsDialog.Builder(this)
                .withMode(mode)
                .withRemoteConfigManager(remoteConfig)
                .withProDialogButtonListener(v -> openProDialog(Source.EFFECTS_DIALOG))
                .withRewardBuilderListener(rewardManager)
                .withTimeout(remoteConfig.getRewardedTimeout())
                .withRewardCallback(() -> {
                    getSelectionForMode().add(selectedIndex);
                    if (mode == MODE_FILTERS) applyFilterWithDefaultSet(selectedIndex);
                    if (mode == MODE_BACKGROUND)
                        applyPreviewFilter(selectedIndex);
                    if (mode == MODE_OVERLAY) applyOverlayEffect(selectedIndex);
                    if (mode != MODE_BACKGROUND) {
                        loadEffectsList(getEffectsPerRowLimit(), selectedIndex);
                    } else {
                        loadPreviewList(getEffectsPerRowLimit(), selectedIndex, selectedTag, selectedTagCount);
                    }
                    pendingScroll = true;
                })
                .withNotificationSender(analytics)
                .build()
                .show();
    }

    /**
     * Same as loadEffectsList, but always fills background thumbnails for the given folder and
     * count. Tab taps and reward unlocks use it so the list keeps the folder the user picked.
     */
    public final void loadPreviewList(int limit, Integer selected, String tag, Integer count) {

        List<PreviewItem> previewItems = new ArrayList<>();
        previewAdapter = new EffectAdapter(this, previewItems, limit, getSelectionForMode(), selected, prefs.getBoolean(QueriesType.BACKGROUND.name(), false) && remoteConfig.isSearchEnabled(), remoteConfig.isRewardedEnabledNew());
        fillEffectPreviews(previewItems, tag, count);

        SnapRecyclerView recyclerView = findViewById(R.id.multi_snap_rv_main);
        previewLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(previewLayoutManager);
        recyclerView.setAdapter(previewAdapter);
    }


    public final void showWatermarkDialog() {


        // Built from the save-anyway branch of the confirmation dialog's watermark button. The
        // save-anyway listener resumes whichever action saveAction records.
        ProWatermarkDialog.Builder b = new ProWatermarkDialog.Builder(this)
                .withMode(mode)
                .withRemoteConfigManager(remoteConfig)
                .withProDialogButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openProDialog(Source.WATERMARK_DIALOG);
                    }
                })
                .withNotificationSender(analytics).withSaveAnywayListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (saveAction == SaveAction.SAVE) {
                            requestStoragePermissionAndSave(saveButton);
                        }
                        if (saveAction == SaveAction.SHARE) {
                            // Calls the parent's shareClick directly, so this class's override
                            // does not set saveAction again or repeat the first-share tracking.
                            SmartProcessingActivity.super.shareClick(shareButton);
                        }
                    }
                });
        // The builder's color variant is used when remote config asks for it.
        if (remoteConfig.isColorChanged()) {
            b.changeColor();
        }
        b.build().show();

    }


    /**
     * Returns the highest preview position that is free. checkEffectUnlocked locks only positions
     * above it. In filters the limit is 2, so positions 0 to 2 are free and position 3 is locked.
     * When remote config enables all effects, MAX_VALUE leaves nothing locked.
     */
    public final int getEffectsPerRowLimit() {

        if (remoteConfig.isEffectsProEnabled()) {
            return Integer.MAX_VALUE;
        }

        switch (mode) {
            case MODE_FILTERS:
                return 2;
            case MODE_BACKGROUND:
                return 4;
            case MODE_OVERLAY:
                return 2;
            default:
                return 4;
        }
    }

    /**
     * Cuts the subject out as a sticker mask and shows it over processedBitmap in the sticker
     * view, moving editMode to BACKGROUND. The "lock" tag makes the next moveClick call
     * processBackground instead of building another preview. If the mask is null, nothing changes.
     */
    public final void showStickerPreview() {
        long start = System.currentTimeMillis();
        Bitmap sticker = blurEngine.createStickerMask(true);
        long end = System.currentTimeMillis();
        Log.i(SmartProcessingActivity.class.toString(), "time to get segment " + (end - start));
        if (sticker != null) {
            BitmapDrawable dr = new BitmapDrawable(getResources(), sticker);
            imageView.setVisibility(View.GONE);
            lockIcon.setVisibility(View.GONE);
            stickerView.setImageBitmap(processedBitmap);
            stickerView.addSticker(new StickerDrawable(dr));
            stickerView.setVisibility(View.VISIBLE);
            freeBadge.setVisibility(View.INVISIBLE);
            freeBadge.setTag("lock");
            editMode = EditMode.BACKGROUND;
        }
    }


    /**
     * Read from prefs in restoreProCount. The stored value is lowered by one there, while this
     * field keeps the value as read.
     */
    public int proCount = 0;

    /**
     * Returns false and opens an unlock offer when the tapped position is above the free limit,
     * the user is not ad-free and no reward has unlocked it. Callers then skip applying the
     * effect. Example: in backgrounds (limit 4), tapping position 6 with an empty
     * backgroundSelections opens the gallery effects dialog if rewarded ads are enabled, and the
     * pro dialog otherwise.
     */
    public final boolean checkEffectUnlocked(View view) {
        List<Integer> selections = getSelectionForMode();

        if (selectedIndex > getEffectsPerRowLimit() && !AdsManager.isAdFree(view.getContext()) && !selections.contains(selectedIndex)) {
            analytics.logItem(102, "lock_effects_click");
            if (this.remoteConfig != null && this.remoteConfig.isRewardedEnabledNew() && this.rewardManager != null) {
                analytics.logEvent("ads_reward_show_dialog");
                if (this.remoteConfig != null && this.remoteConfig.isRewardedEnabledNew()) {
                    analytics.logEvent("ads_reward_enabled_not_loaded");
                }
                showGalleryEffectsDialog();
            } else {
                openProDialog(Source.EFFECTS_DIALOG);
            }
            return false;
        }
        return true;
    }


    @Override
    public void showTutorial() {
        try {
            // The parent's tutorial runs first. A tutorial dialog already held here stops a second
            // one from being built.
            super.showTutorial();
            if (tutorialDialog != null) {
                return;
            }
            // The blur tutorial is guarded by the "blur_tutorial" prefs key. Tapping it leads to
            // the blur tooltip, which has its own key, "blur_tooltip".
            TooltipHelper.showOnce(prefs, "blur_tutorial", new TooltipHelper.ShowCallback() {
                @Override
                public void show() {
                    tutorialDialog = TutorialDialogUtils.showTutorialDialogWithListener(SmartProcessingActivity.this, R.raw.automatic_blur, TutorialSource.BLUR.name(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TooltipHelper.showOnce(prefs, "blur_tooltip", new TooltipHelper.ShowCallback() {
                                @Override
                                public void show() {
                                    showBlurTooltip(getString(R.string.blur_tooltip_text), tooltipDelay);
                                }
                            }, analytics);
                        }
                    });
                }
            }, analytics);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Reloads remote config if it is missing, and does nothing when tooltips are disabled or
     * countLaunch is below 1. The balloon is posted after the delay and skipped if the screen is
     * finishing by then.
     */
    public void showBlurTooltip(String text, long delay) {
        if (remoteConfig == null) {
            remoteConfig = AdsManager.getInstance(this).getRemoteConfig();
        }
        if (!remoteConfig.isTooltipsEnabled()) return;

        if (countLaunch < 1) return;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!SmartProcessingActivity.this.isFinishing()) {
                    TooltipHelper.showBottomBalloon(SmartProcessingActivity.this, findViewById(R.id.back_button), text, SmartProcessingActivity.this);
                }
            }
        }, delay);
    }

    /**
     * Position 0 is the own-image tile that fillEffectPreviews adds first, so it opens the
     * gallery. Any other position is mapped by the adapter to a remote background index.
     */
    public final void applyPreviewFilter(int selectedIndex) {
        if (sourceBitmap != null) {
            if (selectedIndex == 0) {
                pickBackgroundFromGallery();
            } else {


                int index = previewAdapter.getEffectIndex(selectedIndex);


                // Already in sticker mode, the processing state is skipped, because
                // refreshCurrentImage only swaps the background under the sticker.
                if (editMode != EditMode.BACKGROUND) {
                    showProcessingState(sourceBitmap);
                }
                // The loader calls back on its worker thread; the views are changed on the UI thread.
                remoteImageLoader.loadBackgroundImage(index, (bitmap, position) -> runOnUiThread(() -> {
                    // Crops the downloaded background to the source's height and width, so the
                    // background and the source have the same size for compositing.
                    processedBitmap = BitmapUtils.cropToFill(bitmap, sourceBitmap.getHeight(), sourceBitmap.getWidth());
                    refreshCurrentImage();
                }), selectedTag);


            }
        }
    }

    /**
     * In sticker mode the new background is shown directly under the sticker. In any other mode it
     * is composited with the source through runBlurTask, with an empty brush set.
     */
    public final void refreshCurrentImage() {
        if (editMode == EditMode.BACKGROUND) {
            getImageView().setImageBitmap(processedBitmap);
        } else {
            runBlurTask(sourceBitmap, processedBitmap, new HashSet<PointF>());
        }

    }

    /**
     * Sets a toolbar icon and the engine's brush mode in one step. Calling it twice with the same
     * mode, as the brush code does, only changes the icons the second time.
     */
    public final void setToolIcon(int viewId, int drawableId, ImageEngine.Mode brushMode) {
        ((ImageView) findViewById(viewId)).setImageResource(drawableId);
        blurEngine.setMode(brushMode);
    }

    /**
     * Removes the selection border from the three background-removal color buttons, so
     * applyBackgroundColor can outline only the chosen one.
     */
    public final void clearToolBackgrounds() {
        findViewById(R.id.tool_background_white).setBackground(null);
        findViewById(R.id.tool_background_black).setBackground(null);
        findViewById(R.id.tool_background_transparent).setBackground(null);
    }

    /**
     * Switches between the plain image view and the brush view, both showing resultBitmap. Nothing
     * changes while resultBitmap is null.
     */
    public final void setPreviewVisibility(int imageVisibility, int brushVisibility) {
        if (resultBitmap != null) {
            imageView.setVisibility(imageVisibility);
            imageView.setImageBitmap(resultBitmap);
            brushView.setVisibility(brushVisibility);
            brushView.setImageBitmap(resultBitmap);
            brushView.setGravity(4);
        }
    }

    /**
     * Applies an overlay over the whole image, using an empty brush set.
     */
    public final void applyOverlayEffect(int selectedIndex) {
        applyOverlayBitmap(selectedIndex, new HashSet<>());
    }

    /**
     * Loads the overlay for the adapter's effect index and composites it over a copy of
     * sourceBitmap. The brush set is passed on to runBlurTask, so a stroke limits where the
     * overlay shows.
     */
    public final void applyOverlayBitmap(int selectedIndex, Set selectedSet) {
        int index = previewAdapter.getEffectIndex(selectedIndex);
        showProcessingState(sourceBitmap);

        remoteImageLoader.loadOverlayImage(index, new BlurImageLoader.BitmapCallback() {
            @Override
            public void onBitmapReady(Bitmap bitmap, int index) {
                // A missing overlay or source is logged and reported, and the callback stops. The
                // processing state shown above stays on screen in that case.
                if (bitmap == null) {
                    Log.e("SmartProcessingActivity", "Resource bitmap is null, cannot process overlay");
                    FirebaseCrashlytics.getInstance().recordException(new NullPointerException("Resource bitmap is null in onResourceReady"));
                    return;
                }

                if (sourceBitmap == null) {
                    Log.e("SmartProcessingActivity", "Before bitmap is null, cannot process overlay");
                    FirebaseCrashlytics.getInstance().recordException(new NullPointerException("Before bitmap is null in onResourceReady"));
                    return;
                }

                try {
                    // The overlay is scaled to the source's width and height, so both bitmaps
                    // given to composite have the same size.
                    Bitmap scaled = BitmapUtils.scaleBitmapFiltered(bitmap, sourceBitmap.getWidth(), sourceBitmap.getHeight());
                    Bitmap beforeCopy = BitmapUtils.copyBitmap(sourceBitmap);

                    if (beforeCopy == null) {
                        Log.e("SmartProcessingActivity", "Failed to copy before bitmap");
                        return;
                    }

                    // The composite's progress is not shown. The progress bar from
                    // showProcessingState stays until showResult hides it.
                    Bitmap overlaidBitmap = blurEngine.composite(scaled, beforeCopy, new ImageEngine.ProgressListener() {
                        @Override
                        public void onProgress(int percent) {
                        }
                    });

                    if (overlaidBitmap != null) {
                        // The overlaid image is composited through runBlurTask so a brush
                        // selection limits where it shows. The loader calls back on its worker
                        // thread, and runBlurTask changes the views, so it runs on the UI thread.
                        SmartProcessingActivity.this.runOnUiThread(() -> SmartProcessingActivity.this.runBlurTask(sourceBitmap, overlaidBitmap, selectedSet));
                    } else {
                        Log.e("SmartProcessingActivity", "Overlay result is null");
                    }

                } catch (Exception e) {
                    Log.e("SmartProcessingActivity", "Exception during overlay processing", e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }


    /**
     * Leaves the current tool without committing its result.
     */
    public void closeActionClick(View v) {
        AdsManager.getInstance(this).getNewUserHandler().trackFirstCloseActionClick();
        resetEditor();
    }

    @Override
    public void cropClick(View v) {
        // The parent sets up the crop view first. mode is then set to MODE_CROP, which
        // resetEditor, finishActionClick and saveClick check.
        super.cropClick(v);
        hideBottomBars(v);
        mode = MODE_CROP;
        topPanel.setVisibility(View.VISIBLE);
        AdsManager.getInstance(this).getNewUserHandler().trackFirstCropClick();
    }

    /**
     * Can be called off the UI thread, so the view changes are posted to it. The source is shown
     * unprocessed and the processing indicators are hidden.
     */
    @Override
    public void blurSource() {
        runOnUiThread(() -> {
            if (sourceBitmap != null) {
                getImageView().setImageBitmap(sourceBitmap);
                processingLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public void resetEditor() {
        // Crop mode swaps the crop view back for the image view before the shared reset below.
        if (mode == MODE_CROP) {
            cropImageView.setVisibility(View.GONE);
            getImageView().setVisibility(View.VISIBLE);
        }
        topPanel.setVisibility(View.GONE);
        mainToolbar.setVisibility(View.VISIBLE);
        bottomMenu.setVisibility(View.GONE);
        if (shouldShowProBanner()) proBanner.setVisibility(View.VISIBLE);
        controlsLayout.setVisibility(View.GONE);
        effectsToolbar.setVisibility(View.GONE);
        findViewById(R.id.remove_toolbar).setVisibility(View.GONE);

        // The source goes back into the image view before resultBitmap is recycled, so the view
        // never draws a recycled bitmap.
        if (sourceBitmap != null) {
            imageView.setImageBitmap(sourceBitmap);
        }
        // resultBitmap is recycled here. Any code that keeps the result, such as
        // finishActionClick, must copy it before calling resetEditor.
        if (resultBitmap != null) {
            resultBitmap.recycle();
            resultBitmap = null;
        }
        mode = -1;
        // Views are swapped back only when another edit mode was active. In view mode they are
        // already in place.
        if (editMode != EditMode.VIEW) {
            editMode = EditMode.VIEW;
            brushView.setVisibility(View.GONE);
            stickerView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }

        brushToolbar.setVisibility(View.GONE);
        lockIcon.setVisibility(View.GONE);
        lockIcon.setImageResource(R.drawable.pro_tool_icon);
        freeBadge.setTag("free");
        freeBadge.setVisibility(View.INVISIBLE);
        processingLayout.setVisibility(View.GONE);
        // A task still running is cancelled, so a late result cannot change the screen after the
        // reset.
        if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED && !currentTask.isCancelled()) {
            currentTask.cancel(true);
        }
        // Stickers, engine state and undo history all belong to the tool being closed, so they are
        // cleared together.
        stickerView.removeAllStickers();
        blurEngine.reset();
        progressBar.setVisibility(View.GONE);
        undoButton.setVisibility(View.GONE);
        undoStack.clear();
        mainMenuOpen = false;
        findViewById(R.id.main_pro_banner_close).setVisibility(View.GONE);
        findViewById(R.id.main_menu_container).setVisibility(View.GONE);
        findViewById(R.id.images_toolbar).setVisibility(View.VISIBLE);
        clearToolBackgrounds();
    }

    /**
     * Returns the unlocked-positions list of the current tool. For every other mode a new empty
     * list is returned, so anything added to it is dropped.
     */
    public final List getSelectionForMode() {
        switch (mode) {
            case MODE_FILTERS:
                return effectsSelections;
            case MODE_BACKGROUND:
                return backgroundSelections;
            case MODE_OVERLAY:
                return overlaySelections;
        }
        return new ArrayList();
    }

    /**
     * Called from StickerProcessingTask once a sticker has been composited.
     */
    private void clearStickers() {
        stickerView.removeAllStickers();
    }

    public void backgroundActionClick(View v) {
        hideBottomBars(v);
        findViewById(R.id.images_toolbar).setVisibility(View.GONE);
        findViewById(R.id.main_menu_container).setVisibility(View.VISIBLE);
        // mode is set before showEffectsToolbar, because loadEffectsList picks the previews to
        // fill from mode.
        mode = MODE_BACKGROUND;
        showEffectsToolbar();
        analytics.logItem(48, "background_click_event");
        AdsManager.getInstance(this).getNewUserHandler().trackFirstBackgroundClick();
        // The background tutorial is guarded by the "back_tutorial" prefs key.
        TooltipHelper.showOnce(prefs, "back_tutorial", new TooltipHelper.ShowCallback() {
            @Override
            public void show() {
                tutorialDialog = TutorialDialogUtils.showTutorialDialog(SmartProcessingActivity.this, R.raw.automatic_background, TutorialSource.BACK.name());
            }

        }, analytics);
    }

    public void previewGalleryClick(View v) {
        try {
            saveAction = SaveAction.GALLERY;
            Drawable newBackground = getResources().getDrawable(R.drawable.border);
            Object tag = v.getTag();
            if (tag != null) {
                // The preview's tag holds its adapter position. A tag that is not a number throws,
                // and the exception is reported by the catch below.
                selectedIndex = Integer.parseInt(tag.toString());
                if (mode == MODE_FILTERS) {
                    // Each tool checks the lock first. A locked preview returns before the effect
                    // runs and before the border moves.
                    if (!checkEffectUnlocked(v))
                        return;
                    applyFilterWithDefaultSet(selectedIndex);
                }
                if (mode == MODE_BACKGROUND) {
                    if (!checkEffectUnlocked(v))
                        return;
                    applyPreviewFilter(selectedIndex);
                }

                if (mode == MODE_OVERLAY) {
                    if (!checkEffectUnlocked(v))
                        return;
                    applyOverlayEffect(selectedIndex);
                }

                // Both the last tapped view and the adapter's previous item lose their border, so
                // only the tapped preview stays outlined.
                if (selectedPreview != null) {
                    selectedPreview.setBackground(null);
                }
                if (previewAdapter != null && previewAdapter.getPreviousItem() != null) {
                    previewAdapter.getPreviousItem().getAnchorView().setBackground(null);
                }
                v.setBackground(newBackground);
                selectedPreview = v;
                if (previewLayoutManager != null) {
                    // Scrolls so the item before the tapped one sits 20 pixels from the start.
                    // Tapping position 5 brings position 4 to that offset, which keeps the tapped
                    // preview and its neighbour in view.
                    previewLayoutManager.scrollToPositionWithOffset(selectedIndex - 1, 20);
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }


    /**
     * Hides the pro banner and the main toolbar, and shows the bottom menu of the tool being
     * opened.
     */
    public final void hideBottomBars(View v) {
        proBanner.setVisibility(View.GONE);
        bottomMenu.setVisibility(View.VISIBLE);
        mainToolbar.setVisibility(View.GONE);
    }


    public void blurActionClick(View v) {
        try {
            // A missing or recycled source leaves the screen unchanged, and mode stays as it was.
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                hideBottomBars(v);
                blurBitmap(sourceBitmap);
                mode = MODE_BLUR;
                analytics.logItem(40, "blur_click_event");
                AdsManager.getInstance(this).getNewUserHandler().trackFirstBlurClick();

            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }


    public void finishActionClick(View v) {
        try {
            AdsManager.getInstance(this).getNewUserHandler().trackFirstFinishActionClick();
            // In sticker mode finishing means compositing the sticker, so the task runs and the
            // editor is not reset here.
            if (editMode == EditMode.BACKGROUND) {
                processBackground();
            } else {
                // A crop keeps the cropped bitmap only if one came back. Otherwise the old source
                // is shown again.
                if (mode == MODE_CROP) {
                    Bitmap cropped = cropImageView.getCroppedImage();
                    if (cropped != null) {
                        sourceBitmap = cropped;
                    }
                    getImageView().setImageBitmap(sourceBitmap);
                    getImageView().setVisibility(View.VISIBLE);
                    cropImageView.setVisibility(View.GONE);
                }
                // resetEditor recycles resultBitmap. The committed image must therefore be a copy
                // made before that call, or sourceBitmap would point at a recycled bitmap. A crop
                // commits the cropped source, not a result left from an earlier save.
                if (mode != MODE_CROP && resultBitmap != null && !resultBitmap.isRecycled()) {
                    if (sourceBitmap != null) {
                        sourceBitmap = BitmapUtils.copyBitmap(resultBitmap);
                    }
                }
                // mode is saved first because resetEditor sets it to -1, and the tooltip shown
                // below depends on the tool that was just closed.
                int currentMode = mode;
                resetEditor();
                // Closing the blur tool shows the bokeh tooltip, guarded by "bokeh_tooltip".
                // Closing the overlay tool shows the background tooltip, guarded by
                // "background_tooltip".
                if (currentMode == MODE_BLUR) {
                    TooltipHelper.showOnce(prefs, "bokeh_tooltip", new TooltipHelper.ShowCallback() {
                        @Override
                        public void show() {
                            showBokehTooltip(getString(R.string.bokeh_tooltip_text), 500);
                        }
                    }, analytics);

                }

                if (currentMode == MODE_OVERLAY) {
                    TooltipHelper.showOnce(prefs, "background_tooltip", new TooltipHelper.ShowCallback() {
                        @Override
                        public void show() {
                            showBackgroundTooltip(getString(R.string.background_tooltip_text), 500);
                        }
                    }, analytics);

                }

            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Requires both a result and a background. While freeBadge is tagged "free", a sticker preview
     * is built. After showStickerPreview has tagged it "lock", the sticker is composited.
     */
    public void moveClick(View v) {
        if (resultBitmap != null && processedBitmap != null) {
            if (freeBadge.getTag() != null && freeBadge.getTag().equals("free")) {
                showStickerPreview();
            } else {

                processBackground();


            }


        }
    }

    /**
     * Does nothing until a background has been loaded. The engine counter is raised once per
     * composite request before the sticker task starts.
     */
    public final void processBackground() {
        if (processedBitmap != null) {
            blurEngine.incrementCounter();
            runBackgroundTask(processedBitmap, new HashSet<PointF>());
        }
    }

    /**
     * Leaves brush mode. The result goes back to the image view, and the undo history is dropped
     * because it only applies to brush strokes.
     */
    public void finishBrush(View v) {
        setPreviewVisibility(View.VISIBLE, View.GONE);
        brushToolbar.setVisibility(View.GONE);
        lockIcon.setImageResource(R.drawable.pro_tool_icon);
        lockIcon.setVisibility(View.VISIBLE);
        if (mode == MODE_BACKGROUND) {
            freeBadge.setVisibility(View.VISIBLE);
        }
        editMode = EditMode.VIEW;
        undoButton.setVisibility(View.GONE);
        undoStack.clear();
    }

    public void brushClick(View v) {
        // Brush mode opens only over a live result.
        if (resultBitmap != null && !resultBitmap.isRecycled()) {
            setPreviewVisibility(View.GONE, View.VISIBLE);
            brushToolbar.setVisibility(View.VISIBLE);
            lockIcon.setVisibility(View.GONE);
            freeBadge.setVisibility(View.INVISIBLE);
            editMode = EditMode.BRUSH;
            // The brush tooltip shows while the stored launch count is 2 or less. When the key is
            // unset, the default of 2 also shows it.
            if (prefs.getInt("countLaunch", 2) <= 2 && !isFinishing()) {
                TooltipHelper.showTopBalloon(this, brushView, getString(R.string.brush_tooltip_text), this);
                analytics.logEvent("brush_tooltip_show");
            }
            ImageEngine.Mode brushMode = null;
            int currentMode = this.mode;
            // The background and background-removal tools start in ERASER mode, and the other
            // tools start in BLUR mode. Both calls below pass the same mode, so the engine ends in
            // it while the brush icon shows as selected.
            if (currentMode == MODE_BACKGROUND || currentMode == MODE_MODEL_FILTER) {
                brushMode = ImageEngine.Mode.ERASER;
            } else {
                brushMode = ImageEngine.Mode.BLUR;
            }
            setToolIcon(R.id.blur_brush_button, R.drawable.brush_icon_sel, brushMode);
            setToolIcon(R.id.eraser_brush_button, R.drawable.eraser_icon_unsel, brushMode);
            analytics.logItem(44, "brush_click_event");
            AdsManager.getInstance(this).getNewUserHandler().trackFirstBrushClick();


        }


    }

    public void brushMenuClick(View v) {
        // In the background and removal tools the two buttons map to the opposite engine modes.
        // Example: in MODE_BACKGROUND, tapping the blur button sets ERASER and tapping the eraser
        // button sets BLUR.
        boolean swapBrushModes = false;
        int currentMode = this.mode;
        if ((currentMode == MODE_BACKGROUND || currentMode == MODE_MODEL_FILTER)) {
            swapBrushModes = true;
        }

        if (v.getId() == R.id.blur_brush_button) {
            setToolIcon(R.id.blur_brush_button, R.drawable.brush_icon_sel, swapBrushModes ? ImageEngine.Mode.ERASER : ImageEngine.Mode.BLUR);
            setToolIcon(R.id.eraser_brush_button, R.drawable.eraser_icon_unsel, swapBrushModes ? ImageEngine.Mode.ERASER : ImageEngine.Mode.BLUR);
        }
        if (v.getId() == R.id.eraser_brush_button) {
            setToolIcon(R.id.eraser_brush_button, R.drawable.eraser_icon_sel, swapBrushModes ? ImageEngine.Mode.BLUR : ImageEngine.Mode.ERASER);
            setToolIcon(R.id.blur_brush_button, R.drawable.brush_icon_unsel, swapBrushModes ? ImageEngine.Mode.BLUR : ImageEngine.Mode.ERASER);
        }
    }

    /**
     * Returns from sticker mode to the image view showing the composited result. The "free" tag
     * lets the next moveClick build a new sticker preview.
     */
    public final void resetToViewMode() {
        editMode = EditMode.VIEW;
        freeBadge.setTag("free");
        freeBadge.setImageResource(R.drawable.free_icon);
        if (resultBitmap != null && !resultBitmap.isRecycled()) {
            imageView.setImageBitmap(resultBitmap);
        }
        imageView.setVisibility(View.VISIBLE);
        if (editMode == EditMode.VIEW) {
            lockIcon.setVisibility(View.VISIBLE);
        }
        stickerView.setVisibility(View.GONE);
    }


    public final void applyAutoEffect() {
        // Only filters, overlays and background removal can trigger the auto-effect rate prompt.
        if (mode == MODE_FILTERS || mode == MODE_OVERLAY || MODE_MODEL_FILTER == mode) {
            // With no adapter the prompt is tried without an anchor, so no tooltip follows it.
            if (previewAdapter == null) {
                tryAutoEffect(null);
                return;
            }


            EffectAdapter.EffectItem filterItem = previewAdapter.getSelectedItem();
            if (filterItem != null) {
                // When no prompt is scheduled, the lock tooltip is shown on the selected item
                // right away. When one is scheduled, the rate dialog's dismiss shows the tooltip
                // later.
                if (!tryAutoEffect(filterItem)) {
                    showEffectsTooltip(filterItem);
                }
            }
        }
    }

    /**
     * Counts saves in prefs under "save_amount". apply writes asynchronously.
     */
    public final void incrementSaveCounter() {
        int amount = prefs.getInt("save_amount", 0);
        amount++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("save_amount", amount);
        editor.apply();
    }

    public LinearLayout bottomMenu;

    public void mainMenuBackgroundClick(View v) {
        // Opening the menu hides the pro banner and fades the scroll strip in from 0.2 to full
        // alpha over 300 ms. Closing it restores the banner only when shouldShowProBanner allows
        // it.
        if (!mainMenuOpen) {
            proBanner.setVisibility(View.GONE);
            findViewById(R.id.horizontal_scroll).setVisibility(View.VISIBLE);
            findViewById(R.id.main_pro_banner_close).setVisibility(View.VISIBLE);
            Animation fadeIn = new AlphaAnimation(0.2f, 1.0f);
            fadeIn.setDuration(300);
            findViewById(R.id.horizontal_scroll).startAnimation(fadeIn);
            mainMenuOpen = true;
        } else {
            findViewById(R.id.horizontal_scroll).setVisibility(View.GONE);
            findViewById(R.id.main_pro_banner_close).setVisibility(View.GONE);
            if (shouldShowProBanner()) {
                proBanner.setVisibility(View.VISIBLE);
            }
            mainMenuOpen = false;

        }
    }


    public final void buildColorTabs() {
        LinearLayout scrollContainer = findViewById(R.id.scroll_container);
        // Tabs use this grey when idle and white on the tab background when selected.
        int defaultColor = Color.parseColor("#808080");
        for (String item : tagItems) {
            String[] values = item.split("-");
            TextView tabView = new TextView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins and padding are raw pixels, not dp.
            layoutParams.setMargins(10, 0, 10, 0);
            tabView.setTextColor(defaultColor);
            tabView.setLayoutParams(layoutParams);
            tabView.setText(values[0]);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tabView.setPadding(5, 5, 5, 5);
            // The PHOTO tab is the initial folder (selectedTag), so it starts selected.
            if (values[0].equals("PHOTO")) {
                tabView.setBackground(getDrawable(R.drawable.tab_background));
                tabView.setTextColor(Color.WHITE);
            }
            // A tap records the folder and its count, clears the highlight from every tab,
            // highlights this one and reloads the background list for the folder with no item
            // selected. Tapping "HOLIDAY-12" sets selectedTag to HOLIDAY and loads 12 thumbnails.
            tabView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectedTag = values[0];
                    selectedTagCount = Integer.parseInt(values[1]);
                    int childCount = scrollContainer.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        TextView currentView = (TextView) scrollContainer.getChildAt(i);
                        currentView.setBackground(null);
                        currentView.setTextColor(defaultColor);
                    }
                    tabView.setBackground(getDrawable(R.drawable.tab_background));
                    tabView.setTextColor(Color.WHITE);
                    SmartProcessingActivity.this.loadPreviewList(SmartProcessingActivity.this.getEffectsPerRowLimit(), null, values[0], Integer.parseInt(values[1]));

                    if (analytics != null) {
                        analytics.logEvent("click_tag_" + values[0]);
                    }
                }
            });
            scrollContainer.addView(tabView);
        }
    }

    /**
     * The banner shows only to users who are not ad-free and only when remote config enables it.
     */
    public final boolean shouldShowProBanner() {
        return !AdsManager.isAdFree(this) && remoteConfig.isProcessingBannerEnabled();
    }

    /**
     * Returns true when the policy allows the prompt and the rate dialog has been scheduled one
     * second later. The caller then leaves the lock tooltip to the dialog's dismiss listener.
     */
    public final boolean tryAutoEffect(EffectAdapter.EffectItem anchor) {
        if (!AutoEffectPolicy.shouldApplyAutoEffect(prefs, remoteConfig)) {
            return false;
        }
        new Handler().postDelayed(() -> showRateDialog(this, anchor, "AUTO_EFFECTS"), 1000);
        return true;
    }

    public final void showRateDialog(AppCompatActivity hostActivity, EffectAdapter.EffectItem anchor, String source) {
        AdsManager.getInstance(hostActivity).getNewUserHandler().trackFirstRateDialogShow();
        // The star variant replaces the plain dialog when remote config enables star ratings.
        // Dismissing either one shows the lock tooltip on the anchor, if an anchor was given.
        RateDialog rateDialog = new RateDialog(hostActivity, analytics, prefs, remoteConfig, source);
        if (remoteConfig.isStarsRatingEnabled()) {
            rateDialog = new RateDialogStars(hostActivity, analytics, prefs, remoteConfig, source);
        }
        rateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (anchor != null) {
                    showEffectsTooltip(anchor);
                }
            }
        });
        // The dialog is not shown once the screen is finishing. mShowedAtThisSession is set only
        // when it actually shows.
        if (!isFinishing()) {
            rateDialog.show();
            mShowedAtThisSession = true;
        }
    }

    public final void showEffectsTooltip(EffectAdapter.EffectItem filterItem) {
        // Shown at most once, guarded by "effectsTooltipShowed", and never to ad-free users.
        // commit writes the flag synchronously before the event is logged.
        if (!prefs.getBoolean("effectsTooltipShowed", false) && !AdsManager.isAdFree(this)) {
            if (!isFinishing()) {
                TooltipHelper.showBottomBalloon(this, filterItem.getAnchorView(), getString(R.string.lock_effects_tooltip_text), this);
                this.prefs.edit().putBoolean("effectsTooltipShowed", true).commit();
                analytics.logEvent("lock_effects_tooltip_show");
            }
        }
    }

    public final void requestStoragePermissionAndSave(View view) {

        String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

        // From API 33 the media-images permission is requested instead of the storage permissions.
        if (Build.VERSION.SDK_INT >= 33) {
            permissions = new String[]{"android.permission.READ_MEDIA_IMAGES"};
        }

        PermissionUtils.requestPermissions(this, permissions, new PermissionHandler() {
            @Override
            public void onGranted() {
                // With no tool open, or no result yet, the source is copied into resultBitmap so
                // the save and the confirmation dialog have an image. If the source is missing or
                // recycled, the screen finishes with RESULT_CANCELED.
                if (SmartProcessingActivity.this.mode == -1 || resultBitmap == null) {
                    if (sourceBitmap == null || sourceBitmap.isRecycled()) {
                        SmartProcessingActivity.this.finishWithResult(RESULT_CANCELED);
                    } else {
                        resultBitmap = BitmapUtils.copyBitmap(sourceBitmap);
                    }
                }
                // The background-removal tool saves through saveImage(true). Every other tool uses
                // the parent's saveClick.
                if (SmartProcessingActivity.this.mode != MODE_MODEL_FILTER) {
                    SmartProcessingActivity.super.saveClick(view);
                } else {
                    saveImage(true);
                }
                showConfirmationDialog();
            }
        });
    }


    /**
     * autoBlur acts as the watermark flag that showConfirmationDialog reads. For ad-free users it
     * is cleared when the watermark setting was never edited, or when it was edited and turned
     * off. An ad-free user who turned the setting on keeps the flag as it was. A remote-config
     * switch clears it for every user.
     */
    public final void updateWatermarkFlag() {
        if (AdsManager.isAdFree(this)) {
            if (!prefs.getBoolean("watermark_settings_enabled_edited", false)) {
                autoBlur = false;
            } else if (!prefs.getBoolean("watermark_settings_enabled", true)) {
                autoBlur = false;
            }
        }
        if (!remoteConfig.isWatermarkEnabled()) {
            autoBlur = false;
        }
    }

    public final void restoreProCount() {
        // Reads the stored count and stores one less when it is positive. A stored 3 leaves the
        // field at 3 and prefs at 2, and a stored 0 is left unchanged.
        proCount = prefs.getInt("mProCount", 0);
        if (proCount > 0) {
            prefs.edit().putInt("mProCount", proCount - 1).commit();
        }
        updateWatermarkFlag();
        if (shouldShowProBanner()) {
            proBanner.setVisibility(View.VISIBLE);
        } else {
            proBanner.setVisibility(View.GONE);
        }
    }


    public void showProDialogClick(View v) {
        // Resets saveAction, so a purchase made from the banner does not resume a save.
        saveAction = SaveAction.GALLERY;
        SmartProcessingActivity.this.openProDialog(Source.PROCESSING_BANNER);
    }

    /**
     * Re-runs the open tool with the brush set, using the last tapped effect index or color tag.
     * Crop and no tool do nothing. Backgrounds need a live processedBitmap.
     */
    public final void applyToolToSet(Set selectedSet) {
        if (mode == MODE_BLUR) {
            applyBlur(sourceBitmap, selectedSet);
        }
        if (mode == MODE_OVERLAY) {
            applyOverlayBitmap(selectedIndex, selectedSet);
        }
        if (mode == MODE_MODEL_FILTER) {
            applyBackgroundColor(lastStickerTag, selectedSet);
        }
        if (mode == MODE_FILTERS) {
            applyFilter(selectedIndex, selectedSet);
        }
        if (mode == MODE_BACKGROUND && processedBitmap != null && !processedBitmap.isRecycled()) {
            runBlurTask(sourceBitmap, processedBitmap, selectedSet);
        }
    }

    public void undoBrushButtonClick(View view) {
        analytics.logItem(90, "undo_event");
        // With no strokes left, the tool is re-applied with an empty set, which restores the
        // tool's unbrushed result.
        if (undoStack.size() == 0) {

            applyToolToSet(new HashSet());
            return;
        }
        // The engine first gets the mode and brush size of the last stroke, then that stroke's
        // points are re-applied and the entry is removed.
        Undo undoItem = (Undo) undoStack.getLast();
        blurEngine.setUndoState(undoItem);

        applyToolToSet(undoItem.getPoints());
        undoStack.remove(undoItem);
        AdsManager.getInstance(this).getNewUserHandler().trackFirstUndoClick();
    }

    @Override
    public void shareClick(View v) {
        // saveAction is set first, so a watermark or billing step reached during the share resumes
        // a share.
        saveAction = SaveAction.SHARE;
        super.shareClick(v);
        AdsManager.getInstance(this).getNewUserHandler().trackFirstShareClick();
    }

    @Override
    public void saveClick(View v) {

        // In crop mode the save button commits the crop instead of saving.
        if (mode == MODE_CROP) {
            finishActionClick(v);
        } else {
            saveAction = SaveAction.SAVE;
            // Users who are not ad-free may get a pro offer first. Its save-anyway button goes to
            // requestStoragePermissionAndSave, and that path skips the save counter and the
            // first-save tracking.
            if (remoteConfig.isProBeforeSaveEnabled() && !AdsManager.isAdFree(this)) {
                showProSaveDialog();
                analytics.logEvent("show_pro_before_save");
            } else {
                requestStoragePermissionAndSave(v);
                incrementSaveCounter();
                AdsManager.getInstance(this).getNewUserHandler().trackFirstSaveClick();
            }
        }
    }


    /**
     * Records whether the pending action is a save, a share or neither, set as GALLERY. The
     * billing listener and the watermark dialog read it to resume the action.
     */
    public SaveAction saveAction = SaveAction.GALLERY;

    public final void applyFilterWithDefaultSet(int selectedIndex) {
        applyFilter(selectedIndex, new HashSet());
    }

    /**
     * The geometry the last sticker composite maps the sticker with (see runBackgroundTask).
     */
    public Matrix stickerImageMatrix;
    public Rect stickerImageBounds;

    /**
     * Composites the selected sticker, or the first one when none is selected, over the
     * background. With no sticker, or a sticker without a drawable, the editor is reset instead.
     */
    public void runBackgroundTask(Bitmap bitmap, Set selectedPixels) {
        AssetManager assetManager = getAssets();
        showProcessingState(bitmap);
        // The old result is cleared before the task starts, so only the new composite can become
        // the result.
        clearResult();
        StickerItem sticker = stickerView.getCurrentSticker();
        if (sticker == null) {
            sticker = stickerView.getFirstSticker();
        }
        if (sticker != null) {
            if (sticker.getDrawable() != null) {
                // The image matrix and drawable bounds of the view showing the background under
                // the sticker (imageView is hidden in sticker mode and keeps an older layout), and
                // the sticker view's size, let the engine map the sticker's on-screen position onto
                // image pixels. Matrix and bounds are copied now, as the processing state changes
                // the layout while the task runs; the fields keep the copies alive. Weak references
                // keep the task from holding the activity, engine or sticker alive.
                ImageView shownBackground = stickerView.findViewById(R.id.iv_sticker);
                stickerImageMatrix = new Matrix(shownBackground.getImageMatrix());
                stickerImageBounds = new Rect(shownBackground.getDrawable().getBounds());
                currentTask = new StickerProcessingTask(new WeakReference<>(blurEngine),
                        assetManager,selectedPixels,
                        new WeakReference<ProcessingActivity>(this),new WeakReference<>(analytics),new WeakReference<>(sticker),
                        new WeakReference<>(stickerImageMatrix),new WeakReference<>(stickerImageBounds),
                        stickerView.getHeight(),
                        stickerView.getWidth())
                        .executeOnExecutor(getExecutor(), bitmap);

                return;
            }

        }
        resetEditor();
    }


    /**
     * Runs segmentation on a copy of the bitmap, limited by the brush set. The transparent
     * background color uses this path.
     */
    public void runTransparentTask(Bitmap bitmap, Set selectedPixels) {
        AssetManager assetManager = getAssets();

        showProcessingState(bitmap);
        Bitmap copyBitmap = BitmapUtils.copyBitmap(bitmap);
        // As in runBlurTask, the run before this one is cancelled so its result cannot replace this one.
        if (currentTask != null) {
            currentTask.cancel(false);
        }
        currentTask = new ImageProcessingTask(new WeakReference<>(blurEngine), new WeakReference<>(analytics), assetManager, selectedPixels, new WeakReference<>(this)).executeOnExecutor(getExecutor(), copyBitmap);
    }

    /**
     * selectedIndex is used directly as an index into FiltersHolder's list, the list
     * fillFilterPreviews renders in order. The filter is applied to a copy of the source, and the
     * filtered bitmap is composited with the source through runBlurTask.
     */
    public final void applyFilter(int selectedIndex, Set selectedSet) {
        try {
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                FiltersHolder holder = new FiltersHolder();
                Bitmap sourceCopy = BitmapUtils.copyBitmap(sourceBitmap);
                GPUImage renderer = new GPUImage(this);
                renderer.setImage(sourceCopy);
                renderer.setFilter(holder.getFilters().get(selectedIndex));
                runBlurTask(sourceBitmap, renderer.getBitmapWithFilterApplied(), selectedSet);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The rate flag is copied from the dialog each time it shows. When autoBlur is set, the dialog
     * shows the result with the watermark text, while resultBitmap itself is not reassigned.
     * Nothing shows while resultBitmap is null.
     */
    public final void showConfirmationDialog() {
        if (confirmationDialog != null) {
            this.rateShouldBeShown = this.confirmationDialog.isRateShouldBeShown();
            if (resultBitmap != null) {
                Bitmap result = resultBitmap;
                if (autoBlur) {
                    result = BitmapUtils.addWatermark(this, result, "Auto Blur");
                }
                confirmationDialog.setBaseImage(result);
                confirmationDialog.showWatermark(autoBlur);
                confirmationDialog.show();
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the open tool first. The exit confirmation only appears from the main
        // toolbar.
        if (mode != -1) {
            resetEditor();
        } else {
            confirmExit();
        }
    }

    /**
     * Returns the view that holds the image for the current edit mode, so shared code draws into
     * the view the user sees.
     */
    @Override
    public EffectSource getImageView() {
        switch (editMode) {
            case VIEW:
                return imageView;
            case BRUSH:
                return brushView;
            case BACKGROUND:
                return stickerView;
        }
        return imageView;
    }

    @Override
    public void showProcessingState(Bitmap bitmap) {
        super.showProcessingState(bitmap);
        // The tool toolbars are hidden while work runs. showResult shows them again for filters,
        // backgrounds and overlays.
        if (mode == MODE_FILTERS || mode == MODE_BACKGROUND || mode == MODE_OVERLAY) {
            effectsToolbar.setVisibility(View.GONE);
            findViewById(R.id.remove_toolbar).setVisibility(View.GONE);
        }
        topPanel.setVisibility(View.INVISIBLE);
        if (editMode == EditMode.VIEW) {

            lockIcon.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.VISIBLE);
        // Hiding the crop view is wrapped so a failure there is reported without stopping the
        // processing state.
        try {
            findViewById(R.id.crop_view).setVisibility(View.GONE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void effectsActionClick(View v) {
        hideBottomBars(v);
        // mode is set before showEffectsToolbar so loadEffectsList fills filter previews.
        mode = MODE_FILTERS;
        showEffectsToolbar();
        AdsManager.getInstance(this).getNewUserHandler().trackFirstEffectsClick();
    }

    /**
     * Opens the color toolbar of the removal tool. Nothing is processed until a color button calls
     * removeStartClick.
     */
    public void removeActionClick(View v) {
        hideBottomBars(v);
        mode = MODE_MODEL_FILTER;
        analytics.logEvent("remove_background_click");
        topPanel.setVisibility(View.VISIBLE);
        findViewById(R.id.remove_toolbar).setVisibility(View.VISIBLE);
        AdsManager.getInstance(this).getNewUserHandler().trackFirstRemoveBackgroundClick();
    }

    /**
     * Loads the preview list for the current mode, with the free limit of that mode, and shows its
     * toolbar.
     */
    public final void showEffectsToolbar() {
        loadEffectsList(getEffectsPerRowLimit());
        effectsToolbar.setVisibility(View.VISIBLE);
        topPanel.setVisibility(View.VISIBLE);
        analytics.logItem(41, "effects_click_event");
    }


    @Override
    public void showResult(Bitmap result) {
        // After the parent shows the result, the engine's undo is turned off. Undo then comes only
        // from undoStack entries.
        super.showResult(result);
        blurEngine.disableUndo();
        if (mode == MODE_MODEL_FILTER) {
            controlsLayout.setVisibility(View.GONE);
        }
        if (mode == MODE_FILTERS || mode == MODE_BACKGROUND || mode == MODE_OVERLAY) {
            controlsLayout.setVisibility(View.GONE);
            effectsToolbar.setVisibility(View.VISIBLE);
            // A pending scroll happens only for positions above 4. A reward unlock of position 7
            // scrolls to 7 with a 50-pixel offset, while position 3 causes no scroll and leaves
            // pendingScroll set.
            if (pendingScroll && previewLayoutManager != null && selectedIndex > 4 && previewAdapter != null) {
                previewLayoutManager.scrollToPositionWithOffset(selectedIndex, 50);
                pendingScroll = false;
            }
        }
        topPanel.setVisibility(View.VISIBLE);

        // The first background result in view mode turns into a sticker preview automatically,
        // unless the engine reports a pending operation.
        if (mode == MODE_BACKGROUND && editMode == EditMode.VIEW && !blurEngine.isPendingActive()) {
            long start = System.currentTimeMillis();
            showStickerPreview();
            long end = System.currentTimeMillis();
            Log.i(SmartProcessingActivity.class.toString(), "time to get sticker " + (end - start));

        }

        if (mode == MODE_BACKGROUND && editMode == EditMode.BACKGROUND && blurEngine.isPendingActive()) {
            freeBadge.setVisibility(View.VISIBLE);
        }
        // The undo button shows only in brush mode with at least one stroke recorded.
        if (editMode == EditMode.BRUSH && !undoStack.isEmpty()) {
            undoButton.setVisibility(View.VISIBLE);
        } else {
            undoButton.setVisibility(View.GONE);
        }
        applyAutoEffect();
        progressBar.setVisibility(View.GONE);
        // The brush paths are cleared once the result shows, so the next stroke starts clean.
        brushView.clearPaths();
    }


    public void overlayActionClick(View v) {
        analytics.logItem(89, "overlay_click_event");
        // mode is set before showEffectsToolbar, so loadEffectsList fills overlay previews.
        mode = MODE_OVERLAY;
        hideBottomBars(v);
        showEffectsToolbar();
        AdsManager.getInstance(this).getNewUserHandler().trackFirstOverlayClick();
    }


    /**
     * Same rules as showBlurTooltip, but the balloon points at the overlay button.
     */
    public void showBackgroundTooltip(String text, long delay) {
        if (remoteConfig == null) {
            remoteConfig = AdsManager.getInstance(this).getRemoteConfig();
        }
        if (!remoteConfig.isTooltipsEnabled()) return;

        if (countLaunch < 1) return;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!SmartProcessingActivity.this.isFinishing()) {
                    TooltipHelper.showBottomBalloon(SmartProcessingActivity.this, findViewById(R.id.overlay_button), text, SmartProcessingActivity.this);
                }
            }
        }, delay);
    }

    /**
     * Same rules as showBlurTooltip, but the balloon points at the save button.
     */
    public void showBokehTooltip(String text, long delay) {
        if (remoteConfig == null) {
            remoteConfig = AdsManager.getInstance(this).getRemoteConfig();
        }
        if (!remoteConfig.isTooltipsEnabled()) return;

        if (countLaunch < 1) return;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!SmartProcessingActivity.this.isFinishing()) {
                    TooltipHelper.showBottomBalloon(SmartProcessingActivity.this, findViewById(R.id.save_button), text, SmartProcessingActivity.this);
                }
            }
        }, delay);
    }


    public void showProDialog(final Source source, final View.OnClickListener onCloseClick, boolean shouldDoubleDialogShowed) {
        BillingHolder holder = AdsManager.getInstance(this).getBilling();


        // Registering this activity means a purchase cancelled by the user reaches onCancelledByUser,
        // which may reopen the offer.
        holder.setCancelledByUser(this);
        analytics.logItemWithString(59, "source", source.toString(), "show_pro_full_screen_dialog_event");
        ProDialogBuilder proDialogBuilder;

        // Later checks override earlier ones. The weekly flag wins over the different-pro flag,
        // which wins over the new-dialog choice. With weekly and different-pro both on, the weekly
        // builder is used.
        if (remoteConfig.isNewProDialogEnabled()) {
            proDialogBuilder = new ProTrialFullScreenSaleDialogHandler.Builder();

        } else {
            proDialogBuilder = new ProTrialFullScreenSaleDialogHandlerMonthlyExpo.Builder();
        }
        if (remoteConfig.isDifferentProEnabled()) {

            if (remoteConfig.isNewProDialogEnabled()) {
                proDialogBuilder = new ProTrialFullScreenSaleDialogHandlerEldarExpo.Builder();

            } else {
                proDialogBuilder = new ProTrialFullScreenSaleDialogHandlerEldarMonthly.Builder();

            }

        }

        if (remoteConfig.isWeeklyEnabled()) {
            proDialogBuilder = new ProTrialFullScreenSaleDialogHandlerEldarWeekly.Builder();
        }


        BillingHolder.SkuPrices prices = holder.getPrices();
        // With no fallback price and retries disabled, only the billing-unreachable dialog shows
        // and proDialog keeps its old value.
        if (prices.isProFallbackPriceEmpty() && !remoteConfig.isPricesRetryEnabled()) {
            analytics.logItemWithString(94, "source", source.toString(), "prices_is_empty");
            new BillingIsNotReachedDialog(this).show();

        } else {
            proDialogBuilder.withSkuPrices(prices).withNotificationSender(analytics).withCurrentActivity(this).withRemoteConfigManager(remoteConfig).withSource(source).withCloseHandler(onCloseClick);


            proDialogBuilder.enableDoubleDialog(shouldDoubleDialogShowed);
            this.proDialog = proDialogBuilder.buildAndShow();
        }
    }

    /**
     * Runs after a purchase completes during a save. The rate flag is reset before the save is
     * requested again.
     */
    public final void continueAfterRate() {
        if (confirmationDialog != null) {
            confirmationDialog.setRateShown(false);
        }

        requestStoragePermissionAndSave(saveButton);
    }

    /**
     * The color tag is remembered so brush strokes can re-apply the same background color.
     */
    public void removeStartClick(View v) {
        lastStickerTag = v.getTag();
        applyColorBackground(lastStickerTag);
    }

    /**
     * Opens the background gallery after the permission is granted, with request code 888, which
     * onActivityResult handles.
     */
    public final void pickBackgroundFromGallery() {

        analytics.logItem(83, "select_own_user_background_own");
        String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        if (Build.VERSION.SDK_INT >= 33) {
            permissions = new String[]{"android.permission.READ_MEDIA_IMAGES"};
        }
        PermissionUtils.requestPermissions(this, permissions, new PermissionHandler() {
            @Override
            public void onGranted() {
                Intent galleryIntent = new Intent(SmartProcessingActivity.this, GalleryActivity.class);
                galleryIntent.putExtra("type", QueriesType.BACKGROUND);
                startActivityForResult(galleryIntent, 888);
            }
        });
    }

    /**
     * Starts the picker only when some app can handle the image request. Otherwise nothing
     * happens.
     */
    public final void openImagePicker(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Closes the confirmation dialog before the watermark dialog opens, so the two never show
     * together.
     */
    public void closeConfirmationAndWatermark() {
        if (this.confirmationDialog != null) {
            this.confirmationDialog.close();
        }
        showWatermarkDialog();
    }

    /**
     * Opens the pro offer with an empty close handler, and the second offer as remote config
     * decides.
     */
    public final void openProDialog(Source source) {
        showProDialog(source, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }, remoteConfig.isProDoubleDialogEnabled());
    }

    public final void applyColorBackground(Object tag) {
        applyBackgroundColor(tag, new HashSet());
    }

    public final void applyBackgroundColor(Object tag, Set selectedSet) {
        // Borders are cleared first, so only the chosen color stays outlined. An unknown or null
        // tag, or a missing source, leaves all three unmarked and runs nothing.
        clearToolBackgrounds();
        if (tag != null && sourceBitmap != null && !sourceBitmap.isRecycled()) {
            if (tag.equals("white")) {
                findViewById(R.id.tool_background_white).setBackgroundResource(R.drawable.border);
                // White and black are filled bitmaps of the source's size, composited through
                // runBlurTask. Transparent goes through the segmentation task.
                Bitmap background = BitmapUtils.createFilledBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Color.WHITE);
                runBlurTask(sourceBitmap, background, selectedSet);
            }
            if (tag.equals("black")) {
                findViewById(R.id.tool_background_black).setBackgroundResource(R.drawable.border);
                Bitmap background = BitmapUtils.createFilledBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Color.BLACK);
                runBlurTask(sourceBitmap, background, selectedSet);
            }
            if (tag.equals("transparent")) {
                findViewById(R.id.tool_background_transparent).setBackgroundResource(R.drawable.border);
                runTransparentTask(sourceBitmap, selectedSet);
            }
        }
    }

    /**
     * Called by billing when the user cancels a purchase. The second offer opens only when remote
     * config enables it, the screen is alive, a pro dialog exists and its second offer is not
     * already showing.
     */
    @Override
    public void onCancelledByUser() {
        if (this.remoteConfig != null && this.remoteConfig.isUserCanceledDialogEnabled() && !isFinishing()) {
            try {
                if (!(this.proDialog == null || this.proDialog.isProDoubleShowing())) {
                    this.proDialog.showDoubleDialog(true);
                }
                if (this.analytics != null) {
                    this.analytics.logEvent("pro_after_cancel_show");
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public final void showProSaveDialog() {
        // The pre-save pro offer. Saving anyway goes straight to the permission request and the
        // save.
        new ProSaveDialog.Builder(this).
                withMode(mode)
                .withRemoteConfigManager(remoteConfig).withProDialogButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openProDialog(Source.BEFORE_SAVE);
                    }
                })
                .withNotificationSender(analytics).
                withSaveAnywayListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestStoragePermissionAndSave(saveButton);
                    }
                })
                .build().show();

    }

    @Override
    public void onDestroy() {
        Log.i("SmartProcessingActivity", "onDestroy() - Starting cleanup...");

        // The task reaches the engine through a weak reference, so it is cancelled before the
        // engine is cleaned up and released. A cancelled task may still be inside the engine, so
        // the cleanup runs off the UI thread and waits on the engine's lock until the task is out.
        if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED) {
            currentTask.cancel(true);
            currentTask = null;
        }

        if (blurEngine != null) {
            getExecutor().execute(blurEngine::cleanup);
            blurEngine = null;
        }

        // The bitmaps owned by this screen are recycled and the selection lists and undo history
        // are cleared before the parent is destroyed.
        if (processedBitmap != null && !processedBitmap.isRecycled()) {
            processedBitmap.recycle();
            processedBitmap = null;
        }

        if (resultBitmap != null && !resultBitmap.isRecycled()) {
            resultBitmap.recycle();
            resultBitmap = null;
        }


        if (nativeAdController != null) {
            nativeAdController.destroy();
            nativeAdController = null;
        }

        if (undoStack != null) {
            undoStack.clear();
        }

        if (effectsSelections != null) {
            effectsSelections.clear();
        }
        if (backgroundSelections != null) {
            backgroundSelections.clear();
        }
        if (overlaySelections != null) {
            overlaySelections.clear();
        }

        Log.i("SmartProcessingActivity", "onDestroy() - Cleanup completed");
        super.onDestroy();

    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The image and background URIs are saved under separate keys so onRestoreInstanceState
        // can bring both back.
        if (this.imageUri != null) {
            out.putParcelable("imageUri", this.imageUri);
        }
        if (this.backgroundUri != null) {
            out.putParcelable("imageUribackground", this.backgroundUri);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A key that is missing leaves the current field unchanged.
        Uri savedUri = (Uri) savedInstanceState.get("imageUri");
        if (savedUri != null) {
            this.imageUri = savedUri;
        }
        Uri bgUri = (Uri) savedInstanceState.get("imageUribackground");
        if (bgUri != null) {
            this.backgroundUri = bgUri;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The background gallery answers with result code 3 when the user wants to pick an image from the device
        if (888 == requestCode && resultCode == 3) {
            openImagePicker(1);
        }

        // Request code 1 is the device picker opened above. Glide listeners return false, so Glide
        // still delivers to its target.
        if (1 == requestCode && resultCode == RESULT_OK && data != null) {
            BitmapUtils.loadImageInto(this, this.requestManager, data.getData(), new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    Toast.makeText(SmartProcessingActivity.this, R.string.bad_image, Toast.LENGTH_LONG).show();
                    return false;
                }


                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    if (resource == null) {
                        Log.e("SmartProcessingActivity", "Resource bitmap is null in background onResourceReady");
                        Toast.makeText(SmartProcessingActivity.this, R.string.bad_image, Toast.LENGTH_LONG).show();
                        return false;
                    }

                    // The old background is recycled before the new one is cropped. If cropping
                    // fails, processedBitmap stays null, and moveClick and processBackground then
                    // do nothing.
                    if (SmartProcessingActivity.this.processedBitmap != null && !SmartProcessingActivity.this.processedBitmap.isRecycled()) {
                        SmartProcessingActivity.this.processedBitmap.recycle();
                        SmartProcessingActivity.this.processedBitmap = null;
                    }
                    if (SmartProcessingActivity.this.sourceBitmap != null && !SmartProcessingActivity.this.sourceBitmap.isRecycled()) {

                        try {
                            processedBitmap = BitmapUtils.cropToFill(resource, sourceBitmap.getHeight(), sourceBitmap.getWidth());
                            if (processedBitmap != null) {
                                refreshCurrentImage();
                            } else {
                                Log.e("SmartProcessingActivity", "Failed to scale center crop background");
                                Toast.makeText(SmartProcessingActivity.this, R.string.bad_image, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Log.e("SmartProcessingActivity", "Exception during background processing", e);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            Toast.makeText(SmartProcessingActivity.this, R.string.bad_image, Toast.LENGTH_LONG).show();
                        }
                    }

                    return false;

                }
            });
        }

        // Request code 888 is the background gallery. It returns the chosen image under
        // "imageUri", and the list is rebuilt before the image loads.
        if (888 == requestCode && resultCode == RESULT_OK) {

            final Bundle extras = data.getExtras();
            loadEffectsList(getEffectsPerRowLimit());
            this.backgroundUri = (Uri) extras.get("imageUri");
            progressBar.setVisibility(View.VISIBLE);

            BitmapUtils.loadImageInto(this, this.requestManager, this.backgroundUri, new RequestListener<Bitmap>() {

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                    if (resource == null) {
                        Log.e("SmartProcessingActivity", "Resource bitmap is null in main onResourceReady");
                        Toast.makeText(SmartProcessingActivity.this, R.string.bad_image, Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    if (processedBitmap != null && !processedBitmap.isRecycled()) {
                        processedBitmap.recycle();
                        processedBitmap = null;
                    }

                    try {
                        processedBitmap = BitmapUtils.cropToFill(resource, sourceBitmap.getHeight(), sourceBitmap.getWidth());
                        if (processedBitmap != null) {

                            progressBar.setVisibility(View.GONE);
                            refreshCurrentImage();
                        } else {
                            Log.e("SmartProcessingActivity", "Failed to scale center crop main background");
                            Toast.makeText(SmartProcessingActivity.this, R.string.bad_image, Toast.LENGTH_LONG).show();
                            progressBar.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Log.e("SmartProcessingActivity", "Exception during main background processing", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Toast.makeText(SmartProcessingActivity.this, R.string.bad_image, Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                    }

                    return false;
                }


                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    // When the main image fails, the "backgroundFailoverUri" extra is tried once.
                    // If that extra is missing, only the bad-image toast shows.
                    Uri failoverUri = (Uri) extras.get("backgroundFailoverUri");
                    if (failoverUri != null) {
                        BitmapUtils.loadImageInto(SmartProcessingActivity.this, requestManager, failoverUri, new RequestListener<Bitmap>() {


                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                                if (resource == null) {
                                    Log.e("SmartProcessingActivity", "Resource bitmap is null in failover onResourceReady");
                                    Toast.makeText(SmartProcessingActivity.this, R.string.bad_image, Toast.LENGTH_LONG).show();
                                    progressBar.setVisibility(View.GONE);
                                    return false;
                                }

                                if (processedBitmap != null && !processedBitmap.isRecycled()) {
                                    processedBitmap.recycle();
                                    processedBitmap = null;
                                }

                                try {
                                    processedBitmap = BitmapUtils.cropToFill(resource, sourceBitmap.getHeight(), sourceBitmap.getWidth());
                                    if (processedBitmap != null) {
                                        progressBar.setVisibility(View.GONE);
                                        refreshCurrentImage();
                                    } else {
                                        Log.e("SmartProcessingActivity", "Failed to scale center crop failover background");
                                        Toast.makeText(SmartProcessingActivity.this, R.string.bad_image, Toast.LENGTH_LONG).show();
                                        progressBar.setVisibility(View.GONE);
                                    }
                                } catch (Exception e2) {
                                    Log.e("SmartProcessingActivity", "Exception during failover background processing", e2);
                                    FirebaseCrashlytics.getInstance().recordException(e2);
                                    Toast.makeText(SmartProcessingActivity.this, R.string.bad_image, Toast.LENGTH_LONG).show();
                                    progressBar.setVisibility(View.GONE);
                                }

                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                Toast.makeText(SmartProcessingActivity.this, R.string.bad_image, Toast.LENGTH_LONG).show();
                                return false;
                            }
                        });
                    } else {
                        Toast.makeText(SmartProcessingActivity.this, R.string.bad_image, Toast.LENGTH_LONG).show();
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Renders one thumbnail per filter from a single downscaled copy of the source, in
     * FiltersHolder order. With no live source the list stays empty, and the adapter is still
     * notified.
     */
    public final void fillFilterPreviews(List<PreviewItem> previewItems) {
        FiltersHolder holder = new FiltersHolder();
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            Bitmap smallCopy = BitmapUtils.scaleDown(sourceBitmap, 240.0f, false);
            for (GPUImageFilter filter : holder.getFilters()) {
                GPUImage filterRenderer = new GPUImage(this);
                filterRenderer.setImage(smallCopy);
                filterRenderer.setFilter(filter);
                previewItems.add(new PreviewItem(filterRenderer.getBitmapWithFilterApplied(), 0));
            }
        }
        previewAdapter.notifyDataSetChanged();
    }

    /**
     * The own-image tile always takes position 0. Remote thumbnails follow in the order they
     * arrive, each with its own index, which getEffectIndex later maps back.
     */
    public final void fillEffectPreviews(List<PreviewItem> previewItems, String tag, Integer count) {
        previewItems.add(new PreviewItem(BitmapUtils.loadResourceBitmap(this, R.drawable.own_image_tile), 0));

        // The loader calls back on its worker threads; the list and the adapter are changed on the
        // UI thread.
        remoteImageLoader.loadBackgroundThumbnail((bitmap, index) -> runOnUiThread(() -> {
            previewItems.add(new PreviewItem(bitmap, index));
            if (previewAdapter != null) {
                previewAdapter.notifyDataSetChanged();
            }
        }), tag, count);
    }

    public final void fillOverlayPreviews(List<PreviewItem> previewItems) {
        // Null thumbnails are logged and skipped, so the overlay list can hold fewer items than
        // requested.
        remoteImageLoader.loadOverlayThumbnails(new BlurImageLoader.BitmapCallback() {
            @Override
            public void onBitmapReady(Bitmap bitmap, int index) {
                if (bitmap == null) {
                    Log.e("SmartProcessingActivity", "Resource bitmap is null in fillOverlayBitmap onResourceReady");
                    return;
                }

                // The loader calls back on its worker threads; the list and the adapter are
                // changed on the UI thread.
                runOnUiThread(() -> {
                try {
                    previewItems.add(new PreviewItem(bitmap, index));

                    if (previewAdapter != null) {
                        previewAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    Log.e("SmartProcessingActivity", "Exception in fillOverlayBitmap onResourceReady", e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                });
            }
        });
    }

    @Override
    public void onResume() {
        // The app open is recorded before the parent's onResume runs.
        AdsManager ads = AdsManager.getInstance(this);
        if (ads != null) {
            ads.recordAppOpen();
        }
        super.onResume();
    }

    /**
     * Runs segmentation with the engine's refinePoints off the UI thread. The engine, activity and
     * analytics are held through weak references, so a running task does not keep them alive.
     */
    public static class ImageProcessingTask extends AsyncTask<Bitmap, Integer, Bitmap> {
        public Set selectedSet;

        public WeakReference processorRef;
        public WeakReference activityRef;
        public AssetManager assetManager;
        public WeakReference analyticsRef;


        public ImageProcessingTask(WeakReference processorRef, WeakReference analyticsRef, AssetManager assetManager, Set selectedSet, WeakReference activityRef) {
            this.processorRef = processorRef;
            this.analyticsRef = analyticsRef;
            this.assetManager = assetManager;
            this.selectedSet = selectedSet;
            this.activityRef = activityRef;

        }

        public Bitmap processInBackground(Bitmap... params) {
            Bitmap outputBitmap = null;


            // A collected engine ends the task with a null result.
            if (processorRef == null || processorRef.get() == null) return null;

            // The segmenter is initialised on this worker thread if the engine is not ready, and
            // only while the activity still exists.
            if (!((ImageEngine) processorRef.get()).isLiteRtReady()) {
                ProcessingActivity activity = (ProcessingActivity) activityRef.get();
                if (activity != null) {
                    ImageEngine.initializeSegmenter((AnalyticsLogger) analyticsRef.get(), activity);
                }
            }


            ((AnalyticsLogger) analyticsRef.get()).logItem(6, "start_processing");
            // Progress starts at 11 before refinement. The engine then reports its own percentages
            // through the same channel.
            publishProgress(11);


            try {
                outputBitmap = ((ImageEngine) this.processorRef.get()).refinePoints(params[0], selectedSet, new ImageEngine.ProgressListener() {
                    public void onProgress(int percent) {
                        publishProgress(percent);
                    }
                });

            } catch (Exception ex) {
                // A failure is logged and reported, and "model_init_failed" is stored in prefs.
                // The task then returns a null result.
                Log.e("PROCESSING", "REMOVE", ex);
                ((AnalyticsLogger) analyticsRef.get()).logItem(49, "something_went_wrong");
                ((AnalyticsLogger) analyticsRef.get()).getContext().getSharedPreferences("com.example.blur", Context.MODE_PRIVATE).edit().putBoolean("model_init_failed", true).commit();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            return outputBitmap;
        }


        /**
         * On a live result the activity clears the old result, shows the new one, then sets
         * progress to 100 and back to 0.
         */
        public void onProcessingComplete(Bitmap outputBitmap) {

            try {


                ProcessingActivity activity = (ProcessingActivity) activityRef.get();
                if (outputBitmap != null && !outputBitmap.isRecycled()) {

                    activity.clearResult();
                    activity.updateProgress(100);
                    activity.setResultBitmap(outputBitmap);
                    activity.showResultWithBorder(outputBitmap);
                    activity.onProcessed();
                    activity.maybeShowDemo();
                    activity.updateProgress(0);
                    return;
                }

                // A null result (the segmentation failed) ends the tool with the bad-image
                // message; the editor stays open.
                if (activity != null) {
                    Toast.makeText(activity, R.string.bad_image, Toast.LENGTH_LONG).show();
                    ((SmartProcessingActivity) activity).resetEditor();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }


        /**
         * Each progress value from the worker is forwarded to the activity on the UI thread.
         */
        public void onProgressValues(Integer... values) {
            ((ProcessingActivity) activityRef.get()).updateProgress(values[0]);
        }

        @Override
        public Bitmap doInBackground(Bitmap... params) {
            return processInBackground(params);
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            onProgressValues(values);
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            onProcessingComplete(bitmap);
        }
    }

    /**
     * Composites the sticker over the background off the UI thread. It uses the matrix, bounds and
     * view size captured in runBackgroundTask, and holds everything through weak references.
     */
    public static class StickerProcessingTask extends AsyncTask<Bitmap, Integer, Bitmap> {
        public WeakReference processorRef;
        public AssetManager assetManager;
        public Set selectedSet;
        public WeakReference activityRef;
        public WeakReference analyticsRef;
        public WeakReference stickerRef;
        public WeakReference matrixRef;
        public WeakReference boundsRef;
        public int viewHeight;
        public int viewWidth;


        public StickerProcessingTask(WeakReference processorRef,
                                     AssetManager assetManager, Set selectedSet, WeakReference activityRef, WeakReference analyticsRef,
                                     WeakReference stickerRef, WeakReference matrixRef, WeakReference boundsRef,
                                     int viewHeight, int viewWidth) {
            this.processorRef = processorRef;
            this.assetManager = assetManager;
            this.selectedSet = selectedSet;
            this.activityRef = activityRef;
            this.analyticsRef = analyticsRef;
            this.stickerRef = stickerRef;
            this.matrixRef = matrixRef;
            this.boundsRef = boundsRef;
            this.viewHeight = viewHeight;
            this.viewWidth = viewWidth;
        }

        public Bitmap processInBackground(Bitmap... params) {
            Bitmap outputBitmap = null;


            // A collected engine or sticker ends the task with a null result, which
            // onProcessingComplete treats as a failure.
            if (processorRef == null || processorRef.get() == null) return null;


            if (!((ImageEngine) processorRef.get()).isLiteRtReady()) {
                SmartProcessingActivity activity = (SmartProcessingActivity) activityRef.get();
                if (activity != null) {
                    ImageEngine.initializeSegmenter((AnalyticsLogger) analyticsRef.get(), activity);
                }
            }


            ((AnalyticsLogger) analyticsRef.get()).logItem(6, "start_processing");
            if (stickerRef.get() == null) return null;
            publishProgress(11);


            // The engine maps the sticker with the captured matrix, bounds and view size, and
            // limits the result by the brush set. Its percentages are forwarded as progress.
            try {
                outputBitmap = ((ImageEngine) processorRef.get()).processSticker(params[0], (StickerItem) stickerRef.get(),
                        (Matrix) matrixRef.get(), (Rect) boundsRef.get(),
                        viewHeight, viewWidth, 25, selectedSet,
                        new ImageEngine.ProgressListener() {
                            @Override
                            public void onProgress(int percent) {
                                publishProgress(percent);
                            }
                        });
            } catch (NullStickerDrawableException | ConvertMatFromBitmapException e) {
                ((AnalyticsLogger) analyticsRef.get()).logItem(49, "something_went_wrong");
                ((AnalyticsLogger) analyticsRef.get()).getContext().getSharedPreferences("com.example.blur", Context.MODE_PRIVATE).edit().putBoolean("model_init_failed", true).commit();


                return null;
            }


            return outputBitmap;
        }


        /**
         * Works only while the activity is alive. A null or recycled result finishes the whole
         * screen with RESULT_CANCELED.
         */
        public void onProcessingComplete(Bitmap outputBitmap) {

            try {


                SmartProcessingActivity activity = (SmartProcessingActivity) activityRef.get();
                if (!(activity == null || activity.isFinishing() || activity.isDestroyed())) {
                    activity.updateProgress(100);
                    if (outputBitmap == null || outputBitmap.isRecycled()) {
                        AnalyticsLogger analytics = (AnalyticsLogger) analyticsRef.get();
                        if (analytics != null) {
                            analytics.logEvent("ml_engine_return_null");
                        }
                        activity.finishWithResult(RESULT_CANCELED);
                        return;
                    }
                    // The result is stored and shown first. The screen then leaves sticker mode
                    // and the used stickers are removed.
                    activity.setResultBitmap(outputBitmap);

                    activity.showResult(outputBitmap);

                    activity.resetToViewMode();
                    activity.onProcessed();
                    activity.maybeShowDemo();
                    activity.clearStickers();
                    activity.updateProgress(0);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }


        /**
         * Progress is forwarded only while the activity is alive.
         */
        public void onProgressValues(Integer... values) {
            SmartProcessingActivity activity = (SmartProcessingActivity) activityRef.get();
            if (!(activity == null || activity.isFinishing() || activity.isDestroyed())) {
                activity.updateProgress(values[0]);
            }
        }

        @Override
        public Bitmap doInBackground(Bitmap... params) {
            return processInBackground(params);
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            onProgressValues(values);
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            onProcessingComplete(bitmap);
        }

        /**
         * A cancelled composite resets the editor if the activity is still alive, so the
         * processing state does not stay on screen.
         */
        @Override
        public void onCancelled() {
            super.onCancelled();
            SmartProcessingActivity activity = (SmartProcessingActivity) activityRef.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.resetEditor();
            }
        }
    }
}
