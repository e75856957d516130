/*
 * Loads one picture with Glide, runs it through a blur pipeline and a segmentation engine, shows
 * the result, and lets the user save it, share it or open it in another app. onCreate wires the
 * views, prefs and AdsManager callbacks, then loadImage decodes the input into sourceBitmap,
 * trying backgroundFailoverUri once if the first load fails. blurSource leads to applyBlur, which
 * builds a blurred target, and runBlurTask starts a BlurTask on the shared pool whose
 * onPostExecute stores resultBitmap and swaps processingLayout for controlsLayout. Releasing the
 * seek bar reruns that path with the new value. Saving writes a copy of resultBitmap on a plain
 * thread and records resultUri, and ShareTask reuses resultUri or saves first.
 */
package com.selverix.blur;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.bumptech.glide.load.engine.GlideException;
import com.canhub.cropper.CropImageView;
import com.selverix.blur.application.AdsManager;
import com.selverix.blur.dialog.DemoDialog;
import com.selverix.blur.dialog.ExitEditorDialog;
import com.selverix.blur.gallery.BaseZoomageImageView;
import com.selverix.blur.view.HorizontalProgressView;

import com.bumptech.glide.request.target.Target;
import imaging.BlurPipelineBuilder;
import filters.BlurParams;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import androidx.appcompat.app.AppCompatActivity;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import androidx.core.content.ContextCompat;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.segmentation.ImageEngine;
import app.util.AnalyticsLogger;
import app.util.BitmapUtils;
import app.util.MemoryUtils;
import app.util.SocialLinks;
import effects.EffectSource;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Several fields are volatile because they are read and written from Glide callbacks, pool threads
 * and the save thread as well as the UI thread.
 */
public class ProcessingActivity extends AppCompatActivity {

  /**
   * One pool shared by every instance of the activity; getExecutor creates it lazily and replaces
   * it after a shutdown.
   */
  public static ExecutorService executorService;
  /**
   * Read only when imageUri is null; loadImage prefers the URI.
   */
  public volatile String imagePath;
  public volatile Uri imageUri = null;
  /**
   * Second source, tried once by loadFailoverImage when the first load fails; if it is null, a
   * failed load ends the screen at once.
   */
  public volatile Uri backgroundFailoverUri = null;

  /**
   * The decoded input. It is never passed to the pipeline directly, so every blur pass, crop and
   * seek bar run starts from the same pixels.
   */
  public volatile Bitmap sourceBitmap = null;

  /**
   * The last engine output. clearResult recycles it just before BlurTask stores the next one, so
   * at most one result is held.
   */
  public volatile Bitmap resultBitmap = null;

  public SeekBar seekBar = null;

  public HorizontalProgressView progressView = null;

  public LinearLayout controlsLayout = null;

  public LinearLayout processingLayout = null;

  public ImageEngine blurEngine = null;

  public AnalyticsLogger analytics = null;

  public SharedPreferences prefs = null;

  /**
   * Only the latest BlurTask, kept so runBlurTask can cancel it when a newer run begins.
   */
  public AsyncTask<Bitmap, Integer, Bitmap> currentTask;

  public BaseZoomageImageView imageView = null;

  public CropImageView cropImageView = null;

  public ProgressBar progressBar;

  public ImageView doneIcon = null;

  public ImageView accessIcon = null;

  /**
   * The saved file's URI string; null means nothing is saved yet. saveImage and ShareTask set it,
   * clearResult resets it, and showImageInGallery and showImageClick do nothing while it is null.
   */
  public String resultUri = null;

  /**
   * Incremented by onProcessed, compared in maybeShowDemo and returned to the caller as
   * "mProcessingCount".
   */
  public volatile int countProcess = 0;

  /**
   * Read from prefs key "countLaunch" in onCreate and used only by maybeShowDemo's gate.
   */
  public volatile int countLaunch = 0;

  public volatile boolean mShowedAtThisSession = false;

  /**
   * Upper bound, in pixels, for both decoded width and height; loadImage replaces the default with
   * MemoryUtils' value before each load.
   */
  public int photoSizeToCreate = 1120;

  /**
   * While set, saved and shared images get the "Auto Blur" watermark; the on-screen result does
   * not.
   */
  public volatile boolean autoBlur = true;

  /**
   * The class lock stops two callers from creating two pools at once. A pool that was shut down is
   * replaced rather than reused, since it would reject new tasks.
   */
  public static Executor getExecutor() {
    synchronized (ProcessingActivity.class) {
      if (executorService == null || executorService.isShutdown()) {
        Log.i("ProcessingActivity", "Creating new ExecutorService");
        executorService =
            Executors.newFixedThreadPool(4);
      }
      return executorService;
    }
  }

  /**
   * Tasks report 11, 14, 81 and 100 here and reset the bar to 0 when they finish.
   */
  public void updateProgress(int progress) {
    progressView.setProgress(progress);
  }

  /**
   * Through shareResult this also starts sharing resultBitmap when one exists, not only showing
   * processingLayout.
   */
  public void showProcessing() {
    // With a null second layout, only processingLayout is changed.
    shareResult(processingLayout, null);
  }

  public void shareResult(LinearLayout shownLayout, LinearLayout hiddenLayout) {
    // shownLayout is shown and hiddenLayout hidden; either may be null. The watermark is added to
    // the shared image only while autoBlur is set.
    setLayoutVisibility(shownLayout, View.VISIBLE, hiddenLayout, View.GONE);

    // With no live result, nothing is shared and the layouts stay as just set, because only
    // ShareTask.onPostExecute reverses them.
    if (resultBitmap != null && !resultBitmap.isRecycled()) {
      // The watermarked copy is made even when resultUri is already set; ShareTask then ignores it
      // and shares the saved file.
      Bitmap bitmap =
          autoBlur
              ? BitmapUtils.addWatermark(this, resultBitmap, "Auto Blur")
              : resultBitmap;
      // Only the activity stays weakly held: the constructor dereferences the layout and progress
      // bar references at once and keeps them strongly.
      ShareTask task =
          new ShareTask(
              new WeakReference<>(this),
              new WeakReference<>(shownLayout),
              new WeakReference<>(hiddenLayout),
              new WeakReference<>(progressBar),
              resultUri
          );

      // Plain execute runs on AsyncTask's serial executor, not on the shared blur pool.
      task.execute(bitmap);
    }
  }

  /**
   * ShareTask holds the activity through a WeakReference.
   */
  public static class ShareTask extends AsyncTask<Bitmap, Integer, Uri> {
    public WeakReference<ProcessingActivity> activityRef;
    public LinearLayout shownLayout;
    public LinearLayout hiddenLayout;
    public ProgressBar progressBar;
    public String resultUri;

    public ShareTask(
        WeakReference<ProcessingActivity> activityRef,
        WeakReference<LinearLayout> shownLayoutRef,
        WeakReference<LinearLayout> hiddenLayoutRef,
        WeakReference<ProgressBar> progressBarRef,
        String resultUri) {
      this.activityRef = activityRef;
      this.shownLayout = shownLayoutRef.get();
      this.hiddenLayout = hiddenLayoutRef.get();
      this.progressBar = progressBarRef.get();
      this.resultUri = resultUri;
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      // Runs on the UI thread before doInBackground, so the spinner is visible during the save.
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public Uri doInBackground(Bitmap... params) {
      // 14 marks the start and 81 a URI ready to share; onProgressUpdate forwards both to
      // progressView.
      publishProgress(14);
      ProcessingActivity activity = activityRef.get();
      Uri uri = null;

      // A null resultUri means nothing has been saved yet: the bitmap passed in (watermarked
      // when the flag is set) is saved first, and a failed save returns null.
      if (resultUri == null && activity != null && params.length > 0 && params[0] != null) {
        // The new URI string is kept on the task so onPostExecute can copy it back to the
        // activity.
        resultUri = BitmapUtils.saveJpegAndGetUrl(activity, params[0]);
      }
      if (resultUri != null) {
        uri = Uri.parse(resultUri);
        publishProgress(81);
      }

      return uri;
    }

    @Override
    public void onProgressUpdate(Integer... values) {
      ProcessingActivity activity = activityRef.get();
      activity.updateProgress(values[0]);
    }

    @Override
    public void onPostExecute(Uri uri) {
      ProcessingActivity activity = activityRef.get();
      if (uri != null) {
        // Copying it back means the next share or gallery open reuses this file instead of saving
        // again.
        activity.resultUri = resultUri;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI without holding storage permission itself.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("image/*");
        activity.startActivity(shareIntent);
      }

      // This reverses what shareResult set, whether or not anything was shared: shownLayout is
      // hidden again and hiddenLayout shown.
      activity.setLayoutVisibility(shownLayout, View.GONE, hiddenLayout, View.VISIBLE);
      progressBar.setVisibility(View.GONE);
      activity.updateProgress(0);
    }
  }


  public void maybeShowDemo() {
    // "demo_showed" is written only when the dialog is shown, so a run that skips it leaves later
    // runs eligible.
    boolean demoShown = prefs.getBoolean("demo_showed", false);
    // onProcessed runs before this call, so the first result sees countProcess 1 and passes, while
    // the second sees 2 and fails. countLaunch must be at most 2.
    if (countLaunch <= 2 && countProcess <= 1 && !demoShown) {
      try {
        // When the engine found a subject, the subject must also be sparse. When it found none,
        // the demo is shown without further checks.
        if (blurEngine.isSubjectFound()) {
          if (blurEngine.isSubjectSparse()) {
            showDemoDialog();
            prefs.edit().putBoolean("demo_showed", true).apply();
          }
        } else {
          showDemoDialog();
          prefs.edit().putBoolean("demo_showed", true).apply();
        }
      } catch (Exception e) {
        // Failures while showing the demo are ignored
      }
    }
  }


  /** Opens the saved picture in another app. */
  public final void showImageInGallery(Context context) {
    // Logged on every call, even when resultUri is null and nothing opens.
    analytics.logItem(19, "image_showed_in_gallery");
    if (resultUri != null) {
      try {
        Uri targetUri = Uri.parse(resultUri);
        // On a missing permission the request is made and the method returns without opening
        // anything, so the user has to tap again after granting.
        if (!hasMediaPermission(context)) {
          Log.w("ProcessingActivity", "Missing media permissions, requesting permissions");
          requestMediaPermission(context);
          return;
        }
        Intent intent = buildViewIntent(targetUri);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
          context.startActivity(intent);
        } else {
          // If no app can view the image, show a toast
          Log.w("ProcessingActivity", "No app found to view the image");
          showNoAppToast(context);
        }
      } catch (SecurityException e) {
        Log.e("ProcessingActivity", "SecurityException when showing image: " + e.getMessage());
        FirebaseCrashlytics.getInstance().recordException(e);
        showImageFallback(context, e);
      } catch (Exception e) {
        Log.e("ProcessingActivity", "Exception when showing image: " + e.getMessage());
        FirebaseCrashlytics.getInstance().recordException(e);
        showImageFallback(context, e);
      }
    }
  }

  /**
   * Posts to the UI thread so any thread may call it; a context that is not an Activity shows
   * nothing. The text comes from this activity's resources.
   */
  public final void showNoAppToast(Context context) {
    // Show a toast message that no app is available to view the image
    if (context instanceof android.app.Activity) {
      android.app.Activity activity = (android.app.Activity) context;
      activity.runOnUiThread(
          new Runnable() {
            @Override
            public void run() {
              android.widget.Toast.makeText(
                      context,
                      getString(R.string.error_no_app_to_view_image),
                      android.widget.Toast.LENGTH_SHORT)
                  .show();
            }
          });
    }
  }

  /**
   * Same path as showNoAppToast, with a longer toast; reached only after the fallback intent also
   * failed.
   */
  public final void showOpenFailedToast(Context context) {
    if (context instanceof android.app.Activity) {
      android.app.Activity activity = (android.app.Activity) context;
      activity.runOnUiThread(
          new Runnable() {
            @Override
            public void run() {
              android.widget.Toast.makeText(
                      context,
                      getString(R.string.error_failed_to_open_image),
                      android.widget.Toast.LENGTH_LONG)
                  .show();
            }
          });
    }
  }

  /**
   * The engine's refineMask gets a fresh copy of the original as params[0] and the blurred target
   * as params[1]. BlurTask receives the raw seek bar value, while applyBlur divides it by ten for
   * the pipeline: progress 45 gives pipeline strength 4 and kernel 45, and progress 40 gives
   * strength 4 and kernel 41.
   */
  public void runBlurTask(Bitmap originalBitmap, Bitmap targetBitmap, Set<PointF> excludeSet) {
    AssetManager assets = getAssets();
    // Hides the controls and shows the original only when no result is on screen yet.
    showProcessingState(originalBitmap);
    int effectsValue = seekBar.getProgress();
    Bitmap[] params = {BitmapUtils.copyBitmap(originalBitmap), targetBitmap};
    BlurTask task =
        new BlurTask(
            new WeakReference<>(blurEngine),
            effectsValue,
            new WeakReference<>(analytics),
            assets,
            excludeSet,
            new WeakReference<>(this));
    // Tasks run on the shared pool of four, so several blur runs can overlap. The field keeps only
    // the last one started, and the one before it is cancelled so its result cannot replace this
    // newer one.
    if (currentTask != null) {
      // With false the worker is not interrupted, so the older run keeps a pool thread until
      // refineMask returns; AsyncTask then calls onCancelled instead of onPostExecute.
      currentTask.cancel(false);
    }
    this.currentTask = task.executeOnExecutor(ProcessingActivity.getExecutor(), params);
  }

  public void blurBitmap(Bitmap targetBitmap) {
    // An empty set means no points are passed as excluded.
    applyBlur(targetBitmap, new HashSet<>());
  }

  public void applyBlur(Bitmap bitmap, Set<PointF> excludeSet) {
    // A null or recycled bitmap is ignored silently, and no task starts.
    if (bitmap != null && !bitmap.isRecycled()) {
      int effectsParameter = seekBar.getProgress();
      // The pipeline gets its own copy; runBlurTask receives the original and copies it again for
      // the engine.
      Bitmap inputCopy = BitmapUtils.copyBitmap(bitmap);
      BlurPipelineBuilder builder = new BlurPipelineBuilder(this);
      builder.setInput(inputCopy);
      BlurParams fxParams = new BlurParams();
      // Integer division: progress 0 to 9 gives strength 0, and 95 gives 9.
      fxParams.setStrength(effectsParameter / 10);
      builder.setParams(fxParams);
      Bitmap targetBitmap = builder.build();
      runBlurTask(bitmap, targetBitmap, excludeSet);
    }
  }

  /**
   * Same confirmation as the system back key.
   */
  public void backClick(View view) {
    confirmExit();
  }

  /** The screen's tutorial. This screen has none; SmartProcessingActivity overrides it. */
  public void showTutorial() {
  }

  /**
   * Swaps the result view for the crop view and loads the unblurred source into it; nothing
   * happens before the first load succeeds.
   */
  public void cropClick(View view) {
    if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
      getImageView().setVisibility(View.GONE);
      cropImageView.setVisibility(View.VISIBLE);
      cropImageView.setImageBitmap(sourceBitmap);
    }
  }

  public void blurSource() {
    if (sourceBitmap != null) {
      // A copy is passed, so sourceBitmap stays intact for cropping and for later seek bar runs.
      blurBitmap(BitmapUtils.copyBitmap(sourceBitmap));
    }
  }

  public void showDemoDialog() {
    // The click handler opens a social profile through SocialLinks and shows a toast if that
    // throws; the last argument is passed to DemoDialog as false.
    DemoDialog dialog =
        new DemoDialog(
            this,
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                try {
                  SocialLinks.openInstagram(ProcessingActivity.this, analytics);
                } catch (Exception e) {
                  Toast.makeText(ProcessingActivity.this, getString(R.string.error_failed_to_open_website), Toast.LENGTH_SHORT).show();
                }
              }
            },
            false);
    dialog.show();
  }

  /**
   * Must run before setResultBitmap in BlurTask.onPostExecute, or it would recycle the new result.
   * Resetting resultUri makes the next save or share write a fresh file.
   */
  public void clearResult() {
    if (resultBitmap != null) {
      resultBitmap.recycle();
      resultBitmap = null;
      System.gc();
    }

    resultUri = null;
    // Restores the download icon, since the saved file no longer matches the shown result.
    doneIcon.setImageResource(R.drawable.download_enabled);
  }

  /**
   * Content URIs get read, write and persistable grants, other schemes only read. NEW_TASK lets a
   * non-Activity context start it.
   */
  public final Intent buildViewIntent(Uri targetUri) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(targetUri, "image/*");
    if (targetUri.getScheme() != null && targetUri.getScheme().equals("content")) {
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    } else {
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  public void confirmExit() {
    // Only the confirm button finishes, with RESULT_OK; dismissing the dialog leaves the screen
    // open.
    ExitEditorDialog dialog =
        new ExitEditorDialog(
            this,
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                analytics.logItem(27, "user_back_to_select_event");
                System.gc();
                finishWithResult(RESULT_OK);
              }
            });
    dialog.show();
  }

  /**
   * The caller gets mShowedAtThisSession unchanged from the launch extras, plus this screen's
   * processing count; load and engine failures pass RESULT_CANCELED here.
   */
  public void finishWithResult(int resultCode) {
    Intent resultIntent = new Intent();
    resultIntent.putExtra("mShowedAtThisSession", mShowedAtThisSession);
    resultIntent.putExtra("mProcessingCount", countProcess);
    setResult(resultCode, resultIntent);
    finish();
  }

  /**
   * Callers go through this getter, so a subclass can return another view as the result surface.
   */
  public EffectSource getImageView() {
    return imageView;
  }

  public final void showImageFallback(Context context, Exception e) {
    // Try a plain view intent as a fallback
    try {
      // A null resultUri makes parse throw, which lands in the catch and shows the failure toast.
      Uri uri = Uri.parse(resultUri);
      Intent fallbackIntent = new Intent(Intent.ACTION_VIEW);
      fallbackIntent.setDataAndType(uri, "image/*");
      fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      fallbackIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      // Try to resolve the fallback intent
      if (fallbackIntent.resolveActivity(context.getPackageManager()) != null) {
        context.startActivity(fallbackIntent);
      } else {
        showNoAppToast(context);
      }
    } catch (Exception fallbackException) {
      Log.e("ProcessingActivity", "Fallback also failed: " + fallbackException.getMessage());
      FirebaseCrashlytics.getInstance().recordException(fallbackException);
      showOpenFailedToast(context);
    }
  }

  public final boolean hasMediaPermission(Context context) {
    // READ_MEDIA_IMAGES exists only from API 33; older versions check READ_EXTERNAL_STORAGE.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES)
          == PackageManager.PERMISSION_GRANTED;
    }
    return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Called once per successful result, before maybeShowDemo, so the gate counts the current run.
   */
  public void onProcessed() {
    countProcess += 1;
    AdsManager adsManager = AdsManager.getInstance(this);
    adsManager.incrementSessionCount();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    confirmExit();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature must precede setLayout's setContentView, or the framework throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Any failure below is recorded and swallowed, which can leave later fields null and the
    // screen partly wired.
    try {
      setLayout();
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        // Keys written by the launching screen; a missing key leaves the field null or false.
        imageUri = extras.getParcelable("imageUri");
        backgroundFailoverUri = extras.getParcelable("backgroundFailoverUri");
        imagePath = extras.getString("imagePath");
        mShowedAtThisSession = extras.getBoolean("mShowedAtThisSession");
      }

      analytics = new AnalyticsLogger(this);
      imageView = findViewById(R.id.imageView);
      cropImageView = findViewById(R.id.cropImageView);
      accessIcon = findViewById(R.id.showAccessIcon);
      doneIcon = findViewById(R.id.doneIcon);
      seekBar = findViewById(R.id.seekBar1);
      progressView = findViewById(R.id.progressView);
      controlsLayout = findViewById(R.id.layoutA);
      processingLayout = findViewById(R.id.layoutB);
      // Created before loadImage, because the load callback starts a BlurTask that needs the
      // engine.
      blurEngine = new ImageEngine(analytics);
      seekBar.setOnSeekBarChangeListener(createSeekListener());
      // The same prefs file BlurTask writes "model_init_failed" to.
      prefs = getSharedPreferences("com.example.blur", Context.MODE_PRIVATE);
      // Must be found before loadImage, which shows it straight away.
      progressBar = findViewById(R.id.progressLoad);
      loadImage();

      countLaunch = prefs.getInt("countLaunch", 0);
      // The screen's tutorial, once the views, prefs and launch count are in place.
      showTutorial();

      // The share path shows processingLayout and hides controlsLayout, and ShareTask reverses
      // that when it finishes.
      AdsManager.getInstance(this).setShareListener(
          new AdsManager.AdCallback() {
            @Override
            public void onComplete() {
              shareResult(processingLayout, controlsLayout);
            }
          });

      // Opens the saved file once AdsManager invokes the dismiss callback.
      AdsManager.getInstance(this).setDismissListener(
          new AdsManager.AdCallback() {
            @Override
            public void onComplete() {
              showImageInGallery(ProcessingActivity.this);
            }
          });
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
    }
  }

  public final void loadImage() {
    // Use memory utils to determine optimal size
    photoSizeToCreate = MemoryUtils.getRecommendedImageSize(this);

    RequestBuilder<Bitmap> requestBuilder =
        Glide.with(this).asBitmap();
    RequestBuilder<Bitmap> loadRequest =
        imageUri != null ? requestBuilder.load(imageUri) : requestBuilder.load(imagePath);
    progressBar.setVisibility(View.VISIBLE);
    loadRequest
        .apply(
            new RequestOptions()
                .override(photoSizeToCreate, photoSizeToCreate)
                .format(DecodeFormat.PREFER_ARGB_8888))
        .listener(
            new RequestListener<Bitmap>() {
              @Override
              public boolean onResourceReady(
                  Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                sourceBitmap = resource;
                blurSource();
                // Returning true marks the resource as handled, so Glide does not deliver it to
                // the submitted target. The bitmap reaches the activity only through
                // sourceBitmap.
                return true;
              }

              @Override
              public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                // A failure without an exception logs an empty message.
                String message = e != null ? e.getMessage() : "";
                // The failover is tried only from here; its own failure ends the screen rather
                // than retrying.
                if (backgroundFailoverUri != null) {
                  loadFailoverImage();
                } else {
                  analytics.logItemWithString(
                      46,
                      "message",
                      message,
                      "failed_to_load_image");
                  finishWithResult(ProcessingActivity.RESULT_CANCELED);
                }

                // Returning false lets Glide also report the failure to the submitted target.
                return false;
              }
            })
        .submit();
  }

  /**
   * Same decode options as loadImage, so both sources are capped at the same size.
   */
  public final void loadFailoverImage() {
    // The null check lets this run even if onCreate failed before the logger was set.
    if (analytics != null) {
      analytics.logEvent("load_image_from_failover");
    }
    RequestBuilder<Bitmap> requestBuilder =
            Glide.with(this).asBitmap().load(backgroundFailoverUri);

    requestBuilder
            .apply(
                    new RequestOptions()
                            .override(photoSizeToCreate, photoSizeToCreate)
                            .format(DecodeFormat.PREFER_ARGB_8888))
            .listener(
                    new RequestListener<Bitmap>() {
                      @Override
                      public boolean onResourceReady(
                              Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        sourceBitmap = resource;
                        blurSource();

                        return true;
                      }

                      @Override
                      public boolean onLoadFailed(
                              GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        String message = e != null ? e.getMessage() : "";
                        analytics.logItemWithString(
                                46,
                                "message",
                                message,
                                "failed_to_load_image");
                        finishWithResult(ProcessingActivity.RESULT_CANCELED);
                        return false;
                      }
                    })
            .submit();
  }

  /**
   * Holds the engine, logger and activity weakly, so a finished or destroyed activity does not
   * keep them alive during a long run.
   */
  public static class BlurTask extends AsyncTask<Bitmap, Integer, Bitmap> {

    public WeakReference<ImageEngine> engineRef;
    public int strength;
    public WeakReference<AnalyticsLogger> analyticsRef;
    public AssetManager assets;
    public Set<PointF> ignoredSet;
    public WeakReference<ProcessingActivity> activityRef;

    public BlurTask(
        WeakReference<ImageEngine> engineRef,
        int strength,
        WeakReference<AnalyticsLogger> analyticsRef,
        AssetManager assets,
        Set<PointF> ignoredSet,
        WeakReference<ProcessingActivity> activityRef) {
      this.engineRef = engineRef;
      this.strength = strength;
      this.analyticsRef = analyticsRef;
      this.assets = assets;
      this.ignoredSet = ignoredSet;
      this.activityRef = activityRef;
    }

    @Override
    public Bitmap doInBackground(Bitmap... params) {
      try {
        // With the engine gone the task returns null, and onPostExecute then finishes the activity
        // with RESULT_CANCELED if it is still alive.
        if (engineRef == null || engineRef.get() == null) {
          return null;
        }

        AnalyticsLogger analytics = analyticsRef.get();

        // The segmenter is set up on this worker thread the first time, keeping the model load off
        // the UI thread.
        if (!engineRef.get().isLiteRtReady()) {
          ProcessingActivity activityInstance = activityRef.get();
          if (activityInstance != null) {
            ImageEngine.initializeSegmenter(analytics, activityInstance);
          }
        }

        int effectsParameter = strength;
        // Even values are raised to the next odd number
        int kernelSize = effectsParameter % 2 == 0 ? effectsParameter + 1 : effectsParameter;
        analytics.logItem(6, "start_processing");
        publishProgress(11);
        Bitmap resultBitmap = null;

        try {
          // The engine reports its own progress through the lambda, which reaches progressView via
          // onProgressUpdate.
          resultBitmap =
              engineRef
                  .get()
                  .refineMask(
                      params[0],
                      params[1],
                      kernelSize,
                      ignoredSet,
                      progress -> BlurTask.this.publishProgress(progress));
          // Reached only when refineMask returns without throwing.
          AdsManager.getInstance(analytics.getContext())
              .getNewUserHandler().trackFirstProcessingFinished();
        } catch (Exception e) {
          // An engine failure sets "model_init_failed" and leaves the result null, so
          // onPostExecute finishes the screen as cancelled.
          analytics.logItem(49, "something_went_wrong");
          analytics
              .getContext()
              .getSharedPreferences("com.example.blur", Context.MODE_PRIVATE)
              .edit()
              .putBoolean("model_init_failed", true)
              .apply();
          FirebaseCrashlytics.getInstance().recordException(e);
        }

        return resultBitmap;
      } catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
      }
      return null;
    }

    @Override
    public void onPostExecute(Bitmap resultBitmap) {
      try {
        // Every step below runs on the UI thread in this order: free the old result, store and
        // show the new one, count it, maybe show the demo, then reset the bar.
        ProcessingActivity activity = activityRef.get();
        if (resultBitmap != null && !resultBitmap.isRecycled()) {
          activity.clearResult();
          activity.updateProgress(100);
          activity.setResultBitmap(resultBitmap);
          activity.showResult(resultBitmap);
          activity.onProcessed();
          activity.maybeShowDemo();
          activity.updateProgress(0);
        } else {
          // A null result with the activity gone does nothing; with it alive, the screen ends.
          if (activity != null) {
            AnalyticsLogger analytics = analyticsRef.get();
            if (analytics != null) {
              analytics.logEvent("ml_engine_return_null");
            }
            activity.finishWithResult(ProcessingActivity.RESULT_CANCELED);
          }
        }
      } catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
      }
    }

    @Override
    public void onProgressUpdate(Integer... progressArray) {
      ProcessingActivity activity = activityRef.get();
      activity.updateProgress(progressArray[0]);
    }
  }

  /**
   * Hides the processing overlay and brings back the controls together with the new image.
   */
  public void showResult(Bitmap result) {
    getImageView().setImageBitmap(result);
    setLayoutVisibility(processingLayout, View.GONE, controlsLayout, View.VISIBLE);
  }

  /**
   * Saves as JPEG; does nothing before the first result exists.
   */
  public void saveClick(View view) {
    if (resultBitmap != null) {
      saveImage(false);
    }
  }

  public void shareClick(View view) {
    // Nothing is shared here; shareResult runs when AdsManager calls the share listener set in
    // onCreate.
    AdsManager adsManager = AdsManager.getInstance(view.getContext());
    adsManager.onPhotoShared();
  }


  public void showImageClick(View view) {
    // The dismiss callback opens the file, so this waits until a save or share has produced
    // resultUri.
    if (resultUri != null) {
      AdsManager adsManager = AdsManager.getInstance(view.getContext());
      adsManager.notifyDismissed();
    }
  }

  public void showResultWithBorder(Bitmap result) {
    showResult(result);
    ImageView borderImageView = findViewById(R.id.secondImageView);
    Bitmap bitmap = BitmapUtils.loadResourceBitmap(this, R.drawable.template);
    // The template is cropped to the result's size so the border lines up with the image under it.
    bitmap = BitmapUtils.cropToFill(bitmap, result.getHeight(), result.getWidth());
    borderImageView.setImageBitmap(bitmap);
    borderImageView.setVisibility(View.VISIBLE);
  }

  /**
   * Either layout may be null and is then skipped, which lets callers change just one.
   */
  public void setLayoutVisibility(
      LinearLayout firstLayout, int firstVisibility, LinearLayout secondLayout, int secondVisibility) {
    if (firstLayout != null) {
      firstLayout.setVisibility(firstVisibility);
    }
    if (secondLayout != null) {
      secondLayout.setVisibility(secondVisibility);
    }
  }

  public void showProcessingState(Bitmap bitmap) {
    // While a previous result exists it stays on screen during reprocessing instead of flashing
    // the original.
    if (resultBitmap == null) {
      getImageView().setImageBitmap(bitmap);
    }
    setLayoutVisibility(controlsLayout, View.GONE, processingLayout, View.VISIBLE);
  }

  /**
   * A run starts only when the finger lifts, not on every progress change, so dragging starts at
   * most one task per release.
   */
  public final SeekBar.OnSeekBarChangeListener createSeekListener() {
    return new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        if (sourceBitmap != null) {
          blurBitmap(sourceBitmap);
        }
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}
    };
  }

  public final void requestMediaPermission(Context context) {
    if (context instanceof android.app.Activity) {
      android.app.Activity activity = (android.app.Activity) context;
      // From API 33 only the image-media permission is requested, using request code 1001.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES)
            != PackageManager.PERMISSION_GRANTED) {
          activity.requestPermissions(
              new String[] {Manifest.permission.READ_MEDIA_IMAGES}, 1001);
        }
        return;
      }
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
        activity.requestPermissions(
            new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 1001);
      }
    }
  }

  /**
   * asPng picks PNG, otherwise JPEG. The caller must ensure resultBitmap is non-null, as saveClick
   * does, because it is copied at once.
   */
  public void saveImage(final boolean asPng) {
    // Start saving operation on UI thread
    runOnUiThread(
        () -> {
          // Hiding the icon while the loader spins keeps the user from starting a second save.
          doneIcon.setVisibility(View.GONE);

          // Show progress if available
          if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
            progressView.setIndeterminate(true); // Show rotating loader
          }
        });

    // The result is copied here, so a reprocess that recycles resultBitmap meanwhile cannot reach
    // the bitmap being written.
    final Bitmap resultCopy = BitmapUtils.copyBitmap(resultBitmap);
    // Start saving in background thread
    new Thread(
            () -> {
              try {
                Bitmap bitmapToWrite =
                    autoBlur
                        ? BitmapUtils.addWatermark(this, resultCopy, "Auto Blur")
                        : resultCopy;
                // A null URL means the save failed and is reported below without throwing.
                String savedUrl =
                    !asPng ? BitmapUtils.saveJpegAndGetUrl(this, bitmapToWrite) : BitmapUtils.savePngAndGetUrl(this, bitmapToWrite);

                // Update UI on main thread
                runOnUiThread(
                    () -> {
                      // Hide progress
                      if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                      }

                      doneIcon.setVisibility(View.VISIBLE);
                      doneIcon.setImageResource(
                          savedUrl != null ? R.drawable.access_enabled : R.drawable.download_enabled);
                      doneIcon.setEnabled(true);

                      if (savedUrl != null) {
                        // Written on the UI thread, where the gallery and share paths read it.
                        resultUri = savedUrl;
                        analytics.logItem(9, "saved_photo");
                      }
                      else {
                        analytics.logEvent("could_not_save_photo");
                      }
                    });

              } catch (Exception e) {
                // Thrown errors restore the same idle icon state as a failed save.
                FirebaseCrashlytics.getInstance().recordException(e);

                // Update UI on main thread for error case
                runOnUiThread(
                    () -> {
                      // Hide progress
                      if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                      }

                      // Re-enable the icon
                      doneIcon.setVisibility(View.VISIBLE);
                      doneIcon.setImageResource(R.drawable.download_enabled);
                      doneIcon.setEnabled(true);

                      analytics.logEvent("could_not_save_photo");
                    });
              }
            })
        .start();
  }

  /**
   * Stores the bitmap as is; the caller has already recycled the previous one.
   */
  public void setResultBitmap(Bitmap resultBitmap) {
    this.resultBitmap = resultBitmap;
  }

  /**
   * Called first in onCreate, before any findViewById, so a subclass can supply another layout
   * that has the same view ids.
   */
  public void setLayout() {
    setContentView(R.layout.new_processing_activity);
  }
}
