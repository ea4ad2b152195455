/*
 * Lets the user set a sex filter with two switches and pick spoken languages, which are shown as
 * flags, then hands the choice back over EventBus. Starting values come from the "sex" and
 * "say_language" extras. Language picks return from MultiSelectDictionaryActivity as a ProfileItem
 * event of type 4001. The confirm button posts a StringPair of the sex code and the
 * comma-separated language ids, then finishes. sexFilter and selectedLanguageIds are the shared
 * state and are kept non-null, with "" meaning no filter.
 */
package com.zendatec.sweetalk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.config.ApiUrls;
import app.country2.LanguageNames;
import app.util.ScreenUtils;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.alvotor.ui.SwitchView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.personal.MultiSelectDictionaryActivity;

import userprofile.ProfileItem;
import userprofile.StringPair;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchCustConditionActivity extends SlideActivity {

    public ScrollView scrollView;

    public ASWButton resetButton;
    public ASWTextView resetTextView;

    public SwitchView maleSwitch;
    public SwitchView femaleSwitch;

    public LinearLayout languageRow;
    public LinearLayout languageContainer;
    public ASWImageView languageClearImageView;

    public String sexFilter;
    public String selectedLanguageIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_cust_condition);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), SearchCustConditionActivity::applyInsets);

        initViews();
        initListeners();

        Intent intent = getIntent();
        if (intent != null) {
            sexFilter = intent.getStringExtra("sex");
            selectedLanguageIds = intent.getStringExtra("say_language");
        }
        // Null or empty extras become "", so the later contentEquals and split calls never see
        // null.
        if (TextUtils.isEmpty(sexFilter)) {
            sexFilter = "";
        }
        if (TextUtils.isEmpty(selectedLanguageIds)) {
            selectedLanguageIds = "";
        }

        updateSexSwitches();
        refreshLanguageIcons();

        // The isRegistered guard avoids the EventBus error raised when the same subscriber is
        // registered twice. onDestroy unregisters it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private static WindowInsetsCompat applyInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread because it rebuilds views. The selection stays unchanged for
     * events whose type is not 4001 or whose name is empty. Nothing happens once the activity is
     * destroyed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void dictionaryEventBus(ProfileItem item) {
        if (item == null || isActivityDestroyed()) {
            return;
        }
        int code = item.type;
        if (code == 4001) {
            String text = item.name;
            if (!TextUtils.isEmpty(text)) {
                selectedLanguageIds = text;
                refreshLanguageIcons();
            }
        }
    }

    /**
     * Rebuilds the flag row from scratch, removing old views first so icons don't pile up. Each
     * comma-separated id is mapped to a locale name and then to a country code. That code's flag
     * URL is loaded into a 25 by 20 dp image with a 10 px left margin and the id's index as its
     * tag. For example, "5,12" adds two flags and shows the clear icon. An empty selection hides
     * the clear icon and leaves the row empty.
     */
    public final void refreshLanguageIcons() {
        languageContainer.removeAllViews();
        if (TextUtils.isEmpty(selectedLanguageIds)) {
            selectedLanguageIds = "";
            languageClearImageView.setVisibility(View.GONE);
            return;
        }

        String[] ids = selectedLanguageIds.split(",");
        for (int i = 0, len = ids.length; i < len; i++) {
            String localeName = LanguageNames.getLocaleNames().get(ids[i]);
            String countryCode = LanguageNames.getCodeNames().get(localeName);
            MaskImageView v = new MaskImageView(this);
            v.setTag(i);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ScreenUtils.dpToPx(25.0F), ScreenUtils.dpToPx(20.0F));
            lp.setMargins(10, 0, 0, 0);
            v.setLayoutParams(lp);
            v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            v.loadUrlSimple(ApiUrls.getFlagUrl(countryCode));
            languageContainer.addView(v);
        }
        languageClearImageView.setVisibility(View.VISIBLE);
    }

    public void initListeners() {

        languageClearImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedLanguageIds = "";
                refreshLanguageIcons();
            }
        });

        languageRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SearchCustConditionActivity.this, MultiSelectDictionaryActivity.class);
                // Passes the current ids as select_id, along with the code 4001 that
                // dictionaryEventBus checks for on the returned event.
                intent.putExtra("select_count", 3);
                intent.putExtra("is_return_data", true);
                intent.putExtra("dictionary_type", "language");
                intent.putExtra("code", 4001);
                intent.putExtra("field_name", "say_language");
                intent.putExtra("select_id", selectedLanguageIds);
                startActivity(intent);
            }
        });

        //返回按钮
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps the switches to a code: both on gives "3", only male gives "1", only female
                // gives "2", and neither gives "". These are the same codes that updateSexSwitches
                // reads back.
                if (maleSwitch.isOpened() && femaleSwitch.isOpened()) {
                    sexFilter = "3";
                } else if (maleSwitch.isOpened()) {
                    sexFilter = "1";
                } else if (femaleSwitch.isOpened()) {
                    sexFilter = "2";
                } else {
                    sexFilter = "";
                }

                if (TextUtils.isEmpty(selectedLanguageIds)) {
                    selectedLanguageIds = "";
                }

                // Posts the result to whichever screen subscribes to StringPair and then closes;
                // nothing is returned through setResult.
                EventBus.getDefault().post(new StringPair(sexFilter, selectedLanguageIds));
                finish();
            }
        });

        resetTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both filters and redraws, leaving the screen open until the user
                // confirms.
                sexFilter = "";
                selectedLanguageIds = "";
                updateSexSwitches();
                refreshLanguageIcons();
            }
        });
    }

    public final void updateSexSwitches() {
        // "1" and "2" each switch one side on and leave the other switch as it was. Any other
        // value, including "", turns both switches off.
        if (sexFilter.contentEquals("1")) {
            maleSwitch.setOpened(true);
        } else if (sexFilter.contentEquals("2")) {
            femaleSwitch.setOpened(true);
        } else if (sexFilter.contentEquals("3")) {
            maleSwitch.setOpened(true);
            femaleSwitch.setOpened(true);
        } else {
            maleSwitch.setOpened(false);
            femaleSwitch.setOpened(false);
        }
    }

    public void initViews() {
        ((ASWTextView) findViewById(R.id.middleTextView))
                .setText(R.string.search);
        resetTextView = (ASWTextView) findViewById(R.id.rightTextView);
        resetTextView.setText(R.string.reset);

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        maleSwitch = (SwitchView) findViewById(R.id.maleSwitchView);
        femaleSwitch = (SwitchView) findViewById(R.id.femaleSwitchView);

        resetButton = (ASWButton) findViewById(R.id.resetBtn);

        languageRow = (LinearLayout) findViewById(R.id.languageRL);
        languageContainer = (LinearLayout) findViewById(R.id.languageLL);
        languageClearImageView = (ASWImageView) findViewById(R.id.languageClearIV);
    }
}
