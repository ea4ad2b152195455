/*
 * Pager whose swiping can be switched off, and which builds its pages from a list of picture URLs.
 * setData creates one MaskImageView per URL up front and keeps them in pictures, index-aligned
 * with pictureUrls. An adapter adds and removes those same views as pages come and go.
 * hideMissingImages compares against pictureUrls by index, so it only has an effect after setData.
 */
package com.alvotor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class ASWViewPager extends ViewPager {
    public boolean swipeEnabled = true;

    public ASWViewPager(Context context) {
        super(context);
    }

    public ASWViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With swiping off, both touch hooks return false, so the pager neither intercepts child
        // touches nor handles drags itself.
        if (!swipeEnabled) {
            return false;
        }

        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return false;
        }

        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    private List<String> pictureUrls;
    private MaskImageView[] pictures;

    /**
     * Pages of square pictures (as wide as the pager) loaded from these URLs; the click listener,
     * when given, gets every picture's click (the picture's tag is its index).
     */
    public void setData(List<String> urls, OnPageChangeListener pageChangeListener, final OnClickListener clickListener, boolean clickable) {
        pictureUrls = urls;
        // Every picture is requested as a square the width of the screen in pixels, for example
        // 1080 × 1080 on a screen 1080 pixels wide.
        int side = getResources().getDisplayMetrics().widthPixels;
        pictures = new MaskImageView[urls.size()];
        for (int i = 0; i < pictures.length; i++) {
            MaskImageView v = new MaskImageView(getContext());
            v.setLayoutParams(new LayoutParams());
            v.setScaleType(ImageView.ScaleType.CENTER_CROP);
            v.setTag(i);
            // With clickable true but no listener, setOnClickListener(null) is still called on the
            // picture.
            if (clickListener != null || clickable) {
                v.setOnClickListener(clickListener);
            }
            v.loadUrlSized(urls.get(i), side, side);
            pictures[i] = v;
        }
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pictures.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Pages are the prebuilt views, so instantiating a position again reuses the same
                // view after destroyItem took it out of the container.
                container.addView(pictures[position]);
                return pictures[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        if (pageChangeListener != null) {
            // Each call adds another listener; listeners added by earlier calls stay registered.
            addOnPageChangeListener(pageChangeListener);
        }
    }

    /** Hides the pictures whose URL is not among showUrls (all of them for null or none). */
    public void hideMissingImages(List<String> showUrls) {
        if (pictures == null) {
            return;
        }
        for (int i = 0; i < pictures.length; i++) {
            boolean shown = false;
            if (showUrls != null) {
                for (String url : showUrls) {
                    // Case-insensitive match. Example: pictureUrls [a.jpg, B.JPG] with showUrls
                    // [b.jpg] hides only index 0. Null entries in showUrls never match.
                    shown |= url != null && url.equalsIgnoreCase(pictureUrls.get(i));
                }
            }
            if (!shown) {
                // Only hides: a picture is not made visible again here, and it keeps its page
                // slot.
                pictures[i].setVisibility(INVISIBLE);
            }
        }
    }
}
