/*
 * Sticker container view that also serves as an EffectSource. setBackgroundRes passes a drawable
 * to setBackground.
 */
package com.selverix.blur.gallery;

import sticker.StickerContainerView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selverix.blur.R;

import effects.EffectSource;

public class BaseStickerView extends StickerContainerView implements EffectSource {
    public BaseStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackgroundRes(Drawable drawable) {
        super.setBackground(drawable);
    }

    /**
     * Sends the bitmap to the child with id iv_sticker, so the inflated layout must contain it.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        ((ImageView) findViewById(R.id.iv_sticker)).setImageBitmap(bitmap);
    }

}
