/*
 * Drives StreakManager's daily-open streak by writing the last-open date and count into its
 * preference file, then calling onAppOpen, which returns whether this open granted a pro week.
 * Three days in a row grant the week and reset the stored count to zero. An open on the same day
 * keeps the count, and a gap or an unparsable date restarts it at one. getStreakCount reads three
 * while pro is active, including after grantProWeek.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreakManagerTest {
    private StreakManager streak;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        streak = new StreakManager(context);
        // The file name and the keys "lastOpenDateString" and "streakCount" must match what
        // StreakManager reads. Writing them fakes earlier opens without waiting whole days.
        prefs = context.getSharedPreferences("DailyStreakPrefs_JodaTime_V2", Context.MODE_PRIVATE);
    }

    /** Stores the state the manager would have after the last open, daysAgo days back. */
    private void lastOpened(int daysAgo, int count) {
        // Joda's LocalDate.toString gives the ISO yyyy-MM-dd form, so the stored string parses the
        // way the manager's own writes do.
        prefs.edit().putString("lastOpenDateString", LocalDate.now().minusDays(daysAgo).toString())
                .putInt("streakCount", count).commit();
    }

    @Test
    public void threeDaysInARowGrantAProWeekAndStartOver() {
        // On the first open ever there is no stored date: the count becomes 1 and nothing is
        // granted.
        assertFalse(streak.onAppOpen(null));
        assertEquals(1, streak.getStreakCount());

        lastOpened(1, 1);
        assertFalse(streak.onAppOpen(null));
        assertEquals(2, streak.getStreakCount());
        assertFalse(streak.isProActive());

        // Trace: a stored count of 2 from yesterday makes today the third day, so onAppOpen
        // returns true and the stored count drops to 0.
        lastOpened(1, 2);
        assertTrue(streak.onAppOpen(null));
        assertTrue(streak.isProActive());
        assertEquals(0, prefs.getInt("streakCount", -1));
        // While pro is active the streak reads as full, and a further day does not grant it again.
        assertEquals(3, streak.getStreakCount());
        // Yesterday with a count of 0 while pro is active returns false, so the week is not
        // granted twice.
        lastOpened(1, 0);
        assertFalse(streak.onAppOpen(null));
    }

    @Test
    public void sameDayKeepsTheCountAndAMissedDayResetsIt() {
        lastOpened(0, 2);
        streak.onAppOpen(null);
        assertEquals(2, streak.getStreakCount());

        // A two-day gap restarts the count at 1 rather than continuing from 2.
        lastOpened(2, 2);
        streak.onAppOpen(null);
        assertEquals(1, streak.getStreakCount());

        // An unparsable date is handled like a missed day: the count restarts at 1 and today's
        // date is written back.
        prefs.edit().putString("lastOpenDateString", "not a date").putInt("streakCount", 2).commit();
        streak.onAppOpen(null);
        assertEquals(1, streak.getStreakCount());
        assertEquals(LocalDate.now().toString(), prefs.getString("lastOpenDateString", null));
    }

    @Test
    public void giftedWeekMakesProActive() {
        assertFalse(streak.isProActive());
        // grantProWeek activates pro without any opens, and the count then reads full at 3.
        streak.grantProWeek();
        assertTrue(streak.isProActive());
        assertEquals(3, streak.getStreakCount());
    }
}
