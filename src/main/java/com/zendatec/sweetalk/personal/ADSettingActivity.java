/*
 * Shows one switch for personalized ads and keeps it in step with the flag held by
 * APP.getCurrentActivity. The switch's listener writes every user change through
 * setSupportPersonalized. The stored value is read with isSupportPersonalized only after that
 * listener is attached. The back arrow only finishes the screen.
 */
package com.zendatec.sweetalk.personal;

import android.os.Bundle;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.SwitchView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import androidx.core.graphics.Insets;

public class ADSettingActivity extends SlideActivity {

    public SwitchView adSwitch;

    /**
     * Pads the root view by the system bar insets so the content sits clear of the status and
     * navigation bars. It returns the same insets object it was given.
     */
    private static WindowInsetsCompat applyInsetPadding(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adsetting);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView),
				(v, insets) -> ADSettingActivity.applyInsetPadding(v, insets));
		adSwitch = (SwitchView) findViewById(R.id.adBtn);

		((ASWTextView)findViewById(R.id.middleTextView)).setText(R.string.personalized_ad_management);

		findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


		adSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
			@Override
			public void onClosed(SwitchView v)
			{
				// Each callback sets the shown state and then stores the same boolean in
				// APP.getCurrentActivity. This is the value read back when the screen opens.
				v.toggle(false);
				APP.getCurrentActivity.setSupportPersonalized(false);
			}

			@Override
			public void onOpened(SwitchView v)
			{
				v.toggle(true);
				APP.getCurrentActivity.setSupportPersonalized(true);
			}

		});

		// The null check runs after adSwitch has already been dereferenced above, so it only
		// matters if the cast lookup yields null before the listener call.
		if(adSwitch != null)
			adSwitch.setOpened(APP.getCurrentActivity.isSupportPersonalized());
	}
}
