/*
 * Shows a list of photo albums that slides down over the screen and closes by sliding back up,
 * then reports the choice through EventBus. The list arrives as a sticky ArrayList<PhotoAlbum>
 * event. The first delivery sizes and fills the RecyclerView, and after its first layout the list
 * is snapped up, slid down 50 ms later, and click handlers are attached. Once those handlers
 * exist, back, a folder pick, or a tap on topView or dirLayout runs the slide-up, whose end
 * finishes the activity. onDestroy posts the chosen album, or PacketType(153, 1) when none was
 * chosen.
 */
package com.zendatec.sweetalk.photo;

import android.animation.Animator;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;


import userprofile.PacketType;

public class PhotoMenuActivity extends BaseActivity implements PhotoFolderAdapter.FolderSelectListener {

    public RecyclerView recyclerView;
    public LinearLayout dirLayout; //整个相册列表布局
    /**
     * Stays null until the album list arrives; it also marks that the list has been built.
     */
    public ASWLinearLayoutManager layoutManager;
    public PhotoFolderAdapter adapter;
    /**
     * Set by onFolderSelected and posted from onDestroy.
     */
    public PhotoAlbum selectedAlbum;
    public View topView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API 34+: open and close transitions are set here; older APIs override them when finishing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN,
                    R.anim.fade_out, 0);
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE,
                    0, R.anim.fade_in);
        }
        setContentView(R.layout.activity_photo_menu);
        final View rootView = findViewById(R.id.rootLL);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });
        recyclerView = (RecyclerView) findViewById(R.id.dirRV);
        dirLayout = (LinearLayout) findViewById(R.id.dirLL);
        topView = findViewById(R.id.topView);
        // Registering lets an already posted sticky album list be delivered right away on the main
        // thread.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onBackAction() {
        // Reuses dirLayout's click handler, so back closes the list the same way a tap does.
        if (dirLayout != null) {
            dirLayout.performClick();
        }
    }

    @Override
    public void onFolderSelected(PhotoAlbum album) {
        selectedAlbum = album;
        if (dirLayout != null) {
            dirLayout.performClick();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears every sticky event on the default bus, the album list among them, so a later
        // instance of this screen does not receive the old list.
        EventBus.getDefault().removeAllStickyEvents();
        EventBus.getDefault().unregister(this);
        if (selectedAlbum != null) {
            EventBus.getDefault().post(selectedAlbum);
        } else {
            EventBus.getDefault().post(new PacketType(153, 1));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void photoAlbumListEventBus(ArrayList<PhotoAlbum> c) {
        if (c != null && !isActivityDestroyed()) {
            // Only the first delivery builds the list; later deliveries, sticky re-posts included,
            // are ignored.
            if (layoutManager != null) return;
            int count = c.size();
            // Each row gets 56 dp, capped at screen height minus 160 dp. If dpToPx(56f) is 168 px
            // and dpToPx(160f) is 480 px on a 2400 px screen, 5 albums give 840 px, while 20
            // albums give 3360 px, cut to 1920 px.
            int height = ScreenUtils.dpToPx(56f) * count;
            int maxHeight = APP.getInstance().getScreenHeight() - ScreenUtils.dpToPx(160f);
            if (height > maxHeight) {
                height = maxHeight;
            }
            ViewGroup.LayoutParams para = (ViewGroup.LayoutParams) recyclerView.getLayoutParams();
            ((LinearLayout.LayoutParams) para).height = height;
            recyclerView.setLayoutParams(para);
            layoutManager = new ASWLinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            if (adapter == null) {
                adapter = new PhotoFolderAdapter(c, PhotoMenuActivity.this);
                adapter.setGridAdapter(this);
            } else {
                adapter.setFolders(c);
            }
            recyclerView.setAdapter(adapter);
            // The slide distances need the list's measured height, so the work waits for the next
            // global layout, and the listener removes itself so it runs only once.
            dirLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    dirLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The zero-length snap moves the list up by its own height and shows dirLayout
                    // when it ends; 50 ms later the list slides down to 0, which only unblocks the
                    // layout manager.
                    animateSlide(0f, -1f * recyclerView.getHeight(), true);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            animateSlide((-1f * recyclerView.getHeight()), 0f, false);
                        }
                    }, 50);
                    // From here on, a tap on dirLayout, or on topView through it, slides the list
                    // up, and the end of that slide finishes the activity.
                    dirLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            animateSlide(0f, -1f * recyclerView.getHeight(), false);
                        }
                    });
                    topView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dirLayout.performClick();
                        }
                    });
                }
            });
        }
    }

    private void finishWithTransition() {
        finish();
        // On API 34 and up the transitions registered in onCreate apply, so the override is needed
        // only below that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    public final void animateSlide(float from, float to, boolean makeSnap) {
        // The layout manager stays blocked for the whole animation and is unblocked in
        // onAnimationEnd, whatever the direction.
        layoutManager.setBlocked(true);
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofKeyframe(
                "translationY", Keyframe.ofFloat(0f, from), Keyframe.ofFloat(1f, to));
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(recyclerView, pvhX);
        if (makeSnap) {
            // Duration 0 turns the move into a jump to the end value; otherwise the animator's
            // default duration applies.
            objectAnimator.setDuration(0);
        }
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                layoutManager.setBlocked(false);
                // Only slides toward a negative target (-0 for an empty list included) act on ending:
                // a snap reveals dirLayout, an animated slide finishes the activity. A slide down only unblocks.
                if (Math.copySign(1f, to) < 0f) {
                    if (!makeSnap) {
                        finishWithTransition();
                    } else {
                        dirLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimator.start();
    }

}
