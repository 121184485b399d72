package com.PelriTix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom divider item decoration that is more selective in where dividers are placed:
 * <ol><li>Place a divider between each item</li>
 * <li>Don't place a divider if the <code>isDividerVisible()</code> callback returns 
 * false for the ViewHolder returned by getChildViewHolder().</li></ol>
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /** Implemented by RecyclerView.ViewHolder classes that decide for themselves
     * whether a divider is drawn next to them. It gets called from shouldDrawDivider() below.
     */
	public interface DividerAware
	{
		boolean isDividerVisible();
	}
	
	private Drawable     divider;
    private int          padding;
    private int          basePadding;
    private boolean      skipFirstItem;
    private int			 orientation;
    private boolean      showDefaultDivider;
    
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The divider is the theme's android.R.attr.listDivider drawable.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();
        // Only LinearLayoutManager orientations are accepted; anything else throws.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // With skipFirstItem, leading padding goes to position 1 instead of 0.
        skipFirstItem = true;
        basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
       	padding     = basePadding;
      }
    
    /**
     * Returns true if we should draw a divider next to the given view, or false otherwise.
     * 
     * <p>If the view's ViewHolder implements <code>DividerAware</code>, it decides;
     * otherwise <code>showDefaultDivider</code> is used.</p>
     * 
     * @param view    - the View we are seeking a decision for whether we should 
     * draw a divider adjacent to it or not.
     * @param parent  - the RecyclerView holding the view
     * @return true if we should draw a divider next to the view, or false otherwise.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent)
    {
    	RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
    	
     	// Holders that do not implement DividerAware use showDefaultDivider, which is false unless
     	// set.
     	if (viewHolder instanceof DividerAware)
    	{
    		DividerAware dividerHint = (DividerAware) viewHolder;
        	return dividerHint.isDividerVisible(); 		
    	}
    	else return showDefaultDivider;
    }
    
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildLayoutPosition(view);
        int leftPadding = 0;
        int rightPadding = 0;
        final int count = parent.getAdapter().getItemCount();
        // A position that gets leading padding never also gets trailing padding. Example: with 5
        // items, position 1 gets leading padding and position 4 gets trailing padding.
        if (position == (skipFirstItem ? 1 : 0)) {
            leftPadding = padding;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            rightPadding = padding;
        }

        // Only leave room for a divider if the ViewHolder wants one.

        if (position > 0 && shouldDrawDivider(view, parent)) {
            leftPadding  += basePadding;

            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // Final top offset is divider height + leading padding + basePadding. Example:
                // divider 2, basePadding 16 gives 18, or 34 at position 1 where padding 16 is
                // added.
                outRect.set(0, divider.getIntrinsicHeight() + leftPadding, 0, rightPadding);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + leftPadding, 0, rightPadding, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, leftPadding, 0, rightPadding);
            } else {
                outRect.set(leftPadding, 0, rightPadding, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int size = divider.getIntrinsicHeight();
            // Starts at 1: the first visible child gets no divider before it. i is a child index,
            // not an adapter position.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                
                // Only draw a divider if the ViewHolder wants one.

                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Rounded translation, so the divider follows items while they animate.
                    final int translationY = (int) (child.getTranslationY() + 0.5f);
                    // The divider sits in the gap before the child, outside its top margin.
                    final int top = child.getTop() - params.topMargin + translationY - size;
                    divider.setBounds(left, top, right, top + size);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int size = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                // Only draw a divider if the ViewHolder wants one.

                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int translationX = (int) (child.getTranslationX() + 0.5f);
                    final int left = child.getLeft() - params.leftMargin + translationX - size;
                    divider.setBounds(left, top, left + size, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
