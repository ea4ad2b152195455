/*
 * Lists the YubanSearch.User results in a RecyclerView and runs follow changes for them. setItems
 * either replaces the list or appends to it. Each Holder binds one user and handles its follow
 * button. A single loading flag, shared by all holders, allows only one follow request at a time,
 * and the listener's onLoadStarted and onLoadFinished mark the start and end of each request. On
 * success the user's followed flag is flipped and the list redraws; otherwise the server's message
 * is toasted.
 */
package ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendatec.sweetalk.R;

import java.util.ArrayList;

import app.callback.RequestCallback;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import data.FollowRequest;
import data.YubanSearch;
import toast.ToastUtils;

/**
 * People found by the id search, each with a follow button: following starts at once, stopping
 * goes through the screen (onFollowClick, which confirms and then calls cancelFollow).
 */
public class YubanAdapter extends RecyclerView.Adapter<YubanAdapter.Holder> {

    /**
     * The listener may be null; every call to it is checked first.
     */
    public interface Listener {
        /** The follow button of a person already followed: the screen confirms, then holder.cancelFollow(). */
        void onFollowClick(Holder holder);

        void onLoadStarted();

        void onLoadFinished();
    }

    private final Activity activity;
    private final Listener listener;
    private final ArrayList<YubanSearch.User> items = new ArrayList<YubanSearch.User>();
    /**
     * Shared by every holder: while any follow request is pending, further follow taps are
     * ignored.
     */
    private boolean loading;

    public YubanAdapter(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /** Shows these people, in place of the list (replace) or after it. */
    public void setItems(ArrayList<YubanSearch.User> users, boolean replace) {
        if (replace) {
            items.clear();
        }
        // Null users leaves the list unchanged, or empty if replace was set; for example,
        // setItems(null, true) clears it.
        if (users != null) {
            items.addAll(users);
        }
        notifyDataSetChanged();
    }

    /** A search or a follow change has answered. */
    public void finishLoading() {
        // Clears the flag so the next changeFollow can run; the screen can also call it when a
        // search ends.
        loading = false;
        if (listener != null) {
            listener.onLoadFinished();
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.item_yuban, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * An inner, non-static class, so each holder reaches the adapter's shared loading flag,
     * listener and activity.
     */
    public class Holder extends RecyclerView.ViewHolder {
        final TextView nameTextView;
        final TextView idTextView;
        final TextView followTextView;
        /**
         * The user currently bound; rebinding a recycled holder replaces it.
         */
        YubanSearch.User user;

        Holder(View itemView) {
            super(itemView);
            nameTextView = itemView.findViewById(R.id.nameTV);
            idTextView = itemView.findViewById(R.id.idTV);
            followTextView = itemView.findViewById(R.id.followTV);
        }

        void bind(YubanSearch.User u) {
            user = u;
            nameTextView.setText(u.custName);
            idTextView.setText(u.displayId);
            followTextView.setText(u.followed ? R.string.followed : R.string.follow);
            // Reads user at click time rather than u, so a rebound holder acts on its current
            // user.
            followTextView.setOnClickListener(v -> {
                if (user.followed) {
                    if (listener != null) {
                        listener.onFollowClick(Holder.this);
                    }
                } else {
                    changeFollow(true);
                }
            });
        }

        /** Stops following this person (after the screen's confirmation). */
        public void cancelFollow() {
            changeFollow(false);
        }

        private void changeFollow(final boolean follow) {
            // Drops the call while a request is pending or when nothing is bound.
            if (loading || user == null) {
                return;
            }
            loading = true;
            if (listener != null) {
                listener.onLoadStarted();
            }
            // Captures the user now, so the answer updates that user even if the holder is rebound
            // meanwhile.
            final YubanSearch.User target = user;
            RequestManager.getInstance().submitUrl(new TextRequestBuilder(activity, new FollowRequest(target.custId, follow)).setMaxLength(0),
                    new RequestCallback() {
                        @Override
                        public void onSuccess(Object tag, ApiResponse response, boolean fromCache, String raw) {
                            // When the activity is finishing, the callback returns before
                            // finishLoading, so loading stays set.
                            if (activity.isFinishing()) {
                                return;
                            }
                            if (response != null && response.code == ApiResponse.CODE_SUCCESS) {
                                // Changing the model and redrawing all rows updates this person's
                                // button label.
                                target.followed = follow;
                                notifyDataSetChanged();
                            } else if (response != null && response.msg != null) {
                                ToastUtils.show(activity, response.msg);
                            }
                            finishLoading();
                        }

                        @Override
                        public void onFailure(Object tag, boolean fromCache, String msg, String url) {
                            // A failure shows no toast; it only ends the loading state.
                            if (!activity.isFinishing()) {
                                finishLoading();
                            }
                        }
                    });
        }
    }
}
