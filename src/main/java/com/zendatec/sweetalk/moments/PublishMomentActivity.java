/*
 * Lets the user compose a moment of text plus up to nine photos or one video, then save it.
 * onCreate takes one of three entry paths: straight into the editor, or first into the camera or
 * the photo picker. On the camera and picker paths, fromTab or fromPic stays set until the result
 * callback inflates the editor through initContentView and clears the flag. Picked items collect
 * in selectedPhotos, which drives the slot grid in refreshPhotoGrid, the publish button's look and
 * the rule that a video blocks further picks. Publishing compresses photos on APP.threadPool, then
 * on the main thread builds a MomentsEntity, saves it through ChatDao, posts it on EventBus and
 * finishes. A keyboard-panel switch library toggles an emoji grid that inserts and deletes
 * bracketed emoji text at the cursor.
 */
package com.zendatec.sweetalk.moments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cache.CacheManager;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.core.content.ContextCompat;

import cn.dreamtobe.kpswitch.widget.KPSwitchFSPanelLinearLayout;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.CameraVideoActivity;
import com.zendatec.sweetalk.activity.VideoPlayerActivity;
import com.zendatec.sweetalk.fragment.FriendsMomentsActivity;
import com.zendatec.sweetalk.photo.PhotoActivity;
import com.zendatec.sweetalk.photo.PhotoItem;
import com.zendatec.sweetalk.widget.EmojisEditText;

import app.db.ChatDao;

import app.emoji.Emoji;
import app.emoji.EmojiAdapter;
import app.emoji.EmojiListener;

import userprofile.MomentsRecord;
import userprofile.PacketType;

import androidx.core.graphics.Insets;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Future;

import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;
import cn.dreamtobe.kpswitch.util.KeyboardUtil;

import app.valrara.MomentTag;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.popup.DialogBuilder;

import toast.ToastUtils;

import app.util.ImageUtils;
import app.util.FileUtils2;
import app.util.ScreenUtils;
import app.util.TextUtil;

/**
 * State lives in public fields shared by the lifecycle callbacks, the result launchers and the
 * view listeners. All view work runs on the main thread; only processPhotos runs on a pool thread.
 */
public class PublishMomentActivity extends SlideActivity {
    /**
     * Caps the selection. The select button is hidden once selectedPhotos holds exactly this many,
     * and the picker receives this value as max_select_count.
     */
    public static final int MAX_IMAGE_COUNT = 9;
    /**
     * Passed as both the width and the height bound to ImageUtils.compressImageFile in
     * processPhotos.
     */
    public static final int BIG_IMAGE_SIZE = 1080;

    public ASWButton selectImgButton;//图片
    public ASWButton selectEmojiButton;//表情

    /**
     * Parsed into MomentsEntity.typeId in submitMoment; an empty value is reset to "1" first.
     */
    public String momentType = "1";

    public String country = "";
    public String province = "";
    public String city = "";

    public ASWTextView publishText;
    public EmojisEditText sendTextEdit;
    public LinearLayout sendTextParent;
    public ASWImageView videoPlayImage;

    /**
     * Ten view slots, one more than MAX_IMAGE_COUNT. Slot i shows selectedPhotos item i and
     * carries i as its tag, so a delete button's tag is the list index it removes.
     */
    public MaskImageView[] photoViews = new MaskImageView[MAX_IMAGE_COUNT + 1];
    public RelativeLayout[] photoLayouts = new RelativeLayout[MAX_IMAGE_COUNT + 1];
    public Button[] deletePhotoButtons = new Button[MAX_IMAGE_COUNT + 1];

    public ScrollView scrollView;
    /**
     * 已经选中的图片集合
     */
    public ArrayList<PhotoItem> selectedPhotos = new ArrayList<PhotoItem>();
    /**
     * Persists the built entity in submitMoment. The boolean from saveMoment decides between
     * finishing and re-enabling the publish button.
     */
    public ChatDao momentPublisher = new ChatDao();

    /**
     * Kept in step with selectedPhotos by hand. It is raised for each item added in handleIntent
     * and handleGalleryResult, lowered by deleteListener, and sent to the picker as
     * selected_count.
     */
    public int selectedCount;//选中图片数量

    /**
     * Local key of the moment. It is taken from the camera result or the launching intent, or else
     * set to a lower-case random UUID; submitMoment stores it as infoKey.
     */
    public String guid;
    /**
     * Only consulted when placing the cursor after an emoji insert.
     */
    public int maxInputLength = 120;

    /**
     * Both flags are true while the camera or picker is shown before the editor exists; the result
     * handlers inflate the editor and clear them. A PacketType event with minor 143 finishes the
     * activity only while one of them is still set.
     */
    public boolean fromTab = false;//发布动态类型，分别标识从tab切换过来的，以及通过图库进入
    public boolean fromPic = false;
    /**
     * The pool task from startPublish. It is kept so a second publish or onDestroy can cancel it
     * while it is still running.
     */
    public Future<?> publishTask = null;

    /**
     * Built during construction on the main thread, so its messages are handled there;
     * handleGalleryResult posts to it when it rejects a video.
     */
    public final ActivityHandler handler = new ActivityHandler(this);


    public LinearLayout mainLayout;
    public String custId;//发布动态的用户id
    public String custName;//发布动态的用户昵称
    public KPSwitchFSPanelLinearLayout switchPanel;
    public ActivityResultLauncher<Intent> cameraLauncher;
    public ActivityResultLauncher<Intent> photoLauncher;

    public RecyclerView emojiRecyclerView;
    public View emojisView;
    public EmojiAdapter emojiAdapter;
    public GridLayoutManager gridLayoutManager;
    public View deleteEmojiView;


    /**
     * 存在视频时，不能在发布新视频
     */
    public final boolean hasVideoSelected() {
        //类型2为视频
        return !(selectedPhotos == null || selectedPhotos.size() == 0) &&
                selectedPhotos.get(0).getType() == 2;
    }

    /**
     * There are three outcomes. With no editor inflated (sendTextEdit still null, as while the
     * camera or picker is up) it finishes at once. With only whitespace text and no items it hides
     * the keyboard and finishes 300 ms later. Otherwise it asks for confirmation before giving up
     * the edit.
     */
    @Override
    public void onBackAction() {
        if (sendTextEdit == null) {
            finish();
        } else {
            String content = sendTextEdit.getText().toString();
            int size = selectedPhotos.size();
            if ("".equals(content.trim()) && size == 0) {
                hideSoftInput();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 300);
            } else {
                // The listener receives 1 for the second, confirming button; any other id leaves
                // the editor open.
                DialogBuilder.getInstance().show(this, null, getString(R.string.give_up_editing),
                        getString(R.string.cancel), 0, getString(R.string.ok), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int id) {
                        if (id == 1) {
                            hideSoftInput();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 300);
                        }
                    }
                });
            }
        }
    }

    /**
     * Needs sendTextEdit to be inflated, because the window token comes from it.
     */
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(sendTextEdit.getWindowToken(), 0);
    }


    /**
     * 发布并跳转动态列表页
     */
    public final void publishOnUi() {
        // processPhotos posts this from a pool thread, so the activity may have been destroyed in
        // the meantime; in that case nothing is saved.
        if (isActivityDestroyed()) {
            return;
        }
        submitMoment();
    }

    /**
     * Called from initContentView right after findViews, because every listener here uses views
     * that findViews looked up.
     */
    public void bindListeners() {
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackAction();
            }
        });
        // Tapping the text area or the scroll view below makes the editor focusable, focuses it
        // and forces the keyboard open.
        sendTextParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendTextEdit.setFocusable(true);
                sendTextEdit.setFocusableInTouchMode(true);
                sendTextEdit.requestFocus();
                showSoftInput();
            }
        });
        scrollView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendTextEdit.setFocusable(true);
                sendTextEdit.setFocusableInTouchMode(true);
                sendTextEdit.requestFocus();
                showSoftInput();
            }
        });


        publishText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once to block repeated taps. It is re-enabled here when there is
                // nothing to send, or in submitMoment when saving fails; a successful save
                // finishes the activity instead.
                publishText.setEnabled(false);
                //发送之前检查输入框中是否有内容，为空则不发送
                String content = sendTextEdit.getText().toString();
                hideSoftInput();
                int size = selectedPhotos.size();
                // Text counts only if something other than whitespace remains. For example, "  "
                // with no items sends nothing.
                if (!"".equals(content.trim()) || size != 0) {
                    //提交之前对图片压缩处理
                    startPublish();
                } else {
                    publishText.setEnabled(true);
                }
            }
        });

        videoPlayImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays the first entry, which is the position that hasVideoSelected and
                // submitMoment check for a video.
                PhotoItem photo = selectedPhotos.get(0);
                if (photo != null) {
                    Intent intent = new Intent(PublishMomentActivity.this, VideoPlayerActivity.class);
                    intent.putExtra("url", photo.getPath());
                    startActivity(intent);
                    // The transition override is applied only below Android 14 (UPSIDE_DOWN_CAKE),
                    // where overridePendingTransition is not deprecated.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                    }
                }
            }
        });
        sendTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit re-evaluates whether the publish button shows its active look.
                updateSendButton();
            }
        });

        Button[] deletePhotoButtons = this.deletePhotoButtons;
        // One listener serves all ten delete buttons and tells them apart by the index stored in
        // each button's tag.
        for (int i = 0; i < deletePhotoButtons.length; i++) {
            deletePhotoButtons[i].setOnClickListener(deleteListener);
        }

        selectImgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //已选视频，不能再添加，或者数量
                if (hasVideoSelected()) {
                    return;
                }
                // With nine items already chosen, nothing more can be added.
                if (selectedCount >= MAX_IMAGE_COUNT) {
                    return;
                }
                Intent intent = new Intent(PublishMomentActivity.this, PhotoActivity.class);
                // The current count and the maximum are passed to the picker. is_select_video is
                // false on this path, while the entry paths in onCreate and handleIntent pass
                // true.
                intent.putExtra("selected_count", selectedCount);
                intent.putExtra("max_select_count", MAX_IMAGE_COUNT);
                intent.putExtra("is_select_video", false);

                photoLauncher.launch(intent);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
            }
        });
    }

    /**
     * 选择表情时执行删除键
     */
    public final void deleteEmoji() {
        // Deletes backward from the cursor. When the character before the cursor is "]" and its
        // "[" comes after the last earlier "] ", the whole bracketed token is removed; otherwise
        // only one character is removed.
        if (sendTextEdit != null) {
            int selectionStart = sendTextEdit.getSelectionStart();
            String content = sendTextEdit.getText().toString();
            // Nothing happens when the text is empty or the cursor is at position 0.
            if (!TextUtils.isEmpty(content) && selectionStart != 0) {
                String content1 = content.substring(0, selectionStart);
                String content2 = content.substring(selectionStart);
                String del = content.substring(selectionStart - 1, selectionStart);
                // For "ab [ok]" with the cursor at 7, b is 3 and c is -1, so "[ok]" is removed and
                // the cursor goes to 3. For "[a] b]" with the cursor at 6, b is 0 but c is 2, so
                // only the "]" is removed.
                int b = content1.lastIndexOf("[");
                // The last character of content1 is dropped before searching, so the "]" just
                // before the cursor cannot match; c marks the close of an earlier token that is
                // followed by a space.
                int c = content1.substring(0, content1.length() - 1).lastIndexOf("] ");

                if ("]".equals(del) && (b > c) && b != -1) {
                    String result = content1.substring(0, b);
                    sendTextEdit.setText(result + content2);
                    Editable endable = sendTextEdit.getText();
                    if (endable != null) {
                        Selection.setSelection(endable, b);
                    }
                } else {
                    String result = content1.substring(0, selectionStart - 1);
                    sendTextEdit.setText(result + content2);
                    Editable endable = sendTextEdit.getText();
                    if (endable != null) {
                        Selection.setSelection(endable, result.length());
                    }
                }
            }

        }
    }

    /**
     * A back-key release while the emoji panel is open closes the panel and the keyboard, resets
     * the emoji icon, and is consumed so the activity does not also go back. Other keys, or back
     * with the panel hidden, fall through to the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if (switchPanel != null && switchPanel.getVisibility() == View.VISIBLE) {
                        selectEmojiButton.setBackgroundResource(R.drawable.ic_dynamic_emoji);
                        KPSwitchConflictUtil.hidePanelAndKeyboard(switchPanel);
                        return true;
                    }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Inflates the editor at most once, because the mainLayout check makes later calls return.
     * This matters because handleIntent calls this method, and this method calls handleIntent with
     * the launching intent while fromTab is still true.
     */
    public final void initContentView() {
        if (mainLayout != null) return;
        setContentView(R.layout.activity_publish_moment);
        //edge to edge
        View rootView = findViewById(R.id.mainView);
        // Pads the root view by the system bar insets so the edge-to-edge content sits between the
        // status bar and the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        findViews();
        bindListeners();
        Intent intent = getIntent();
        if (intent != null) {
            // A "type" extra of "image" opens the photo picker right away, before the launching
            // intent's items are added.
            if (intent.getStringExtra("type") != null && intent.getStringExtra("type").equals("image")) {
                selectImgButton.performClick();
            }
            handleIntent(intent);
        }
    }

    /**
     * Builds the emoji grid lazily, the first time the panel opens; the null check on
     * emojiRecyclerView stops a second setup.
     */
    public final void initEmojiList() {
        if (emojiRecyclerView != null) {
            return;
        }
        emojiRecyclerView = (RecyclerView) findViewById(R.id.emojiRV);
        // Every child that becomes attached during binding or scrolling gets its alpha set against
        // the delete button's current screen position.
        emojiRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                int[] deleteEmojiRVLocation = new int[2];
                deleteEmojiView.getLocationOnScreen(deleteEmojiRVLocation);
                updateEmojiAlpha(view, deleteEmojiRVLocation);
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
        // Eight emoji per row.
        gridLayoutManager = new GridLayoutManager(this, 8);
        emojiRecyclerView.setLayoutManager(gridLayoutManager);
        emojiAdapter = new EmojiAdapter(this, new EmojiListener() {

            @Override
            public void onEmojiSelected(Emoji emoji) {
                if (TextUtils.isEmpty(emoji.text)) {
                    return;
                }
                // Splices the emoji text in at the cursor. With the cursor at 2 in "hello" and
                // emoji text "[ok]", the text becomes "he[ok]llo" and the cursor moves to 6.
                int start = sendTextEdit.getSelectionStart();
                String content = sendTextEdit.getText().toString();
                String content1 = content.substring(0, start);
                String content2 = content.substring(start);
                String emojiText = emoji.text;
                sendTextEdit.setText(content1 + emojiText + content2);
                try {
                    // When the insert would pass maxInputLength, the cursor goes to the end of
                    // whatever text the field now holds. Exceptions from setSelection are ignored.
                    if (emojiText.length() + start > maxInputLength) {
                        sendTextEdit.setSelection(sendTextEdit.getText().length());
                    } else {
                        sendTextEdit.setSelection(start + emojiText.length());
                    }

                } catch (Exception e) {
                }
            }

            @Override
            public void onEmojiPicked(Emoji emoji) {
                deleteEmoji();
            }
        });
        emojiRecyclerView.setAdapter(emojiAdapter);

        ViewTreeObserver vto = emojiRecyclerView.getViewTreeObserver();
        // Runs once, after the first layout, when child positions are known. The listener removes
        // itself, runs the initial fade pass, and only then installs the scroll listener, so the
        // scroll listener is added a single time.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                emojiRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateEmojiVisibility();
                emojiRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }

                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        //滚动后更新visibility
                        updateEmojiVisibility();
                    }
                });
            }
        });
    }

    /**
     * Refreshes alpha and visibility for the attached children. visibleCount is the last visible
     * position minus the first, so the loop covers child indexes 0 through visibleCount and skips
     * any missing child.
     */
    public final void updateEmojiVisibility() {
        int visibleCount = gridLayoutManager.findLastVisibleItemPosition() - gridLayoutManager.findFirstVisibleItemPosition();
        int[] deleteEmojiRVLocation = new int[2];
        deleteEmojiView.getLocationOnScreen(deleteEmojiRVLocation);
        for (int i = 0; i <= visibleCount; i++) {
            View itemView = gridLayoutManager.getChildAt(i);
            if (itemView != null) {
                updateEmojiAlpha(itemView, deleteEmojiRVLocation);
            }
        }
    }

    /**
     * Handles the launching intent (from initContentView) and camera results that carry no gl_arr
     * list. A cancel from the tab camera finishes the activity, and a tab-camera request for
     * pictures opens the picker with video allowed. Otherwise the pending editor is inflated, the
     * guid is taken, and files listed under big_pic_filename are added.
     */
    public final void handleIntent(Intent data) {
        final boolean is_cancel = data.getBooleanExtra("is_cancel", false);
        final boolean is_fromTab = data.getBooleanExtra("is_from_tab", false);
        //用户在摄像界面点击了取消
        if (is_cancel && is_fromTab) {
            PublishMomentActivity.this.finish();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
            return;
        } else {
            //通过图库进入
            boolean pic = data.getBooleanExtra("is_pic", false);
            if (pic && is_fromTab) {
                fromPic = pic;
                Intent intent = new Intent(PublishMomentActivity.this, PhotoActivity.class);
                intent.putExtra("selected_count", 0);
                intent.putExtra("max_select_count", MAX_IMAGE_COUNT);
                intent.putExtra("is_select_video", true);
                photoLauncher.launch(intent);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
                return;
            }
            // fromTab is cleared only after initContentView returns. During that call the nested
            // handleIntent still sees it set, but the mainLayout guard stops a second inflate.
            if (fromTab) {
                initContentView();
                fromTab = false;
            }
            guid = data.getStringExtra("guid");
            if (TextUtils.isEmpty(guid)) {
                guid = UUID.randomUUID().toString().toLowerCase();
            }

            // Entries that are null, have an empty path or whose file no longer exists are
            // skipped; each kept entry also raises selectedCount.
            ArrayList<PhotoItem> largePicPathList = (ArrayList<PhotoItem>) data.getSerializableExtra("big_pic_filename");
            if (largePicPathList != null) {
                for (int i = 0, size = largePicPathList.size(); i < size; i++) {
                    PhotoItem photoItem = largePicPathList.get(i);
                    if (photoItem == null) {
                        continue;
                    }
                    String big_pic_path = photoItem.getPath();
                    if (!TextUtils.isEmpty(big_pic_path) && FileUtils2.exists(big_pic_path)) {
                        this.selectedPhotos.add(photoItem);
                        selectedCount++;
                    }
                }
                refreshPhotoGrid();
            }
        }
    }

    /**
     * Looks up every view and wires the switching between keyboard and emoji panel. It must run
     * after setContentView and before bindListeners, which uses the fields set here.
     */
    public void findViews() {
        mainLayout = (LinearLayout) findViewById(R.id.mainLL);
        deleteEmojiView = findViewById(R.id.deleteEmojiLL);
        deleteEmojiView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteEmoji();
            }
        });
        sendTextParent = (LinearLayout) findViewById(R.id.sendTextParentLL);
        scrollView = findViewById(R.id.scrollView);
        videoPlayImage = (ASWImageView) findViewById(R.id.videoPlayIV);
        publishText = (ASWTextView) findViewById(R.id.publishTV);
        // Tag 0 pairs with the gray background; updateSendButton reads this tag to know whether
        // the inactive or the active drawable is showing.
        publishText.setTag(0);
        publishText.setBackground(ContextCompat.getDrawable(this, R.drawable.botton_login_shape_bg_gray));
        //中间items
        ASWTextView middleTextView = (ASWTextView) findViewById(R.id.middleTextView);
        middleTextView.setText(R.string.publish_dynamic);

        sendTextEdit = (EmojisEditText) findViewById(R.id.send_text_et);
        // Caps the edit width at the screen width minus 20 dp, the same width refreshPhotoGrid
        // uses for a single item.
        sendTextEdit.setMaxWidth(APP.getInstance().getScreenWidth() - ScreenUtils.dpToPx(20));

        selectImgButton = (ASWButton) findViewById(R.id.selectImgBtn);
        selectEmojiButton = (ASWButton) findViewById(R.id.selectEmojiBtn);
        // Fills ten slots, iv1 through iv10 with their layouts and delete buttons, and tags each
        // view with its 0-based slot index.
        for (int i = 0; i < MAX_IMAGE_COUNT + 1; i++) {
            switch (i) {
                case 0:
                    photoViews[i] = (MaskImageView) findViewById(R.id.iv1);
                    photoLayouts[i] = (RelativeLayout) findViewById(R.id.rl1);
                    deletePhotoButtons[i] = (Button) findViewById(R.id.deleteBtn1);
                    break;
                case 1:
                    photoViews[i] = (MaskImageView) findViewById(R.id.iv2);
                    photoLayouts[i] = (RelativeLayout) findViewById(R.id.rl2);
                    deletePhotoButtons[i] = (Button) findViewById(R.id.deleteBtn2);
                    break;
                case 2:
                    photoViews[i] = (MaskImageView) findViewById(R.id.iv3);
                    photoLayouts[i] = (RelativeLayout) findViewById(R.id.rl3);
                    deletePhotoButtons[i] = (Button) findViewById(R.id.deleteBtn3);
                    break;
                case 3:
                    photoViews[i] = (MaskImageView) findViewById(R.id.iv4);
                    photoLayouts[i] = (RelativeLayout) findViewById(R.id.rl4);
                    deletePhotoButtons[i] = (Button) findViewById(R.id.deleteBtn4);
                    break;
                case 4:
                    photoViews[i] = (MaskImageView) findViewById(R.id.iv5);
                    photoLayouts[i] = (RelativeLayout) findViewById(R.id.rl5);
                    deletePhotoButtons[i] = (Button) findViewById(R.id.deleteBtn5);
                    break;
                case 5:
                    photoViews[i] = (MaskImageView) findViewById(R.id.iv6);
                    photoLayouts[i] = (RelativeLayout) findViewById(R.id.rl6);
                    deletePhotoButtons[i] = (Button) findViewById(R.id.deleteBtn6);
                    break;
                case 6:
                    photoViews[i] = (MaskImageView) findViewById(R.id.iv7);
                    photoLayouts[i] = (RelativeLayout) findViewById(R.id.rl7);
                    deletePhotoButtons[i] = (Button) findViewById(R.id.deleteBtn7);
                    break;
                case 7:
                    photoViews[i] = (MaskImageView) findViewById(R.id.iv8);
                    photoLayouts[i] = (RelativeLayout) findViewById(R.id.rl8);
                    deletePhotoButtons[i] = (Button) findViewById(R.id.deleteBtn8);
                    break;
                case 8:
                    photoViews[i] = (MaskImageView) findViewById(R.id.iv9);
                    photoLayouts[i] = (RelativeLayout) findViewById(R.id.rl9);
                    deletePhotoButtons[i] = (Button) findViewById(R.id.deleteBtn9);
                    break;
                case 9:
                    photoViews[i] = (MaskImageView) findViewById(R.id.iv10);
                    photoLayouts[i] = (RelativeLayout) findViewById(R.id.rl10);
                    deletePhotoButtons[i] = (Button) findViewById(R.id.deleteBtn10);
                    break;
            }
            photoViews[i].setTag(i);
            photoLayouts[i].setTag(i);
            deletePhotoButtons[i].setTag(i);
        }

        switchPanel = findViewById(R.id.switchPanelLinearLayout);
        // Whenever the soft keyboard appears, the emoji view is hidden and the icon reset, so the
        // two never show together.
        KeyboardUtil.attach(this, switchPanel, new KeyboardUtil.OnKeyboardShowingListener() {
            @Override
            public void onKeyboardShowing(boolean keyboardShown) {
                if (keyboardShown) {
                    selectEmojiButton.setBackgroundResource(R.drawable.ic_dynamic_emoji);
                    getEmojisView().setVisibility(View.GONE);
                }
            }
        });
        // Makes selectEmojiButton toggle between the emoji panel and the keyboard. Opening the
        // panel scrolls to the top, drops editor focus and builds the emoji grid on first use;
        // closing it refocuses the editor.
        KPSwitchConflictUtil.attach(switchPanel, sendTextEdit, new KPSwitchConflictUtil.SwitchClickListener() {
            @Override
            public void onClickSwitch(View panelView, boolean panelShown) {
                if (panelShown) {
                    scrollView.scrollTo(0, 0);
                    selectEmojiButton.setBackgroundResource(R.drawable.ic_dynamic_keyboard);
                    sendTextEdit.clearFocus();
                    initEmojiList();
                } else {
                    selectEmojiButton.setBackgroundResource(R.drawable.ic_dynamic_emoji);
                    sendTextEdit.requestFocus();
                }
            }
        }, new KPSwitchConflictUtil.SubPanelAndTrigger(getEmojisView(), selectEmojiButton));
    }

    /**
     * Finds the emoji view inside switchPanel once and caches it; switchPanel must already be set.
     */
    public final View getEmojisView() {
        if (emojisView == null) {
            emojisView = switchPanel.findViewById(R.id.emojisView);
        }
        return emojisView;
    }

    /**
     * Holds the activity through a WeakReference so a queued message does not keep a finished
     * activity in memory; if the activity is gone, the message is dropped.
     */
    public static class ActivityHandler extends Handler {

        public final WeakReference<PublishMomentActivity> activityRef;

        public ActivityHandler(PublishMomentActivity targetActivity) {
            activityRef = new WeakReference<PublishMomentActivity>(targetActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            PublishMomentActivity activity = activityRef.get();
            if (activity != null) {
                // Messages 1 and 2 both hide the loading dialog and show the video-too-big toast.
                if (msg.what == 2) {
                    activity.hideLoading();
                    ToastUtils.show(activity,
                            R.string.video_too_big);
                } else if (msg.what == 1) {
                    activity.hideLoading();
                    ToastUtils.show(activity,
                            R.string.video_too_big);
                }
            }
        }
    }

    /**
     * Registers the result launchers first, because registerForActivityResult must be called
     * before the activity is started. It then reads the entry flags and the posting user, and
     * either launches the camera, launches the picker, or inflates the editor at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerResultLaunchers();
        Intent data = getIntent();
        fromTab = data.getBooleanExtra("is_from_tab", false);
        fromPic = data.getBooleanExtra("is_pic", false);

        custId = data.getStringExtra("cust_id");
        // cust_id may arrive as a String or as a long; a missing long reads as 0, which becomes
        // "".
        if (TextUtils.isEmpty(custId)) {
            custId = "" + getIntent().getLongExtra("cust_id", 0);
            if (custId.equalsIgnoreCase("0")) {
                custId = "";
            }
        }

        custName = data.getStringExtra("cust_name");
        // Without an id from the intent, the current user's id and name are used; a cust_name
        // extra is kept only when an id came with the intent.
        if (TextUtils.isEmpty(custId)) {
            custId = APP.getInstance().getCustId();
            custName = APP.getCurrentActivity.getUserName();
        }
        if (fromTab) {
            // A fresh guid is sent to the camera; handleIntent reads guid from the returned data
            // and makes a new one if it is absent. save_path points the capture at the app's
            // upload directory.
            guid = UUID.randomUUID().toString().toLowerCase();
            Intent intent = new Intent();
            intent.setClass(PublishMomentActivity.this, CameraVideoActivity.class);
            intent.putExtra("save_path", APP.getInstance().getUploadDir().getAbsolutePath());
            intent.putExtra("guid", guid);
            intent.putExtra("is_from_tab", fromTab);

            intent.putExtra("is_shot_pic", true);
            intent.putExtra("is_shot_video", true);
            cameraLauncher.launch(intent);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
            }
        } else if (fromPic) {
            Intent intent = new Intent(this, PhotoActivity.class);
            // CLEAR_TOP together with SINGLE_TOP reuses a picker instance already on top of the
            // stack instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("selected_count", 0);
            intent.putExtra("max_select_count", MAX_IMAGE_COUNT);
            intent.putExtra("is_select_video", true);
            photoLauncher.launch(intent);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
            }
        } else {
            initContentView();
        }
        // Registration is checked first, because EventBus throws when the same subscriber is
        // registered twice.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
    }

    public void registerResultLaunchers() {
        // Both launchers use the plain StartActivityForResult contract; their results arrive in
        // the two handlers below.
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleCameraResult);
        photoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handlePhotoResult);
    }

    /**
     * 拍照结果回调
     */
    private void handleCameraResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }
        if (result.getData() == null) {
            return;
        }
        // Camera data with a gl_arr list is treated as a gallery pick: fromPic is set so
        // handleGalleryResult inflates the editor and clears the flag. Otherwise the data goes
        // through handleIntent like a launching intent.
        ArrayList<PhotoItem> itemList = (ArrayList<PhotoItem>) result.getData().getSerializableExtra("gl_arr");
        if (itemList == null) {
            handleIntent(result.getData());
        } else {
            fromPic = true;
            handleGalleryResult(result.getData());
        }
    }

    /**
     * 图库结果回调
     */
    private void handlePhotoResult(ActivityResult result) {
        // Results other than RESULT_OK, or results without data, are ignored.
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }
        if (result.getData() == null) {
            return;
        }
        handleGalleryResult(result.getData());
    }

    /**
     * Runs on the main thread. A PacketType with minor 143 finishes the activity only while the
     * camera or picker entry is still pending; once the editor is shown, it is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType pack) {
        if (pack == null) {
            return;
        }
        if (pack.minor == 143) {
            if ((fromPic || fromTab)) {
                finish();
                overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
            }
        }
    }

    /**
     * 图库选择完成回调
     */
    public final void handleGalleryResult(Intent data) {
        // A cancel finishes the activity only while the picker was the entry screen; with the
        // editor already open, processing continues to the list handling below.
        final boolean is_cancel = data.getBooleanExtra("is_cancel", false);
        if (is_cancel && fromPic) {
            finish();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
            return;
        }
        if (fromPic) {
            initContentView();
            fromPic = false;
        }
        ArrayList<PhotoItem> itemList = (ArrayList<PhotoItem>) data.getSerializableExtra("gl_arr");
        if (itemList == null) return;

        if (itemList.size() > 0) {
            for (int i = 0, size = itemList.size(); i < size; i++) {
                PhotoItem photoItem = itemList.get(i);
                if (photoItem != null) {
                    if (photoItem.getType() == 2) {
                        //视频过大或不是mp4时不添加
                        if (photoItem.getSize() > 102760448L || !photoItem.getMimeType().equalsIgnoreCase("video/mp4")) {
                            // A video whose size exceeds 102760448 or whose type is not video/mp4
                            // is skipped without being counted. Each rejected video sends its own
                            // message 2 to the handler.
                            handler.sendEmptyMessage(2);
                            continue;
                        } else {
                            this.selectedPhotos.add(photoItem);
                        }
                    } else {
                        //选择的是图片
                        this.selectedPhotos.add(photoItem);
                    }
                    selectedCount++;
                }
            }
            // The grid is redrawn only when the returned list was non-empty.
            refreshPhotoGrid();
        }

    }

    /**
     * Runs on a pool thread. Each photo (type 1) that is not a GIF is compressed to the cache path
     * of its file plus ".jpg", with quality 80 and 1080 bounds. Its path is switched to the copy
     * only when compression succeeds; videos and GIFs keep their paths. The save step is then
     * posted to the main thread.
     */
    public final void processPhotos() {
        if (isActivityDestroyed()) {
            return;
        }
        for (int i = 0; i < selectedPhotos.size(); i++) {
            PhotoItem photoItem = selectedPhotos.get(i);
            if (photoItem != null) {
                String filePath = photoItem.getPath();
                if (photoItem.getType() == 1) {
                    //如果是gif，就不压缩
                    if (ScreenUtils.isGifFile(filePath)) {
                        continue;
                    }
                    String photoPath = CacheManager.getInstance().getCachePath(filePath) + ".jpg";
                    boolean b = ImageUtils.compressImageFile(filePath,
                            photoPath, 80, BIG_IMAGE_SIZE, BIG_IMAGE_SIZE);
                    //判断压缩完成没有，如果压缩完成，就在重置此次uri，
                    if (b) {
                        photoItem.setPath(photoPath);
                    }
                }
            }
        }
        runOnUiThread(this::publishOnUi);
    }

    /**
     * Shows the loading dialog, cancels with interruption any earlier publish task still running,
     * and hands the compression step to APP.threadPool. Publishing continues in publishOnUi.
     */
    public final void startPublish() {
        showLoading(getString(R.string.loading));

        if (publishTask != null && !publishTask.isDone()) {
            publishTask.cancel(true);
        }
        publishTask = APP.threadPool.submit(this::processPhotos);
    }

    /**
     * Runs on the main thread through publishOnUi. The category is 4 for a video, 2 for one or
     * more photos and 1 for text only. For example, three photos give categoryId 2 and three
     * MomentTag entries, each with label and value both set to the file path.
     */
    public final void submitMoment() {
        String content = sendTextEdit.getText().toString();
        MomentsEntity entity = new MomentsEntity();

        if (TextUtils.isEmpty(guid)) {
            guid = UUID.randomUUID().toString().toLowerCase();
        }
        // The guid is the local info_key until the server answers with its own.
        entity.infoKey = guid;
        entity.custName = custName;
        entity.custId = custId;
        entity.content = content;
        entity.creationDate = ScreenUtils.getCurrentTimeSeconds();
        if (TextUtils.isEmpty(momentType)) {
            momentType = "1";
        }
        entity.typeId = TextUtil.toIntOrZero(momentType);
        ArrayList<MomentTag> imgUrls = new ArrayList<>();
        int imgUrlsLength = selectedPhotos.size();
        // Only the first item is checked for a video, the same as in hasVideoSelected. A video
        // moment is published as category 4 with a two-entry file list: the thumbnail first,
        // then the video file.
        if (!(imgUrlsLength == 0) && selectedPhotos.get(0).getType() == 2) {
            PhotoItem video = selectedPhotos.get(0);
            entity.categoryId = 4;
            MomentTag first = new MomentTag();
            first.label = first.value = video.getThumbPath();
            imgUrls.add(first);

            MomentTag last = new MomentTag();
            last.label = last.value = video.getPath();

            imgUrls.add(last);
            entity.files = imgUrls;
            entity.extras = new com.alvotor.json.JsonArray();
            boolean success = false;
            // On this path the loading dialog is hidden before the save; on the photo path it is
            // hidden after the save.
            hideLoading();
            //发布moment
            success = momentPublisher.saveMoment(entity);
            if (success) {
                finishPublish(entity);
            } else {
                publishText.setEnabled(true);
            }
            return;
        }
        for (int i = 0; i < imgUrlsLength; i++) {
            PhotoItem item = selectedPhotos.get(i);
            MomentTag tag = new MomentTag();
            tag.label = tag.value = item.getPath();
            imgUrls.add(tag);
        }
        entity.categoryId = imgUrlsLength > 0 ? 2 : 1;
        entity.files = imgUrls;
        entity.extras = new com.alvotor.json.JsonArray();
        boolean success = false;
        //发布moment
        success = momentPublisher.saveMoment(entity);
        hideLoading();
        if (success) {
            finishPublish(entity);
        } else {
            publishText.setEnabled(true);
        }
    }

    /**
     * Posts the new moment as a KIND_PUBLISHED MomentsRecord on EventBus. It opens the moments
     * list only if no FriendsMomentsActivity is in APP's activity list, then closes the editor.
     */
    public final void finishPublish(MomentsEntity entity) {
        org.greenrobot.eventbus.EventBus.getDefault().post(new MomentsRecord(MomentsRecord.KIND_PUBLISHED, entity));

        int size = APP.getInstance().activities.size();
        boolean found = false;
        for (int i = 0; i < size; i++) {
            if (APP.getInstance().activities.get(i) instanceof FriendsMomentsActivity) {
                found = true;
                break;
            }
        }
        if (!found) {
            Intent it = new Intent(this, FriendsMomentsActivity.class);
            startActivity(it);
        }
        finish();
    }

    /**
     * Fades emoji cells near the delete button. A cell whose right edge is more than 20 px left of
     * the button stays opaque. Otherwise the gap from the cell's bottom to the button's top sets
     * alpha at 0.05 per pixel: with the button top at 1500, a bottom at 1490 gives 0.5 and a
     * bottom at 1480 or above gives 1. A bottom past 1500 hides the cell.
     */
    public final void updateEmojiAlpha(View itemView, int[] deleteEmojiRVLocation) {
        int[] emojiLocationOnScreen = new int[2];
        itemView.getLocationOnScreen(emojiLocationOnScreen);
        if (emojiLocationOnScreen[0] + itemView.getWidth() < deleteEmojiRVLocation[0] - 20) {
            //emoji在删除按钮左侧
            itemView.setAlpha(1);
            itemView.setVisibility(View.VISIBLE);
        } else {
            //emoji在删除按钮上方
            int yIntersection = deleteEmojiRVLocation[1] - (emojiLocationOnScreen[1] + itemView.getHeight());//交叉区域的高度，交叉区域负数即没有相交
            if (yIntersection < 0) {
                //没有交叉
                itemView.setVisibility(View.INVISIBLE);
            } else {
                float alpha = 0.05f * yIntersection;
                itemView.setAlpha(alpha >= 1 ? 1 : alpha);
                itemView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Lays out the slots for the current selection. One item fills the width at its own aspect
     * ratio, and two or more become square half-width cells. Unused slots collapse to zero size,
     * and the select button is hidden at nine items or when item 0 is a video.
     */
    public final void refreshPhotoGrid() {
        int imageCount = selectedPhotos.size();
        int[] imageWH = new int[2];
        updateSendButton();

        if (imageCount == 1) {
            PhotoItem item = null;
            String path = "";
            // Example: a 1080 px screen at 3x density makes 20 dp equal 60 px, so gridWidth is
            // 1020. A 4000x3000 photo has ratio 1.333, giving a height of 765, which is capped at
            // the screen height.
            int gridWidth = APP.getInstance().getScreenWidth() - ScreenUtils.dpToPx(20);
            int imgWidth = 0;
            int imgHeight = 0;
            int gridHeight = 0;
            item = selectedPhotos.get(0);
            if (item.getType() == 2) {//是视频
                path = item.getThumbPath();
                videoPlayImage.setVisibility(View.VISIBLE);
                imageWH = ScreenUtils.getImageSize(path);
            } else {//图片
                videoPlayImage.setVisibility(View.GONE);
                path = item.getPath();
                // Decodes only the bounds, so no bitmap is allocated. EXIF rotations of 90 or 270
                // swap the width and height.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                int degree;

                degree = ImageUtils.getExifRotation(path);
                if (degree == 90 || degree == 270) {
                    imageWH[1] = options.outWidth;
                    imageWH[0] = options.outHeight;
                } else {
                    imageWH[0] = options.outWidth;
                    imageWH[1] = options.outHeight;
                }

                // An unreadable image hides slot 0 and returns at once, before the unused slots
                // are collapsed and the select button is updated.
                if (options.outHeight == 0 || options.outWidth == 0) {
                    photoLayouts[0].setVisibility(View.GONE);
                    return;
                }
            }
            imgWidth = imageWH[0];
            imgHeight = imageWH[1];

            if (imgWidth > 0 && imgHeight > 0) {
                float whRatio = (imgWidth * 1.0f) / imgHeight;
                gridHeight = (int) (gridWidth / whRatio);
                if (gridHeight > APP.getInstance().getScreenHeight()) {
                    gridHeight = APP.getInstance().getScreenHeight();
                }
            } else {
                // With no usable size, height 0 makes the slot wrap its content and loadUrlSized
                // receives 0 as the height.
                gridHeight = 0;
            }

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) photoLayouts[0].getLayoutParams();
            layoutParams.height = gridHeight > 0 ? gridHeight : LinearLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.width = gridWidth;
            photoLayouts[0].setLayoutParams(layoutParams);
            photoLayouts[0].setVisibility(View.VISIBLE);
            photoViews[0].loadUrlSized(path, gridWidth, gridHeight);
        } else {
            //多张图片时按两列设置大小
            int screenWidth = (APP.getInstance().getScreenWidth() - ScreenUtils.dpToPx(20)) / 2;
            for (int i = 0; i < imageCount; i++) {
                if (i >= photoLayouts.length) {
                    break;
                }
                PhotoItem item = selectedPhotos.get(i);
                String filePath = "";
                if (item.getType() == 2) {
                    videoPlayImage.setVisibility(View.VISIBLE);
                    filePath = item.getThumbPath();
                } else {
                    videoPlayImage.setVisibility(View.GONE);
                    filePath = item.getPath();
                }
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) photoLayouts[i].getLayoutParams();
                layoutParams.height = screenWidth;
                layoutParams.width = screenWidth;
                photoLayouts[i].setVisibility(View.VISIBLE);
                photoLayouts[i].setLayoutParams(layoutParams);
                photoViews[i].loadUrlSized(filePath, screenWidth, screenWidth);
            }
        }

        if (imageCount == 0) {
            videoPlayImage.setVisibility(View.GONE);
        }
        // Slots from imageCount up to the tenth are zero-sized and hidden, so the slot of a
        // removed item disappears.
        for (int i = imageCount, n = photoLayouts.length; i < n; i++) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) photoLayouts[i].getLayoutParams();
            layoutParams.height = 0;
            layoutParams.width = 0;
            photoLayouts[i].setLayoutParams(layoutParams);
            photoLayouts[i].setVisibility(View.GONE);
        }
        if (selectedPhotos.size() == MAX_IMAGE_COUNT || hasVideoSelected()) {
            selectImgButton.setVisibility(View.GONE);
        } else {
            selectImgButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps the publish button between the gray and the active drawable depending on whether any
     * item or text exists. The Integer tag records the current state (0 gray, 1 active) so the
     * drawable is replaced only on a change. Unlike the click handler, it counts whitespace-only
     * text as content, and it changes only the look, not the enabled state.
     */
    public final void updateSendButton() {
        int tag = ((Integer) publishText.getTag()).intValue();
        if (selectedPhotos.size() == 0
                && sendTextEdit.getText().length() == 0) {
            if (tag == 0) {
                return;
            }
            publishText.setTag(0);
            publishText.setBackground(ContextCompat.getDrawable(this, R.drawable.botton_login_shape_bg_gray));
        } else {
            if (tag == 1) {
                return;
            }
            publishText.setTag(1);
            publishText.setBackground(ContextCompat.getDrawable(this, R.drawable.button_login_bg));
        }
    }

    /**
     * SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which hideSoftInput does
     * before leaving or publishing.
     */
    private void showSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(sendTextEdit, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Unregisters from EventBus and interrupts a compression task that is still running. A task
     * that has already finished is covered by the destroyed check in publishOnUi.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        if (publishTask != null && !publishTask.isDone()) {
            publishTask.cancel(true);
        }
    }

    /**
     * Removes the item whose slot index is stored in the tapped button's tag. Because slot i shows
     * item i, later items shift down one slot when the grid is redrawn.
     */
    public View.OnClickListener deleteListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int index = ((Integer) view.getTag()).intValue();
            selectedPhotos.remove(index);
            selectedCount--;
            refreshPhotoGrid();
        }
    };
}
