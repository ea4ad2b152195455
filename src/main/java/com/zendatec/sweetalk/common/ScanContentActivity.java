package com.zendatec.sweetalk.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import c4.m3_2;
import c4.x1_2;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;

import j3.l_2;

public class ScanContentActivity extends SlideActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_content);

        // 设置 WindowInset 监听
        x1_2.k2(findViewById(R.id.mainView), (v, insets) -> {
            l_2 bars = insets.f(m3_2.m_2.i());
            v.setPadding(bars.a, bars.b, bars.c, bars.d);
            return insets;
        });

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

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
