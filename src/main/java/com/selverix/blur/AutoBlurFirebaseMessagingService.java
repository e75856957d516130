package com.selverix.blur;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.core.app.NotificationCompat;

import com.selverix.blur.application.BillingHolder;

import org.joda.time.DateTime;

import java.util.Map;

public class AutoBlurFirebaseMessagingService extends FirebaseMessagingService {

    public final String channelId = "AutoBlurChannelId";
    public final String channelName = "AutoBlur";
    public String logTag = "Notifications";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if (data.size() > 0) {
            if ("SALE".equals(data.get("type"))) {
                Context context = getApplicationContext();
                SharedPreferences homePreferences = context.getSharedPreferences("com.selverix.blur", Context.MODE_PRIVATE);

                boolean isProVersion = homePreferences.getBoolean("proVersion", false);
                if (isProVersion) {
                    Log.i(logTag, "skip notification because pro version!");
                } else {
                    Log.d(logTag, "Message data payload: " + data);
                    String startDate = data.get("startDate");
                    // A missing or non-numeric duration throws NumberFormatException here, before
                    // the shown-check, and the message is dropped.
                    int duration = Integer.parseInt(data.get("duration"));
                    // The sale's startDate string is the preference key, so a repeated startDate
                    // is never shown twice.
                    boolean isAlreadyShown = homePreferences.getBoolean(startDate, false);
                    if (!isAlreadyShown) {
                        // if it's first notification, show right now
                        int lastNotification = homePreferences.getInt("lastNotification", 0);
                        // 0 means no notification has been shown yet or the skip cycle has
                        // finished. Outside the convenient time nothing is stored, so a later
                        // message gets another try.
                        if (lastNotification == 0) {
                            if (isConvenientTime()) {
                                Log.i(logTag, "it's convenient time, show notification ...");
                                saveDates(homePreferences, duration);
                                showNotification(startDate, data, homePreferences);
                            } else {
                                Log.i(logTag, "it's not convenient time, show notification later...");
                            }
                        } else {
                            // count skipped notifications, resetting after every 5th
                            int count = lastNotification + 1;
                            // The counter restarts at 0 on every fifth step. After a show it holds
                            // 1, the next four messages store 2, 3, 4, 0 and are skipped, and the
                            // fifth is eligible again.
                            if (count % 5 == 0) count = 0;
                            homePreferences.edit().putInt("lastNotification", count).commit();
                            Log.i(logTag, "skip notification: " + count);
                        }
                    } else {
                        Log.i(logTag, "notification is already shown: " + startDate);
                    }
                }
            }
        }
    }

    public final boolean isConvenientTime() {
        DateTime now = DateTime.now();
        DateTime date8am = now.withTime(8, 0, 0, 0);
        DateTime date10pm = now.withTime(22, 0, 0, 0);
        return now.isAfter(date8am) && now.isBefore(date10pm);
    }

    public static void saveDates(SharedPreferences homePreferences, int duration) {
        homePreferences.edit().putString("startDate", BillingHolder.SaleDates.formatDate(DateTime.now().minusDays(1))).commit();
        homePreferences.edit().putString("endDate", BillingHolder.SaleDates.formatDate(DateTime.now().plusDays(duration))).commit();
    }

    /* render notification */
    public final void showNotification(String startDate, Map<String, String> data, SharedPreferences homePreferences) {
        Context context = getApplicationContext();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a notification needs a channel. Creating an existing channel again is a
        // no-op.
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
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, saleOpen, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("description"))
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setDefaults(3)
                .setAutoCancel(true)
                .setPriority(2);

        Log.i(logTag, "show notification: " + startDate);
        // The fixed id 1 replaces any sale notification still on screen.
        notificationManager.notify(1, notificationBuilder.build());

        // save startDate to avoid to show notification second time
        homePreferences.edit().putBoolean(startDate, true).commit();
        // Storing 1 starts the skip cycle counted in onMessageReceived.
        homePreferences.edit().putInt("lastNotification", 1).commit();
    }
}
