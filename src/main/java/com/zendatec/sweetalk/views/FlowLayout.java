/*
 * Wraps its children into rows like words in a paragraph. onMeasure measures each child and adds
 * up row widths and heights, margins included, to size the layout. onLayout groups the children
 * into rows again against the padded width, storing them in rows and rowHeights, and places each
 * row below the previous one. An alignment attribute of "right", in any letter case, fills each
 * row from the right edge, and any other value, including null, lays out from the left. Children
 * need MarginLayoutParams, which generateLayoutParams provides for XML children.
 */
package com.zendatec.sweetalk.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zendatec.sweetalk.R;

import java.util.ArrayList;
import java.util.List;

public class FlowLayout extends ViewGroup {

    // 自定属性方向
    public String alignment = "left";
    /**
     * Rebuilt on every onLayout: each entry lists the children of one row, and rowHeights holds,
     * at the same index, that row's tallest child height plus its vertical margins.
     */
    public List<List<View>> rows = new ArrayList<>();
    public List<Integer> rowHeights = new ArrayList<>();

    /**
     * This constructor reads no attributes, so alignment keeps its "left" value.
     */
    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 获取自定属性
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Flowlayout);
        // getString returns null when the attribute is not set, and null does not match "right",
        // so such a layout is left-aligned.
        alignment = typedArray.getString(0);
        typedArray.recycle();
    }

    public FlowLayout(Context context) {
        this(context, null);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Gives XML-inflated children MarginLayoutParams, so the casts in onMeasure and onLayout
        // hold for them.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        rows.clear();
        rowHeights.clear();

        int measuredWidth = getWidth(); // 布局的宽度
        int currentWidth = 0;
        int currentHeight = 0;
        List<View> currentRow = new ArrayList<>();

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);// 获取对应角标的子View
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // A child wraps when its width plus margins would pass the inner width; with an inner
            // width of 300, a used width of 250 and a child of 60, 310 > 300 starts a new row. A
            // first child wider than the inner width leaves an empty row of height 0 before it.
            if (currentWidth + childWidth + params.leftMargin + params.rightMargin > measuredWidth - getPaddingLeft() - getPaddingRight()) {
                // 当前行已经满了，开始下一行布局
                rowHeights.add(currentHeight);
                rows.add(currentRow);
                currentRow = new ArrayList<>();
                currentWidth = 0;
                currentHeight = 0;
            }

            currentWidth += childWidth + params.leftMargin + params.rightMargin;
            currentHeight = Math.max(currentHeight, childHeight + params.topMargin + params.bottomMargin);
            currentRow.add(child);
        }
        // The last row is added after the loop; with no children this is a single empty row of
        // height 0.
        rowHeights.add(currentHeight);
        rows.add(currentRow);


        // 布局子 View
        int left = "right".equalsIgnoreCase(alignment) ? getPaddingRight() : getPaddingLeft();
        int top = getPaddingTop();

        int rowCount = rows.size();
        for (int i = 0; i < rowCount; i++) {
            List<View> rowViews = rows.get(i);
            int rowHeight = rowHeights.get(i);

            for (int j = 0; j < rowViews.size(); j++) {
                View child = rowViews.get(j);

                // GONE children are not placed, but their measured widths still counted when the
                // rows were grouped.
                if (child.getVisibility() != View.GONE) {
                    MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();

                    int childLeft;
                    int childRight;
                    if ("right".equalsIgnoreCase(alignment)) {
                        // 计算子 View 的位置，右对齐
                        childRight = measuredWidth - params.rightMargin - left;
                        childLeft = childRight - child.getMeasuredWidth();

                    } else {
                        // 计算子 View 的位置，左对齐（默认对齐方式）
                        childLeft = left + params.leftMargin;
                        childRight = childLeft + child.getMeasuredWidth();

                    }

                    int childTop = top + params.topMargin;
                    int childBottom = childTop + child.getMeasuredHeight();

                    // 布局子 View
                    child.layout(childLeft, childTop, childRight, childBottom);

                    if ("right".equalsIgnoreCase(alignment)) {
                        // 更新下一个子 View 距右边的偏移，右对齐
                        left +=  child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
                    } else {
                        // 更新下一个子 View 的左边位置，左对齐（默认对齐方式）
                        left += child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
                    }

                }
            }

            // 更新下一行的左边和上边位置
            left = "right".equalsIgnoreCase(alignment) ? getPaddingRight() : getPaddingLeft();
            // Each row begins directly below the previous one; each child's top margin is added
            // inside its row.
            top += rowHeight;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int measuredWidth = 0;
        int measuredHeight = 0;
        int currentWidth = 0;
        int currentHeight = 0;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // measureChild takes only padding into account, so the child's margins are added
            // separately below.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            LayoutParams params = child.getLayoutParams();
            MarginLayoutParams marginLayoutParams = (MarginLayoutParams) params;
            int childWidth = child.getMeasuredWidth() + marginLayoutParams.leftMargin + marginLayoutParams.rightMargin;
            int childHeight = child.getMeasuredHeight() + marginLayoutParams.topMargin + marginLayoutParams.bottomMargin;

            // An overflowing child opens the new row with its own width and height; for example,
            // an inner width of 300 with 250 used and a child of 60 makes that child's 60 the new
            // row's width.
            if (currentWidth + childWidth > widthSize - getPaddingLeft() - getPaddingRight()) {
                // 当前行已经满了，开始下一行
                measuredWidth = Math.max(measuredWidth, currentWidth);
                measuredHeight += currentHeight;
                currentWidth = childWidth;
                currentHeight = childHeight;
            } else {
                currentWidth += childWidth;
                currentHeight = Math.max(currentHeight, childHeight);
            }

            // The row still open at the last child is added here; with no children both totals
            // stay 0 before padding.
            if (i == childCount - 1) {
                measuredWidth = Math.max(currentWidth, measuredWidth);
                measuredHeight += currentHeight;
            }
        }

        // An EXACTLY spec uses the given size; any other mode uses the content size plus padding.
        if (widthMode == MeasureSpec.EXACTLY) {
            measuredWidth = widthSize;
        } else {
            measuredWidth += getPaddingLeft() + getPaddingRight();
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            measuredHeight = heightSize;
        } else {
            measuredHeight += getPaddingTop() + getPaddingBottom();
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }


}
