/*
 * Tracks consecutive daily app opens in private SharedPreferences and turns a three-day streak
 * into seven days of PRO status. onAppOpen drives the state: it compares today's calendar date
 * with the stored one, updates the count, and grants PRO by writing an expiry timestamp.
 * isProActive reads that timestamp on each call, so PRO lapses by itself once the clock passes it,
 * with no write needed. While PRO is active, the stored count is held or reset rather than grown.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDate;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class StreakManager {
    private static final String PREFS_NAME = "DailyStreakPrefs_JodaTime_V2";
    private static final String KEY_LAST_OPEN_DATE = "lastOpenDateString";
    private static final String KEY_STREAK_COUNT = "streakCount";
    /**
     * Wall-clock epoch milliseconds; the default of 0 when absent means no PRO.
     */
    private static final String KEY_PRO_EXPIRY = "proExpiryTimestampMs"; // Store milliseconds
    private static final String KEY_STREAK_ACTIVATED = "streakActivated";
    private static final String TAG = "DailyStreakManagerJoda";
    private final SharedPreferences prefs;

    public StreakManager(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * onAppOpen does not read this flag; it is exposed only through isStreakActivated.
     */
    public void markStreakActivated() {
        prefs.edit().putBoolean(KEY_STREAK_ACTIVATED, true).apply();
    }

    /**
     * Reports 3 during PRO whatever is stored, since a grant resets the stored count to 0.
     */
    public int getStreakCount() {
        if (isProActive()) {
            return 3;
        }
        return prefs.getInt(KEY_STREAK_COUNT, 0);
    }

    /**
     * Overwrites any existing expiry with now plus seven days instead of extending it, and leaves
     * the streak count alone.
     */
    public void grantProWeek() {
        SharedPreferences.Editor editor = prefs.edit();
        long oneWeekInMillis = TimeUnit.DAYS.toMillis(7);
        long newExpiryMs = System.currentTimeMillis() + oneWeekInMillis;

        editor.putLong(KEY_PRO_EXPIRY, newExpiryMs);
        editor.apply();
    }

    public boolean isStreakActivated() {
        return prefs.getBoolean(KEY_STREAK_ACTIVATED, false);
    }

    public boolean isProActive() {
        long proExpiryTimestampMs = prefs.getLong(KEY_PRO_EXPIRY, 0);
        // Strict comparison, so PRO ends at the expiry millisecond itself.
        boolean isActive = System.currentTimeMillis() < proExpiryTimestampMs;
        if (isActive) {
            Log.d(TAG, "PRO active. Expires: " + new Date(proExpiryTimestampMs));
        }
        return isActive;
    }

    // Returns true if PRO was granted during this check (i.e., streak reached 3 and 7-day PRO was granted)
    // Returns false otherwise.
    public boolean onAppOpen(AnalyticsLogger analyticsLogger) {
        LocalDate today = LocalDate.now();
        // Joda's LocalDate.toString gives ISO yyyy-MM-dd, the form LocalDate.parse below reads
        // back.
        String todayStr = today.toString();
        String lastOpenDateStr = prefs.getString(KEY_LAST_OPEN_DATE, null);
        int currentStreak = prefs.getInt(KEY_STREAK_COUNT, 0);

        Log.d(TAG, "onAppOpen (Joda V2): Today=" + todayStr + ", SavedDate=" + lastOpenDateStr + ", SavedStreak=" + currentStreak);

        LocalDate lastOpenDate = null;
        boolean dateHasChanged = false;
        boolean streakPreferencesNeedUpdate = false;
        boolean proGrantedThisCall = false;

        if (lastOpenDateStr == null) {
            dateHasChanged = true;
            Log.d(TAG, "First app open (Joda V2).");
            AnalyticsLogger.logIfPresent(analyticsLogger, "strike_first_open");
        } else {
            try {
                lastOpenDate = LocalDate.parse(lastOpenDateStr);
                if (today.equals(lastOpenDate)) {
                    dateHasChanged = false;
                } else {
                    dateHasChanged = true;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e); // Log to Crashlytics
                Log.e(TAG, "Error parsing saved date (Joda V2): " + lastOpenDateStr, e);
                // lastOpenDate stays null here, so an unreadable date is later handled like a
                // first open.
                dateHasChanged = true;
                Log.d(TAG, "Date parsing error, treating as reset (Joda V2).");
            }
        }

        // Changes are staged on this one editor and applied once at the end, so the PRO expiry and
        // the streak values are committed together.
        SharedPreferences.Editor editor = prefs.edit();

        if (dateHasChanged) {
            streakPreferencesNeedUpdate = true;
            if (lastOpenDate == null) {
                // No usable previous date: the streak starts at 1, or at 0 while PRO is active.
                currentStreak = isProActive() ? 0 : 1;
            } else if (today.isEqual(lastOpenDate.plusDays(1))) {
                // During PRO the count is frozen, but the stored date still moves to today.
                if (isProActive()) {
                    Log.d(TAG, "Consecutive day (Joda V2), but PRO is active. Streak (" + currentStreak + ") unchanged.");
                    AnalyticsLogger.logIfPresent(analyticsLogger, "strike_same_date_but_pro");
                } else {
                    currentStreak++;
                    Log.d(TAG, "Consecutive day (Joda V2). Streak updated to " + currentStreak);
                    AnalyticsLogger.logIfPresent(analyticsLogger, "strike_increment_count_" + currentStreak);
                }
            } else {
                // Any other change, including a stored date later than today, restarts the count.
                currentStreak = isProActive() ? 0 : 1;
                Log.d(TAG, "Streak broken (Joda V2). New streak: " + currentStreak);
                AnalyticsLogger.logIfPresent(analyticsLogger, "strike_lost_pro");
            }
        } else {
            Log.d(TAG, "App already opened today (Joda V2). Streak (" + currentStreak + ") unchanged.");
            AnalyticsLogger.logIfPresent(analyticsLogger, "same_date_open");
        }

        // Trace without PRO: opens on three consecutive days store 1, 2, 3; the third call writes
        // the expiry, stores 0 and returns true.
        if (currentStreak >= 3 && !isProActive()) {
            long oneWeekInMillis = TimeUnit.DAYS.toMillis(7);
            long newExpiryMs = System.currentTimeMillis() + oneWeekInMillis;

            editor.putLong(KEY_PRO_EXPIRY, newExpiryMs);
            Log.d(TAG, "PRO granted for 7 days (Joda V2). Expires: " + new Date(newExpiryMs) + ". Streak reset to 0.");
            AnalyticsLogger.logIfPresent(analyticsLogger, "strike_pro_granted");
            currentStreak = 0;
            streakPreferencesNeedUpdate = true;
            proGrantedThisCall = true;
        } else if (currentStreak >= 3) {
            Log.d(TAG, "Streak >= 3 (Joda V2), but PRO already active. Reward not re-granted. Current streak: " + currentStreak);
        }

        // False only for a same-day open that granted nothing, so such a call writes nothing.
        if (streakPreferencesNeedUpdate) {
            editor.putString(KEY_LAST_OPEN_DATE, today.toString());
            editor.putInt(KEY_STREAK_COUNT, currentStreak);
            editor.apply();
            Log.d(TAG, "SharedPreferences updated (Joda V2). Date: " + todayStr + ", Streak: " + currentStreak);
        } else {
            Log.d(TAG, "State unchanged (Joda V2). SharedPreferences not updated.");
        }

        return proGrantedThisCall;
    }
}
