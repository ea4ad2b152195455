/*
 * Shows a pop-up reply box for one moment, which is read from the launching Intent; the activity
 * closes at once if that moment is missing. The text field is capped at maxLength characters. An
 * emoji grid panel switches with the soft keyboard through the KPSwitch utilities, and
 * panelLayout's tag records the state: 1 while the emoji panel is up, 0 otherwise. One optional
 * picture is picked through PhotoActivity and re-saved as a JPEG. Send passes the text and the
 * moment's fields to APP.replyMoment, then finishes. onCreate must register the photo launcher and
 * run initViews before the KPSwitch listeners are attached, because those listeners use views that
 * initViews looks up.
 */
package com.zendatec.sweetalk.moments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ImageUtils;
import app.util.FileUtils2;
import app.util.TextUtil;

import app.emoji.Emoji;
import app.emoji.EmojiAdapter;
import app.emoji.EmojiListener;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import cn.dreamtobe.kpswitch.widget.KPSwitchFSPanelLinearLayout;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.photo.PhotoActivity;
import com.zendatec.sweetalk.photo.PhotoItem;
import com.zendatec.sweetalk.widget.EmojisEditText;

import androidx.core.graphics.Insets;

import java.io.File;
import java.util.ArrayList;

import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;
import cn.dreamtobe.kpswitch.util.KeyboardUtil;

public class PopReplyActivity extends BaseActivity {
    /**
     * Set by registerPhotoLauncher during onCreate, because AndroidX only allows
     * registerForActivityResult before the activity is started.
     */
    public ActivityResultLauncher<Intent> photoPickerLauncher;
    /**
     * Path of the re-encoded JPEG, or null when there is no picture. onPhotoResult sets it, the
     * delete button clears it, and the send check reads it.
     */
    public String picturePath;
    public View deleteEmojiView;
    public View pictureLayout;
    public View rootLayout;
    /**
     * Created in initEmojiRecyclerView on the first emoji-panel switch, and null until then;
     * updateVisibleEmojis is only reached after that.
     */
    public GridLayoutManager emojiLayoutManager;
    public ASWImageView deletePictureView;
    public MaskImageView pictureView;
    public Handler handler;
    public View contentLayout;
    public EmojisEditText editText;
    // 添加表情RecyclerView相关变量
    public EmojiAdapter emojiAdapter;
    public RecyclerView emojiRecyclerView;
    public KPSwitchFSPanelLinearLayout panelLayout;
    public View replyContainer;
    public ASWImageView emojiButton;
    public ASWImageView pictureButton;
    /**
     * The sequence most recently passed to onTextChanged whose length was within maxLength;
     * afterTextChanged compares its length against the limit.
     */
    public CharSequence lastText;
    public int maxLength;
    public ASWButton sendButton;
    /**
     * Unpacked from the "data" bundle in onCreate; the activity finishes before any view is set up
     * when it is null, so the click handlers can dereference it.
     */
    public MomentsEntity moment;
    public String sourceCustId;
    public String parentKey;
    public String sourceKey;
    public String hint;
    public String infoKey;
    public String momentId;
    public View emojisView;
    public long custId;
    public String custName;

    /**
     * The Handler binds to the Looper of the constructing thread, and maxLength is fixed here at
     * 140 characters.
     */
    public PopReplyActivity() {
        this.handler = new Handler();
        this.maxLength = 140;
    }

    /**
     * Looks up the input row and wires its listeners. It also finds panelLayout and sets its tag
     * to 0, which onCreate relies on when it attaches KPSwitch afterwards.
     */
    public final void initInputViews() {
        this.deletePictureView = (ASWImageView)this.findViewById(R.id.deletePicIV);
        this.pictureLayout = this.findViewById(R.id.picRL);

        this.pictureView = (MaskImageView)this.findViewById(R.id.picIV);

        this.pictureButton = (ASWImageView)this.findViewById(R.id.picBtn);
        this.emojiButton = (ASWImageView)this.findViewById(R.id.emojiBtn);

        this.editText = (EmojisEditText)this.findViewById(R.id.editText);
        this.sendButton = (ASWButton)this.findViewById(R.id.send_btn);

        this.deletePictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the preview and drops the path, so the send check then treats the reply
                // as text-only.
                PopReplyActivity.this.pictureView.showPlaceholder();
                PopReplyActivity.this.pictureView.clearBitmapRef();
                PopReplyActivity.this.picturePath = null;
                PopReplyActivity.this.pictureLayout.setVisibility(View.GONE);
            }
        });
        this.pictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the emoji panel and keyboard before the picker activity opens.
                PopReplyActivity.this.hidePanelAndKeyboard();
                Intent intent = new Intent(PopReplyActivity.this, PhotoActivity.class);
                // The picker is limited to one photo; onPhotoResult reads only the first item
                // anyway.
                intent.putExtra("max_select_count", 1);
                photoPickerLauncher.launch(intent);
                // overridePendingTransition is only called below API 34; from API 34 on, onCreate
                // sets this activity's transitions through overrideActivityTransition.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    PopReplyActivity.this.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
            }
        });
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editText.getText().toString();
                // Sending is skipped only when the trimmed text is empty and there is no non-empty
                // picture file. For example, "   " with no picture returns here, while "   " with
                // a saved picture goes on.
                if(TextUtils.isEmpty(text.trim()) && (TextUtils.isEmpty(picturePath) || !FileUtils2.isNonEmptyFile(picturePath))) {
                    return;
                }
                // Marks the panel as closed so the back-key check in dispatchKeyEvent sees tag 0.
                PopReplyActivity.this.panelLayout.setTag(Integer.valueOf(0));

                PopReplyActivity.this.hidePanelAndKeyboard();

                // Disabling the button keeps a second tap from sending again before finish runs.
                PopReplyActivity.this.sendButton.setEnabled(false);

                // relayTo stays empty unless the moment is category 2 or 4 and has at least one
                // file.
                String relayTo = "";

                // Only moment categories 2 and 4 pass an image URL, and only the first image's.
                if((PopReplyActivity.this.moment.categoryId == 2 || PopReplyActivity.this.moment.categoryId == 4) && PopReplyActivity.this.moment.files.size() > 0) {
                    relayTo = PopReplyActivity.this.moment.files.get(0).label;
                }

                // The author's id is passed as an int. Non-numeric ids become 0.
                APP.getInstance().replyMoment(TextUtil.toIntOrZero(PopReplyActivity.this.moment.custId), PopReplyActivity.this.moment.custName, text, PopReplyActivity.this.moment.infoKey, PopReplyActivity.this.moment.content, relayTo, PopReplyActivity.this.moment.categoryId);

                // The reply has already been handed to APP, so the activity simply closes without
                // setting a result.
                onBackAction();
            }
        });

        this.panelLayout = (KPSwitchFSPanelLinearLayout)this.findViewById(R.id.switchPanelLinearLayout);
        // Tag 0 means keyboard or nothing is shown and 1 means the emoji panel is up;
        // onClickSwitch, send and onPhotoResult update it.
        this.panelLayout.setTag(Integer.valueOf(0));

        this.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Cuts oversized text down to maxLength, e.g. 150 pasted characters become the
                // first 140 with the cursor at the end. The setText call re-enters this watcher
                // with 140 characters, which passes this check.
                if (editable.length() > PopReplyActivity.this.maxLength) {
                    editText.setText(editable.toString().substring(0, PopReplyActivity.this.maxLength));
                    Editable newable = editText.getText();
                    editText.setSelection(newable.length());
                    return;
                }
                // Second guard. When lastText is longer than maxLength, it removes the character
                // before the selection and restores the cursor to selStart. An out-of-range
                // delete, such as selStart 0 giving index -1, throws and is ignored.
                int selStart = editText.getSelectionStart();
                int selEnd = editText.getSelectionEnd();
                if( lastText.length() > maxLength ){
                    try{
                        editable.delete(selStart - 1, selEnd);
                        editText.setText(editable);
                        editText.setSelection(selStart);
                    }catch(Exception ex){
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Over-limit sequences are not recorded, so lastText keeps the earlier value.
                if(sequence.length() > maxLength){
                    return;
                }
                lastText = sequence;
            }
        });
    }

    /**
     * Pads the root view by the system-bar insets so content stays clear of the status and
     * navigation bars. The insets are returned as they came, so child views still receive them.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets inset = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(inset.left, inset.top, inset.right, inset.bottom);
        return insets;
    }

    /**
     * Fades an emoji cell as it nears the delete button, whose top-left screen position is in pos.
     * A cell whose right edge ends more than 20px left of the button stays fully opaque. Otherwise
     * the gap between the cell's bottom and the button's top sets the alpha: below the top gives
     * invisible, 10px gives 0.5, and 20px or more gives 1.
     */
    private void updateEmojiAlpha(View view, int[] pos) {
        int[] selectPos = new int[2];
        view.getLocationOnScreen(selectPos);
        int selectRight = selectPos[0] + view.getWidth();
        if(selectRight < pos[0] - 20){
            view.setAlpha(1);
            view.setVisibility(View.VISIBLE);
            return;
        }
        int selectTop = selectPos[1] + view.getHeight();
        //对比y坐标值
        if(pos[1]-selectTop<0){
            view.setVisibility(View.INVISIBLE);
        }else{
            float d = (pos[1] - selectTop)*0.05f;
            if(d >= 1){
                d = 1;
            }
            view.setAlpha(d);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the keyboard for editText through KPSwitchConflictUtil, which also manages
     * panelLayout.
     */
    public final void showKeyboard() {
        KPSwitchConflictUtil.showKeyboard(this.panelLayout, this.editText);
    }

    /**
     * Backspace behaviour. If the character before the cursor is "]" and a "[" plus the emoji text
     * lies after the last "] ", the whole bracketed token is removed; otherwise one character
     * goes. Example with emoji "": "hi [ab]" with the cursor at 7 becomes "hi " with the cursor at
     * 3. "abc" with the cursor at 3 becomes "ab". Nothing happens for empty text or a cursor at 0.
     */
    private void deleteEmoji(String emoji) {
        if (this.editText != null) {
            int startIndex = this.editText.getSelectionStart();

            // 把要替换的文字与被要替换的文字之前的文字拆分开，去除！
            String allString = this.editText.getText().toString();
            if(!TextUtils.isEmpty(allString) && startIndex != 0) {
                String preContent = allString.substring(0, startIndex);
                String followContent = allString.substring(startIndex, allString.length());
                String selectEmojiContent = allString.substring(startIndex - 1, startIndex);
                int lastStartEmojiSymbol = preContent.lastIndexOf("["+emoji);
                // The search excludes preContent's final character, so it finds the end of an
                // earlier token rather than the "]" just before the cursor.
                int lastEndEmojiSymbol = preContent.substring(0, preContent.length() - 1).lastIndexOf("] ");

                // One character is removed if the cursor does not follow "]", if no token opening
                // is found, or if the opening lies before the previous token's end.
                if(!"]".equals(selectEmojiContent) || lastStartEmojiSymbol <= lastEndEmojiSymbol || lastStartEmojiSymbol == -1) {
                    this.editText.setText(preContent.substring(0, startIndex - 1) + followContent);

                    Editable avalible = this.editText.getText();
                    if (avalible != null) {
                        Selection.setSelection(avalible, startIndex - 1);
                    }
                }else{
                    this.editText.setText(preContent.substring(0, lastStartEmojiSymbol) + followContent);

                    Editable avalible = this.editText.getText();
                    if (avalible != null) {
                        Selection.setSelection(avalible, lastStartEmojiSymbol);
                    }
                }
            }
        }
    }

    /**
     * selIndex is last minus first visible position. With positions 8 to 31 visible, layout
     * children 0 through 23 are refreshed against the delete button's current screen position.
     */
    private void updateVisibleEmojis() {
        int selIndex = this.emojiLayoutManager.findLastVisibleItemPosition() - this.emojiLayoutManager.findFirstVisibleItemPosition();
        int[] pos = new int[2];
        this.deleteEmojiView.getLocationOnScreen(pos);
        for (int i = 0; i <= selIndex; i++) {
            View view = this.emojiLayoutManager.getChildAt(i);
            if (view != null) {
                this.updateEmojiAlpha(view, pos);
            }
        }
    }

    /**
     * Finishes with no animation; below API 34 this goes through overridePendingTransition, and
     * from API 34 onCreate's overrides apply.
     */
    @Override
    public void onBackAction() {
        this.finish();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            PopReplyActivity.this.overridePendingTransition(0, 0);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On back release, the box closes at once only when the text is blank and the tag is 0.
        // Any other case, including a missing or non-Integer tag, falls through to the default
        // dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            String content = editText != null ? editText.getText().toString().trim() : "";
            if (TextUtils.isEmpty(content)
                    && panelLayout != null && panelLayout.getTag() instanceof Integer
                    && (Integer) panelLayout.getTag() == 0) {
                onBackAction();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * A tap on contentLayout closes the box. Setting a do-nothing listener on replyContainer makes
     * it clickable, so taps on it are consumed there. initInputViews runs last.
     */
    public final void initViews() {
        this.contentLayout = this.findViewById(R.id.contentLL);

        this.deleteEmojiView = this.findViewById(R.id.deleteEmojiLL);
        this.deleteEmojiView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing "" makes any "[" count as the start of a token in deleteEmoji.
                PopReplyActivity.this.deleteEmoji("");
            }
        });
        this.replyContainer = this.findViewById(R.id.replyContainerLL);
        this.replyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        this.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackAction();
            }
        });

        initInputViews();
    }

    /**
     * Must run before the activity reaches STARTED; onCreate calls it before any view setup.
     */
    public void registerPhotoLauncher() {
        photoPickerLauncher = registerForActivityResult(new StartActivityForResult(), result -> onPhotoResult(result));
    }

    /**
     * A cancelled pick does nothing. A missing data Intent or list resets the tag and reshows the
     * keyboard. For a non-empty list, the first photo is decoded through ImageUtils and re-saved
     * as a JPEG in the app image dir, named by the MD5 of the source path plus the bitmap size,
     * e.g. "<md5>_1080x720.jpg". The same source at the same size always maps to the same file. An
     * empty list changes nothing.
     */
    private void onPhotoResult(final ActivityResult result) {
        if(result.getResultCode() != Activity.RESULT_OK){
            return;
        }

        Intent data = result.getData();
        if(data == null) {
            this.panelLayout.setTag(Integer.valueOf(0));
            this.showKeyboard();
            return;
        }

        // "gl_arr" is the extra under which PhotoActivity returns its selection; the cast is
        // unchecked.
        ArrayList<PhotoItem> selected = (ArrayList<PhotoItem>)data.getSerializableExtra("gl_arr");
        if(selected == null){
            this.panelLayout.setTag(Integer.valueOf(0));
            this.showKeyboard();
            return;
        }
        if(selected.size() > 0) {
            this.picturePath = selected.get(0).getPath();
            Bitmap bmp = ImageUtils.loadBitmapWithQuality(this.picturePath, 80, 1080, 1080);
            if(bmp != null && !bmp.isRecycled()) {
                int oldWidth = bmp.getWidth();
                int oldHeight = bmp.getHeight();
                String newPath = new File(APP.getInstance().getImageDir(), TextUtil.md5(this.picturePath) + "_" + oldWidth + "x" + oldHeight + ".jpg").getAbsolutePath();

                boolean saveResult = ImageUtils.saveBitmapAsJpeg(bmp, newPath);

                // From here on only the saved file is used, so the preview loads from newPath and
                // the bitmap can be recycled.
                if(!bmp.isRecycled()){
                    bmp.recycle();
                }

                // picturePath briefly held the source path; a failed save clears it, so the send
                // check finds no picture.
                if(saveResult == false){
                    this.picturePath = null;
                } else {
                    this.picturePath = newPath;
                    this.pictureView.loadUrlSimple(newPath);
                    this.pictureLayout.setVisibility(View.VISIBLE);

                    this.panelLayout.setTag(Integer.valueOf(0));
                    this.showKeyboard();
                }
            } else {
                // A failed or recycled decode also clears the path, and the preview stays as it
                // was.
                this.picturePath = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 34 and later, codes 0 and 1 are Activity's open and close transition types, and
        // both are set to no animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            this.overrideActivityTransition(0, 0, 0);
            this.overrideActivityTransition(1, 0, 0);
        }
        this.setContentView(R.layout.activity_pop_reply);

        this.rootLayout = this.findViewById(R.id.rootRL);

        ViewCompat.setOnApplyWindowInsetsListener(this.rootLayout, (v, insets) -> applyWindowInsets(v, insets));

        registerPhotoLauncher();

        this.infoKey = this.getIntent().getStringExtra("info_key");
        this.sourceCustId = this.getIntent().getStringExtra("source_cust_id");
        this.parentKey = this.getIntent().getStringExtra("parent_key");
        this.sourceKey = this.getIntent().getStringExtra("source_key");
        this.hint = this.getIntent().getStringExtra("hint");
        // Without a "cust_id" extra, the app's current customer id is parsed as a long.
        this.custId = this.getIntent().getLongExtra("cust_id", TextUtil.toLongOrZero(APP.getInstance().getCustId()));
        this.custName = this.getIntent().getStringExtra("cust_name");

        if(TextUtils.isEmpty(this.custName)) {
            this.custName = APP.getCurrentActivity.getUserName();
        }

        // The moment sits under key "data" inside a bundle that is itself stored under "data".
        Bundle bundle = this.getIntent().getBundleExtra("data");
        if(bundle != null) {
            this.moment = (MomentsEntity)bundle.getParcelable("data");
        }

        // Returning here skips initViews, so no listeners are wired for a finishing activity.
        if(this.moment == null) {
            this.onBackAction();
            return;
        }

        // With no parent_key, momentId comes from moment.infoId and the source fields are blanked;
        // otherwise the Intent values stay and momentId remains null.
        if(this.moment != null) {
            this.infoKey = this.moment.infoKey;
            if(TextUtils.isEmpty(this.parentKey)) {
                this.momentId = this.moment.infoId;
                this.sourceCustId = "";
                this.parentKey = "";
                this.sourceKey = "";
            }
        } else {
            this.momentId = "";
        }

        // Normalises null extras to "" so later string use needs no null checks.
        if(TextUtils.isEmpty(this.sourceCustId)) {
            this.sourceCustId = "";
        }
        if (TextUtils.isEmpty(this.parentKey)) {
            this.parentKey = "";
        }
        if (TextUtils.isEmpty(this.sourceKey)) {
            this.sourceKey = "";
        }
        if (TextUtils.isEmpty(this.hint)) {
            this.hint = "";
        }

        // Must run before the KPSwitch attach calls below, which need panelLayout, editText and
        // emojiButton.
        this.initViews();

        KeyboardUtil.attach(this, this.panelLayout, new KeyboardUtil.OnKeyboardShowingListener() {
            @Override
            public void onKeyboardShowing(boolean isVisible) {
                // Moves focus to the text field whenever the keyboard appears.
                if(isVisible){
                    PopReplyActivity.this.editText.requestFocus();
                }
            }
        });

        // emojiButton toggles the emojis sub-panel. When the callback reports true, the tag
        // becomes 1 and the emoji grid is built or refreshed; when false, editText takes focus and
        // the tag returns to 0.
        KPSwitchConflictUtil.attach(this.panelLayout, this.editText, new KPSwitchConflictUtil.SwitchClickListener() {
            @Override
            public void onClickSwitch(View focusView, boolean isFocus) {
                if(isFocus){
                    PopReplyActivity.this.panelLayout.setTag(Integer.valueOf(1));
                    // 本页面点击按钮调用表情切换时,切换RecycleView刷新;
                    PopReplyActivity.this.initEmojiRecyclerView();
                } else{
                    PopReplyActivity.this.editText.requestFocus();
                    PopReplyActivity.this.panelLayout.setTag(Integer.valueOf(0));
                }
            }
        }, new KPSwitchConflictUtil.SubPanelAndTrigger(this.getEmojisView(), this.emojiButton));

        // A one-shot listener that removes itself first. After the first layout it sets the hint
        // with a colon, e.g. "abc" shows as "abc:", then opens the keyboard.
        replyContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                PopReplyActivity.this.replyContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if(!TextUtils.isEmpty(PopReplyActivity.this.hint)){
                    PopReplyActivity.this.editText.setHint(PopReplyActivity.this.hint+":");
                } else {
                    PopReplyActivity.this.editText.setHint("");
                }
                PopReplyActivity.this.showKeyboard();
            }
        });
    }

    /**
     * Cached lookup inside panelLayout; the first call happens while onCreate attaches KPSwitch.
     */
    private View getEmojisView() {
        if (this.emojisView == null) {
            this.emojisView = this.panelLayout.findViewById(R.id.emojisView);
        }
        return this.emojisView;
    }

    private void hidePanelAndKeyboard() {
        KPSwitchConflictUtil.hidePanelAndKeyboard(this.panelLayout);
    }

    // RecyclerView 初始化
    private void initEmojiRecyclerView() {
        // The first call builds the grid: an 8-column layout, fading of cells as they attach, and
        // an adapter that inserts or deletes emoji text. Later calls only schedule one refresh
        // after the next layout.
        if (this.emojiRecyclerView == null) {
            this.emojiRecyclerView = (RecyclerView) this.findViewById(R.id.emojiRV);
            // 监听子view进入屏幕的状态
            emojiRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(@NonNull View view) {
                    int[] pos = new int[2];
                    PopReplyActivity.this.deleteEmojiView.getLocationOnScreen(pos);
                    updateEmojiAlpha(view, pos);
                }

                @Override
                public void onChildViewDetachedFromWindow(@NonNull View view) {
                }
            });
            this.emojiLayoutManager = new GridLayoutManager(this, 8);
            this.emojiRecyclerView.setLayoutManager(this.emojiLayoutManager);

            EmojiAdapter adapter = this.emojiAdapter = new EmojiAdapter(this, new EmojiListener() {
                @Override
                public void onEmojiSelected(Emoji emoji) {
                    // Emojis with empty text are ignored.
                    if (TextUtils.isEmpty(emoji.text)) {
                        return;
                    }
                    // Inserts at the cursor, e.g. "ab" with the cursor at 1 plus "[x]" gives
                    // "a[x]b" and the cursor at 4. If the cursor plus the emoji passes maxLength
                    // (138 + 4 > 140), the watcher has truncated the text, so the cursor goes to
                    // the end; selection errors are swallowed.
                    int selectionStart = editText.getSelectionStart();
                    String content = editText.getText().toString();

                    String preContent = content.substring(0, selectionStart);
                    String followContent = content.substring(selectionStart);
                    String pickedEmoji = emoji.text;

                    // 在光标的位置插入指定的文字
                    editText.setText(preContent+pickedEmoji + followContent);

                    // 重新设置EditText光标的位置
                    try {
                        // 判定是否超过长度
                        if(pickedEmoji.length() + selectionStart > maxLength){
                            // 光标置后
                            editText.setSelection(editText.getText().length());
                        } else {
                            editText.setSelection(selectionStart + pickedEmoji.length());
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onEmojiPicked(Emoji emoji) {
                    // Deletes using this emoji's text, so deleteEmoji only treats a "[" followed
                    // by that text as a token start.
                    PopReplyActivity.this.deleteEmoji(emoji.text);
                }
            });

            this.emojiRecyclerView.setAdapter(adapter);

            // Waits for the first layout so the cells have screen positions. It then adds the
            // scroll listener, so every later scroll re-fades the visible cells.
            this.emojiRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    PopReplyActivity.this.emojiRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    PopReplyActivity.this.updateVisibleEmojis();
                    // 首次布局后加入滑动监听
                    PopReplyActivity.this.emojiRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                        }

                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            PopReplyActivity.this.updateVisibleEmojis();
                        }
                    });
                }
            });

        } else {
            // The recycler already exists, so only one refresh runs after the panel is laid out
            // again.
            this.emojiRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    PopReplyActivity.this.emojiRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    PopReplyActivity.this.updateVisibleEmojis();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any queued callbacks or messages on the handler so none run after destroy.
        if(this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
    }
}
