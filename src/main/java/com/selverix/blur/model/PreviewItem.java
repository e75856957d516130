package com.selverix.blur.model;

import android.graphics.Bitmap;

/**
 * One tile of the editor's effect strip: its thumbnail and the index of the remote image it stands
 * for (0 for local tiles such as the filter previews and the "own image" tile).
 */
public class PreviewItem {

    private final Bitmap bitmap;
    private final int index;

    public PreviewItem(Bitmap bitmap, int index) {
        this.bitmap = bitmap;
        this.index = index;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getIndex() {
        return index;
    }
}
