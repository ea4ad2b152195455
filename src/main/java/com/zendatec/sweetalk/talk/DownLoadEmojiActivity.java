/*
 * Lists the emoji packs from the server, marks the ones already stored locally as owned, and opens
 * a detail screen for a tapped pack. The list request starts in onCreate; a loading indicator
 * appears only if the reply takes longer than a second, and both success and failure hide it
 * again. Two paths report back: the detail screen's result marks a pack owned in the list, and the
 * adapter's download listener collects pack ids in selectedIds, which onDestroy posts as one
 * comma-separated event.
 */
package com.zendatec.sweetalk.talk;

import androidx.core.graphics.Insets;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.chat.ExpressionRequest;
import app.db.ChatDao;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.callback.RequestCallback;
import toast.ToastUtils;
import app.util.TextUtil;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;

import java.util.ArrayList;
import java.util.List;

import userprofile.StringEvent;

public class DownLoadEmojiActivity extends SlideActivity {

    public ListView listView;

    public View loadingLayout;//加载提示

    public ASWImageView loadingIcon;//加载图标

    /**
     * Replaced with the server's list on each successful load; null until then, which
     * onEmojiDetailResult checks.
     */
    public List<DownEmojiModel> emojiList;

    /**
     * Created only on the first successful load and then reused.
     */
    public EmojiDownloadAdapter adapter;

    /**记录需要刷新的表情*/
    public String selectedIds;

    /**
     * Registered in onCreate, before the activity starts, as the Activity Result API requires;
     * results go to onEmojiDetailResult.
     */
    public ActivityResultLauncher<Intent> resultLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_down_load_emoji);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), (v, insets) -> applyWindowInsets(v, insets));
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            onEmojiDetailResult(result);
        });
        initViews();
        loadEmojis();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(DownLoadEmojiActivity.this, DownloadEmojiDetailActivity.class);
                Bundle bundle = new Bundle();
                // The pack is passed as a Parcelable nested in a Bundle, both stored under the key
                // "data".
                bundle.putParcelable("data", DownLoadEmojiActivity.this.emojiList.get(position));
                intent.putExtra("data", bundle);
                resultLauncher.launch(intent);
            }
        });
    }

    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    /**
     * 处理表情详情返回
     */
    private void onEmojiDetailResult(ActivityResult result){
        if(null == result.getData()){
            return;
        }
        Intent intent = result.getData();
        String faceIds = intent.getStringExtra("face_ids");
        // An empty face_ids or a list that has not loaded yet ends here without changes.
        if(TextUtils.isEmpty(faceIds) || null == emojiList){
            return;
        }

        // The result is treated as a single pack id: it is converted with TextUtil.toIntOrZero and
        // the loop stops at the first pack with that id, marking it owned and refreshing the
        // adapter.
        int faceId = TextUtil.toIntOrZero(faceIds);
        int count = emojiList.size();
        for(int i=0; i<count; i++){
            DownEmojiModel model = emojiList.get(i);
            if(model.id == faceId) {
                model.owned = true;
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }


    @Override
    public void onDestroy() {
        // Ids collected from downloads during this visit are posted once, as event type 10 with
        // the comma-separated string, and only when at least one was recorded.
        if(!TextUtils.isEmpty(selectedIds)){
            org.greenrobot.eventbus.EventBus.getDefault().post(new StringEvent(10, selectedIds));
        }
        // Cancels any still-pending loading runnable so it cannot run after the activity is gone.
        removeLoadingState();
        super.onDestroy();
    }

    public final void loadEmojis() {
        // Schedules the indicator a second ahead; a reply that comes sooner removes it before it
        // ever shows.
        showLoadingDelayed();
        ExpressionRequest request = new ExpressionRequest(0);
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object obj, ApiResponse response, boolean isCache, String raw) {
                // obj is checked to be this activity and not destroyed before any view is touched,
                // so a reply arriving after close is dropped.
                if (!(obj instanceof DownLoadEmojiActivity) || ((DownLoadEmojiActivity) obj).isActivityDestroyed()) {
                    return;
                }

                DownLoadEmojiActivity activity = (DownLoadEmojiActivity) obj;
                activity.removeLoadingState();

                ExpressionRequest result = (ExpressionRequest) response;
                if (null != result && ApiResponse.CODE_SUCCESS == result.code) {
                    activity.listView.setVisibility(View.VISIBLE);
                    activity.emojiList = result.faces;
                    if (null == activity.adapter) {
                        // Each server pack whose id matches a locally stored face from ChatDao is
                        // marked owned before the adapter is built; for example server ids 3, 7, 9
                        // and stored ids 7, 9 leave only pack 3 unowned. The check is a nested
                        // scan of the server list against the stored list.
                        ChatDao chatDao = new ChatDao();
                        ArrayList<DownEmojiModel> myList = chatDao.getFaces();
                        int count = activity.emojiList.size();
                        for (int i = 0; i < count; i++) {
                            DownEmojiModel emoji = activity.emojiList.get(i);
                            int len = myList.size();
                            for (int j = 0; j < len; j++) {
                                DownEmojiModel m = myList.get(j);
                                if (emoji.id == m.id) {
                                    emoji.owned = true;
                                    break;
                                }
                            }
                        }
                        activity.adapter = new EmojiDownloadAdapter(activity.emojiList, activity);
                        activity.adapter.setEmojiDownloadListener(new EmojiDownloadAdapter.OnEmojiDownloadListener() {
                            @Override
                            public void onEmojiDownloaded(int faceId) {
                                // Downloaded ids are appended with commas, so downloads of 5 then
                                // 12 give "5,12"; ids of 0 or below are ignored.
                                if(faceId > 0){
                                    if(TextUtils.isEmpty(activity.selectedIds)){
                                        activity.selectedIds = "" + faceId;
                                    } else {
                                        activity.selectedIds += "," + faceId;
                                    }
                                }
                            }
                        });
                        activity.listView.setAdapter(activity.adapter);
                    }


                } else if (null != result && (ApiResponse.CODE_ERROR_MESSAGE == result.code || ApiResponse.CODE_DIALOG == result.code)) {
                    // Error-message and dialog codes end here with no toast; any other non-success
                    // code shows result.dialog as a toast when it is set.
                    return;

                } else {
                    if (null != result && null != result.dialog) {
                        ToastUtils.show(activity, result.dialog);

                    }
                }
            }

            @Override
            public void onProgress(Object obj, long total, long current, String url) {

            }

            @Override
            public void onFailure(Object obj, boolean isCache, String msg, String url) {
                // Failure only hides the loading state; the list stays as it was.
                if (obj instanceof DownLoadEmojiActivity) {
                    if (((DownLoadEmojiActivity) obj).isActivityDestroyed()) {
                        return;
                    }
                    ((DownLoadEmojiActivity) obj).removeLoadingState();
                }
            }
        });

    }

    private void initViews() {
        loadingIcon = (ASWImageView) findViewById(R.id.pageLoadingIV);
        loadingLayout = findViewById(R.id.pageLoadingLL);


        ASWTextView middleTextView = (ASWTextView) this.findViewById(R.id.middleTextView);
        middleTextView.setText(R.string.emoji);
        View backImageView = findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // listView is assigned here, so initViews has to run before loadEmojis and the item click
        // listener in onCreate use it.
        listView = (ListView) findViewById(R.id.lv_download_emoji);
    }

    /**加载显示的handler*/
    public Handler handler = new Handler();


    /**
     * Shows the loading layout and starts the icon's frame animation; it runs only if the delay
     * from showLoadingDelayed passes without removeLoadingState cancelling it.
     */
    public Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (loadingLayout != null) {
                loadingLayout.setVisibility(View.VISIBLE);
            }
            if (loadingIcon != null) {
                AnimationDrawable loadingAnimation = (AnimationDrawable) loadingIcon.getBackground();
                if (loadingAnimation != null) {
                    loadingAnimation.start();
                }
            }
        }
    };

    /**
     * 显示加载提示
     */
    private void showLoadingDelayed() {
        // Removing first keeps a single pending show even when loading is requested again.
        handler.removeCallbacks(showLoadingRunnable);
        handler.postDelayed(showLoadingRunnable, 1000);
    }


    /**
     * 停止加载
     */
    private void removeLoadingState() {
        handler.removeCallbacks(showLoadingRunnable);
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
        if (loadingIcon != null && loadingIcon.getBackground() instanceof AnimationDrawable) {
            AnimationDrawable loadingAnimation = (AnimationDrawable) loadingIcon.getBackground();
            loadingAnimation.stop();
            // Rewinds the frame animation to its first frame so the next show starts from the
            // beginning.
            loadingAnimation.selectDrawable(0);
        }
    }
}
