/*
 * Launch router that always finishes itself after deciding where the user goes. onCreate records
 * the real display size. For a task that is already running it calls routeAfterSplash(false);
 * otherwise it runs launch initialisation and then routeByLoginState. Routing checks in order:
 * logout or an invalid session and needsLogin (both open the login page), an empty user name
 * (profile registration), then the tab menu. Each branch that opens a page first calls
 * clearStack(1), and every path ends in closeActivity.
 */
package com.zendatec.sweetalk.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.util.ActivityStackManager;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.login.LoginRegisterActivity;
import com.zendatec.sweetalk.login.RegisterMeInfo1Activity;

public class MainActivity extends AppCompatActivity {

    /**
     * 关闭当前页面（无过渡动画）
     */
    private void closeActivity() {
        // Below API 34, overridePendingTransition after finish removes the close animation; API 34
        // and later rely on the overrides set in onCreate.
        finish();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(0, 0);
        }
    }

    /**
     * 根据登录状态跳转到对应页面
     */
    public final void routeByLoginState() {
        if (APP.setCurrentActivity.isLogout()) {
            ActivityStackManager.getInstance().clearStack(1);
            Intent intent = new Intent(this, LoginRegisterActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a LoginRegisterActivity already in the task: pages
            // above it are removed and the intent is delivered to it instead of creating a new
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            closeActivity();
            return;
        }
        // A valid session goes on to routeAfterSplash with redirectTab true, so it can end on the
        // tab menu.
        if (!APP.getInstance().isSessionInvalid()) {
            routeAfterSplash(true);
            return;
        }
        ActivityStackManager.getInstance().clearStack(1);
        Intent lrintent = new Intent(this, LoginRegisterActivity.class);
        lrintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(lrintent);
        closeActivity();
    }

    /**
     * 跳转到主页 TAB
     */
    public final void navigateToTabMenu() {
        ActivityStackManager.getInstance().clearStack(1);
        Intent tabIntent = new Intent(this, TabMenuActivity.class);
        // setFlags replaces all other flags with NEW_TASK alone.
        tabIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(tabIntent);
        closeActivity();
    }

    /**
     * 启动页结束后的跳转分发：登录、注册信息、TAB菜单
     */
    public final void routeAfterSplash(boolean redirectTab) {
        if (APP.setCurrentActivity.needsLogin()) {
            ActivityStackManager.getInstance().clearStack(1);
            Intent intent = new Intent(this, LoginRegisterActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            closeActivity();
            return;
        }

        // An empty or null user name sends the user to the first registration-info page.
        if (TextUtils.isEmpty(APP.getCurrentActivity.getUserName())) {
            ActivityStackManager.getInstance().clearStack(1);
            Intent intent = new Intent(this, RegisterMeInfo1Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            closeActivity();
            return;
        }

        // With redirectTab false, as for an already running task, the page just finishes and shows
        // whatever lies beneath it.
        if (redirectTab) {
            navigateToTabMenu();
            return;
        }

        closeActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidx.activity.EdgeToEdge.enable(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            this.overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0);
            this.overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0);
        }

        WindowManager wm = this.getWindowManager();
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                DisplayMetrics dm = new DisplayMetrics();
                // getRealMetrics includes the system bar areas, so these are the full display size
                // in pixels.
                display.getRealMetrics(dm);
                APP.getInstance().setPreferredHeight(dm.heightPixels);
                APP.getInstance().setPreferredWidth(dm.widthPixels);
            }
        }
        setContentView(R.layout.activity_main);
        // This flag means an existing task was brought to the front. Launch initialisation is
        // skipped, and routing checks only login and profile state.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            routeAfterSplash(false);
            return;
        }
        // Not being the task root means other pages already sit below this one, and that case is
        // handled the same way.
        if (!isTaskRoot()) {
            routeAfterSplash(false);
            return;
        }

        // Runs only on a fresh root launch, before routeByLoginState.
        APP.getInstance().initOnLaunch();
        routeByLoginState();
    }
}
