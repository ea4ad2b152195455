/*
 * Full-screen pass-through activity that starts CameraVideoActivity with values from its own
 * intent: the save path, the photo and video flags (each defaulting to true) and the guid when it
 * is non-empty. It then hands that activity's result to its own caller and closes. It registers
 * itself with APP on create, removes itself on destroy, and uses the same fade transition for
 * every start and finish.
 */
package com.zendatec.sweetalk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.zendatec.sweetalk.R;

public class CameraVideoParentActivity extends Activity {
    private final int requestCode = 3;

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_video_parent);
        APP.addActivity(this);
        if (getIntent() != null) {
            String guid = getIntent().getStringExtra("guid");
            Intent it = new Intent();
            it.setClass(this, CameraVideoActivity.class);
            it.putExtra("save_path", getIntent().getStringExtra("save_path"));
            it.putExtra("is_shot_pic", getIntent().getBooleanExtra("is_shot_pic", true));
            it.putExtra("is_shot_video", getIntent().getBooleanExtra("is_shot_video", true));
            if (!TextUtils.isEmpty(guid)) {
                it.putExtra("guid", guid);
            }
            // The result comes back in onActivityResult, which finishes this activity; the return
            // skips the immediate finish below.
            startActivityForResult(it, this.requestCode);
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
            return;
        }
        finish();
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
    }

    @Override // android.app.Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored, and this activity stays open.
        if (requestCode == this.requestCode) {
            // Reports the result code the child returned, passing the child's
            // data unchanged.
            setResult(resultCode, data);
            finish();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    @Override // android.app.Activity
    protected void onDestroy() {
        super.onDestroy();
        APP.removeActivity(this);
    }
}
