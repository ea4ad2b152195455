/*
 * Shows the raw scanned text passed in the content extra, pads its root view by the system bar
 * insets, and closes when the back button is tapped.
 */
package com.zendatec.sweetalk.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;

import androidx.core.graphics.Insets;

public class ScanContentActivity extends SlideActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_content);

        // 设置 WindowInset 监听
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // ScanActivity.handleScanResult fills this extra for text that is neither JSON nor an
        // http(s) URL.
        String content = extras.getString("content");

        ASWTextView tv = (ASWTextView) findViewById(R.id.content_tv);
        tv.setText(content);

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
