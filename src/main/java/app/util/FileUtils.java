/*
 * Chooses a per-app storage directory and reads small text files. getAppStorageDir uses the app's
 * external files directory when external storage is mounted, otherwise internal files, and creates
 * the chosen directory if it does not exist yet.
 */
package app.util;

import android.app.Activity;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public abstract class FileUtils {
    public static File getAppStorageDir(Activity activity) {
        File exportedFile;
        if (isExternalStorageMounted()) {
            exportedFile = activity.getExternalFilesDir(null);
        } else {
            exportedFile = null;
        }

        // A null from either branch ends up here, so the internal files directory is the fallback
        // for both an unmounted and an unavailable external directory.
        if (exportedFile == null) {
            exportedFile = activity.getFilesDir();
        }

        if (!exportedFile.exists()) {
            exportedFile.mkdirs();
        }
        return exportedFile;
    }

    public static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * readLine strips line terminators and nothing is added back, so lines are joined with no
     * separator: a file with "a" and "b" on two lines yields "ab".
     */
    public static String readFileToString(File file) throws IOException {
        BufferedReader reader = null;
        try {
            StringBuilder stringBuilder = new StringBuilder();
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            while (line != null) {
                stringBuilder.append(line);
                line = reader.readLine();
            }
            return stringBuilder.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}
