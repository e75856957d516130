package effects;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * The view the editor shows its picture in (the brush view, the zoomable image view or the sticker view).
 */
public interface EffectSource {

    void setImageBitmap(Bitmap bitmap);

    void setVisibility(int visibility);

    void setBackgroundRes(Drawable drawable);
}
