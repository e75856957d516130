package sticker;

import android.graphics.drawable.Drawable;

/**
 * STAND-IN for the drawable sticker of a sticker-view library that no registry reachable here
 * serves: a sticker showing one drawable at its intrinsic size.
 */
public class StickerDrawable extends StickerItem {
    private final Drawable drawable;

    public StickerDrawable(Drawable drawable) {
        this.drawable = drawable;
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }
}
