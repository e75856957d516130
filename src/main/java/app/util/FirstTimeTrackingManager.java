package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

/**
 * Logs each first-time event at most once, and only while isFirstSession is true. Events sent
 * through trackFirstEvent also need a new user, meaning a launch count of 0 or 1. Flags are stored
 * under the event key in FirstTimeTrackingPrefs.
 */
public class FirstTimeTrackingManager {
    
    private static final String TAG = "FirstTimeTrackingManager";
    private static final String PREFS_NAME = "FirstTimeTrackingPrefs";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_FIRST_SESSION_COMPLETED = "first_session_completed";
    private static final String KEY_TRACKING_SYSTEM_VERSION = "tracking_system_version";
    private static final String KEY_APP_VERSION_FIRST_TRACKED = "app_version_first_tracked";
    
    // Version identifier for the tracking system - increment when you need to reset first events
    private static final String TRACKING_SYSTEM_VERSION = "1.0";
    
    // Event keys
    public static final String KEY_APP_OPEN = "first_app_open";
    public static final String KEY_EDITOR_OPEN = "first_editor_open";
    public static final String KEY_BLUR_CLICK = "first_blur_click";
    public static final String KEY_EFFECTS_CLICK = "first_effects_click";
    public static final String KEY_BACKGROUND_CLICK = "first_background_click";
    public static final String KEY_BRUSH_CLICK = "first_brush_click";
    public static final String KEY_OVERLAY_CLICK = "first_overlay_click";
    public static final String KEY_REMOVE_BACKGROUND_CLICK = "first_remove_background_click";
    public static final String KEY_CROP_CLICK = "first_crop_click";
    public static final String KEY_SAVE_CLICK = "first_save_click";
    public static final String KEY_SHARE_CLICK = "first_share_click";
    public static final String KEY_GALLERY_OPEN = "first_gallery_open";
    public static final String KEY_CAMERA_OPEN = "first_camera_open";
    public static final String KEY_SEARCH_OPEN = "first_search_open";
    public static final String KEY_PRO_DIALOG_SHOW = "first_pro_dialog_show";
    public static final String KEY_WATERMARK_REMOVE = "first_watermark_remove";
    public static final String KEY_UNDO_CLICK = "first_undo_click";
    public static final String KEY_EXAMPLES_CLICK = "first_examples_click";
    public static final String KEY_SETTINGS_OPEN = "first_settings_open";
    public static final String KEY_RATE_DIALOG_SHOW = "first_rate_dialog_show";
    public static final String KEY_FINISH_ACTION_CLICK = "first_finish_action_click";
    public static final String KEY_CLOSE_ACTION_CLICK = "first_close_action_click";
    public static final String KEY_PERMISSIONS_GRANTED = "first_permissions_granted";
    public static final String KEY_PERMISSIONS_DENIED = "first_permissions_denied";
    public static final String KEY_ADS_SKIPPED_FOR_NEW_USER = "first_ads_skipped_for_new_user";
    public static final String KEY_GALLERY_SELECTION = "first_gallery_selection";
    public static final String KEY_PROCESSING_FINISHED = "first_processing_finished";
    public static final String KEY_PHOTO_PICKER_OPEN = "first_photo_picker_open";
    public static final String KEY_PHOTO_SELECTION = "first_photo_selection";
    
    // ML Model first-time usage keys
    public static final String KEY_ML_USE_NEW_SEGMENTATION_MODEL = "first_ml_use_new_segmentation_model";
    public static final String KEY_ML_USE_OLD_SEGMENTATION_MODEL = "first_ml_use_old_segmentation_model";
    public static final String KEY_ML_USE_LITERT_SEGMENTATION_MODEL = "first_ml_use_litert_segmentation_model";
    
    // ML Model installation status keys with suffixes for source
    public static final String KEY_ML_NEW_MODEL_ALREADY_INSTALLED = "first_ml_new_model_already_installed";
    public static final String KEY_ML_NEW_MODEL_ALREADY_NOT_INSTALLED = "first_ml_new_model_already_not_installed";
    public static final String KEY_ML_NEW_MODEL_FAILED_INSTALL = "first_ml_new_model_failed_install";
    
    private final SharedPreferences prefs;
    private final AnalyticsLogger analytics;
    /**
     * A new ID is generated on every construction, so each manager instance counts as its own
     * session.
     */
    private final String sessionId;
    private final boolean isFirstSession;
    private final String appVersion;
    private final int launchCount;
    private final boolean isNewUser;

    public FirstTimeTrackingManager(Context context, AnalyticsLogger analytics) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.analytics = analytics;
        this.appVersion = getAppVersion(context);

        // Get launch count from app preferences
        this.launchCount = getLaunchCount(context);
        // checkNewUser reads launchCount, so launchCount must be set first.
        this.isNewUser = checkNewUser();

        this.sessionId = generateSessionId();
        // determineFirstSession compares appVersion and may store sessionId, so both must be set
        // before this call.
        this.isFirstSession = determineFirstSession();

        Log.d(TAG, "FirstTimeTrackingManager initialized - Session ID: " + sessionId + 
              ", Is First Session: " + isFirstSession + 
              ", App Version: " + appVersion +
              ", Tracking System Version: " + TRACKING_SYSTEM_VERSION +
              ", Launch Count: " + launchCount +
              ", Is New User: " + isNewUser);
    }
    
    /**
     * Track first app open - call this when app starts
     */
    public void trackFirstAppOpen() {
        // Unlike trackFirstEvent, this method does not check isNewUser. It fires for any user in a
        // first session, including the fresh session that follows a version change.
        if (!isFirstSession) {
            Log.d(TAG, "Not first session, skipping first app open tracking");
            return;
        }

        if (isEventPending(KEY_APP_OPEN)) {
            Log.d(TAG, "First app open detected in first session");
            AnalyticsLogger.logIfPresent(analytics, "first_app_open");
            markEventTracked(KEY_APP_OPEN);
        }
    }
    
    /**
     * Track first blur click - call this when blur button is clicked
     */
    public void trackFirstBlurClick() {
        trackFirstEvent(KEY_BLUR_CLICK, "first_blur_click", "First blur click");
    }
    
    /**
     * Track first editor open - call this when editor is opened
     */
    public void trackFirstEditorOpen() {
        trackFirstEvent(KEY_EDITOR_OPEN, "first_editor_open", "First editor open");
    }
    
    /**
     * Track first effects click - call this when effects button is clicked
     */
    public void trackFirstEffectsClick() {
        trackFirstEvent(KEY_EFFECTS_CLICK, "first_effects_click", "First effects click");
    }
    
    /**
     * Track first background click - call this when background button is clicked
     */
    public void trackFirstBackgroundClick() {
        trackFirstEvent(KEY_BACKGROUND_CLICK, "first_background_click", "First background click");
    }
    
    /**
     * Track first brush click - call this when brush button is clicked
     */
    public void trackFirstBrushClick() {
        trackFirstEvent(KEY_BRUSH_CLICK, "first_brush_click", "First brush click");
    }
    
    /**
     * Track first overlay click - call this when overlay button is clicked
     */
    public void trackFirstOverlayClick() {
        trackFirstEvent(KEY_OVERLAY_CLICK, "first_overlay_click", "First overlay click");
    }
    
    /**
     * Track first remove background click - call this when remove background button is clicked
     */
    public void trackFirstRemoveBackgroundClick() {
        trackFirstEvent(KEY_REMOVE_BACKGROUND_CLICK, "first_remove_background_click", "First remove background click");
    }
    
    /**
     * Track first crop click - call this when crop button is clicked
     */
    public void trackFirstCropClick() {
        trackFirstEvent(KEY_CROP_CLICK, "first_crop_click", "First crop click");
    }
    
    /**
     * Track first save click - call this when save button is clicked
     */
    public void trackFirstSaveClick() {
        trackFirstEvent(KEY_SAVE_CLICK, "first_save_click", "First save click");
    }
    
    /**
     * Track first share click - call this when share button is clicked
     */
    public void trackFirstShareClick() {
        trackFirstEvent(KEY_SHARE_CLICK, "first_share_click", "First share click");
    }
    
    /**
     * Track first gallery open - call this when gallery is opened
     */
    public void trackFirstGalleryOpen() {
        trackFirstEvent(KEY_GALLERY_OPEN, "first_gallery_open", "First gallery open");
    }
    
    /**
     * Track first search open - call this when search is opened
     */
    public void trackFirstSearchOpen() {
        trackFirstEvent(KEY_SEARCH_OPEN, "first_search_open", "First search open");
    }
    
    /**
     * Track first PRO dialog show - call this when PRO dialog is shown
     */
    public void trackFirstProDialogShow() {
        trackFirstEvent(KEY_PRO_DIALOG_SHOW, "first_pro_dialog_show", "First PRO dialog show");
    }
    
    /**
     * Track first watermark remove - call this when watermark removal is used
     */
    public void trackFirstWatermarkRemove() {
        trackFirstEvent(KEY_WATERMARK_REMOVE, "first_watermark_remove", "First watermark remove");
    }
    
    /**
     * Track first undo click - call this when undo button is clicked
     */
    public void trackFirstUndoClick() {
        trackFirstEvent(KEY_UNDO_CLICK, "first_undo_click", "First undo click");
    }
    
    /**
     * Track first examples click - call this when examples button is clicked
     */
    public void trackFirstExamplesClick() {
        trackFirstEvent(KEY_EXAMPLES_CLICK, "first_examples_click", "First examples click");
    }
    
    /**
     * Track first settings open - call this when settings are opened
     */
    public void trackFirstSettingsOpen() {
        trackFirstEvent(KEY_SETTINGS_OPEN, "first_settings_open", "First settings open");
    }
    
    /**
     * Track first rate dialog show - call this when rate dialog is shown
     */
    public void trackFirstRateDialogShow() {
        trackFirstEvent(KEY_RATE_DIALOG_SHOW, "first_rate_dialog_show", "First rate dialog show");
    }
    
    /**
     * Track first finish action click - call this when finish action is clicked
     */
    public void trackFirstFinishActionClick() {
        trackFirstEvent(KEY_FINISH_ACTION_CLICK, "first_finish_action_click", "First finish action click");
    }
    
    /**
     * Track first close action click - call this when close action is clicked
     */
    public void trackFirstCloseActionClick() {
        trackFirstEvent(KEY_CLOSE_ACTION_CLICK, "first_close_action_click", "First close action click");
    }
    
    /**
     * Track permissions granted - call this when permissions are granted (New User Only)
     */
    public void trackFirstPermissionsGranted() {
        trackFirstEvent(KEY_PERMISSIONS_GRANTED, "first_permissions_granted", "First permissions granted");
    }
    
    /**
     * Track permissions denied - call this when permissions are denied (New User Only)
     */
    public void trackFirstPermissionsDenied() {
        trackFirstEvent(KEY_PERMISSIONS_DENIED, "first_permissions_denied", "First permissions denied");
    }
    
    /**
     * Track ads skipped for new users in their first session (New User Only)
     */
    public void trackFirstAdsSkippedForNewUser() {
        trackFirstEvent(KEY_ADS_SKIPPED_FOR_NEW_USER, "first_ads_skipped_for_new_user", "First ads skipped for new user");
    }
    
    /**
     * Track first processing finished - call this when image processing is completed (New User Only)
     */
    public void trackFirstProcessingFinished() {
        trackFirstEvent(KEY_PROCESSING_FINISHED, "first_processing_finished", "First processing finished");
    }
    
    /**
     * Track first gallery selection - call this when gallery photo is selected (New User Only)
     */
    public void trackFirstGallerySelection() {
        trackFirstEvent(KEY_GALLERY_SELECTION, "first_gallery_selection", "First gallery selection");
    }

    
    /**
     * Track first photo picker open - call this when photo picker opens (New User Only)
     */
    public void trackFirstPhotoPickerOpen() {
        trackFirstEvent(KEY_PHOTO_PICKER_OPEN, "first_photo_picker_open", "First photo picker open");
    }
    
    /**
     * Track first photo selection - call this after a photo is selected (New User Only)
     */
    public void trackFirstPhotoSelection() {
        trackFirstEvent(KEY_PHOTO_SELECTION, "first_photo_selection", "First photo selection");
    }
    
    /**
     * Track first use of new segmentation model (New User Only)
     */
    public void trackFirstMlUseNewSegmentationModel() {
        if (!isFirstSession) {
            Log.d(TAG, "Not first session, skipping first ML use new segmentation model tracking");
            return;
        }

        if (!isNewUser) {
            Log.d(TAG, "Not a new user (launch count: " + launchCount + "), skipping first ML use new segmentation model tracking");
            return;
        }

        // Check if any ML model has been used before
        boolean newModelUsed = prefs.getBoolean(KEY_ML_USE_NEW_SEGMENTATION_MODEL, false);
        boolean oldModelUsed = prefs.getBoolean(KEY_ML_USE_OLD_SEGMENTATION_MODEL, false);
        boolean liteRtModelUsed = prefs.getBoolean(KEY_ML_USE_LITERT_SEGMENTATION_MODEL, false);

        // All three model flags share one first-use slot. Once any of them is set, no model's
        // first-use event fires again until the flags are cleared.
        if (!newModelUsed && !oldModelUsed && !liteRtModelUsed) {
            Log.d(TAG, "First ML use new segmentation model detected in first session for new user (launch count: " + launchCount + ")");
            AnalyticsLogger.logIfPresent(analytics, KEY_ML_USE_NEW_SEGMENTATION_MODEL);
            markEventTracked(KEY_ML_USE_NEW_SEGMENTATION_MODEL);
        } else {
            Log.d(TAG, "ML model already used (new: " + newModelUsed + ", old: " + oldModelUsed + ", litert: " + liteRtModelUsed + "), " +
                  "skipping first ML use new segmentation model tracking");
        }
    }
    
    /**
     * Track first use of LiteRT segmentation model (New User Only)
     */
    public void trackFirstMlUseLiteRtSegmentationModel() {
        if (!isFirstSession) {
            Log.d(TAG, "Not first session, skipping first ML use LiteRT segmentation model tracking");
            return;
        }

        if (!isNewUser) {
            Log.d(TAG, "Not a new user (launch count: " + launchCount + "), skipping first ML use LiteRT segmentation model tracking");
            return;
        }

        // Check if any ML model has been used before
        boolean newModelUsed = prefs.getBoolean(KEY_ML_USE_NEW_SEGMENTATION_MODEL, false);
        boolean oldModelUsed = prefs.getBoolean(KEY_ML_USE_OLD_SEGMENTATION_MODEL, false);
        boolean liteRtModelUsed = prefs.getBoolean(KEY_ML_USE_LITERT_SEGMENTATION_MODEL, false);

        // Same shared-slot rule as the new-model method: whichever model method runs first is the
        // only one logged.
        if (!newModelUsed && !oldModelUsed && !liteRtModelUsed) {
            Log.d(TAG, "First ML use LiteRT segmentation model detected in first session for new user (launch count: " + launchCount + ")");
            AnalyticsLogger.logIfPresent(analytics, KEY_ML_USE_LITERT_SEGMENTATION_MODEL);
            markEventTracked(KEY_ML_USE_LITERT_SEGMENTATION_MODEL);
        } else {
            Log.d(TAG, "ML model already used (new: " + newModelUsed + ", old: " + oldModelUsed + ", litert: " + liteRtModelUsed + "), " +
                  "skipping first ML use LiteRT segmentation model tracking");
        }
    }
    
    /**
     * Track first ML new model already installed (New User Only)
     * This tracks when a user first sees that the new ML model is already installed
     * @param source Where this event occurred
     */
    public void trackFirstMlNewModelAlreadyInstalled(String source) {
        // The source is appended to both the flag key and the event name, so each source gets its
        // own once-only event. For example, source "gallery" gives
        // first_ml_new_model_already_installed_gallery, and a null source gives a "_null" suffix.
        trackFirstEvent(KEY_ML_NEW_MODEL_ALREADY_INSTALLED + "_" + source, KEY_ML_NEW_MODEL_ALREADY_INSTALLED + "_" + source, "First ML new model already installed from " + source);
    }

    /**
     * Keyed per source in the same way as trackFirstMlNewModelAlreadyInstalled.
     */
    public void trackFirstMlNewModelAlreadyNotInstalled(String source) {
        trackFirstEvent(KEY_ML_NEW_MODEL_ALREADY_NOT_INSTALLED + "_" + source, KEY_ML_NEW_MODEL_ALREADY_NOT_INSTALLED + "_" + source, "First ML new model already not installed from " + source);
    }

    /**
     * Keyed per source in the same way as trackFirstMlNewModelAlreadyInstalled.
     */
    public void trackFirstMlNewModelFailedInstall(String source) {
        trackFirstEvent(KEY_ML_NEW_MODEL_FAILED_INSTALL + "_" + source, KEY_ML_NEW_MODEL_FAILED_INSTALL + "_" + source, "First ML new model failed install from " + source);
    }
    
    /**
     * Debug method to print current tracking status
     */
    public void dumpStatus() {
        // Debug output only; this method reads the flags and never changes them.
        Log.d(TAG, "=== First Time Tracking Status ===");
        Log.d(TAG, "Current Session ID: " + sessionId);
        Log.d(TAG, "Is First Session: " + isFirstSession);
        Log.d(TAG, "First Session Completed: " + prefs.getBoolean(KEY_FIRST_SESSION_COMPLETED, false));
        Log.d(TAG, "Saved Session ID: " + prefs.getString(KEY_SESSION_ID, "none"));
        Log.d(TAG, "Current App Version: " + appVersion);
        Log.d(TAG, "Saved App Version: " + prefs.getString(KEY_APP_VERSION_FIRST_TRACKED, "none"));
        Log.d(TAG, "Current Tracking Version: " + TRACKING_SYSTEM_VERSION);
        Log.d(TAG, "Saved Tracking Version: " + prefs.getString(KEY_TRACKING_SYSTEM_VERSION, "none"));
        Log.d(TAG, "Current Launch Count: " + launchCount);
        Log.d(TAG, "Is New User: " + isNewUser);
        // checkNewUser stores this value as a string, so it has to be read with getString.
        Log.d(TAG, "First Time Tracking Launch Count: " + prefs.getString("first_time_tracking_launch_count", "none"));
        Log.d(TAG, "--- Tracked Events ---");
        Log.d(TAG, "App Open: " + prefs.getBoolean(KEY_APP_OPEN, false));
        Log.d(TAG, "Editor Open: " + prefs.getBoolean(KEY_EDITOR_OPEN, false));
        Log.d(TAG, "Blur Click: " + prefs.getBoolean(KEY_BLUR_CLICK, false));
        Log.d(TAG, "Effects Click: " + prefs.getBoolean(KEY_EFFECTS_CLICK, false));
        Log.d(TAG, "Background Click: " + prefs.getBoolean(KEY_BACKGROUND_CLICK, false));
        Log.d(TAG, "Brush Click: " + prefs.getBoolean(KEY_BRUSH_CLICK, false));
        Log.d(TAG, "Overlay Click: " + prefs.getBoolean(KEY_OVERLAY_CLICK, false));
        Log.d(TAG, "Remove Background Click: " + prefs.getBoolean(KEY_REMOVE_BACKGROUND_CLICK, false));
        Log.d(TAG, "Crop Click: " + prefs.getBoolean(KEY_CROP_CLICK, false));
        Log.d(TAG, "Save Click: " + prefs.getBoolean(KEY_SAVE_CLICK, false));
        Log.d(TAG, "Share Click: " + prefs.getBoolean(KEY_SHARE_CLICK, false));
        Log.d(TAG, "Gallery Open: " + prefs.getBoolean(KEY_GALLERY_OPEN, false));
        Log.d(TAG, "Camera Open: " + prefs.getBoolean(KEY_CAMERA_OPEN, false));
        Log.d(TAG, "Search Open: " + prefs.getBoolean(KEY_SEARCH_OPEN, false));
        Log.d(TAG, "PRO Dialog Show: " + prefs.getBoolean(KEY_PRO_DIALOG_SHOW, false));
        Log.d(TAG, "Watermark Remove: " + prefs.getBoolean(KEY_WATERMARK_REMOVE, false));
        Log.d(TAG, "Undo Click: " + prefs.getBoolean(KEY_UNDO_CLICK, false));
        Log.d(TAG, "Examples Click: " + prefs.getBoolean(KEY_EXAMPLES_CLICK, false));
        Log.d(TAG, "Settings Open: " + prefs.getBoolean(KEY_SETTINGS_OPEN, false));
        Log.d(TAG, "Rate Dialog Show: " + prefs.getBoolean(KEY_RATE_DIALOG_SHOW, false));
        Log.d(TAG, "Finish Action Click: " + prefs.getBoolean(KEY_FINISH_ACTION_CLICK, false));
        Log.d(TAG, "Close Action Click: " + prefs.getBoolean(KEY_CLOSE_ACTION_CLICK, false));
        Log.d(TAG, "Permissions Granted: " + prefs.getBoolean(KEY_PERMISSIONS_GRANTED, false));
        Log.d(TAG, "Permissions Denied: " + prefs.getBoolean(KEY_PERMISSIONS_DENIED, false));
        Log.d(TAG, "Ads Skipped For New User: " + prefs.getBoolean(KEY_ADS_SKIPPED_FOR_NEW_USER, false));
        Log.d(TAG, "Processing Finished: " + prefs.getBoolean(KEY_PROCESSING_FINISHED, false));
        Log.d(TAG, "Gallery Selection: " + prefs.getBoolean(KEY_GALLERY_SELECTION, false));
        Log.d(TAG, "Photo Selection: " + prefs.getBoolean(KEY_PHOTO_SELECTION, false));
        Log.d(TAG, "Photo Picker Open: " + prefs.getBoolean(KEY_PHOTO_PICKER_OPEN, false));
        Log.d(TAG, "ML Use New Segmentation Model: " + prefs.getBoolean(KEY_ML_USE_NEW_SEGMENTATION_MODEL, false));
        Log.d(TAG, "ML Use Old Segmentation Model: " + prefs.getBoolean(KEY_ML_USE_OLD_SEGMENTATION_MODEL, false));

        // Print all ML model installation status keys with different sources
        String[] sources = {"select", "engine", "processing", "gallery"};
        // Only these four suffixes are printed. Flags stored under any other source are not
        // listed.
        for (String source : sources) {
            Log.d(TAG, "ML New Model Already Installed (" + source + "): " + prefs.getBoolean(KEY_ML_NEW_MODEL_ALREADY_INSTALLED + "_" + source, false));
            Log.d(TAG, "ML New Model Already Not Installed (" + source + "): " + prefs.getBoolean(KEY_ML_NEW_MODEL_ALREADY_NOT_INSTALLED + "_" + source, false));
            Log.d(TAG, "ML New Model Failed Install (" + source + "): " + prefs.getBoolean(KEY_ML_NEW_MODEL_FAILED_INSTALL + "_" + source, false));
        }
        Log.d(TAG, "================================");
    }
    
    /**
     * The format is session_<millis>_<n>, with n from 0 to 999999. Two instances created in the
     * same millisecond get the same ID only if n also matches.
     */
    private String generateSessionId() {
        // Generate a unique session ID based on the current time
        return "session_" + System.currentTimeMillis() + "_" + (int)(Math.random() * 1000000);
    }
    
    private String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            Log.e(TAG, "Error getting app version", e);
            return "unknown";
        }
    }

    private int getLaunchCount(Context context) {
        try {
            // Read launch count from the app's main preference file
            SharedPreferences appPreferences = context.getSharedPreferences("com.example.blur", 0);
            // A missing key yields 0, and checkNewUser treats 0 as a new user.
            return appPreferences.getInt("countLaunch", 0);
        } catch (Exception e) {
            Log.e(TAG, "Error getting launch count", e);
            // Errors also return 0, so a failed read is treated as a new user.
            return 0;
        }
    }

    /**
     * The checks run in a fixed order: no saved ID, then a version change, then the completed
     * flag, then an ID match. A later instance normally carries a different ID. So the first
     * instance with unchanged versions after the one that saved the ID sets
     * first_session_completed, and from then on every instance returns false.
     */
    private boolean determineFirstSession() {
        String savedSessionId = prefs.getString(KEY_SESSION_ID, null);
        boolean firstSessionCompleted = prefs.getBoolean(KEY_FIRST_SESSION_COMPLETED, false);
        String savedTrackingVersion = prefs.getString(KEY_TRACKING_SYSTEM_VERSION, null);
        String savedAppVersion = prefs.getString(KEY_APP_VERSION_FIRST_TRACKED, null);
        
        // Check if tracking system or app version has changed
        boolean versionChanged = !TRACKING_SYSTEM_VERSION.equals(savedTrackingVersion);
        // Any change of versionName, including an ordinary update, restarts the first session
        // below.
        boolean appVersionChanged = !appVersion.equals(savedAppVersion);
        
        // No session saved yet
        if (savedSessionId == null) {
            // Save current session and version info
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_SESSION_ID, sessionId);
            editor.putString(KEY_TRACKING_SYSTEM_VERSION, TRACKING_SYSTEM_VERSION);
            editor.putString(KEY_APP_VERSION_FIRST_TRACKED, appVersion);
            // apply() writes to disk asynchronously, but the new values are visible through prefs
            // immediately.
            editor.apply();
            
            Log.d(TAG, "First session detected, saving session ID: " + sessionId + 
                  ", Tracking Version: " + TRACKING_SYSTEM_VERSION + 
                  ", App Version: " + appVersion);
            return true;
        }
        
        // If version or app version changed, start fresh
        if (versionChanged || appVersionChanged) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_SESSION_ID, sessionId);
            editor.putString(KEY_TRACKING_SYSTEM_VERSION, TRACKING_SYSTEM_VERSION);
            editor.putString(KEY_APP_VERSION_FIRST_TRACKED, appVersion);
            // This reset makes the next instance skip the early completed return and reach the ID
            // comparison.
            editor.putBoolean(KEY_FIRST_SESSION_COMPLETED, false);
            
            // Clear all tracked events
            clearTrackedEvents(editor);
            
            editor.apply();
            Log.d(TAG, "New tracking system or app version detected, starting fresh session: " + sessionId + 
                  ", Tracking Version: " + TRACKING_SYSTEM_VERSION + 
                  ", App Version: " + appVersion);
            return true;
        }
        
        // If first session was already completed
        if (firstSessionCompleted) {
            Log.d(TAG, "First session already completed, current session: " + sessionId);
            return false;
        }
        
        // If current session matches the saved session ID, this is still the first session
        if (savedSessionId.equals(sessionId)) {
            Log.d(TAG, "Continuing first session: " + sessionId);
            return true;
        }
        
        // If current session doesn't match saved session ID, this is a new session after first session
        prefs.edit().putBoolean(KEY_FIRST_SESSION_COMPLETED, true).apply();
        // The flag was just set, so later instances stop at the completed check.
        Log.d(TAG, "First session completed, new session started: " + sessionId);
        return false;
    }
    
    /**
     * A missing key means the event has not been logged yet.
     */
    private boolean isEventPending(String eventKey) {
        return !prefs.getBoolean(eventKey, false);
    }
    
    /**
     * This method is public. It writes the intro launch count only on its first call; later calls
     * only recompute. A launch count of 0 or 1 counts as new.
     */
    public boolean checkNewUser() {
        // Determine if user is new based on launch count
        boolean isNewUser = launchCount <= 1;
        
        // Check if first-time tracking was just introduced
        String firstTrackingIntro = prefs.getString("first_time_tracking_launch_count", null);
        if (firstTrackingIntro == null) {
            // Store the launch count when first-time tracking was introduced
            prefs.edit().putString("first_time_tracking_launch_count", String.valueOf(launchCount)).apply();
            Log.d(TAG, "First time tracking introduced at launch count: " + launchCount);
        }
        
        return isNewUser;
    }

    /**
     * Flags are only ever set to true here. They are removed only by clearTrackedEvents.
     */
    private void markEventTracked(String eventKey) {
        prefs.edit().putBoolean(eventKey, true).apply();
    }

    /**
     * The gate runs in this order: first session, then new user, then pending flag. The flag is
     * set after logging, so each key is logged at most once until it is cleared.
     */
    private void trackFirstEvent(String eventKey, String eventName, String description) {
        if (!isFirstSession) {
            Log.d(TAG, "Not first session, skipping " + description + " tracking");
            return;
        }

        if (!isNewUser) {
            Log.d(TAG, "Not a new user (launch count: " + launchCount + "), skipping " + description + " tracking");
            return;
        }

        if (isEventPending(eventKey)) {
            Log.d(TAG, description + " detected in first session for new user (launch count: " + launchCount + ")");
            AnalyticsLogger.logIfPresent(analytics, eventName);
            markEventTracked(eventKey);
        }
    }
    
    /**
     * Removes only these keys. The permission, ads, gallery selection, photo, processing and ML
     * flags keep their values across a version reset, so those events do not fire again.
     */
    private void clearTrackedEvents(SharedPreferences.Editor editor) {
        editor.remove(KEY_APP_OPEN);
        editor.remove(KEY_EDITOR_OPEN);
        editor.remove(KEY_BLUR_CLICK);
        editor.remove(KEY_EFFECTS_CLICK);
        editor.remove(KEY_BACKGROUND_CLICK);
        editor.remove(KEY_BRUSH_CLICK);
        editor.remove(KEY_OVERLAY_CLICK);
        editor.remove(KEY_REMOVE_BACKGROUND_CLICK);
        editor.remove(KEY_CROP_CLICK);
        editor.remove(KEY_SAVE_CLICK);
        editor.remove(KEY_SHARE_CLICK);
        editor.remove(KEY_GALLERY_OPEN);
        editor.remove(KEY_CAMERA_OPEN);
        editor.remove(KEY_SEARCH_OPEN);
        editor.remove(KEY_PRO_DIALOG_SHOW);
        editor.remove(KEY_WATERMARK_REMOVE);
        editor.remove(KEY_UNDO_CLICK);
        editor.remove(KEY_EXAMPLES_CLICK);
        editor.remove(KEY_SETTINGS_OPEN);
        editor.remove(KEY_RATE_DIALOG_SHOW);
        editor.remove(KEY_FINISH_ACTION_CLICK);
        editor.remove(KEY_CLOSE_ACTION_CLICK);
    }
}
