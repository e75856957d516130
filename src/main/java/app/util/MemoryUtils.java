/*
 * Turns the system memory report into sizing decisions: an image size picked from currently
 * available memory, and a yes/no from total memory against a remotely configured threshold. Both
 * read the same ActivityManager snapshot through getMemoryInfo.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.selverix.blur.application.RemoteConfigManager;

public abstract class MemoryUtils {

    public static int getRecommendedImageSize(Context context) {
        try {
            ActivityManager.MemoryInfo info = getMemoryInfo(context);
            // Long division runs before the widening to double, so megabytes are truncated: 699.9
            // MB free becomes 699 and maps to 1140.
            double availableMegs = info.availMem / 1048576L;

            Log.i(MemoryUtils.class.toString(), "availableMegs " + availableMegs);

            // Ranges are tried top-down, so exactly 700 takes this first branch and returns 1140's
            // larger neighbour, 1440.
            if (availableMegs >= 700) {
                return 1440;
            } else if (availableMegs >= 500 && availableMegs <= 700) {
                return 1140;
            } else if (availableMegs >= 400 && availableMegs < 500) {
                return 1000;
            } else if (availableMegs >= 200 && availableMegs < 400) {
                return 750;
            } else if (availableMegs < 200) {
                return 500;
            }

        } catch (Exception e) {
            // Any failure while reading memory info falls back to the middle size, 1140.
            return 1140;
        }
        return 1140;
    }

    public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    public static boolean hasEnoughTotalMemory(RemoteConfigManager remoteConfigManager, Activity activity) {
        if (remoteConfigManager != null && activity != null) {
            long requiredTotalMemoryInMegs = remoteConfigManager.getProImmersiveModeMemoryThreshold();
            ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(activity);
            long totalMegs = memoryInfo.totalMem / 1048576L;
            // Equal values pass: a 3000 MB threshold with 3000 MB total returns true.
            return requiredTotalMemoryInMegs <= totalMegs;
        }
        return false;
    }
}
