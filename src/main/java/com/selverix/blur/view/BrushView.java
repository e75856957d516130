package com.selverix.blur.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.selverix.blur.R;

import java.util.HashSet;
import java.util.Set;

import effects.EffectSource;

/**
 * Strokes are tracked twice: displayPath in view coordinates, and bitmapPath in bitmap pixel
 * coordinates drawn onto a per-stroke copy of the source bitmap. The loupe shows that copy
 * magnified.
 */
@SuppressLint("AppCompatCustomView")
public class BrushView extends ImageView implements EffectSource {

    /**
     * Interface definition for a callback to be invoked when the {@link BrushView} ends drawing.
     */
    public interface DrawFinishedHandler {
        /**
         * Called when the user finishes drawing.
         *
         * @param brushedPoints Set of points on the stroke.
         */
        void onStrokeFinished(Set brushedPoints);
    }

    public float touchX, touchY;
    public boolean hasBitmap = false;
    public Bitmap strokeBitmap;
    public Canvas strokeCanvas;

    // Loupe
    public int zoomFactor = 2;
    public Paint loupeRingPaint;

    public Paint bitmapStrokePaint;

    /**
     * Translucent fill paint for the loupe.
     */
    public Paint loupeFillPaint;

    // Canvas-related
    /**
     * Path used to clip the dest preview according to the loupe
     */
    public Path loupeClipPath = new Path();

    public Paint displayStrokePaint;
    public float loupeX, loupeY;
    public int radius;
    public Path displayPath = new Path();
    public Path bitmapPath = new Path();
    /**
     * Matrix used to transform the current touch coordinates to the dest
     * coordinates based on the dest image's current zoom level and offset
     */
    public Matrix loupeMatrix = new Matrix();
    /**
     * This rect will hold the place where the src drawable will be displayed
     */
    public RectF drawableBounds = new RectF();
    /**
     * This holds the loupe location setting.
     */
    public int gravity = 68;

    /* loupe offset from the touch point and its margins */
    public int offsetX = 0, offsetY = 0;
    public int marginX, marginY;
    public boolean isDrawing = false;
    public boolean isActionDown = false;
    public boolean isPathStarted = false;
    public int brushRadius = 30;
    public Set strokePoints = new HashSet();

    public DrawFinishedHandler drawFinishedHandler = new DrawFinishedHandler() {
        @Override
        public void onStrokeFinished(Set brushedPoints) {
            //VOID
        }
    };

    /**
     * While this is true, touches are swallowed and onDraw keeps showing displayPath.
     */
    public volatile boolean processing = false;

    /**
     * The loupe switches side while something near it is in the way.
     */
    public boolean loupeBelowTouch = false;

    /**
     * The constructor never calls setGravity, so offsetX and offsetY stay 0 until it is called,
     * even though gravity defaults to 68 (0x44).
     */
    public BrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHook();
        initPaints();
        // Loupe radius
        radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());
        // Margin used when offsetting the loupe from the touch point.
        marginX = marginY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
    }

    /**
     * This also ends processing, so touches are accepted again.
     */
    public void clearPaths() {
        displayPath.reset();
        bitmapPath.reset();
        processing = false;
        refreshDrawable();
    }

    /**
     * Callers must save the canvas before this and restore it afterwards, otherwise the clip
     * persists.
     */
    public final void clipToLoupe(final Canvas canvas) {
        // Add the loupe clip circle
        loupeClipPath.reset();
        loupeClipPath.addCircle(loupeX, loupeY, radius, Path.Direction.CW);
        // Clip the canvas so only what is drawn in the loupe is un-clipped.
        canvas.clipPath(loupeClipPath);
    }

    public final void initHook() {
    }

    public final void drawStrokeOnBitmap(Canvas canvas) {
        canvas.drawPath(displayPath, displayStrokePaint);

        float width = drawableBounds.right - drawableBounds.left;
        float height = drawableBounds.bottom - drawableBounds.top;

        // This maps view coordinates to bitmap pixels. Example: bounds left 100 and width 500 with
        // a 1000 px bitmap turns touchX 350 into (350 - 100) * 2 = 500.
        float widthFactor = strokeBitmap.getWidth() / width;
        float heightFactor = strokeBitmap.getHeight() / height;

        float x = (touchX * widthFactor) - drawableBounds.left * widthFactor;
        float y = (touchY * heightFactor) - drawableBounds.top * heightFactor;

        // A new subpath starts on ACTION_DOWN, or on the first point after bitmapPath was reset.
        if (isActionDown || !isPathStarted) {
            isPathStarted = true;
            bitmapPath.moveTo(x, y);
        }

        if (isDrawing && !isActionDown)
            bitmapPath.lineTo(x, y);

        // Points are truncated to whole pixels before being stored.
        strokePoints.add(new PointF((int) x, (int) y));

        strokeCanvas.drawPath(bitmapPath, bitmapStrokePaint);
    }


    public final void drawLoupe(final Canvas canvas) {
        if (!hasBitmap) {
            Log.w("LoupeView", "In order to get zoom in your images the src image " +
                    "should be a Bitmap");
            return;
        }

        // save/restore keep the loupe clip from affecting later drawing.
        canvas.save();
        clipToLoupe(canvas);

        loupeMatrix.reset();
        // preScale the matrix so the image will be (in effect)
        // scaled up around the current touch coordinates.
        loupeMatrix.preScale(zoomFactor, zoomFactor);
        // concat the image matrix, so if the image view is scrollable / scaled we get the proper current image.
        loupeMatrix.postConcat(getImageMatrix());

        // handling possible image offset
        float localX = touchX - drawableBounds.left - offsetX;
        float localY = touchY - drawableBounds.top - offsetY;

        // This mirrors the 3 * radius shift applied to loupeY in onTouchEvent.
        if (loupeBelowTouch)
            localY -= radius * 3;

        // Translating by -local * (zoomFactor - 1) keeps the touched point fixed while scaling.
        // With zoom 2 and localX 150, x = 150 maps to 300 - 150 = 150.
        loupeMatrix.postTranslate(-localX * (zoomFactor - 1), -localY * (zoomFactor - 1));
        // Actually draw the extracted region onto the canvas.
        canvas.drawBitmap(strokeBitmap, loupeMatrix, null);
        canvas.drawCircle(loupeX, loupeY, radius, loupeRingPaint);
        canvas.drawCircle(loupeX, loupeY, brushRadius, loupeRingPaint);
        canvas.restore();
    }

    /**
     * This method holds all the paint initialization.
     */
    public final void initPaints() {
        loupeRingPaint = new Paint();
        loupeRingPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
        loupeRingPaint.setStyle(Paint.Style.STROKE);
        loupeRingPaint.setColor(Color.WHITE);
        loupeRingPaint.setAlpha(127);

        // The stroke drawn onto the bitmap copy
        bitmapStrokePaint = new Paint();
        bitmapStrokePaint.setColor(getResources().getColor(R.color.brush_stroke));
        bitmapStrokePaint.setAntiAlias(true);
        // The bitmap stroke is twice the display stroke width. setBrushRadius keeps the same 2:1
        // ratio.
        bitmapStrokePaint.setStrokeWidth(brushRadius * 2);
        bitmapStrokePaint.setStyle(Paint.Style.STROKE);
        bitmapStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        bitmapStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        bitmapStrokePaint.setAlpha(127);

        // The fill circle is drawn with no stroke
        loupeFillPaint = new Paint();
        loupeFillPaint.setColor(getResources().getColor(R.color.brush_stroke));
        loupeFillPaint.setStyle(Paint.Style.FILL);
        loupeFillPaint.setAlpha(127);

        displayStrokePaint = new Paint();
        displayStrokePaint.setColor(getResources().getColor(R.color.brush_stroke));
        displayStrokePaint.setAntiAlias(true);
        displayStrokePaint.setStrokeWidth(brushRadius);
        displayStrokePaint.setStyle(Paint.Style.STROKE);
        displayStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        displayStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        displayStrokePaint.setAlpha(127);
    }

    public void refreshDrawable() {
        Drawable d = getDrawable();
        if (d != null) {
            d.invalidateSelf();
        }
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        // Only BitmapDrawable sources enable the loupe. The bounds are mapped through the image
        // matrix, so they match where the image appears on screen.
        if (drawable instanceof BitmapDrawable) {
            // there's a src given for this view, we should zoom it
            hasBitmap = true;

            Matrix imageMatrix = getImageMatrix();
            // initialize the drawableBounds RectF with the underlying drawable bounds
            drawableBounds.set(drawable.getBounds());
            // make sure we take in account the current ImageView.scaleType
            imageMatrix.mapRect(drawableBounds);
        }
        super.invalidateDrawable(drawable);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        boolean canvasReady = strokeCanvas != null && strokeBitmap != null;

        if (isDrawing && canvasReady) {
            drawStrokeOnBitmap(canvas);
            drawLoupe(canvas);
        }

        if (processing == true) {
            canvas.drawPath(displayPath, displayStrokePaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        if (processing == true) {
            return true;
        }
        loupeBelowTouch = false;

        // Only UP and CANCEL end a stroke. Every other action counts as drawing.
        isDrawing = action != MotionEvent.ACTION_CANCEL && action != MotionEvent.ACTION_UP;

        // Loupe position, offset from the touch point
        loupeX = event.getX() + offsetX;
        loupeY = event.getY() + offsetY;

        // Adjust if the loupe is too high.
        if (loupeY - radius / 2 < 0) {
            loupeY = loupeY + 3 * radius;
            loupeBelowTouch = true;
        }

        // Save touch coordinates for zoom
        touchX = event.getX();
        touchY = event.getY();

        isActionDown = action == MotionEvent.ACTION_DOWN;
        if (isActionDown) {
            displayPath.moveTo(event.getX(), event.getY());

            // Only a BitmapDrawable source has a bitmap to copy; without one no copy is made.
            if (getDrawable() instanceof BitmapDrawable) {
                Bitmap sourceBitmap = ((BitmapDrawable) getDrawable()).getBitmap();

                // A fresh ARGB_8888 copy of the source is made on every ACTION_DOWN, so the copy
                // holds only the current stroke.
                strokeBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                drawableBounds.set(getDrawable().getBounds());
                strokeCanvas = new Canvas(strokeBitmap);
                strokeCanvas.drawBitmap(sourceBitmap, 0, 0, null);
            }
        }

        if (isDrawing && !isActionDown)
            displayPath.lineTo(event.getX(), event.getY());

        // The handler receives a copy, so the clear below does not empty it. displayPath is kept
        // until clearPaths.
        if (!isDrawing) {
            bitmapPath.reset();
            isPathStarted = false;
            Set clone = new HashSet(strokePoints);
            drawFinishedHandler.onStrokeFinished(clone);
            strokePoints.clear();
        }

        // Redraw this view
        invalidate();
        // invalidateSelf calls back into invalidateDrawable, which remaps drawableBounds that were
        // set unmapped on ACTION_DOWN.
        refreshDrawable();
        return true;
    }

    public void setBackgroundRes(Drawable drawable) {
        setBackground(drawable);
    }

    /**
     * Allows setting a callback to be notified when the user finishes drawing.
     *
     * @param drawFinishedHandler The callback to handle draw completion.
     */
    public void setDrawFinishedHandler(DrawFinishedHandler drawFinishedHandler) {
        this.drawFinishedHandler = drawFinishedHandler;
    }

    /**
     * The low nibble of gravity selects the vertical loupe offset (1, 2, 4),
     * the high nibble the horizontal one (16, 32, 64).
     */
    public void setGravity(int gravity) {
        // Values not listed leave the previous offset unchanged. Example: radius 210 and marginY
        // 45 give, for case 4, -(210 + 52 + 45) = -307.
        switch (gravity & 0xf) {
            case 4:
                offsetY = -((radius + radius / 4) + marginY);
                break;
            case 1:
                offsetY = (radius / 2) + marginY;
                break;
            case 2:
                offsetY = 0;
                break;
        }

        switch (gravity & 0xf0) {
            case 64:
                offsetX = -((radius / 2) + marginX);
                break;
            case 16:
                offsetX = (radius / 2) + marginX;
                break;
            case 32:
                offsetX = 0;
                break;
        }

        this.gravity = gravity;
    }

    /**
     * Sets the zoomFactor, the amount of zooming that will be performed in the loupe.
     *
     * @param zoomFactor The new zoomFactor, default 2x.
     */
    public void setZoomFactor(int zoomFactor) {
        this.zoomFactor = zoomFactor;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    /**
     * Changes the radius size of the loupe circle.
     *
     * @param lensRadius The size of the new radius.
     */
    public void setRadius(int lensRadius) {
        this.radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lensRadius, getResources().getDisplayMetrics());
        // The offsets depend on radius, so they are recomputed here.
        setGravity(gravity);
    }

    public void setBrushRadius(int brushRadius) {
        // brushRadius is taken in raw pixels, whereas setRadius takes dp.
        this.brushRadius = brushRadius;
        bitmapStrokePaint.setStrokeWidth(brushRadius * 2);
        displayStrokePaint.setStrokeWidth(brushRadius);
    }
}
