/*
 * Builds image URLs by filling a %s placeholder in a template under baseUrl with a 1-based index,
 * then uses Glide either to download them into its cache ahead of time or to decode them into
 * bitmaps handed to a BitmapCallback. preloadAll warms the example, overlay and per-category
 * background folders. getExamplePairs returns the example URLs it warmed. The image and thumbnail
 * methods decode through loadBitmap or preloadThumbnails. Every request is fired with submit and
 * never awaited, so results arrive later through the listeners.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.selverix.blur.SmartProcessingActivity;

import java.util.ArrayList;
import java.util.List;

public class BlurImageLoader {
    public final Context context;
    public final String baseUrl;

    public BlurImageLoader(Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
    }

    /**
     * count sets how many images are warmed per background category, while the example and overlay
     * counts are fixed; it is unboxed, so it must not be null.
     */
    public void preloadAll(Long count) {
        preloadImages(4L, baseUrl + "/auto-blur-images-examples/preview/%s.jpg");
        preloadImages(4L, baseUrl + "/auto-blur-images-examples/images/%s.jpg");
        // Integer division gives 20 / 3 = 6, so only full overlay images 1 to 6 are warmed while
        // all 20 overlay previews are.
        int numberOfOverlay = Math.min(20, 23) / 3;
        preloadImages(20L, baseUrl + "/auto-blur-images-overlay/preview/%s.jpg");
        preloadImages(numberOfOverlay, baseUrl + "/auto-blur-images-overlay/images/%s.jpg");

        // Only the part of each tag before its first hyphen names the folder, so a tag "abc-def"
        // warms folder abc; a tag with no hyphen is used whole.
        for (String category : SmartProcessingActivity.tagItems) {
            String[] parts = category.split("-");
            preloadImages(count, baseUrl + "/auto-blur-images-background/" + parts[0] + "/%s.jpg");
        }
    }

    /**
     * Queues one download-only request per index from 1 to count and drops the returned futures,
     * so this returns at once; a count of zero or less queues nothing.
     */
    public final void preloadImages(long count, String urlTemplate) {
        for (int i = 1; i <= count; i++) {
            Glide.with(context)
                    .downloadOnly()
                    .load(String.format(urlTemplate, i)).submit();
        }
    }

    /**
     * Pairs each of the four example preview URLs with the full image URL at the same index,
     * matching the URLs preloadAll warms.
     */
    public List<BackgroundRemovalResult> getExamplePairs() {
        List<BackgroundRemovalResult> pairs = new ArrayList<>(4);
        for (int i = 1; i <= 4; i++) {
            pairs.add(new BackgroundRemovalResult(
                    String.format(baseUrl + "/auto-blur-images-examples/preview/%s.jpg", i),
                    String.format(baseUrl + "/auto-blur-images-examples/images/%s.jpg", i)
            ));
        }
        return pairs;
    }

    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap, int index);
    }

    /**
     * Decodes the image at index, capped at 1980 by 1980 pixels, and passes it with index to
     * callback; on failure handleLoadFailure runs and callback is not called.
     */
    public void loadBitmap(int index,
                           String urlTemplate,
                           BitmapCallback callback) {
        String url = String.format(urlTemplate, index);
        Glide.with(context)
                .asBitmap()
                .apply(new RequestOptions().override(1980 , 1980))
                .load(url)
                .listener(new RequestListener() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                        handleLoadFailure();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        return handleResourceReady((Bitmap) resource, model, target, dataSource, isFirstResource);
                    }

                    public boolean handleResourceReady(Bitmap bitmap, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        if (bitmap == null) {
                            Log.e("YandexImageLoader", "Resource bitmap is null in onResourceReady");
                            handleLoadFailure();
                            return false;
                        }

                        // Exceptions thrown by the callback are logged and treated as a failure
                        // instead of propagating into Glide's listener.
                        try {
                            callback.onBitmapReady(bitmap, index);
                        } catch (Exception ex) {
                            Log.e("YandexImageLoader", "Exception in callback.onResourceReady", ex);
                            handleLoadFailure();
                        }

                        return false;
                    }
                }).submit();
    }

    /**
     * category is inserted as given, whereas preloadAll uses only the part before a hyphen, so
     * pass that prefix to request the same URL preloadAll warmed.
     */
    public void loadBackgroundImage(int index,
                                    BitmapCallback callback,
                                    String category) {
        loadBitmap(index, baseUrl + "/auto-blur-images-background/" + category + "/%s.jpg", callback);
    }

    public void loadOverlayImage(int index,
                                 BitmapCallback callback) {
        loadBitmap(index, baseUrl + "/auto-blur-images-overlay/images/%s.jpg", callback);
    }

    /**
     * Requests count bitmaps from pattern, each decoded at most 128 by 128 pixels; each one
     * reaches the callback with its 1-based index, in whatever order the loads finish.
     */
    public void preloadThumbnails(BitmapCallback callback, String pattern, int count) {
        for (int i = 1; i <= count; i++) {
            // The loop variable keeps changing, so each listener captures its own final copy to
            // report the right index.
            final int index = i;
            String url = String.format(pattern, i);
            Glide.with(context)
                    .asBitmap()
                    .apply(new RequestOptions().override(128 , 128))
                    .load(url)
                    .listener(new RequestListener() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                            handleLoadFailure();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            return handleResourceReady((Bitmap) resource, model, target, dataSource, isFirstResource);
                        }

                        public boolean handleResourceReady(Bitmap bitmap, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            callback.onBitmapReady(bitmap, index);
                            return false;
                        }
                    }).submit();
        }
    }

    /**
     * count is unboxed when passed on, so it must not be null.
     */
    public void loadBackgroundThumbnail(BitmapCallback callback,
                                        String category,
                                        Integer count) {
        String template = baseUrl + "/auto-blur-images-background/" + category + "/%s.jpg";
        preloadThumbnails(callback, template, count);
    }

    public void loadOverlayThumbnails(BitmapCallback callback) {
        String template = baseUrl + "/auto-blur-images-overlay/preview/%s.jpg";
        preloadThumbnails(callback, template, 20);
    }

    public final void handleLoadFailure() {
    }
}
