/*
 * Shows the stored gif faces in a four-column grid with an add tile at the end, and lets the user
 * import new images or delete the ones they select. initViews loads entries from the ChatDao
 * store, drops those whose file is gone, and hands the rest to the inner adapter. The adapter's
 * view holders flip each item's enabled flag on tap and report it back to the activity. In edit
 * mode those reports fill selectedList, which the delete button uses to remove files, store
 * records and grid entries. Picked images come back in onActivityResult and are imported on a
 * worker thread by GifFaceLoadTask, which writes the public counters and adds items through the
 * adapter; dataChanged makes onDestroy post an event when anything changed.
 */
package com.zendatec.sweetalk.talk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import app.chat.ResourceItem;
import app.db.ChatDao;
import app.util.FileUtils2;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.photo.PhotoActivity;
import com.zendatec.sweetalk.photo.PhotoItem;

import com.zendatec.sweetalk.activity.APP;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;


import userprofile.PacketType;


public class GifFaceActivity extends SlideActivity {
    /**
     * Request code that ties the PhotoActivity launch from the add tile's handler to its result in
     * onActivityResult.
     */
    private final int photoRequestCode = 111;
    private boolean editMode = false;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;

    private ASWTextView editTextView;
    private ASWTextView titleTextView;

    private GifFaceAdapter adapter;

    private View bottomLayout;

    private ASWButton deleteButton;

    /**
     * Items picked for deletion in edit mode; emptied on each edit toggle, and filled and emptied
     * by the item-select listener.
     */
    private ArrayList<ResourceItem> selectedList = new ArrayList<ResourceItem>();

    /**
     * Set by deletes here and by GifFaceLoadTask through setDataChanged; read once in onDestroy.
     */
    private boolean dataChanged = false;

    /**
     * Import counters, zeroed before each import and bumped by GifFaceLoadTask on its worker
     * thread; every picked item adds one to exactly one of them, so GifFaceLoadFinishedTask can
     * tell when all items are counted.
     */
    public int bigGifCount = 0;
    public int existGifCount = 0;
    public int addedGifCount = 0;

    /**
     * Store of gif face records, shared with GifFaceLoadTask through getGifFaceStore.
     */
    private ChatDao gifFaceStore = new ChatDao();

    public ChatDao getGifFaceStore() {
        return gifFaceStore;
    }

    public GifFaceAdapter getAdapter() {
        return adapter;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity closes itself instead of rebuilding, so views and the adapter are
        // only set up on a fresh start.
        if (null != savedInstanceState) {
            this.finish();
            return;
        }
        setContentView(R.layout.activity_gif_face);

        initViews();
        setListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Posts a PacketType event to EventBus subscribers only when an entry was added or deleted
        // while this screen was open.
        if (dataChanged) {
            EventBus.getDefault().post(new PacketType(32, 1));
        }
    }

    public void setListeners() {
        editTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each toggle starts with an empty selection; the adapter then rebinds every cell,
                // showing tick icons and hiding the add tile while editing.
                selectedList.clear();
                editMode = !editMode;
                adapter.setEditMode(editMode);
                if (editMode) {
                    editTextView.setText(R.string.complete);
                    bottomLayout.setVisibility(View.VISIBLE);
                } else {
                    bottomLayout.setVisibility(View.GONE);
                    editTextView.setText(R.string.gif_face_edit);
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each selected entry loses its file, its thumbnail, its store record and its grid
                // slot. Above Q only gifDirs[1] is used; on Q and below both folders are cleared.
                int len = selectedList.size();
                File[] gifDirs = APP.getInstance().getGifDirs();
                for (int j = len - 1; j >= 0; j--) {
                    FileUtils2.deleteFile(new File(gifDirs[1],selectedList.get(j).name));
                    FileUtils2.deleteFile(new File(gifDirs[1], selectedList.get(j).name + ".jpg"));
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                        FileUtils2.deleteFile(new File(gifDirs[0], selectedList.get(j).name));
                        FileUtils2.deleteFile(new File(gifDirs[0], selectedList.get(j).name + ".jpg"));
                    }
                    // The record is deleted by id, while the grid entry is removed from the
                    // adapter's list by object, and each removal refreshes the grid.
                    gifFaceStore.deleteGifFace(selectedList.get(j).id);
                    adapter.removeItem(selectedList.get(j));

                    dataChanged = true;

                }
                // One more full refresh after the loop, which also runs when nothing was selected.
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void initViews() {
        bottomLayout = findViewById(R.id.bottomRelativeLayout);

        deleteButton = (ASWButton) findViewById(R.id.deleteBtn);
        titleTextView = (ASWTextView) findViewById(R.id.middleTextView);
        titleTextView.setText(R.string.gif_face);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        // spacing between the four grid columns
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
                // Cells get 2px on every side except at the grid's outer edges: column 0 has no
                // left inset and column 3 has no right inset. For example, position 5 gives 5 % 4
                // = 1, so 2 on all sides, while position 7 gives 3 and a right inset of 0.
                if (parent.getChildAdapterPosition(view) % 4 == 1 || (parent.getChildAdapterPosition(view) % 4) == 2) {
                    rect.set(2, 2, 2, 2);
                } else if (parent.getChildAdapterPosition(view) % 4 == 3) {
                    rect.set(2, 2, 0, 2);
                } else {
                    rect.set(0, 2, 2, 2);
                }
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }

            @Override
            public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDrawOver(c, parent, state);
            }
        });

        editTextView = (ASWTextView) findViewById(R.id.rightTextView);
        editTextView.setText(R.string.gif_face_edit);
        // The list returned here becomes the adapter's own list, so later removals and additions
        // through the adapter change this same list.
        ArrayList<ResourceItem> list = gifFaceStore.getGifFaces();
        File file = null;
        File[] gifDirs = APP.getInstance().getGifDirs();
        // drop stored entries whose file no longer exists
        for (int i = list.size() - 1; i >= 0; i--) {
            file = new File(gifDirs[1],list.get(i).name);
            if (!file.exists()) {
                // Above Q the second check repeats the gifDirs[1] lookup, so there a file found
                // only in gifDirs[0] counts as missing and its record is deleted.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    file = new File(gifDirs[0], list.get(i).name);
                }
                if (!file.exists()) {
                    gifFaceStore.deleteGifFace(list.get(i).id);
                    list.remove(i);
                }
            }
        }

        // The constructor appends the add tile, so from here on the list ends with an id 0 entry.
        adapter = new GifFaceAdapter(this, list);
        layoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setItemSelectListener(new OnItemSelectListener() {
            @Override
            public void onItemSelected(ResourceItem info) {
                // Id 0 marks the add tile; it opens the picker with at most 8 selections.
                if (info.id == 0) {
                    Intent intent = new Intent(GifFaceActivity.this, PhotoActivity.class);
                    intent.putExtra("max_select_count", 8);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, photoRequestCode);
                    GifFaceActivity.this.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                } else {
                    // The holder flips enabled before calling here, so true means the cell was
                    // just ticked and false that it was just unticked; outside edit mode the flag
                    // still flips but the selection is left alone.
                    if (editMode && info.enabled) {
                        selectedList.add(info);
                    } else {
                        if (editMode) {
                            selectedList.remove(info);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == photoRequestCode) {
            // A missing intent or a missing gl_arr extra ends the handling quietly, and an empty
            // array starts no import.
            if (null == data) {
                return;
            }
            ArrayList<PhotoItem> gl_arr = (ArrayList<PhotoItem>) data.getSerializableExtra(
                    "gl_arr");
            if (null == gl_arr) {
                return;
            }
            if (gl_arr.size() > 0) {
                showLoading(getString(R.string.loading));
                // Counters are zeroed before the worker starts, because GifFaceLoadFinishedTask
                // compares their sum against this batch's size.
                bigGifCount = 0;
                existGifCount = 0;
                addedGifCount = 0;
                // The import runs on a plain thread; GifFaceLoadFinishedTask hides the loading
                // indicator on the UI thread.
                new Thread(new GifFaceLoadTask(this, gl_arr)).start();
            }
        }
    }

    public interface OnItemSelectListener {
        void onItemSelected(ResourceItem item);
    }

    /**
     * Grid adapter over the activity's list, whose last entry is the add tile; addItem keeps that
     * tile last.
     */
    public class GifFaceAdapter extends RecyclerView.Adapter {
        private Context context;
        private ArrayList<ResourceItem> items;
        private LayoutInflater inflater;
        private OnItemSelectListener itemSelectListener;
        /**
         * Copy of the activity's edit flag, set through setEditMode and read when binding.
         */
        private boolean editMode = false;

        private int itemWidth;
        private int itemHeight;

        public GifFaceAdapter(Context context, ArrayList<ResourceItem> gl_arr) {
            this.context = context;
            this.items = gl_arr;
            this.inflater = LayoutInflater.from(context);

            // Four square cells share the screen width less 10px; for a 1080px screen, (1080 - 10)
            // / 4 = 267.5, rounded up to 268.
            itemWidth = (int) Math.ceil(((APP.getInstance().getScreenWidth() - 5 * 2)
                    / 4f));
            itemHeight = itemWidth;

            // trailing item that opens the photo picker
            ResourceItem addItem = new ResourceItem();
            addItem.name = "ic_add";
            addItem.id = 0;
            gl_arr.add(addItem);
        }

        public void addItem(ResourceItem gifFaceInfo) {
            // Inserts just before the add tile: with two gifs and the tile (size 3) the new item
            // goes to index 2 and the tile moves to 3. It does not refresh the grid by itself.
            items.add(items.size()-1,gifFaceInfo);
        }

        public void removeItem(ResourceItem gifFaceInfo) {
            items.remove(gifFaceInfo);
            notifyDataSetChanged();
        }

        public void setEditMode(boolean editMode) {
            this.editMode = editMode;
            notifyDataSetChanged();
        }

        public void setItemSelectListener(OnItemSelectListener itemSelectListener) {
            this.itemSelectListener = itemSelectListener;
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            // Reports the position as the id.
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.item_local_photoalbum, parent, false);
            RecyclerView.ViewHolder itemViewHolder = new GifFaceViewHolder(itemView);
            itemView.setTag(itemViewHolder);
            return itemViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ResourceItem photoItem = items.get(position);
            ((GifFaceViewHolder)holder).bind(photoItem);
        }

        public class GifFaceViewHolder extends RecyclerView.ViewHolder {
            public MaskImageView photoView;
            public ASWImageView selectIcon;
            public ASWTextView secondTextView;

            public ResourceItem item;

            public GifFaceViewHolder(View convertView) {
                super(convertView);

                photoView = (MaskImageView) convertView.findViewById(R.id.photo_img_view);
                selectIcon = (ASWImageView) convertView.findViewById(R.id.photo_select);
                secondTextView = (ASWTextView) convertView.findViewById(R.id.secondTV);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) photoView.getLayoutParams();
                params.width = itemWidth;
                params.height = itemHeight;
                photoView.setLayoutParams(params);

                // Both the image and the tick icon toggle the same enabled flag, report to the
                // activity's listener and redraw the tick; the add tile also toggles its flag, but
                // the listener handles id 0 separately.
                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.enabled = !item.enabled;
                        if (null != getOuterAdapter().itemSelectListener) {
                            getOuterAdapter().itemSelectListener.onItemSelected(item);
                        }
                        refreshSelectIcon();
                    }
                });

                selectIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.enabled = !item.enabled;
                        if (null != getOuterAdapter().itemSelectListener) {
                            getOuterAdapter().itemSelectListener.onItemSelected(item);
                        }
                        refreshSelectIcon();
                    }
                });
            }

            public void bind(ResourceItem item) {
                this.item = item;
                if (this.item.id == 0) { // the add item
                    // The add tile is hidden while editing and shown otherwise; its tick icon is
                    // always hidden.
                    if (editMode) {
                        photoView.setVisibility(View.GONE);
                    } else {
                        photoView.setVisibility(View.VISIBLE);
                    }
                    // A recycled holder may have shown a gif before, so its url and bitmap
                    // reference are reset before the add drawable is set.
                    photoView.url = "";
                    photoView.clearBitmapRef();
                    photoView.setImageResource(R.drawable.ic_add);
                    photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    selectIcon.setVisibility(View.GONE);
                } else {
                    photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    File[] gifDirs = APP.getInstance().getGifDirs();
                    // The grid shows the JPEG thumbnail saved next to each gif as name + ".jpg";
                    // on Q and below a missing one is looked for in gifDirs[0], while above Q the
                    // gifDirs[1] path is kept.
                    File file = new File(gifDirs[1],this.item.name+".jpg");
                    if (!file.exists()) {
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                            file = new File(gifDirs[0], this.item.name + ".jpg");
                        }
                    }
                    photoView.loadUrlSized(file.getAbsolutePath(),itemWidth, itemHeight);
                    photoView.setVisibility(View.VISIBLE);
                    if (editMode) {
                        selectIcon.setVisibility(View.VISIBLE);
                    } else {
                        selectIcon.setVisibility(View.GONE);
                    }
                }
                // Runs for the add tile too, though its icon is hidden.
                refreshSelectIcon();
            }

            /**
             * Gives the click listeners access to the adapter's listener field.
             */
            final GifFaceAdapter getOuterAdapter() {
                return GifFaceAdapter.this;
            }

            private void refreshSelectIcon() {
                // ic_select for a ticked item, ic_select_mask otherwise.
                if (this.item.enabled) {
                    selectIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_select));
                } else {
                    selectIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_select_mask));
                }
            }

        }
    }
}
