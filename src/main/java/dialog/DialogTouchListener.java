/*
 * Turns touches outside a dialog's content area into events the dialog treats as outside touches.
 * Touches inside the content bounds are not consumed. Others are copied, adjusted and passed to
 * Dialog.onTouchEvent, whose result is returned.
 */
package dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class DialogTouchListener implements View.OnTouchListener {

    public final Dialog dialog;
    public final int left;
    public final int top;
    public final int touchSlop;

    public DialogTouchListener(Dialog dialog, Rect rect) {
        // The rect's left and top shift the content bounds into the touched view's coordinates,
        // and the window touch slop is read once here.
        this.dialog = dialog;
        this.left = rect.left;
        this.top = rect.top;
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View content = v.findViewById(android.R.id.content);

        int contentLeft = left + content.getLeft();
        int contentRight = contentLeft + content.getWidth();
        int contentTop = top + content.getTop();
        int contentBottom = contentTop + content.getHeight();

        // RectF.contains includes the left and top edges but not the right and bottom ones; with
        // left 40 and width 600, x is accepted from 40 up to just below 640.
        RectF contentRect = new RectF(contentLeft, contentTop, contentRight, contentBottom);
        if (contentRect.contains(event.getX(), event.getY())) {
            return false;
        }
        // Create a new motion event whose location is outside the window,
        // then send it to the dialog.
        MotionEvent copy = MotionEvent.obtain(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            copy.setAction(MotionEvent.ACTION_OUTSIDE);
        }
        // On these versions the action is replaced outright, so an ACTION_OUTSIDE set above is
        // lost and every outside touch is sent as ACTION_DOWN; with a slop of 16 the point is
        // (-17, -17).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Before Android P the event is sent as ACTION_DOWN
            // at (-touchSlop - 1, -touchSlop - 1).
            copy.setAction(MotionEvent.ACTION_DOWN);
            copy.setLocation(-touchSlop - 1, -touchSlop - 1);
        }
        v.performClick();
        return dialog.onTouchEvent(copy);
    }
}
