/*
 * Adds pinch-zoom and one-finger panning to an ImageView by switching it to MATRIX placement while
 * zoomed and back to its own scale type at zoom 1. The ScaleGestureDetector feeds zoomBy, which
 * scales the matrix around the fingers, and onTouchEvent feeds one-finger moves to panBy. Both
 * paths end by mapping the picture's bounds through the matrix and shifting it with limit, so that
 * no gap opens at an edge. fitType keeps the unzoomed scale type so that resetZoom and
 * setScaleType can restore it, and zoom is the factor relative to that placement.
 */
package com.evlenex.android.app;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView with pinch-zoom and pan. The picture starts as its scale type places it; a pinch
 * zooms it between 1 and the max zoom around the fingers, a drag pans it while zoomed, and its
 * edges never come inside the view's (a picture narrower than the view stays centred).
 */
public class TouchImageView extends ImageView {
    /**
     * With the default of 1, zoomBy clamps every factor back to 1 and returns early, so nothing
     * zooms until setMaxZoom raises this.
     */
    private float maxZoom = 1.0f;
    /**
     * At 1 the scale type places the picture and the matrix field is not applied.
     */
    private float zoom = 1.0f;
    private ScaleType fitType;
    private final Matrix matrix = new Matrix();
    /**
     * The previous touch position, updated on every event, so each pan step is the distance
     * between consecutive events.
     */
    private final PointF last = new PointF();
    private final ScaleGestureDetector scaler;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read after the super constructor has applied the layout attributes, so the scale type
        // set there becomes the unzoomed placement.
        fitType = getScaleType();
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's factor is the change since its previous event, so zoomBy
                // multiplies it into zoom; the focus is the fingers' midpoint in view coordinates.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
        // A max below the current zoom drops straight back to the unzoomed placement rather than
        // shrinking the picture to the new max.
        if (zoom > maxZoom) {
            resetZoom();
        }
    }

    public boolean isZoomed() {
        return zoom > 1.0f;
    }

    public void resetZoom() {
        zoom = 1.0f;
        // Calling super skips the override, so fitType is kept; the matrix is left as it is and is
        // seeded again when the next zoom starts.
        super.setScaleType(fitType);
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // A scale type set from outside is the unzoomed placement.
        fitType = scaleType;
        zoom = 1.0f;
        super.setScaleType(scaleType);
    }

    /**
     * Like canScrollHorizontally: a negative direction asks whether the picture's left part is
     * hidden, a positive one its right part.
     */
    public boolean canScrollHorizontallyBy(int direction) {
        if (!isZoomed() || direction == 0) {
            return false;
        }
        RectF rect = pictureRect();
        // A half-pixel tolerance absorbs float error left by clamping: a left edge at -0.3 reports
        // false, one at -1 reports true.
        return direction < 0 ? rect.left < -0.5f : rect.right > getWidth() + 0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouchEvent(event);
        // Only one-finger moves pan, so the moves of a pinch are left to the detector, and a drag
        // while unzoomed does nothing.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && isZoomed()) {
            panBy(event.getX() - last.x, event.getY() - last.y);
        }
        // Set on every event, including ACTION_DOWN, so the first move of a drag is measured from
        // the touch-down point.
        last.set(event.getX(), event.getY());
        super.onTouchEvent(event);
        // Returns true whatever super returns, so the view keeps receiving the rest of the
        // gesture.
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Clamps the product to [1, maxZoom]; for example zoom 2, factor 1.5 and max 2.5 give 3,
        // which is clamped to 2.5.
        float next = Math.max(1.0f, Math.min(maxZoom, zoom * factor));
        if (next == zoom || getDrawable() == null) {
            return;
        }
        if (!isZoomed()) {
            // Zoom starts from the placement that the scale type gave.
            matrix.set(getImageMatrix());
            super.setScaleType(ScaleType.MATRIX);
        }
        // Scales by the ratio, for example 2.5 / 2 = 1.25, so the matrix keeps the fitted scale
        // times zoom.
        matrix.postScale(next / zoom, next / zoom, focusX, focusY);
        zoom = next;
        if (isZoomed()) {
            // A zero pan only applies the edge clamp after the scale.
            panBy(0, 0);
        } else {
            // Back at 1, the scale type is restored, because zooming out about an off-centre focus
            // can leave the picture away from its fitted place.
            resetZoom();
        }
    }

    private void panBy(float dx, float dy) {
        matrix.postTranslate(dx, dy);
        RectF rect = pictureRect();
        // Moving first and then correcting makes a drag past an edge stop at that edge.
        matrix.postTranslate(limit(rect.left, rect.right, getWidth()), limit(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    // The shift that brings a side of the picture back to the view's edge, or centres a smaller one
    private static float limit(float start, float end, int size) {
        // For a picture no wider than the view, this centres it: start 100, end 500 and size 1000
        // give (1000 - 100 - 500) / 2 = 200, which moves it to 300..700.
        if (end - start <= size) {
            return (size - start - end) / 2;
        }
        if (start > 0) {
            // A wider picture whose left edge has come inside the view is moved back by that gap;
            // start 50 gives -50.
            return -start;
        }
        // Start -600, end 900 and size 1000 give a shift of 100, so the right edge meets the
        // view's edge.
        return end < size ? size - end : 0;
    }

    private RectF pictureRect() {
        Drawable drawable = getDrawable();
        // The drawable's intrinsic bounds are mapped into view coordinates through the matrix
        // field, so the result only matches the screen while zoomed.
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        return rect;
    }
}
