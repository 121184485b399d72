/*
 * Linear-layout variant that paints a styled drawable over the system-inset strips after drawing
 * its children. The drawable is read at construction, and the insets come from fitSystemWindows,
 * which also enables drawing and posts a redraw. Before both are present, draw paints only the
 * children.
 */
package com.PelriTix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(android.graphics.Rect)}
 * (i.e. the area under the system bars).
 * <p/>
 * It intercepts {@link #fitSystemWindows(android.graphics.Rect)} and stores a copy of the inset
 * information. It then draws a drawable from its own style attributes as a scrim in the area
 * of the insets received.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    /**
     * Taken from index 0 of the ScrimInsetsFrameLayout styleable; a null value means no scrim is
     * painted.
     */
    private Drawable scrimDrawable;
    /**
     * Scratch rectangle that is refilled for each of the four strips.
     */
    private Rect scrimBounds;
    /**
     * Null until the first fitSystemWindows call; until then draw skips the scrim.
     */
    private Rect systemInsets;
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        scrimBounds = new Rect();
        initScrim(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        scrimBounds = new Rect();
        initScrim(context, attrs, defStyle);
    }

    private void initScrim(Context context, AttributeSet attrs, int defStyle) {
        TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (null == styled) return;
        scrimDrawable = styled.getDrawable(0);
        styled.recycle();
        // Kept off here and switched on in fitSystemWindows only when a drawable was found.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (null != systemInsets && null != scrimDrawable) {
            // The canvas is translated by the scroll offset so the strips cover the window edges
            // rather than scrolled content, and it is restored afterwards.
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
            // The side strips run from the top inset down to height minus the bottom inset. For
            // example, on a 1080x1920 view with insets top 63, right 0 and bottom 126, the right
            // strip is (1080, 63, 1080, 1794), which is empty.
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
        // The posted invalidation repaints the strips with the new insets, and true marks the
        // insets as handled.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (null != scrimDrawable) {
            // Registers the view for the drawable's invalidation requests while attached; the
            // registration is cleared again on detach.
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
