/*
 * Flow layout that places children in rows, starting a new row when the next child with its
 * margins no longer fits between the paddings. onMeasure adds up row heights and takes the widest
 * row when a dimension is not EXACTLY. onLayout breaks rows again against the final width and
 * stores them in lines and lineHeights. It then positions each child either from the left or, when
 * alignment is "right", from the right edge.
 */
package com.alvotor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FloatLayout extends ViewGroup {

    /**
     * Rebuilt on every layout pass; entry i of lineHeights is the height of row i in lines.
     */
    public List<List<View>> lines = new ArrayList<>();
    public List<Integer> lineHeights = new ArrayList<>();

    public String alignment = "left";  // or "right"

    public FloatLayout(Context context) {
        this(context, null);
    }

    public FloatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Both passes cast each child's params to MarginLayoutParams, so children added from code
        // need them as well.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    public void onLayout(boolean changedSize, int l, int t, int r, int b) {
        lines.clear();
        lineHeights.clear();

        int width = getWidth();
        int lineWidth = 0;
        int lineHeight = 0;
        List<View> lineViews = new ArrayList<>();

        int cCount = getChildCount();
        for (int i = 0; i < cCount; i++) {
            View child = getChildAt(i);

            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

            // A child too wide for the row closes the current row even when that row is empty, so
            // a first child that is too wide leaves an empty zero-height row before it.
            int cWidth = child.getMeasuredWidth();
            int cHeight = child.getMeasuredHeight();

            // new line if needed
            if (lineWidth + cWidth + lp.leftMargin + lp.rightMargin >
                    width - getPaddingLeft() - getPaddingRight()) {

                // record this line
                lineHeights.add(lineHeight);
                lines.add(lineViews);

                // new line
                lineHeight = 0;
                lineWidth = 0;
                lineViews = new ArrayList<>();
            }

            lineWidth += cWidth + lp.leftMargin + lp.rightMargin;
            lineHeight =
                    Math.max(lineHeight, cHeight + lp.topMargin + lp.bottomMargin);
            lineViews.add(child);
        }

        // record last line
        lineHeights.add(lineHeight);
        lines.add(lineViews);

        // position
        int left = "right".equalsIgnoreCase(alignment) ? getPaddingRight() : getPaddingLeft();
        int top = getPaddingTop();
        int lineNums = lines.size();
        int wrapWidth = getWidth();
        for (int i = 0; i < lineNums; i++) {
            lineViews = lines.get(i);
            lineHeight = lineHeights.get(i);

            for (int j = 0; j < lineViews.size(); j++) {
                View child = lineViews.get(j);
                // GONE children are skipped here but were still counted when the rows were formed
                // above.
                if (child.getVisibility() == GONE) {
                    continue;
                }

                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

                int lc = 0;
                int tc = top + lp.topMargin;
                int rc = 0;

                if ("right".equalsIgnoreCase(alignment)) {
                    // Example: width 300, paddingRight 10 and a first child 50 wide with
                    // rightMargin 5 give right 285 and left 235, and the offset grows to 65. A
                    // next child 40 wide with rightMargin 5 lands at 190 to 230, so within a row
                    // the children run right to left.
                    rc = wrapWidth - lp.rightMargin - left;
                    lc = rc - child.getMeasuredWidth();
                } else {
                    lc = left + lp.leftMargin;
                    rc = lc + child.getMeasuredWidth();
                }

                child.layout(lc, tc, rc, tc + child.getMeasuredHeight());

                if ("right".equalsIgnoreCase(alignment)) {
                    left += child.getMeasuredWidth() + lp.rightMargin;
                } else {
                    left += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                }
            }

            // reset for next
            left = "right".equalsIgnoreCase(alignment) ? getPaddingRight() : getPaddingLeft();
            top += lineHeight;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxOfWidth = MeasureSpec.getSize(widthMeasureSpec);
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxOfHeight = MeasureSpec.getSize(heightMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);

        int width = 0; // wrap_content
        int height = 0; // wrap_content
        int lineWidth = 0;
        int lineHeight = 0;

        int cCount = getChildCount();
        for (int i = 0; i < cCount; i++) {
            View child = getChildAt(i);

            // Children are measured with this view's own specs, which are not reduced by padding
            // or margins.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // get child margin
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int cWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int cHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            // Example: with 200 px available and child widths 120, 100 and 60 including margins,
            // the 100 starts a second row and the 60 joins it, giving a width of max(120, 160) =
            // 160 and a height of two rows.
            if (lineWidth + cWidth > maxOfWidth - getPaddingLeft() - getPaddingRight()) {
                // new line
                width = Math.max(width, lineWidth);

                height += lineHeight;
                lineHeight = cHeight;

                lineWidth = cWidth;
            } else {
                lineWidth += cWidth;
                lineHeight = Math.max(lineHeight, cHeight);
            }

            // last one
            if (i == cCount - 1) {
                // Added only at the last child, so with no children the content size stays 0 and
                // the view is just its padding.
                width = Math.max(lineWidth, width);
                height += lineHeight;
            }
        }

        // EXACTLY specs are used as given. AT_MOST and UNSPECIFIED take the content size plus
        // padding, even if that exceeds an AT_MOST limit.
        setMeasuredDimension((wMode == MeasureSpec.EXACTLY) ? maxOfWidth :
                width + getPaddingLeft() + getPaddingRight(),
                (hMode == MeasureSpec.EXACTLY) ? maxOfHeight :
                        height + getPaddingTop() + getPaddingBottom());
    }
}
