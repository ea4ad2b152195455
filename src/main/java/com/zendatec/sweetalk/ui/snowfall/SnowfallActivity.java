/*
 * Shows a full-screen overlay that rains the drawable whose resource id arrives in the "index"
 * intent extra, and finishes at once if that extra is missing or not positive. onCreate configures
 * a SnowfallView with fixed settings, adds it to the root layout and then calls attach() so its
 * surface callbacks run. The activity closes on back, on a tap anywhere, or when the view's close
 * listener fires after all flakes have finished. Open and close animations are suppressed: on API
 * 34 and later through overrideActivityTransition, and on earlier versions through
 * overridePendingTransition after finish().
 */
package com.zendatec.sweetalk.ui.snowfall;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.util.ScreenUtils;

import com.alvotor.activity.Slide.BaseActivity;
import com.zendatec.sweetalk.R;

public class SnowfallActivity extends BaseActivity {

    public SnowfallView snowfallView;

    /**
     * Static entry point used by the anonymous listeners; it only delegates to dismiss().
     */
    public static void closeActivity(SnowfallActivity activity){
        activity.dismiss();
    }

    /**
     * Below API 34 the exit animation is cancelled by calling overridePendingTransition(0, 0)
     * right after finish(); on newer versions the close override set in onCreate covers it.
     */
    private void dismiss(){
        finish();
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onBackAction() {
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0);
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0);
        }
        setContentView(R.layout.activity_snowfall);
        RelativeLayout rootRL = findViewById(R.id.rootRL);
        // The default of 0 applies when the extra is absent, so an intent without a positive
        // resource id finishes before any view is built.
        int item = getIntent().getIntExtra("index",0);
        if(item<=0){
            dismiss();
            return;
        }
        snowfallView = new SnowfallView(this);
        snowfallView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // alphaMin and alphaMax are both 255, so every flake starts fully opaque; the sizes are
        // converted from dp to pixels.
        snowfallView.flakeCount = 48;
        snowfallView.alphaMin = 255;
        snowfallView.alphaMax = 255;
        snowfallView.minFallSpeed = 15;
        snowfallView.maxFallSpeed = 60;
        snowfallView.minSizePx = ScreenUtils.dpToPx(64.0F);
        snowfallView.maxSizePx = ScreenUtils.dpToPx(96.0F);
        snowfallView.reverse = false;
        snowfallView.rotate = false;
        snowfallView.fade = true;
        // The bitmap must be set before attach(), because surfaceCreated hands it to every Flake
        // it creates.
        snowfallView.snowBitmap = snowfallView.toBitmap(this.getDrawable(item));
        snowfallView.setListener(new SnowfallView.CloseListener() {
            @Override
            public void close() {
                // close() can arrive on the render thread, so finishing is posted to the UI
                // thread. It is skipped when isActivityDestroyed() is true.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(isActivityDestroyed()){
                            return;
                        }
                        SnowfallActivity.closeActivity(SnowfallActivity.this);
                    }
                });
            }
        });
        snowfallView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SnowfallActivity.closeActivity(SnowfallActivity.this);
            }
        });
        rootRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SnowfallActivity.closeActivity(SnowfallActivity.this);
            }
        });
        rootRL.addView(snowfallView);
        // The view is already in the hierarchy here; attach() registers the surface callback that
        // later builds the flakes and starts rendering.
        snowfallView.attach();
    }
}
