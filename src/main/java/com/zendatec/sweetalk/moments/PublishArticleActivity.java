/*
 * Lets the user compose an article moment as a title plus an ordered list of text and picture
 * blocks. The article can be saved as a JSON draft or published to the local moments store. Block
 * edits arrive three ways: menu sheet choices come as PacketType events and are relayed through
 * ActivityHandler, the text editor screen posts StringEvent results, and the photo picker returns
 * through onActivityResult. All three place the new block using the shared currentBlock and
 * insertBeforeCurrent pair, then hand the list to the adapter. The draft file is written on each
 * save click, every minute and on exit, reloaded on start, and deleted after a successful publish.
 */
package com.zendatec.sweetalk.moments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.photo.PhotoActivity;
import com.zendatec.sweetalk.photo.PhotoItem;

import app.util.ImageUtils;
import app.util.ScreenUtils;
import app.util.TextUtil;
import moment.ArticleAdapter;
import moment.ArticleBlock;
import app.valrara.MomentTag;
import app.db.ChatDao;
import com.alvotor.json.JsonBuilder;
import com.alvotor.json.JsonArray;
import toast.ToastUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import menu.MenuSheet;
import userprofile.PacketType;
import userprofile.MomentsRecord;
import userprofile.StringEvent;
import app.popup.DialogBuilder;
import app.util.FileUtils2;
import cache.CacheManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class PublishArticleActivity extends SlideActivity {

    /**
     * Runs menu choices on the main looper and holds the activity only weakly, so a delayed
     * message that arrives after the activity is collected is dropped.
     */
    public static class ActivityHandler extends Handler {
        private final WeakReference<PublishArticleActivity> activityRef;

        public ActivityHandler(PublishArticleActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PublishArticleActivity ac = activityRef.get();
            if (ac != null) {
                if (msg.what >= 100) {
                    // add-menu selections arrive offset by 100
                    int index = msg.what - 100;
                    // Add-menu index 0 opens the picker for up to nine pictures; the result comes
                    // back in onActivityResult under request code 4 and is placed by the current
                    // insertion mode.
                    if (index == 0) {
                        Intent intent = new Intent(ac, PhotoActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("selected_count", 0);
                        intent.putExtra("max_select_count", 9);
                        intent.putExtra("is_select_video", false);
                        ac.startActivityForResult(intent, 4);
                        ac.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                    } else if (index == 1) {
                        // No content is passed, so the editor starts empty and its code-14 result
                        // becomes a new paragraph through stringEventBus.
                        Intent intent = new Intent(ac, PublishArticleTextActivity.class);
                        intent.putExtra("title", ac.getResources().getString(R.string.last_text_message));
                        intent.putExtra("code", 14);
                        ac.startActivity(intent);
                    }
                } else {
                    // Item-menu indices follow showItemMenu's order: a text block has edit 0, copy
                    // 1, delete 2, and a picture has replace 0, delete 1; isPicSelected picks
                    // which mapping applies.
                    if (!ac.isPicSelected) {
                        //文字消息弹出菜单处理
                        if (msg.what == 0) {
                            //编辑文字
                            Intent intent = new Intent(ac, PublishArticleTextActivity.class);
                            intent.putExtra("title", ac.getResources().getString(R.string.last_text_message));
                            // The block may have been removed or replaced since the menu opened,
                            // so it prefills only while it is still in the list; a changed result
                            // then replaces it in place, and an unchanged one posts nothing.
                            if (ac.currentBlock != null && ac.blocks.contains(ac.currentBlock)) {
                                intent.putExtra("content", ac.currentBlock.content);
                            }
                            intent.putExtra("code", 14);
                            ac.startActivity(intent);
                        } else if (msg.what == 1) {
                            //复制文字
                            if (ac.currentBlock != null && ac.blocks.contains(ac.currentBlock) && !TextUtils.isEmpty(ac.currentBlock.content)) {
                                TextUtil.copyToClipboard(ac, ac.currentBlock.content);
                                ToastUtils.showSuccess(ac, R.string.copy_success);
                            }
                        } else if (msg.what == 2) {
                            //删除文字
                            if (ac.currentBlock != null && ac.blocks.contains(ac.currentBlock)) {
                                ac.blocks.remove(ac.currentBlock);
                                ac.refreshAdapter();
                            }
                        }
                    } else {
                        //图片弹出菜单处理
                        if (msg.what == 0) {
                            //替换图片
                            Intent intent = new Intent(ac, PhotoActivity.class);
                            // Replacing with several picks: the first picture takes the block's
                            // place, and because the block is then gone from the list, the
                            // remaining picks are appended at the end.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("selected_count", 0);
                            intent.putExtra("max_select_count", 9);
                            intent.putExtra("is_select_video", false);
                            ac.startActivityForResult(intent, 4);
                            ac.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                        } else if (msg.what == 1) {
                            //删除图片
                            if (ac.currentBlock != null && ac.blocks.contains(ac.currentBlock)) {
                                ac.blocks.remove(ac.currentBlock);
                                ac.refreshAdapter();
                            }
                        }
                    }
                }
            }
        }
    }

    private RecyclerView recyclerView;
    private ASWLinearLayoutManager layoutManager;
    private ArticleAdapter adapter;
    private final ActivityHandler messageHandler;
    private boolean isPicSelected;
    /**
     * Together with insertBeforeCurrent, decides where the next text or picture lands: before this
     * block when insertBeforeCurrent is true, in its place while it is still in blocks, and
     * otherwise at the end.
     */
    private ArticleBlock currentBlock;
    private final int maxItemCount = 4;
    /**
     * The same instance is handed to the adapter, so title changes made here show after
     * notifyDataSetChanged.
     */
    private MomentsEntity momentsEntity = new MomentsEntity();

    // 是否 新增内容
    private boolean insertBeforeCurrent = false;

    private ASWTextView saveTextView;
    private ASWButton saveButton;

    /**
     * List order is article order; the adapter is given this very list, and the draft and the
     * published content are both built from it.
     */
    public ArrayList<ArticleBlock> blocks = new ArrayList<>();
    /**
     * Clicks save and then reposts itself, so after the first post from onCreate it repeats every
     * 60 seconds until onDestroy clears the handler.
     */
    public Runnable autoSaveTask = new Runnable() {
        @Override
        public void run() {
            saveButton.performClick();
            handler.postDelayed(autoSaveTask, 60 * 1000L);
        }
    };
    public Handler handler = new Handler();

    public PublishArticleActivity() {
        messageHandler = new ActivityHandler(this);
    }

    /**
     * Saving first keeps the draft whichever choice the user makes in the dialog.
     */
    public void confirmExit() {
        saveButton.performClick();
        // 没有正文时，直接退出不提示
        if (blocks.size() <= 0 && TextUtils.isEmpty(momentsEntity.urlTitle)) {
            finish();
            return;
        }

        // Finishes only when the listener reports 1; any other value leaves the editor open.
        DialogBuilder.getInstance().show(PublishArticleActivity.this, null, getString(R.string.give_up_editing),
                getString(R.string.cancel), 0, getString(R.string.ok), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int what) {
                        if (what == 1) {
                            finish();
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity closes instead of restoring its state; the draft file survives, so
        // opening the screen again reloads it.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_publish_article);
        ((ASWTextView) findViewById(R.id.middleTextView)).setText(R.string.publish_dynamic);
        ((ASWTextView) findViewById(R.id.rightTextView)).setText(R.string.publish);
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });

        findViewById(R.id.rightTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(momentsEntity.urlTitle)) {
                    ToastUtils.showWarning(PublishArticleActivity.this, R.string.please_input_title);
                    return;
                }
                if (blocks.size() == 0) {
                    ToastUtils.showWarning(PublishArticleActivity.this, R.string.please_input_content);
                    return;
                }
                ArrayList<MomentTag> imgArr = new ArrayList<>();
                StringBuilder content = new StringBuilder();
                boolean isNeedNewTag = false;
                // Builds the text body. For example, blocks [text "A", picture, text "B", text
                // "C"] give "A", then the marker, then "B", "\n", "C": a newline separates two
                // texts but not a text that directly follows a picture.
                for (int i = 0; i < blocks.size(); i++) {
                    ArticleBlock block = blocks.get(i);
                    if (block.isPic) {
                        // A picture whose file is missing is dropped entirely, adding neither a
                        // tag nor a marker; empty text blocks are skipped too.
                        if (FileUtils2.exists(block.content)) {
                            MomentTag mii = new MomentTag();
                            mii.value = block.content;
                            mii.label = block.content;
                            imgArr.add(mii);
                            content.append("{_CCSYZTP_}");
                            isNeedNewTag = true;
                        }
                    } else {
                        if (!TextUtils.isEmpty(block.content)) {
                            if (!isNeedNewTag && content.length() > 0) {
                                content.append("\n");
                            }
                            content.append(block.content);
                            isNeedNewTag = false;
                        }
                    }
                }

                momentsEntity.categoryId = 12;
                momentsEntity.content = content.toString();
                momentsEntity.locationName = "";
                momentsEntity.videoPath = "";
                momentsEntity.privacy = 1;
                momentsEntity.infoKey = UUID.randomUUID().toString();
                momentsEntity.custId = APP.getCurrentActivity.getCustId();
                momentsEntity.custName = APP.getCurrentActivity.getUserName();
                momentsEntity.content = content.toString();
                momentsEntity.shareUrl = "";
                momentsEntity.state = 1;
                momentsEntity.articleFlag = 1;
                momentsEntity.files = imgArr;
                momentsEntity.comments = new JsonArray();
                // What the moments upload (MomentsSyncManager) reads: upload keys, the kind of
                // publisher and the time.
                momentsEntity.extras = new JsonArray();
                momentsEntity.typeId = 1;
                momentsEntity.creationDate = ScreenUtils.getCurrentTimeSeconds();

                ChatDao friendsStore = new ChatDao();
                // If the store rejects the moment, nothing is posted, the draft stays and the
                // screen remains open.
                if (friendsStore.saveMoment(momentsEntity)) {
                    MomentsRecord momentEvent = new MomentsRecord(MomentsRecord.KIND_PUBLISHED, momentsEntity);
                    EventBus.getDefault().post(momentEvent);

                    File[] folder = APP.getInstance().getStorageDirs();
                    FileUtils2.deleteFile(new File(folder[1], "article.txt"));

                    finish();
                }
            }
        });

        // Defaults filled once at open; timeText records the clock time in HH:mm when the editor
        // opened, not when the moment is published.
        momentsEntity.custId = APP.getCurrentActivity.getCustId();
        momentsEntity.custName = APP.getCurrentActivity.getUserName();
        momentsEntity.remark = "";
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Date curDate = new java.util.Date(System.currentTimeMillis());
        momentsEntity.timeText = formatter.format(curDate);

        saveButton = (ASWButton) findViewById(R.id.saveBtn);
        saveTextView = (ASWTextView) findViewById(R.id.saveTV);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no title and no blocks there is nothing to keep, so the draft is deleted
                // instead of being saved empty.
                if (blocks.size() == 0 && TextUtils.isEmpty(momentsEntity.urlTitle)) {
                    File[] folder = APP.getInstance().getStorageDirs();
                    File articleFile = new File(folder[1], "article.txt");
                    FileUtils2.deleteFile(articleFile);
                    return;
                }
                // Null guards so the JSON gets empty strings rather than missing values.
                if (momentsEntity.urlTitle == null) momentsEntity.urlTitle = "";
                if (momentsEntity.content == null) momentsEntity.content = "";
                JsonBuilder json = new JsonBuilder();
                // Draft shape: {"title": ..., "content": [{"is_pic": ..., "content": ...}, ...]},
                // with blocks in article order and picture content being a file path.
                try {
                    json.putValue("title", momentsEntity.urlTitle);

                    JsonArray array = new JsonArray();
                    for (int i = 0; i < blocks.size(); i++) {
                        ArticleBlock block = blocks.get(i);
                        JsonBuilder item = new JsonBuilder();
                        item.putBoolean("is_pic", block.isPic);
                        item.putValue("content", block.content);
                        array.put(item);
                    }
                    json.putValue("content", array);
                } catch (Exception e) {
                    return;
                }

                File[] folder = APP.getInstance().getStorageDirs();
                File articleFile = new File(folder[1], "article.txt");
                FileUtils2.deleteFile(articleFile);
                FileUtils2.writeBytes(articleFile, json.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));

                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
                Date curDate = new java.util.Date(System.currentTimeMillis());
                // Shows the save time, for example "14:05" followed by the success text.
                saveTextView.setText(formatter.format(curDate) + " " + getResources().getString(R.string.save_success));
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new ASWLinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ArticleAdapter(this, true, momentsEntity, new ArticleAdapter.MomentAdapterListener() {
            @Override
            public void onAction() {
                performAction();
            }

            @Override
            public void onTitleClick() {
                // Code 13 makes the editor post a type-13 event, which stringEventBus writes into
                // urlTitle.
                insertBeforeCurrent = false;
                Intent intent = new Intent(PublishArticleActivity.this, PublishArticleTextActivity.class);
                intent.putExtra("title", getResources().getString(R.string.title));
                intent.putExtra("content", momentsEntity.urlTitle);
                intent.putExtra("code", 13);
                startActivity(intent);
            }

            @Override
            public void onItemClick(int pos) {
            }

            @Override
            public void onBindHolder(ArticleAdapter.MomentHolder holder) {
            }

            @Override
            public void onContentClick(String text) {
                handleContent(text);
            }

            @Override
            public void onInsertClick(ArticleBlock entity) {
                // The insert control puts the next addition before this block.
                currentBlock = entity;
                insertBeforeCurrent = true;
                showAddMenu();
            }

            @Override
            public void onBlockClick(ArticleBlock entity) {
                currentBlock = entity;
                insertBeforeCurrent = false;
                // A null entity opens the add menu with currentBlock null, so whatever is added
                // goes at the end.
                if (entity == null) {
                    showAddMenu();
                } else {
                    showItemMenu(entity.isPic);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // Loaded before the auto-save is scheduled, so the first auto-save rewrites the loaded
        // draft.
        loadDraft();
        handler.postDelayed(autoSaveTask, 1000 * 60);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void loadDraft() {
        File[] folder = APP.getInstance().getStorageDirs();
        String content = FileUtils2.readText(new File(folder[1], "article.txt"));
        // A missing or empty draft returns without calling refreshAdapter, as does one that fails
        // to parse.
        if (TextUtils.isEmpty(content)) return;

        JsonBuilder json;
        try {
            json = new JsonBuilder(content);
        } catch (JSONException e) {
            return;
        }
        String title = json.readString("title");
        momentsEntity.urlTitle = TextUtils.isEmpty(title) ? "" : title;
        // Blocks are read only when the "content" entry reads as a non-empty string.
        if (!TextUtils.isEmpty(json.readString("content"))) {
            JsonArray array = json.readArray("content");
            if (array != null) {
                for (int i = 0; i < array.count(); i++) {
                    JsonBuilder item = array.getObject(i);
                    if (item == null) continue;
                    boolean isPic = item.getBoolean("is_pic");
                    String msg = item.readString("content");
                    if (msg == null) continue;
                    // Picture entries whose file no longer exists are dropped; text entries are
                    // kept even when empty.
                    if (!isPic || FileUtils2.exists(msg)) {
                        ArticleBlock block = new ArticleBlock();
                        block.isPic = isPic;
                        block.content = msg;
                        blocks.add(block);
                    }
                }
            }
        }
        refreshAdapter();
    }

    /**
     * Sheet id 53 comes back through intEventBus as messages 100 (picture) and 101 (text), in this
     * list order.
     */
    private void showAddMenu() {
        ArrayList<String> menus = new ArrayList<>();
        menus.add(getString(R.string.cache_pic));
        menus.add(getString(R.string.last_text_message));
        MenuSheet.show(this, 53, menus);
    }

    /**
     * Sheet id 52 comes back as the raw index; the item list differs for text and pictures, and
     * isPicSelected is set here so the handler reads the index correctly.
     */
    private void showItemMenu(boolean isPic) {
        isPicSelected = isPic;
        ArrayList<String> menus = new ArrayList<>();
        if (!isPic) {
            menus.add(getString(R.string.edit));
            menus.add(getString(R.string.copy));
        } else {
            menus.add(getString(R.string.replace));
        }
        menus.add(getString(R.string.delete));
        MenuSheet.show(this, 52, menus);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType intEvent) {
        if (intEvent == null) {
            return;
        }

        if (intEvent.minor == 52) {
            int index = intEvent.major;
            messageHandler.sendEmptyMessageDelayed(index, 100);
        } else if (intEvent.minor == 53) {
            int index = intEvent.major;
            messageHandler.sendEmptyMessageDelayed(index + 100, 100);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Only a successful result that carries data and request code 4 is handled; everything
        // else goes straight to super.
        if (resultCode == RESULT_OK) {
            if (data == null) return;
            if (requestCode == 4) {
                try {
                    ArrayList<PhotoItem> selectPhoto = (ArrayList<PhotoItem>) data
                            .getSerializableExtra("gl_arr");
                    if (selectPhoto == null) {
                        return;
                    }
                    if (selectPhoto.size() > 0) {
                        for (int i = 0; i < selectPhoto.size(); i++) {
                            String path = selectPhoto.get(i).getPath();
                            // Paths ending in "gif" (any case) keep the original file; other
                            // pictures are compressed into a cache file named after the cache path
                            // with ".jpg" added, passing 60 and 1080 by 1080 to the compressor.
                            if (path.substring(path.length() - 3)
                                    .equalsIgnoreCase("gif")) {
                                ArticleBlock block = new ArticleBlock();
                                block.isPic = true;
                                block.content = path;
                                // Pictures inserted before block X keep their pick order: with X
                                // at 2, P1 goes in at 2 and X moves to 3, then P2 goes in at 3,
                                // giving P1, P2, X.
                                if (insertBeforeCurrent) {
                                    int index = blocks.indexOf(currentBlock);
                                    blocks.add(index, block);
                                } else if (currentBlock != null && blocks.contains(currentBlock)) {
                                    int index = blocks.indexOf(currentBlock);
                                    blocks.set(index, block);
                                } else {
                                    blocks.add(block);
                                }
                            } else {
                                String dst = CacheManager.getInstance().getCachePath(path) + ".jpg";
                                boolean result = ImageUtils.compressImageFile(path, dst, 60, 1080, 1080);
                                if (!result) {
                                    // A failed compression stops the remaining picks; the pictures
                                    // already placed are still shown by the refresh after the
                                    // loop.
                                    break;
                                }
                                ArticleBlock block = new ArticleBlock();
                                block.isPic = true;
                                block.content = dst;
                                if (insertBeforeCurrent) {
                                    int index = blocks.indexOf(currentBlock);
                                    blocks.add(index, block);
                                } else if (currentBlock != null && blocks.contains(currentBlock)) {
                                    int index = blocks.indexOf(currentBlock);
                                    blocks.set(index, block);
                                } else {
                                    blocks.add(block);
                                }
                            }
                        }
                        refreshAdapter();
                    }
                } catch (Exception ignored) {
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** The composer's picture button: the pictures picked go to the end of the article. */
    private void performAction() {
        currentBlock = null;
        insertBeforeCurrent = false;
        messageHandler.sendEmptyMessage(100);
    }

    /** The composer's add button: its text becomes a paragraph at the end of the article. */
    private void handleContent(String text) {
        // Passed straight into stringEventBus as a type-14 event; with no target set, it is
        // appended as a paragraph.
        currentBlock = null;
        insertBeforeCurrent = false;
        stringEventBus(new StringEvent(14, text));
    }

    private void refreshAdapter() {
        // Gives the adapter the same list after every change; the adapter redraws from it.
        adapter.setBlocks(blocks);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the auto-save loop, then releases the mask images of the child views still
        // attached to the layout manager.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (layoutManager != null) {
            int count = layoutManager.getChildCount();
            for (int i = 0; i < count; i++) {
                final View view = layoutManager.getChildAt(i);
                if (view != null && view.getTag() instanceof ArticleAdapter.MomentViewHolder) {
                    ArticleAdapter.MomentViewHolder holder = (ArticleAdapter.MomentViewHolder) view
                            .getTag();
                    if (holder.maskImageView != null) {
                        holder.maskImageView.release();
                    }
                }
            }
        }
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void stringEventBus(StringEvent stringEvent) {
        if (stringEvent == null) return;

        if (stringEvent.type == 13) {
            momentsEntity.urlTitle = stringEvent.value;
            adapter.notifyDataSetChanged();
        } else if (stringEvent.type == 14) {
            ArticleBlock block = new ArticleBlock();
            block.isPic = false;
            block.content = stringEvent.value;
            if (insertBeforeCurrent) {
                int index = blocks.indexOf(currentBlock);
                blocks.add(index, block);
            } else if (currentBlock != null && blocks.contains(currentBlock)) {
                int index = blocks.indexOf(currentBlock);
                blocks.set(index, block);
            } else {
                blocks.add(block);
            }
            refreshAdapter();
        }
    }
}
