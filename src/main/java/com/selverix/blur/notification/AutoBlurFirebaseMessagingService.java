/*
 * Receives Firebase Cloud Messaging pushes and turns them into system notifications, with a
 * separate path for sale pushes. onMessageReceived first logs every message to Analytics. It then
 * routes type SALE to onSaleMessageReceived; every other message passes a once-per-day-per-type
 * check kept in the notification_tracking preferences before reaching showNotification.
 * showNotification may grant a Pro week, builds the tap intent, and posts either at once or after
 * Glide loads a large icon. Sale pushes are gated by the pro flag, a per-startDate shown flag, a
 * skip counter and an 8:00 to 22:00 window, all kept in the com.example.blur preferences.
 * onNewToken registers the device token with a server through TokenRegistrationManager.
 */
package com.selverix.blur.notification;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import androidx.core.app.NotificationCompat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selverix.blur.SelectActivity;
import com.selverix.blur.R;
import com.selverix.blur.application.AdsManager;
import com.selverix.blur.application.BillingHolder;
import com.selverix.blur.application.RemoteConfigManager;

import org.joda.time.DateTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.StreakManager;
import app.util.TokenRegistrationManager;

public class AutoBlurFirebaseMessagingService extends FirebaseMessagingService {

  /**
   * Set in onCreate, which the service lifecycle runs before any message arrives. All three track
   * methods log through it.
   */
  public FirebaseAnalytics analytics;

  public final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Created in onNewToken, replacing any earlier instance, and shut down in onDestroy if one was
   * ever created.
   */
  public TokenRegistrationManager apiClient;

  /**
   * Used only by showSaleNotification. showNotification takes its channel ID and name from string
   * resources instead.
   */
  public final String channelId = "AutoBlurChannelId";
  public final String channelName = "AutoBlur";
  /**
   * Log tag for the sale path; the other methods log under AutoBlurFirebaseMsg.
   */
  public String logTag = "Notifications";


  /**
   * Formats the current local date as year-month-day, which is the value stored under
   * last_reset_date. Two calls on the same calendar day give equal strings, and the daily reset
   * relies on that equality.
   */
  public final String getCurrentDate() {
    return new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(new Date());
  }

  /**
   * Returns whether this type's flag is set for today. When last_reset_date is not today, it first
   * clears all type flags and returns false, so a flag set on an earlier day does not block today.
   * This includes the first run, where the date reads as the empty default.
   */
  public final boolean isNotificationTypeShown(String notificationType) {
    SharedPreferences sharedPreferences = getSharedPreferences("notification_tracking",
                                                               Context.MODE_PRIVATE);
    String today = getCurrentDate();

    String lastResetDate = sharedPreferences.getString("last_reset_date", "");
    if (!today.equals(lastResetDate)) {
      Log.d("AutoBlurFirebaseMsg", "New day detected, resetting notification tracking. Previous: " + lastResetDate + ", Current: " + today);
      resetNotificationTracking();
      return false;
    }

    // The key is notification_type_ plus the type; for example, type promo reads
    // notification_type_promo. An unset key counts as not shown.
    return sharedPreferences.getBoolean("notification_type_" + notificationType, false);
  }

  /**
   * Sets the type's flag and stamps today's date in one apply. A later isNotificationTypeShown
   * call on the same day then sees a matching date and does not wipe the flag.
   */
  public final void markNotificationShown(String notificationType) {
    SharedPreferences sharedPreferences = getSharedPreferences("notification_tracking",
                                                               Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();

    String today = getCurrentDate();
    editor.putString("last_reset_date", today);
    editor.putBoolean("notification_type_" + notificationType, true);
    editor.apply();

    Log.d("AutoBlurFirebaseMsg", "Marked notification type '" + notificationType + "' as shown for date: " + today);
  }

  /**
   * Removes every notification_type_ key and stamps today's date. The removals are queued on the
   * editor rather than made on the map from getAll, so the key set is only read while edits are
   * pending.
   */
  public final void resetNotificationTracking() {
    SharedPreferences sharedPreferences = getSharedPreferences("notification_tracking",
                                                               Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();

    Set<String> allKeys = sharedPreferences.getAll().keySet();
    for (String key : allKeys) {
      if (key.startsWith("notification_type_")) {
        editor.remove(key);
      }
    }

    editor.putString("last_reset_date", getCurrentDate());
    editor.apply();
    Log.d("AutoBlurFirebaseMsg", "Reset notification tracking for new day");
  }

  /**
   * Posts one generic notification. The gift Pro week is granted before anything else. It stays
   * granted even when the notification manager turns out to be null and nothing is posted.
   */
  public final void showNotification(String title,
                                     String body,
                                     String iconUrl,
                                     Map<String, String> data,
                                     boolean isGiftPro) {
    if (isGiftPro) {
      // Grant Pro through the streak manager
      StreakManager streakManager = new StreakManager(this);
      streakManager.grantProWeek();
      Log.d("AutoBlurFirebaseMsg", "Gift Pro activated via DailyStreakManager");
    }

    // Notification ID taken from the current time
    final int notificationId = (int) System.currentTimeMillis();

    // Extract notification type from data for identification
    String notificationType = data != null ? data.get("type") : "default";

    Intent intent = new Intent(this, SelectActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    intent.putExtra("notification_clicked", true);
    intent.putExtra("notification_id", notificationId);
    intent.putExtra("notification_type", notificationType);

    // Each non-null data value is copied as a string extra after the fixed extras. A data key such
    // as notification_id would therefore replace the fixed extra of the same name.
    if (data != null) {
      for (String key : data.keySet()) {
        String value = data.get(key);
        if (value != null) {
          intent.putExtra(key, value);
        }
      }
    }

    // Android 12 and later require an explicit mutability flag. FLAG_ONE_SHOT lets this intent be
    // sent only once. The notification's ID as request code keeps each notification's own extras.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId /* request code */, intent,
                                                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

    String channelId = getString(R.string.default_notification_channel_id);
    String channelName = getString(R.string.default_notification_channel_name);
    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,
                                                                                 channelId).setSmallIcon(R.drawable.app_launcher_foreground)
        .setContentTitle(title)
        .setContentText(body)
        .setAutoCancel(true)
        .setVibrate(new long[]{0, 1000, 500, 1000})
        .setSound(defaultSoundUri)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setContentIntent(pendingIntent);

    NotificationManager notificationManager = (NotificationManager) getSystemService(
        Context.NOTIFICATION_SERVICE);
    // Without a manager nothing is posted, but a Pro week granted above stays granted.
    if (notificationManager == null) {
      Log.e("AutoBlurFirebaseMsg", "NotificationManager is null");
      return;
    }

    // Since Android O, notification channels are required
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(channelId, channelName,
                                                             NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("Channel for AutoBlur notifications");
      channel.enableVibration(true);
      channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
      notificationManager.createNotificationChannel(channel);
    }

    // With an icon URL, posting waits for Glide: submit() loads the bitmap asynchronously, and the
    // listener posts the notification in both outcomes. The large icon is added only on success,
    // so a URL that fails to load still yields a notification without it.
    if (iconUrl != null && !iconUrl.isEmpty()) {
      Glide.with(getApplicationContext()).asBitmap().load(iconUrl).listener(
          new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e,
                             Object model,
                             Target<Bitmap> target,
                             boolean isFirstResource) {
              Log.e("AutoBlurFirebaseMsg", "Failed to load large icon from URL: " + iconUrl, e);
              notificationManager.notify(notificationId /* ID of notification */,
                                         notificationBuilder.build());
              // Returning false lets Glide continue its normal failure handling after the
              // notification is posted.
              return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource,
                             Object model,
                             Target<Bitmap> target,
                             DataSource dataSource,
                             boolean isFirstResource) {
              Log.d("AutoBlurFirebaseMsg", "Successfully loaded large icon from URL: " + iconUrl);
              notificationBuilder.setLargeIcon(resource);
              notificationManager.notify(notificationId /* ID of notification */,
                                         notificationBuilder.build());
              // Returning true tells Glide the resource was handled, so it is not passed on to the
              // target.
              return true;
            }
          }).submit();
    } else {
      notificationManager.notify(notificationId /* ID of notification */,
                                 notificationBuilder.build());
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Initialize Firebase Analytics
    analytics = FirebaseAnalytics.getInstance(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Clean up executor service
    if (executor != null && !executor.isShutdown()) {
      executor.shutdown();
    }
    // Clean up API client
    if (apiClient != null) {
      apiClient.shutdown();
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Log.d("AutoBlurFirebaseMsg", "From: " + remoteMessage.getFrom());

    // Track that we received a notification (before processing)
    trackNotificationReceived(remoteMessage);

    String title = null;
    String body = null;
    String notificationType = null;
    String iconUrl = null;
    boolean isGiftPro = false;

    // Check if message contains a data payload
    if (!remoteMessage.getData().isEmpty()) {
      Log.d("AutoBlurFirebaseMsg", "Message data payload: " + remoteMessage.getData());

      // Fields from this map take precedence. Title and body fall back to getNotification() only when they are
      // missing here.
      Map<String, String> data = remoteMessage.getData();
      title = data.get("title");
      body = data.get("body");
      iconUrl = data.get("icon_url");
      String giftProValue = data.get("giftPro");
      isGiftPro = "true".equalsIgnoreCase(giftProValue); // Check if the flag is set to true
      notificationType = data.get("type"); // Extract notification type
      if ("SALE".equals(notificationType)) {
        // A sale push has its own checks and notification, and stores the sale window.
        onSaleMessageReceived(data);
        return;
      }

      // Fallback to notification payload if data payload fields are missing
      if (title == null && remoteMessage.getNotification() != null) {
        title = remoteMessage.getNotification().getTitle();
      }
      if (body == null && remoteMessage.getNotification() != null) {
        body = remoteMessage.getNotification().getBody();
      }
    }
    // Check if message contains a notification payload
    else if (remoteMessage.getNotification() != null) {

      Log.d("AutoBlurFirebaseMsg",
            "Message Notification Body: " + remoteMessage.getNotification().getBody());

      title = remoteMessage.getNotification().getTitle();
      body = remoteMessage.getNotification().getBody();
    }

    // Use default values if payloads are not available
    if (title == null) {
      title = remoteMessage.getNotification() != null && remoteMessage.getNotification().getTitle() != null ?
          remoteMessage.getNotification().getTitle() :
          getString(R.string.app_name);
    }
    if (body == null) {
      body = remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null ?
          remoteMessage.getNotification().getBody() :
          "You have a new message.";
    }

    // Check if this notification type was already shown today
    if (notificationType != null && isNotificationTypeShown(notificationType)) {
      Log.d("AutoBlurFirebaseMsg", "Notification type '" + notificationType + "' already shown today, skipping");

      // Track that we skipped a duplicate notification
      trackNotificationSkipped(notificationType, title, body, isGiftPro, iconUrl != null);
      return;
    }

    // Mark this notification type as shown ONLY before actually showing it
    if (notificationType != null) {
      markNotificationShown(notificationType);
      Log.d("AutoBlurFirebaseMsg", "Marked notification type '" + notificationType + "' as shown today");
    }

    // Track that we're displaying a notification
    trackNotificationDisplayed(notificationType, title, body, isGiftPro, iconUrl != null);

    // Create and show notification
    showNotification(title, body, iconUrl, remoteMessage.getData(), isGiftPro);
  }

  @Override
  public void onNewToken(String token) {
    Log.d("AutoBlurFirebaseMsg", "Refreshed token: " + token);

    // Register the new token with our API server: the one AdsManager.registerPushToken uses,
    // search_url without /search, with the search credentials.
    RemoteConfigManager remoteConfig = AdsManager.getInstance(getApplicationContext()).getRemoteConfig();
    apiClient = new TokenRegistrationManager(this, remoteConfig.getSearchUrl().replace("/search", ""),
        remoteConfig.getSearchAppAuthUsername(), remoteConfig.getSearchAppAuthPassword());
    StreakManager streakManager = new StreakManager(this);
    apiClient.registerToken(token, "false", "" + streakManager.getStreakCount());
  }

  /**
   * Sale pushes are ignored for Pro users and when their startDate was already shown. With the
   * skip counter at 0, a push is shown only inside the convenient window. Outside that window
   * nothing is stored, so a later push with the same startDate can still be shown. The duration
   * value must parse as an int, or Integer.parseInt throws.
   */
  public final void onSaleMessageReceived(Map<String, String> data) {
    Context context = getApplicationContext();
    // The preferences BillingHolder keeps the pro flag and the sale window in.
    SharedPreferences homePreferences = context.getSharedPreferences("com.example.blur", Context.MODE_PRIVATE);

    boolean isProVersion = homePreferences.getBoolean("proVersion", false);
    if (isProVersion) {
      Log.i(logTag, "skip notification because pro version!");
    } else {
      Log.d(logTag, "Message data payload: " + data);
      String startDate = data.get("startDate");
      int duration = Integer.parseInt(data.get("duration"));
      boolean isAlreadyShown = homePreferences.getBoolean(startDate, false);
      if (!isAlreadyShown) {
        // if it's first notification, show right now
        int lastNotification = homePreferences.getInt("lastNotification", 0);
        if (lastNotification == 0) {
          if (isConvenientTime()) {
            Log.i(logTag, "it's convenient time, show notification ...");
            saveDates(homePreferences, duration);
            showSaleNotification(startDate, data, homePreferences);
          } else {
            Log.i(logTag, "it's not convenient time, show notification later...");
          }
        } else {
          // count skipped notifications, resetting after every 5th
          int count = lastNotification + 1;
          if (count % 5 == 0) count = 0;
          homePreferences.edit().putInt("lastNotification", count).commit();
          Log.i(logTag, "skip notification: " + count);
        }
      } else {
        Log.i(logTag, "notification is already shown: " + startDate);
      }
    }
  }

  /**
   * True only strictly between 8:00:00.000 and 22:00:00.000 in the default time zone used by
   * DateTime.now(); exactly 8:00 or 22:00 returns false.
   */
  public final boolean isConvenientTime() {
    DateTime now = DateTime.now();
    DateTime date8am = now.withTime(8, 0, 0, 0);
    DateTime date10pm = now.withTime(22, 0, 0, 0);
    return now.isAfter(date8am) && now.isBefore(date10pm);
  }

  /**
   * Stores the sale window under the keys startDate and endDate. The start is one day before now
   * and the end is duration days after now, each formatted by BillingHolder.SaleDates.formatDate;
   * for example, duration 3 gives a window from yesterday to three days ahead. The two keys are
   * written by two separate commits, one after the other.
   */
  public static void saveDates(SharedPreferences homePreferences, int duration) {
    homePreferences.edit().putString("startDate", BillingHolder.SaleDates.formatDate(DateTime.now().minusDays(1))).commit();
    homePreferences.edit().putString("endDate", BillingHolder.SaleDates.formatDate(DateTime.now().plusDays(duration))).commit();
  }

  /* render sale notification */
  public final void showSaleNotification(String startDate, Map<String, String> data, SharedPreferences homePreferences) {
    Context context = getApplicationContext();
    NotificationManager notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      int importance = NotificationManager.IMPORTANCE_HIGH;
      NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
      notificationManager.createNotificationChannel(notificationChannel);
    }

    // open activity on click
    Intent saleOpen = new Intent(this, SelectActivity.class);
    saleOpen.putExtra("saleOpen", true);
    // CLEAR_TASK only works together with NEW_TASK. It replaces the existing task so
    // SelectActivity receives the saleOpen extra.
    saleOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // Android 12 and later require an explicit mutability flag.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, saleOpen, PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
        .setSmallIcon(R.drawable.icon)
        .setContentTitle(data.get("title"))
        .setContentText(data.get("description"))
        .setContentIntent(pendingIntent)
        .setWhen(System.currentTimeMillis())
        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_MAX);

    Log.i(logTag, "show notification: " + startDate);
    notificationManager.notify(1, notificationBuilder.build());

    // save startDate to avoid to show notification second time
    homePreferences.edit().putBoolean(startDate, true).commit();
    // Storing 1 starts the skip cycle counted in onSaleMessageReceived.
    homePreferences.edit().putInt("lastNotification", 1).commit();
  }

  /**
   * Tracks when a notification is displayed to the user
   */
  public final void trackNotificationDisplayed(String notificationType, String title, String body,
                                               boolean hasGiftPro, boolean hasIconUrl) {
    try {
      Bundle params = new Bundle();

      if (notificationType == null) {
        notificationType = "default";
      }
      if (title != null) {
        params.putString("notification_title", title);
      }
      if (body != null) {
        params.putString("notification_body", body);
      }
      params.putBoolean("gift_pro", hasGiftPro);
      params.putBoolean("has_icon", hasIconUrl);

      analytics.logEvent("notification_displayed_" + notificationType, params);

      Log.d("AutoBlurFirebaseMsg", "Analytics: Tracked notification displayed event");
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
      Log.e("AutoBlurFirebaseMsg",
            "Error tracking notification displayed event", e);
    }
  }

  /**
   * Tracks notifications that are received (even before checking if they should be displayed)
   */
  public final void trackNotificationReceived(RemoteMessage remoteMessage) {
    try {
      Bundle params = new Bundle();

      // Extract notification type from message
      String notificationType = remoteMessage.getData().get("type");
      if (notificationType == null) {
        Log.e("AutoBlurFirebaseMsg", "Notification type not found in data payload");
        notificationType = "default";
      }

      params.putString("notification_type", notificationType);
      params.putBoolean("gift_pro", "true".equalsIgnoreCase(remoteMessage.getData().get("giftPro")));
      params.putBoolean("from_data_payload", remoteMessage.getData().size() > 0);
      params.putBoolean("from_notification_payload", remoteMessage.getNotification() != null);
      String iconUrl = remoteMessage.getData().get("icon_url");
      params.putBoolean("has_icon", iconUrl != null && !iconUrl.isEmpty());

      analytics.logEvent("notification_received_" + notificationType, params);

      Log.d("AutoBlurFirebaseMsg", "Analytics: Tracked notification received event");
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
      Log.e("AutoBlurFirebaseMsg", "Error tracking notification received event", e);
    }
  }

  /**
   * Tracks when a notification is skipped (already shown today)
   */
  public final void trackNotificationSkipped(String notificationType, String title, String body,
                                             boolean hasGiftPro, boolean hasIconUrl) {
    try {
      Bundle params = new Bundle();

      if (notificationType != null) {
        params.putString("notification_type", notificationType);
      }
      if (title != null) {
        params.putString("notification_title", title);
      }
      if (body != null) {
        params.putString("notification_body", body);
      }
      params.putBoolean("gift_pro", hasGiftPro);
      params.putBoolean("has_icon", hasIconUrl);

      analytics.logEvent("notification_skipped_" + notificationType, params);

      Log.d("AutoBlurFirebaseMsg", "Analytics: Tracked notification skipped event");
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
      Log.e("AutoBlurFirebaseMsg", "Error tracking notification skipped event", e);
    }
  }

}
