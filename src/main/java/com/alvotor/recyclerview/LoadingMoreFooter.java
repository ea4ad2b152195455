/*
 * Builds a footer row in code: a spinner and a text hint side by side, shown or hidden according
 * to a single state integer. setState picks what is visible from the state and the stored hint.
 * setNoMoreHint changes the text on screen only while the footer is already in the no-more state,
 * so calling the two in either order ends with the same view.
 */
package com.alvotor.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Footer row of a paged list: state 0 idle (nothing shown), 1 loading (spinner), 2 no more
 * (the no-more hint, if any).
 */
public class LoadingMoreFooter extends LinearLayout {
    public static final int STATE_IDLE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_NO_MORE = 2;

    private final ProgressBar progress;
    private final TextView hintText;
    private String noMoreHint = "";
    private int state = STATE_IDLE;

    public LoadingMoreFooter(Context context) {
        this(context, null);
    }

    public LoadingMoreFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setOrientation(HORIZONTAL);
        // Converts 12 dp to pixels. On a screen with density 2, pad is 24 px, so each side gets 24
        // px of padding and the spinner gets a 48 × 48 px box.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        progress = new ProgressBar(context);
        hintText = new TextView(context);
        addView(progress, new LayoutParams(pad * 2, pad * 2));
        addView(hintText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Runs after both children are added, so a new footer starts with the spinner and the text
        // both hidden.
        setState(STATE_IDLE);
    }

    public void setNoMoreHint(String hint) {
        // Null is stored as an empty string, so length() below never sees null, and an empty hint
        // keeps the text hidden even in the no-more state.
        noMoreHint = hint == null ? "" : hint;
        if (state == STATE_NO_MORE) {
            hintText.setText(noMoreHint);
            hintText.setVisibility(noMoreHint.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Any value other than 1 or 2 hides both children, the same as idle, and getState still
     * reports the value that was passed in.
     */
    public void setState(int state) {
        this.state = state;
        progress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        if (state == STATE_NO_MORE) {
            hintText.setText(noMoreHint);
            hintText.setVisibility(noMoreHint.length() > 0 ? View.VISIBLE : View.GONE);
        } else {
            hintText.setVisibility(View.GONE);
        }
    }

    public int getState() {
        return state;
    }

    public boolean isLoading() {
        return state == STATE_LOADING;
    }
}
