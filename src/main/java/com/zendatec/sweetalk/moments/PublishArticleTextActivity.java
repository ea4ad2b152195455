/*
 * Provides a single-field text editor that the article composer opens for a title or a paragraph.
 * It posts the result as a StringEvent whose type is the "code" extra it was started with. A
 * changed text is posted, an unchanged one is not, and the screen closes in both cases.
 */
package com.zendatec.sweetalk.moments;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;

import org.greenrobot.eventbus.EventBus;
import userprofile.StringEvent;

public class PublishArticleTextActivity extends SlideActivity {

    private EditText inputEditText;
    private ASWButton submitButton;
    private int maxLength = 0;
    private int mode;
    private String title;
    private String content;

    private ASWTextView titleTextView;
    private ASWTextView inputCountTextView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated editor closes instead of restoring its state.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_publish_article_text);
        // The mode is echoed back as the event type; a missing extra gives 0.
        mode = getIntent().getIntExtra("code", 0);
        title = getIntent().getStringExtra("title");
        content = getIntent().getStringExtra("content");
        titleTextView = (ASWTextView) findViewById(R.id.middleTextView);
        inputCountTextView = (ASWTextView) findViewById(R.id.inputCountTV);
        inputEditText = (EditText) findViewById(R.id.inputText);
        submitButton = (ASWButton) findViewById(R.id.submitButton);
        if (!TextUtils.isEmpty(content)) {
            inputEditText.setText(content);
            inputEditText.setSelection(content.length());
        } else {
            // Null content becomes "" so the submit comparison can never dereference null.
            content = "";
        }
        // Only title mode (13) limits input to 100 characters and shows a counter; other modes
        // have no limit and leave the counter as the layout sets it.
        if (mode == 13) {
            maxLength = 100;
            inputCountTextView.setVisibility(View.VISIBLE);
            // Shows the characters left, for example "70/100" after 30 characters have been typed.
            inputCountTextView.setText((maxLength - inputEditText.getText().length()) + "/" + maxLength);
            inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            inputEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    inputCountTextView.setText((maxLength - inputEditText.getText().length()) + "/" + maxLength);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        if (!TextUtils.isEmpty(title)) {
            titleTextView.setText(title);
        } else {
            title = "";
        }

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newContent = inputEditText.getText().toString();
                // Exact compare: only an unchanged text posts nothing; a change in letter case
                // alone is posted too.
                if (content.equals(newContent)) {
                    finish();
                } else {
                    StringEvent newEvent = new StringEvent(mode, newContent);
                    EventBus.getDefault().post(newEvent);
                    finish();
                }
            }
        });
    }
}
