package app.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestListener;
import com.selverix.blur.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Static helpers for saving, scaling, cropping and watermarking bitmaps. Saved images go through
 * MediaStore into Pictures plus a sub-path.
 */
public abstract class BitmapUtils {
    public static final String TAG = BitmapUtils.class.toString();
    /**
     * Lower-case extensions without the dot. Lookups in this HashSet are case-sensitive.
     */
    public static final Set imageExtensions = new HashSet() {
        {
            this.add("jpg");
            this.add("jpeg");
            this.add("png");
            this.add("bmp");
        }
    };

    /**
     * Returns the content URI as a string, or null when MediaStore returns no row or no output
     * stream.
     */
    public static final String saveBitmap(Bitmap image, String directory,
            String imageName, String format, Bitmap.CompressFormat compressFormat, ContentResolver contentResolver) throws IOException {
        // The insert must come first because the output stream is opened on the URI it returns.
        Uri uri = BitmapUtils.insertImage(directory, imageName, format, contentResolver, compressFormat);
        if (uri != null) {
            OutputStream stream = contentResolver.openOutputStream(uri);
            if (stream != null) {
                try {
                    BitmapUtils.compressToStream(image, compressFormat, stream);
                } catch (Throwable e) {
                    // A failed write closes the stream and removes the row it left empty.
                    stream.close();
                    contentResolver.delete(uri, null, null);
                    throw e;
                }
                stream.close();
                return uri.toString();
            }
        }
        return null;
    }

    /**
     * Limits the work to 4096 px per side and 30 s. Any failure, including the timeout, is thrown
     * unchanged even though the signature declares no exception.
     */
    public static final void compressToStream(Bitmap bitmap, Bitmap.CompressFormat format, OutputStream stream) {
        try {
            // Check bitmap size
            Bitmap workingBitmap = bitmap;
            // Either side above 4096 triggers scaling. For example, 8000x3000 gives ratio 0.512,
            // so the result is 4096x1536.
            if (bitmap.getWidth() > 4096 || bitmap.getHeight() > 4096) {
                Log.w(TAG, "Large bitmap detected (" + bitmap.getWidth() + "x" + bitmap.getHeight() + "), scaling down to prevent compression hanging");
                // Scale down to max 4096x4096 while maintaining aspect ratio
                workingBitmap = BitmapUtils.scaleDown(bitmap, 4096f, true);
            }

            // Run compression with timeout - use final reference
            final Bitmap finalBitmap = workingBitmap;
            // The worker thread sets this and the calling thread polls it; the atomic makes the
            // update visible across the two threads.
            AtomicBoolean compressionCompleted = new AtomicBoolean(false);
            // A one-slot array lets the lambda hand back its exception or error. It is read only
            // after completion has been seen.
            Throwable[] compressionException = new Throwable[1];

            // Create compression thread
            ByteArrayOutputStream tempOutputStream = new ByteArrayOutputStream();
            // The image is encoded fully in memory and copied to the target only when compress
            // returns true. A false return writes nothing and is reported as an IOException.
            Thread compressionThread = new Thread(() -> {
                try {
                    if (finalBitmap.compress(format, getCompressQuality(format), tempOutputStream)) {
                        tempOutputStream.writeTo(stream);
                    } else {
                        compressionException[0] = new IOException("Bitmap compression failed");
                    }
                    compressionCompleted.set(true);
                } catch (Throwable e) {
                    compressionException[0] = e;
                    compressionCompleted.set(true);
                }
            });

            // Start compression and wait with timeout
            compressionThread.start();

            // The wait polls every 100 ms instead of joining. If the calling thread is
            // interrupted, the wait ends early and is handled as a timeout unless the worker has
            // already finished.
            long startTime = System.currentTimeMillis();
            long timeoutMs = 30000; // 30 second timeout

            while (!compressionCompleted.get() && (System.currentTimeMillis() - startTime) < timeoutMs) {
                try {
                    Thread.sleep(100); // Check every 100ms
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            if (!compressionCompleted.get()) {
                // Timeout occurred
                Log.e(TAG, "Bitmap compression timed out after " + timeoutMs + "ms");
                // This only requests a stop. The worker thread is not joined before the exception
                // is thrown.
                compressionThread.interrupt();
                throw new IOException("Bitmap compression timed out");
            }

            if (compressionException[0] != null) {
                throw compressionException[0];
            }

            // Clean up scaled bitmap if we created one
            if (finalBitmap != bitmap) {
                // Only the scaled copy made here is recycled. The caller's bitmap is never
                // recycled by this method.
                finalBitmap.recycle();
            }
        } catch (Throwable throwable) {
            // The original exception type is rethrown unchanged. The throw keyword is there only
            // to satisfy Java's return rules.
            throw sneakyThrow(throwable);
        }
    }

    public static final String getTimestamp() {
        // HH is the 24-hour clock, so 14:05:09 gives the suffix _140509.
        // Formatting uses the default locale.
        String dateFormat = "yyyyMMdd_HHmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(new Date());
    }

    public static Bitmap loadResourceBitmap(Context context, int resourceId) {
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    /**
     * Android ignores the quality value for lossless PNG. Every other format, including any
     * reaching default, uses 90.
     */
    public static final int getCompressQuality(Bitmap.CompressFormat format) {
        switch (format) {
            case PNG:
                return 95;
            case JPEG:
            case WEBP:
            default:
                return 90;
        }
    }

    public static final File getPicturesDir(String dir) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        return new File(path, dir);
    }

    public static Uri insertImage(String filePath, String imageName, String format, ContentResolver cr, Bitmap.CompressFormat compressFormat) {
        ContentValues image = new ContentValues();

        // Before Android 10 the extension is part of DISPLAY_NAME and DATA. Any format other than
        // JPEG gets ".png". From Q on, the name is stored as given.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (Bitmap.CompressFormat.JPEG.equals(compressFormat)) {
                imageName = imageName + ".jpg";
            } else {
                imageName = imageName + ".png";
            }
        }

        image.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);
        image.put(MediaStore.Images.Media.MIME_TYPE, format);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // filePath is appended with no separator, so it must start with "/"; "/AutoBlur" gives
            // "Pictures/AutoBlur".
            image.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + filePath);
        } else {
            // The legacy DATA column needs an absolute file path, and the directory is created so
            // the file can be written there.
            image.put(MediaStore.Images.Media.DATA, BitmapUtils.getPicturesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + filePath + "/" + imageName);

            File file = new File(BitmapUtils.getPicturesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + filePath);
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        // Returns null when the provider rejects the insert.
        return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
    }

    /**
     * Text size is width/24. For width 1440 that gives size 60, a text left edge of 1440 - 420 =
     * 1020 and a baseline 30 px above the bottom.
     */
    public static final Bitmap addWatermark(Context context, Bitmap originalImage, String watermarkText) {
        int width = originalImage.getWidth();
        int height = originalImage.getHeight();
        int textSize = width / 24;
        int textLeft = width - 7 * textSize;
        int textBaseline = height - textSize / 2;
        // The source bitmap is left unmodified; the copy keeps the source's config.
        Bitmap dest = Bitmap.createBitmap(width, height, originalImage.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(originalImage, 0, 0, null);

        Typeface typeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/Exo2-SemiBoldExpanded.otf");
        Paint paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.black));
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setUnderlineText(false);
        paint.setColor(context.getResources().getColor(R.color.white));
        canvas.drawText(watermarkText, textLeft + textSize / 3.125f, textBaseline, paint);
        // The shadow is set after the first draw so only the second pass gets it. The two passes
        // are offset by width/1800, which is 0.8 px at width 1440.
        paint.setShadowLayer(20, 0, 0, Color.BLACK);
        canvas.drawText(watermarkText, textLeft + textSize / 3f, textBaseline, paint);

        return dest;
    }

    public static final Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // filter=true smooths rotations that are not right angles. The result grows to fit the
        // rotated bounds.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Returns the input bitmap paired with the URI string, which is null if MediaStore refused.
     * Returns null on IOException.
     */
    public static final Pair saveAsJpeg(Bitmap bmp, ContentResolver cr) {
        try {
            return Pair.create(bmp, BitmapUtils.saveBitmap(bmp, "/AutoBlur", BitmapUtils.getTimestamp(), "image/jpeg", Bitmap.CompressFormat.JPEG, cr));
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * An IOException from PNG triggers exactly one JPEG retry with a fresh timestamp. Runtime
     * exceptions propagate without a retry.
     */
    public static final Pair saveAsPng(Bitmap bmp, ContentResolver cr) {
        try {
            // Try PNG compression first
            return Pair.create(bmp, BitmapUtils.saveBitmap(bmp, "/AutoBlur", BitmapUtils.getTimestamp(), "image/png", Bitmap.CompressFormat.PNG, cr));
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            android.util.Log.w(TAG, "PNG compression failed, falling back to JPEG");
            try {
                // Fallback to JPEG if PNG fails
                return Pair.create(bmp, BitmapUtils.saveBitmap(bmp, "/AutoBlur", BitmapUtils.getTimestamp(), "image/jpeg", Bitmap.CompressFormat.JPEG, cr));
            } catch (IOException fallbackException) {
                FirebaseCrashlytics.getInstance().recordException(fallbackException);
                android.util.Log.e(TAG, "Both PNG and JPEG compression failed", fallbackException);
                return null;
            }
        }
    }

    /**
     * Height comes before width. The source is scaled to cover the output, centered, and the
     * overflow is clipped. For example, 1000x500 into 300x300 gives scale 0.6, drawn at 600x300
     * and shifted -150 px horizontally.
     */
    public static final Bitmap cropToFill(Bitmap bmp, int outHi, int outWi) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        float scale = Math.max((float) outWi / width, (float) outHi / height);
        Bitmap dest = Bitmap.createBitmap(outWi, outHi, bmp.getConfig());
        Canvas canvas = new Canvas(dest);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((outWi - width * scale) / 2, (outHi - height * scale) / 2);
        canvas.drawBitmap(bmp, matrix, null);

        return dest;
    }

    /**
     * Fits the bitmap inside a maxImageSize square while keeping its aspect ratio. It also
     * upscales when both sides are smaller than the limit.
     */
    public static final Bitmap scaleDown(Bitmap bmp, float maxImageSize, boolean filter) {
        float ratio = Math.min(maxImageSize / bmp.getWidth(), maxImageSize / bmp.getHeight());

        Bitmap dest = Bitmap.createScaledBitmap(bmp, Math.round(ratio * bmp.getWidth()), Math.round(ratio * bmp.getHeight()), filter);

        return dest;
    }

    /**
     * border is a packed ARGB color compared exactly. The Rect's right and bottom fields hold the
     * crop width and height, matching createBitmap's width/height arguments.
     */
    public static final BackgroundRemovalResult trimBorder(Bitmap bmp, int border) {
        Rect rect = null;
        Bitmap bmpCopy = null;
        int _left = 0;
        int _top = 0;
        int _right = bmp.getWidth();
        int _bottom = bmp.getHeight();
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());

        int x;
        int y;
        for (x = 0; x < bmp.getWidth(); ++x) {
            for (y = 0; y < bmp.getHeight(); ++y) {
                // Pushing both counters past their bounds exits both loops at the first differing
                // pixel.
                if (pixels[bmp.getWidth() * y + x] != border) {
                    _left = x;
                    y = bmp.getHeight();
                    x = bmp.getWidth();
                }
            }
        }

        for (y = 0; y < bmp.getHeight(); ++y) {
            for (x = _left; x < bmp.getWidth(); ++x) {
                if (pixels[bmp.getWidth() * y + x] != border) {
                    _top = y;
                    x = bmp.getWidth();
                    y = bmp.getHeight();
                }
            }
        }

        // The search covers only the area already bounded by _left and _top.
        for (x = bmp.getWidth() - 1; x >= _left; --x) {
            for (y = bmp.getHeight() - 1; y >= _top; --y) {
                if (pixels[bmp.getWidth() * y + x] != border) {
                    _right = x;
                    y = _top;
                    x = _left;
                }
            }
        }

        for (y = bmp.getHeight() - 1; y >= _top; --y) {
            for (x = bmp.getWidth() - 1; x >= _left; --x) {
                if (pixels[bmp.getWidth() * y + x] != border) {
                    _bottom = y;
                    x = _left;
                    y = _top;
                }
            }
        }


        // Add a 30px margin only where it stays strictly inside the image
        if (_left - 30 > 0) {
            _left = _left - 30;
        }

        if (_top - 30 > 0) {
            _top = _top - 30;
        }

        // _bottom becomes a height, and the 30 px margin is added only if it stays inside the
        // image. For height 1000 with content on rows 100..800: top becomes 70, height 730 + 30 =
        // 760, and the crop covers rows 70..829.
        _bottom = _bottom - _top;
        if (_top + _bottom + 30 <= bmp.getHeight()) {
            _bottom = _bottom + 30;
        }

        _right = _right - _left;
        if (_left + _right + 30 <= bmp.getWidth()) {
            _right = _right + 30;
        }

        rect = new Rect(_left, _top, _right, _bottom);
        bmpCopy = Bitmap.createBitmap(bmp, rect.left, rect.top, rect.right, rect.bottom);


        BackgroundRemovalResult backgroundRemovalResult = new BackgroundRemovalResult(rect, bmpCopy);
        return backgroundRemovalResult;
    }

    /**
     * Returns the content URI string, or null on any save failure.
     */
    public static final String saveJpegAndGetUrl(Context context, Bitmap bmp) {
        Pair result = BitmapUtils.saveAsJpeg(bmp, context.getContentResolver());
        return result != null ? (String) result.second : null;
    }

    public static final String savePngAndGetUrl(Context context, Bitmap bmp) {
        Pair result = BitmapUtils.saveAsPng(bmp, context.getContentResolver());
        return result != null ? (String) result.second : null;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Convert dp to pixels with proper density scaling
     * @param dp The value in dp to convert
     * @param context Context for getting display metrics
     * @return The converted value in pixels
     */
    public static float dpToPx(float dp, Context context) {
        // The result scales with display density. For example, 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }


    /**
     * Create a copy of a bitmap
     * @param source The source bitmap to copy
     * @return Copy of the bitmap, or null if source is null
     */
    public static Bitmap copyBitmap(Bitmap source) {
        if (source == null) return null;

        // The copy is mutable and keeps the source config.
        return source.copy(source.getConfig(), true);
    }
    /**
     * Scale a bitmap using filtered scaling
     * @param source The source bitmap to scale
     * @param width Target width
     * @param height Target height
     * @return Scaled bitmap, or null if source is null
     */
    public static Bitmap scaleBitmapFiltered(Bitmap source, int width, int height) {
        if (source == null) return null;

        return Bitmap.createScaledBitmap(source, width, height, true);
    }


    /**
     * Scale a bitmap using filtered scaling
     * @param source The source bitmap to scale
     * @param width Target width
     * @param height Target height
     * @return Scaled bitmap, or null if source is null
     */
    public static Bitmap scaleBitmap(Bitmap source, int width, int height) {
        // This behaves the same as scaleBitmapFiltered, since both scale with filtering on.
        if (source == null) return null;

        return Bitmap.createScaledBitmap(source, width, height, true);
    }



    /**
     * Creates a filled bitmap with the specified color
     *
     * @param width Width of the bitmap
     * @param height Height of the bitmap
     * @param color Color to fill with
     * @return The filled bitmap
     */
    public static Bitmap createFilledBitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // eraseColor also sets alpha, so a color of 0 gives a fully transparent bitmap.
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Returns a mutable copy of the provided bitmap. If copying fails an empty bitmap is created
     * with the same dimensions and the original is drawn onto it so callers always receive a
     * valid, mutable instance.
     *
     * @param source source bitmap to copy
     * @return a mutable bitmap that is safe to draw on
     */
    public static Bitmap ensureMutableCopy(Bitmap source) {
        if (source == null) {
            return null;
        }

        Bitmap mutableBitmap = source.copy(source.getConfig(), true);
        // The copy is used only when it exists and is mutable; otherwise the code falls through to
        // drawing onto a new bitmap.
        if (mutableBitmap != null && mutableBitmap.isMutable()) {
            return mutableBitmap;
        }

        // Fall back to manually creating a mutable bitmap if Bitmap.copy fails for any reason.
        Bitmap manualMutable = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        Canvas canvas = new Canvas(manualMutable);
        // A null paint draws the source pixels unchanged at the origin.
        canvas.drawBitmap(source, 0, 0, null);
        return manualMutable;
    }

    /**
     * submit() calls the listener on the image library's worker thread; the editor's listeners
     * change views and show toasts, so the calls are handed on to the main thread.
     */
    public static void loadImageInto(Context context, final RequestManager requestManager, Uri uri, final RequestListener<Bitmap> listener) {
        final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        requestManager.asBitmap().load(uri).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                main.post(() -> listener.onLoadFailed(e, model, target, isFirstResource));
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                main.post(() -> listener.onResourceReady(resource, model, target, dataSource, isFirstResource));
                return false;
            }
        }).submit();
    }
}
