/*
 * Shows a titled screen explaining that the camera can't be read, with a back arrow and a button
 * for getting permission. It registers with APP, and both click listeners receive this activity
 * and decide what happens next.
 */
package com.zendatec.sweetalk.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.alvotor.activity.Slide.SlideActivity;
import com.zendatec.sweetalk.R;

public class NoCameraPowerActivity extends SlideActivity {
    
    private TextView titleView;
    private Button permissionButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        APP.addActivity(this);
        setContentView(R.layout.activity_no_camera_power);
        titleView = findViewById(R.id.middleTextView);
        permissionButton = findViewById(R.id.get_permission_button);
        titleView.setText(R.string.not_read_camera);
        findViewById(R.id.backImageView).setOnClickListener(new NoCameraPowerBackClickListener(this));
        permissionButton.setOnClickListener(new NoCameraPowerPermissionClickListener(this));
    }
}
