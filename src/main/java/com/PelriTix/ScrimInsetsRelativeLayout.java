/*
 * Relative-layout variant that covers the system-inset areas with a drawable from its style
 * attributes. Construction loads the drawable, fitSystemWindows copies the insets and enables
 * drawing when a drawable exists, and draw overlays four strips on top of the children. If either
 * the drawable or the insets are missing, only the children appear.
 */
package com.PelriTix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(android.graphics.Rect)}
 * (i.e. the area under the system bars).
 * <p/>
 * It intercepts {@link #fitSystemWindows(android.graphics.Rect)} and stores a copy of the inset
 * information. It then draws a drawable from its own style attributes as a scrim in the area
 * of the insets received.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    /**
     * Loaded from index 0 of the ScrimInsetsFrameLayout styleable; if it is null, no scrim is ever
     * drawn.
     */
    private Drawable scrimDrawable;

    /**
     * Shared bounds object, reset for each strip so that no Rect is allocated per frame.
     */
    private Rect scrimBounds;

    /**
     * Holds a copy of the insets; it stays null until fitSystemWindows is first called.
     */
    private Rect systemInsets;

    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {

        super(context, attrs);
        scrimBounds = new Rect();

        initScrim(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        scrimBounds = new Rect();

        initScrim(context, attrs, defStyle);
    }

    private void initScrim(Context ctxt, AttributeSet attrs, int defStyle) {
        TypedArray attributes = ctxt.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (null == attributes) return;
        scrimDrawable = attributes.getDrawable(0);
        attributes.recycle();
        // Drawing begins disabled; fitSystemWindows enables it once insets exist and a drawable
        // was loaded.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (null != systemInsets && null != scrimDrawable) {
            int sc = canvas.save();
            // The translation offsets the scroll position so the scrim stays at the window edges;
            // the saved count restores the canvas after the strips.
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
            // The side strips are limited vertically to the area between the top and bottom insets
            // so the corners are not painted twice. For example, a 1080x1920 view with insets top
            // 63 and bottom 126 spans y from 63 to 1794.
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
        // Returning true reports the insets as handled here.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (null != scrimDrawable) {
            // Connects the drawable's invalidations to this view only while it is attached; they
            // are disconnected on detach.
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
    public interface InsetsCallback { }
}
