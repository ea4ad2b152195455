/*
 * Hub page for adding contacts. It shows the user's own ID and sends taps to the QR code, search,
 * phone contacts, scanner and recommended-user pages. onCreate inflates the layout and pads the
 * root view for the system bars through applyWindowInsets. It then runs initViews before
 * bindClickListeners, because the listeners use views that initViews looks up.
 */
package com.zendatec.sweetalk.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.common.ScanActivity;
import com.zendatec.sweetalk.fragment.UserListActivity;
import com.zendatec.sweetalk.personal.PhoneContactsActivity;
import com.zendatec.sweetalk.personal.TwoDimensionalCodeActivity;
import com.zendatec.sweetalk.talk.SearchTalkMsgActivity;

import androidx.core.graphics.Insets;

public class AddFriendsActivity extends SlideActivity {

    public ASWTextView myIdTextView;
    public ASWImageView myQrImageView;
    public View searchLayout;
    public ASWTextView searchTextView;

    /**
     * Pads the view by the insets of all system bars, not just the status bar, and returns the
     * insets unchanged so child views still receive them. Example: a top inset of 24 and a bottom
     * inset of 48 become top and bottom padding of 24 and 48, replacing any padding set in the
     * layout.
     */
    public static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(
                statusBarInsets.left,
                statusBarInsets.top,
                statusBarInsets.right,
                statusBarInsets.bottom
        );
        return insets;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_yuban);

        // The method reference fits the insets listener interface, and the listener runs again
        // whenever the insets change.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), AddFriendsActivity::applyWindowInsets);

        initViews();
        bindClickListeners();
    }

    /**
     * 初始化视图组件
     */
    private void initViews() {
        myIdTextView = findViewById(R.id.myIdTV);
        // The label reads as the my_id string, a colon, a space and the customer ID.
        myIdTextView.setText(getString(R.string.my_id) + ": " + APP.setCurrentActivity.getCustId());

        myQrImageView = findViewById(R.id.myQRIV);
        searchLayout = findViewById(R.id.searchLL);

        searchTextView = findViewById(R.id.searchTV);
        // The hint joins the ID label and the mobile-number label with a slash.
        searchTextView.setHint(getString(R.string.seach_id) + "/" + getString(R.string.mobile_no));

        ((ASWTextView) findViewById(R.id.middleTextView)).setText(R.string.add_friends);
    }

    /**
     * 绑定点击事件
     */
    private void bindClickListeners() {
        // 返回按钮
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow finishes without any transition override.
                finish();
            }
        });
        // 我的二维码
        myQrImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddFriendsActivity.this, TwoDimensionalCodeActivity.class);
                startActivity(intent);
            }
        });
        // 搜索
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddFriendsActivity.this, SearchTalkMsgActivity.class);
                // Passes type_id 1 to the search page as an int extra.
                intent.putExtra("type_id", 1);
                startActivity(intent);
                // Below API 34 the opening animation is removed right after startActivity.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overridePendingTransition(0, 0);
                }
            }
        });
        // 手机联系人
        findViewById(R.id.maillistLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddFriendsActivity.this, PhoneContactsActivity.class);
                startActivity(intent);
            }
        });
        // 扫一扫
        findViewById(R.id.scanLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While scanning is blocked, a tip is shown and the scanner is not opened.
                if (APP.getInstance().isScanBlocked()) {
                    APP.getInstance().showScanBlockedTip();
                    return;
                }
                Intent intent = new Intent(AddFriendsActivity.this, ScanActivity.class);
                // CLEAR_TOP removes any activities above an existing ScanActivity in the task and
                // brings that instance forward, instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // The fade animations are applied only below API 34.
                    overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
            }
        });
        // 推荐用户
        findViewById(R.id.recommendLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddFriendsActivity.this, UserListActivity.class);
                startActivity(intent);
            }
        });
    }
}
