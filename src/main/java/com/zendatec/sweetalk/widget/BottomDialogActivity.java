/*
 * Shows a bottom sheet menu built from MenuEntity rows supplied by the caller, and reports the
 * tapped row through EventBus once the screen is destroyed. onCreate reads the request code and
 * rows, appends a Cancel row and slides the panel up. Taps on the backdrop or on any row go to
 * onBackAction, which slides the panel down. The end of that animation finishes the activity and
 * picks the exit transition by whether a row was chosen. selectedIndex carries the choice to
 * onDestroy, which posts it together with the request code only when a non-cancel row was tapped.
 */
package com.zendatec.sweetalk.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.Insets;

import userprofile.PacketType;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class BottomDialogActivity extends BaseActivity {
    public LinearLayout contentLayout;
    public RelativeLayout mainView;
    public ListView listView;
    /**
     * Stays -1 when the menu closes through Cancel, the backdrop or back, which suppresses the
     * event in onDestroy.
     */
    public int selectedIndex = -1;
    /**
     * Echoed back in the posted PacketType so the listener can tell which menu answered; it is 0
     * when the "code" extra is missing.
     */
    public int requestCode;
    public class MenuAdapter extends BaseAdapter{
        public ArrayList<MenuEntity> items;
        public Context context;
        public class ViewHolder{
            public ASWTextView textView;
            public LinearLayout layout;
        }
        public MenuAdapter(ArrayList<MenuEntity> items, Context context){
            this.items = items;
            this.context = context;
        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public MenuEntity getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            View view;
            ViewHolder viewHolder;
            final MenuEntity item = getItem(i);
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.item_dialog_bottom_layout, null);
                viewHolder.textView = (ASWTextView) view.findViewById(R.id.dialogTv);
                viewHolder.layout = (LinearLayout) view.findViewById(R.id.dialogLL);
                // Row 0 gets its own background drawable and later rows another. This is set only
                // when a row view is inflated, while text and color are set on every bind.
                if (i == 0) {
                    viewHolder.layout.setBackgroundResource(R.drawable.bottom_menu_bg);
                } else {
                    viewHolder.layout.setBackgroundResource(R.drawable.bottom_menu_bg_other);
                }
                view.setTag(viewHolder);
            }else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.textView.setText(item.text);
            viewHolder.textView.setTextColor(item.textColor);
            return view;
        }
    }

    /**
     * Y values are fractions of the panel's own height: 1.0 puts it one full height below its
     * resting place and 0.0 at rest. Opening uses 1.0 to 0.0 and closing uses 0.0 to 1.0, both
     * over 150 ms.
     */
    private void slideDialog(float startY, final float endY, int animationTime) {
        Animation mAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, startY,
                Animation.RELATIVE_TO_SELF, endY);
        mAnimation.setDuration(animationTime);
        mAnimation.setRepeatCount(0);
        // Keeps the panel at its end position, so after the closing slide it does not jump back
        // into view before finish takes effect.
        mAnimation.setFillAfter(true);
        mAnimation.setRepeatMode(Animation.REVERSE);
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the closing slide ends above 0; the opening slide ends at 0 and does
                // nothing here.
                if (endY > 0) {
                    finish();
                    // When nothing was chosen, API levels below 34 fade out, and newer ones use
                    // the close transition registered in onCreate. When a row was chosen, the
                    // close runs with no animation on either path.
                    if (selectedIndex == -1) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            overridePendingTransition(R.anim.fade_out,R.anim.fade_in);
                        }
                    }else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE,
                                    0,
                                    0);
                        } else {
                            overridePendingTransition(0,0);
                        }
                    }
                }
            }
        });
        contentLayout.startAnimation(mAnimation);
    }
    /**
     * The status bar and side insets pad the root view. The bottom bar inset pads only the panel,
     * so its rows sit above the navigation bar while its background reaches the screen edge. The
     * insets are returned unchanged.
     */
    private WindowInsetsCompat applyWindowInsies(View v, WindowInsetsCompat insets) {
        Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(barInsets.left, barInsets.top, barInsets.right, 0);
        contentLayout.setPadding(0, 0, 0, barInsets.bottom);
        return insets;
    }
    /**
     * In portrait the panel fills the width; otherwise its width is set to APP's screen width.
     * Both branches skip when contentLayout is not yet bound.
     */
    private void updateDialogWidth() {
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            if (contentLayout != null) {
                RelativeLayout.LayoutParams lp
                        = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                contentLayout.setLayoutParams(lp);
            }
        }else {
            if (contentLayout != null) {
                RelativeLayout.LayoutParams lp
                        = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                lp.width = APP.getInstance().getScreenWidth();
                contentLayout.setLayoutParams(lp);
            }
        }
    }
    @Override
    public void onBackAction() {
        slideDialog(0.0f, 1.0f, 150);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDialogWidth();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN,
                    R.anim.fade_out,
                    0);
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE,
                    0,
                    R.anim.fade_in);
        }
        setContentView(R.layout.activity_bottom_dialog);
        contentLayout = findViewById(R.id.contentLL);
        mainView = findViewById(R.id.mainView);
        ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets)->{
                    return applyWindowInsies(v, insets);
                }
        );
        listView = findViewById(R.id.listView);
        updateDialogWidth();
        // Both extras come from the caller: "code" and a bundle holding a parcelable MenuEntity
        // list under "data". A missing bundle or list closes the screen at once.
        requestCode = getIntent().getIntExtra("code", 0x00);
        Bundle bundle = getIntent().getBundleExtra("data");
        ArrayList<MenuEntity> items = null;
        if (bundle != null) {
            items = bundle.getParcelableArrayList("data");
        }
        if (items == null) {
            finish();
            return;
        }
        MenuEntity menuEntity = new MenuEntity();
        menuEntity.text = getString(R.string.cancel);
        menuEntity.textColor = ContextCompat.getColor(this, R.color.TextColor);
        // Cancel is appended after the caller's rows, so every index below the last one matches
        // the caller's own list. For example, with 3 caller rows the count is 4, and tapping index
        // 3 is Cancel.
        items.add(menuEntity);
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the dimmed area around the panel behaves like back: it slides down with
                // no selection.
                onBackAction();
            }
        });
        MenuAdapter adapter = new MenuAdapter(items, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The last row is Cancel and leaves selectedIndex at -1. Any other row records its
                // index before closing.
                if (adapter.getCount() - 1 != i){
                    selectedIndex = i;
                }
                onBackAction();
            }
        });
        slideDialog(1.0f, 0.0f, 150);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The event is posted from onDestroy, after the exit animation has finished the activity,
        // and only for a real selection.
        if (selectedIndex != -1) {
            PacketType packetType = new PacketType(requestCode, selectedIndex);
            EventBus.getDefault().post(packetType);
        }
    }
}
