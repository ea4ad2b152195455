/*
 * A report form with five toggleable reasons, a free-text box and a send button. Each reason has a
 * row layout, an icon, a flag and a fixed index in reasons and reasonViews. onClick flips a flag
 * and its icon together. On send, it checks that at least one reason is chosen and that the text
 * is non-empty, joins the chosen reasons with commas and submits a ReportRequest through
 * TaskExecutor. Progress is shown with loadingView.
 */
package com.zendatec.sweetalk.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.task.RequestTask;
import com.alvotor.task.TaskExecutor;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.help.ReportRequest;

import java.util.ArrayList;

public class InfoReportActivity extends SlideActivity implements View.OnClickListener {
    
    private RelativeLayout harassLayout;
    private RelativeLayout eroticismLayout;
    private RelativeLayout falseMessageLayout;
    private RelativeLayout adLayout;
    private RelativeLayout othersLayout;
    private TextView sendTextView;
    private ImageView harassIcon;
    private ImageView eroticismIcon;
    private ImageView falseMessageIcon;
    private ImageView adIcon;
    private ImageView othersIcon;
    /**
     * The five flags start false and only change through onClick. The send handler reads them to
     * build the reason list.
     */
    private boolean harassSelected;
    private boolean eroticismSelected;
    private boolean falseMessageSelected;
    private boolean adSelected;
    private boolean othersSelected;
    EditText contentEditText;
	View loadingView;
    /**
     * Slot i shows reasons.get(i), so the order of the slots must match the order of reasons.
     */
    private TextView[] reasonViews = new TextView[5];
    private String infoId,moduleId;
    /**
     * Indices are fixed: 0 harass, 1 eroticism, 2 false message, 3 ad, 4 others. The send handler
     * looks reasons up by these indices.
     */
    private ArrayList<String> reasons = new ArrayList<String>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        APP.addActivity(this);
        setContentView(R.layout.activity_info_report);
        // initViews has to come before the loop below, because that loop writes into reasonViews,
        // which only initViews fills.
        initViews();
        initListeners();
        
        // These extras are passed unchanged into the request and are null if the caller left them
        // out.
        infoId =  getIntent().getStringExtra("info_id");
        moduleId =  getIntent().getStringExtra("module_id");
        
        reasons.add(getResources().getString(R.string.inform_reason_harassmessage));
        reasons.add(getResources().getString(R.string.inform_reason_eroticism));
        reasons.add(getResources().getString(R.string.inform_reason_flasemessage));
        reasons.add(getResources().getString(R.string.inform_reason_ad));
        reasons.add(getResources().getString(R.string.inform_reason_others));
        // The bound of 5 matches both the array size and the number of reasons added above.
        for(int i=0;i<5;i++){
        	reasonViews[i].setText(reasons.get(i));
        }
        
    }

    private void initViews(){
		loadingView = findViewById(R.id.loading);
        ((TextView) findViewById(R.id.middleTextView)).setText(R.string.inform);
        sendTextView = (TextView) findViewById(R.id.rightTextView);
        sendTextView.setText(R.string.sent);
        
        eroticismIcon = (ImageView) findViewById(R.id.eroticism_iv);
        adIcon = (ImageView) findViewById(R.id.ad_iv);
        harassIcon = (ImageView) findViewById(R.id.harass_message_iv);
        falseMessageIcon = (ImageView) findViewById(R.id.false_message_iv);
        othersIcon = (ImageView) findViewById(R.id.others_iv);
        
        eroticismLayout = (RelativeLayout) findViewById(R.id.eroticism_layout);
        adLayout = (RelativeLayout) findViewById(R.id.ad_layout);
        falseMessageLayout = (RelativeLayout) findViewById(R.id.false_message_layout);
        harassLayout = (RelativeLayout) findViewById(R.id.harass_message_layout);
        othersLayout = (RelativeLayout) findViewById(R.id.others_layout);
        
        contentEditText = (EditText) findViewById(R.id.editText);
        
        reasonViews[0]= (TextView) findViewById(R.id.tv1);
        reasonViews[1]= (TextView) findViewById(R.id.tv2);
        reasonViews[2]= (TextView) findViewById(R.id.tv3);
        reasonViews[3]= (TextView) findViewById(R.id.tv4);
        reasonViews[4]= (TextView) findViewById(R.id.tv5);
    }
    
    private void initListeners(){
        findViewById(R.id.backImageView).setOnClickListener(new InfoReportBackClickListener(this));
        sendTextView.setOnClickListener(this);
        eroticismLayout.setOnClickListener(this);
        adLayout.setOnClickListener(this);
        harassLayout.setOnClickListener(this);
        falseMessageLayout.setOnClickListener(this);
        othersLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // In each option case the icon is set for the new state and then the flag is flipped, so
        // the icon and the flag always agree. For example, a row showing not-selected with its
        // flag false switches to selected with its flag true.
        switch (v.getId()) {
            case R.id.eroticism_layout:
                if(eroticismSelected){
                    eroticismIcon.setImageResource(R.drawable.ic_not_selected_user);
                }else{
                    eroticismIcon.setImageResource(R.drawable.ic_selected_user);
                }
                eroticismSelected = !eroticismSelected;
                break;
                
            case R.id.harass_message_layout:
                if(harassSelected){
                    harassIcon.setImageResource(R.drawable.ic_not_selected_user);
                }else{
                    harassIcon.setImageResource(R.drawable.ic_selected_user);
                }
                harassSelected = !harassSelected;
                break;
            case R.id.false_message_layout:
                if(falseMessageSelected){
                    falseMessageIcon.setImageResource(R.drawable.ic_not_selected_user);
                }else{
                    falseMessageIcon.setImageResource(R.drawable.ic_selected_user);
                }
                falseMessageSelected = !falseMessageSelected;
                break;
            case R.id.ad_layout:
                if(adSelected){
                    adIcon.setImageResource(R.drawable.ic_not_selected_user);
                }else{
                    adIcon.setImageResource(R.drawable.ic_selected_user);
                }
                adSelected = !adSelected;
                break;
            case R.id.others_layout:
                if(othersSelected){
                    othersIcon.setImageResource(R.drawable.ic_not_selected_user);
                }else{
                    othersIcon.setImageResource(R.drawable.ic_selected_user);
                }
                othersSelected = !othersSelected;
                break;
            // Checks run in order: first that at least one reason is chosen, then that the text is
            // non-empty. Each failure only shows a toast.
            case R.id.rightTextView://发送按钮
            	String content = contentEditText.getText().toString();
                if(!harassSelected&&!eroticismSelected&&!falseMessageSelected&&!adSelected&&!othersSelected){
                    APP.showToast(getResources().getString(R.string.the_type_not_null));
                }else if(TextUtils.isEmpty(content)){
                    APP.showToast(getResources().getString(R.string.the_content_not_null));
                }else{
                    StringBuffer sb = new StringBuffer();
                	// The loading view is shown before the request starts; nothing in this class
                	// hides it again.
                	loadingView.setVisibility(View.VISIBLE);
                    // Reasons are appended in index order, not in click order. If ad and harass
                    // are chosen, the buffer becomes harass-text, ad-text, each followed by a
                    // comma.
                    if(harassSelected){
                        sb.append(reasons.get(0)+",");
                    }
                    if(eroticismSelected){
                        sb.append(reasons.get(1)+",");
                    }
                    if(falseMessageSelected){
                        sb.append(reasons.get(2)+",");
                    }
                    if(adSelected){
                        sb.append(reasons.get(3)+",");
                    }
                    if(othersSelected){
                        sb.append(reasons.get(4)+",");
                    }
                    // At this point at least one flag is set, so the buffer ends with a comma, and
                    // that comma is dropped. The example above becomes "harass-text,ad-text".
                    if(harassSelected||eroticismSelected||falseMessageSelected||adSelected||othersSelected){
                        sb.deleteCharAt(sb.length()-1);
                    }
                    // The constructor arguments are, in order: the text, the joined reasons,
                    // moduleId and infoId.
                    ReportRequest r = new ReportRequest(content, sb.toString(), moduleId, infoId);
                    // InfoReportSendCallback receives this activity.
                    TaskExecutor.getInstance().execute(new RequestTask(r).setMode(0), new InfoReportSendCallback(this));
                }
                
                break;
        }
        
    }
    /**
     * This method needs a focused view, because it takes the window token from getCurrentFocus().
     */
    final void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }
    
    @Override
    protected void onDestroy() {
        // Unregisters from APP before the superclass tears the activity down.
        APP.removeActivity(this);
        super.onDestroy();
    }
}
