/*
 * Paints a drawable taken from the view's style attributes over the strips covered by the system
 * window insets. The constructors load the drawable. fitSystemWindows stores a copy of the insets,
 * turns drawing on when a drawable exists and schedules a redraw. draw then paints four edge
 * strips over the children, and the attach and detach hooks tie the drawable's invalidations to
 * this view only while it is in a window.
 */
package com.PelriTix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(android.graphics.Rect)}
 * (i.e. the area under the system bars).
 * <p/>
 * It intercepts {@link #fitSystemWindows(android.graphics.Rect)} and stores a copy of the inset
 * information. It then draws a drawable from its own style attributes as a scrim in the area
 * of the insets received.
 */

public class ScrimInsetsFrameLayout extends FrameLayout {

    /**
     * Scrim read from index 0 of the ScrimInsetsFrameLayout styleable; it stays null if the
     * attribute is unset, and then the view never paints a scrim.
     */
    private Drawable scrimDrawable;

    /**
     * Reused for every strip on every draw pass, so drawing allocates no Rect.
     */
    private Rect scrimBounds;

    /**
     * Copy of the last insets received; it stays null until fitSystemWindows runs, so draw paints
     * nothing before then.
     */
    private Rect systemInsets;

    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrimBounds = new Rect();
        initScrim(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scrimBounds = new Rect();
        initScrim(context, attrs, defStyle);
    }

    private void initScrim(Context context, AttributeSet attrs, int defStyle) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (null == attributes) return;

        scrimDrawable = attributes.getDrawable(0);
        attributes.recycle();
        // Drawing stays off until insets arrive, because fitSystemWindows is what switches it on.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (null != systemInsets && null != scrimDrawable) {
            // The scroll translation keeps the strips at the visible edges even when the content
            // is scrolled; restoreToCount undoes it after the four strips.
            int sc = canvas.save();
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, systemInsets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - systemInsets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
            // The left and right strips span only the height between the top and bottom insets, so
            // the corners are not painted twice. For example, a 1080x1920 view with insets top 63,
            // bottom 126 and left 0 gets a left strip of (0, 63, 0, 1794), which is empty.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - systemInsets.right, systemInsets.top, width, height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        systemInsets = new Rect(insets);
        setWillNotDraw(null == scrimDrawable);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true reports the insets as handled by this view.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (null != scrimDrawable) {
            // Lets invalidations from the drawable redraw this view; it is cleared on detach so
            // the drawable drops its reference to the view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != scrimDrawable) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        insetsCallback = callback;
    }

    /**
     * Callback that can be registered with {@link #setOnInsetsCallback(InsetsCallback)}.
     */
    public interface InsetsCallback {
    }
}
