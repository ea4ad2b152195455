/*
 * Shows a bottom menu of three options that slides up when opened and slides down on any
 * dismissal. Clicking option one, two or three stores index 0, 1 or 2 in selectedIndex, while
 * cancel and a root tap leave it at -1. Every path ends in onBackAction, whose slide-out finishes
 * the activity. onDestroy then posts a PacketType on the default EventBus with the request code
 * from the launching intent and the chosen index.
 */
package com.zendatec.sweetalk.talk;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;

import userprofile.PacketType;

import org.greenrobot.eventbus.EventBus;

import app.util.ScreenUtils;

/**
 * Bottom menu with three options; the chosen option is posted with the request code when the activity is destroyed.
 */
public class RadioTranslationMenuActivity extends BaseActivity {
    /**
     * Read from the intent extra "code"; 0 when absent, and then onDestroy posts nothing.
     */
    public int code;
    public View rootLayout;
    public View menuLayout;
    public View menu1Layout;
    public View menu2Layout;
    public View menu3Layout;
    /**
     * -1 until an option is clicked; it also picks the closing transition in animateMenu.
     */
    public int selectedIndex = -1;

    public static int getSelectedIndex(RadioTranslationMenuActivity activity) {
        return activity.selectedIndex;
    }

    public static int setSelectedIndex(RadioTranslationMenuActivity activity, int index) {
        activity.selectedIndex = index;
        return index;
    }

    // Slides the menu vertically; sliding out (toYDelta > 0) finishes the activity.
    private void animateMenu(float fromYDelta, final float toYDelta, int duration) {
        // Type 1 is Animation.RELATIVE_TO_SELF, so the deltas are fractions of the menu's own
        // height: 1.0 to 0.0 slides up from one full height below, and 0.0 to 1.0 slides back out
        // of view.
        Animation slideAnim = new TranslateAnimation(1, 0.0f, 1, 0.0f, 1, fromYDelta, 1, toYDelta);
        slideAnim.setDuration(duration);
        slideAnim.setRepeatCount(0);
        // Holds the end position so the menu does not jump back before finish takes effect.
        slideAnim.setFillAfter(true);
        slideAnim.setRepeatMode(2);
        slideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override // android.view.animation.Animation.AnimationListener
            public void onAnimationStart(Animation animation) {
            }

            @Override // android.view.animation.Animation.AnimationListener
            public void onAnimationRepeat(Animation animation) {
            }

            @Override // android.view.animation.Animation.AnimationListener
            public void onAnimationEnd(Animation animation) {
                // Only a slide-out, with a positive end, closes the activity; the slide-in from
                // onCreate ends at 0 and does nothing here.
                if (toYDelta > 0.0f) {
                    RadioTranslationMenuActivity.this.finish();
                    // With no selection, versions below API 34 apply the fade pair here, while 34
                    // and above use the close override set in onCreate. With a selection, the
                    // close transition gets no animations (constant 1 is
                    // OVERRIDE_TRANSITION_CLOSE).
                    if (getSelectedIndex(RadioTranslationMenuActivity.this) == -1) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            RadioTranslationMenuActivity.this.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        RadioTranslationMenuActivity.this.overrideActivityTransition(1, 0, 0);
                    } else {
                        RadioTranslationMenuActivity.this.overridePendingTransition(0, 0);
                    }
                }
            }
        });
        this.menuLayout.startAnimation(slideAnim);
    }

    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // The root gets no bottom padding; instead the menu keeps 32dp on three sides and takes
        // the bottom inset, so a 48px navigation bar gives 48px of bottom padding rather than
        // 32dp.
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, 0);
        int px = ScreenUtils.dpToPx(32.0f);
        this.menuLayout.setPadding(px, px, px, systemBars.bottom);
        return insets;
    }

    @Override
    public void onBackAction() {
        // Shared dismissal path: a 150ms slide down by one menu height, after which animateMenu
        // finishes the activity.
        animateMenu(0.0f, 1.0f, 150);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Constant 0 is OVERRIDE_TRANSITION_OPEN; older versions get their closing fade in
        // animateMenu instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(0, R.anim.fade_out, 0);
            overrideActivityTransition(1, 0, R.anim.fade_in);
        }
        setContentView(R.layout.activity_radio_translation_menu);
        this.rootLayout = findViewById(R.id.rootRL);
        this.menuLayout = findViewById(R.id.menuLL);
        ViewCompat.setOnApplyWindowInsetsListener(this.rootLayout, (view, insets) -> applyWindowInsets(view, insets));
        this.code = getIntent().getIntExtra("code", 0);
        this.menu3Layout = findViewById(R.id.menu3LL);
        this.menu2Layout = findViewById(R.id.menu2LL);
        this.menu1Layout = findViewById(R.id.menu1LL);
        ASWTextView cancelTV = findViewById(R.id.cancelTV);
        this.menu1Layout.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // The choice is stored before the slide-out starts, so onDestroy sees it and
                // animateMenu drops the fade.
                RadioTranslationMenuActivity.setSelectedIndex(RadioTranslationMenuActivity.this, 0);
                RadioTranslationMenuActivity.this.onBackAction();
            }
        });
        this.menu2Layout.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                RadioTranslationMenuActivity.setSelectedIndex(RadioTranslationMenuActivity.this, 1);
                RadioTranslationMenuActivity.this.onBackAction();
            }
        });
        this.menu3Layout.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                RadioTranslationMenuActivity.setSelectedIndex(RadioTranslationMenuActivity.this, 2);
                RadioTranslationMenuActivity.this.onBackAction();
            }
        });
        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // Leaves selectedIndex at -1, so nothing is posted.
                RadioTranslationMenuActivity.this.onBackAction();
            }
        });
        // A tap on the root that no child consumes dismisses the menu just as cancel does.
        this.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                RadioTranslationMenuActivity.this.onBackAction();
            }
        });
        animateMenu(1.0f, 0.0f, 150);
    }

    @Override // android.app.Activity
    public void onDestroy() {
        super.onDestroy();
        // Both conditions must hold; for example, code 5 with the second option posts
        // PacketType(5, 1).
        if (this.code > 0 && this.selectedIndex >= 0) {
            EventBus.getDefault().post(new PacketType(this.code, this.selectedIndex));
        }
    }
}
