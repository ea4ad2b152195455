/*
 * Runs on the UI thread after an import batch. Once the three activity counters add up to the
 * number of picked items, it hides the loading indicator and shows one toast, checked in the order
 * too big, already present, added. It then refreshes the grid if anything was added.
 */
package com.zendatec.sweetalk.talk;

import com.zendatec.sweetalk.R;

import toast.ToastUtils;

public class GifFaceLoadFinishedTask implements Runnable {
    public final GifFaceLoadTask loadTask;

    public GifFaceLoadFinishedTask(final GifFaceLoadTask loadTask) {
        this.loadTask = loadTask;
    }


    @Override
    public void run() {
        if (loadTask.activity.addedGifCount + loadTask.activity.existGifCount +
                loadTask.activity.bigGifCount == loadTask.photoItems.size()) {
            loadTask.activity.hideLoading();
            if (loadTask.activity.bigGifCount > 0) {
                ToastUtils.show(loadTask.activity, R.string.big_gif_face);
            } else if (loadTask.activity.existGifCount > 0) {
                ToastUtils.show(loadTask.activity, R.string.gif_face_exist);
            } else if (loadTask.activity.addedGifCount > 0) {
                ToastUtils.showLong(loadTask.activity, R.string.add_gif_face_ok);
            }

            if (loadTask.activity.addedGifCount > 0) {
                loadTask.activity.getAdapter().notifyDataSetChanged();
            }
        }
    }
}
