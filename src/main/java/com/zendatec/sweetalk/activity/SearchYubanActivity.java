/*
 * A search screen that shows the user's own id under the title. It registers with APP on create
 * and unregisters on destroy. The back and search clicks go to listener classes that receive this
 * activity.
 */
package com.zendatec.sweetalk.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.alvotor.activity.Slide.SlideActivity;
import com.zendatec.sweetalk.R;

public class SearchYubanActivity extends SlideActivity {
    
    private TextView idTextView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        APP.addActivity(this);
        setContentView(R.layout.activity_search_yuban);
        initViews();
        initListeners();
    }

    private void initViews(){
        ((TextView) findViewById(R.id.middleTextView)).setText(R.string.search);
        idTextView = findViewById(R.id.sweeltalkIdTv);

        // The text is the my_id string, a colon and a space, and then the value of
        // APP.getCurrentActivity.getCustId(); for an id of 123 it reads "<my_id>: 123".
        idTextView.setText(getResources().getString(R.string.my_id)+": "+APP.getCurrentActivity.getCustId());
    }
    
    private void initListeners(){
        findViewById(R.id.backImageView).setOnClickListener(new SearchYubanBackClickListener(this));
        findViewById(R.id.search).setOnClickListener(new SearchYubanSearchClickListener(this));
    }
    @Override
    protected void onDestroy() {
        APP.removeActivity(this);
        super.onDestroy();
    }
}
