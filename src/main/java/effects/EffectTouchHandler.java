package effects;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.selverix.blur.gallery.BaseStickerView;

/**
 * Touch handler of the sticker view in the background tool: it attaches itself to the view (the
 * editor keeps no reference to it) and watches the touches without consuming them, so the
 * sticker still moves, scales and rotates. A double tap places the subject: onCommit runs, or
 * onReset when the view holds no sticker any more.
 */
public class EffectTouchHandler implements View.OnTouchListener {

    private final BaseStickerView view;
    private final Runnable onReset;
    private final Runnable onCommit;
    private final GestureDetector detector;

    public EffectTouchHandler(BaseStickerView view, Runnable onReset, Runnable onCommit) {
        this.view = view;
        this.onReset = onReset;
        this.onCommit = onCommit;
        this.detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                onDoubleTapped();
                return true;
            }
        });
        view.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        detector.onTouchEvent(event);
        return false;
    }

    private void onDoubleTapped() {
        if (view.getCurrentSticker() == null && view.getFirstSticker() == null) {
            onReset.run();
        } else {
            onCommit.run();
        }
    }
}
