/*
 * Fills a RecyclerView with one row per CustomerInfo plus a single footer placed after the last
 * row. The host activity loads pages through setData and addData and drives the footer with
 * startLoadingMore, finishLoadingMore and showNoMore. A follow tap on an unfollowed row sends a
 * FollowRequest through RequestManager right away, and on success updates that CustomerInfo and
 * redraws. For a followed row the tap goes to FansListActivity or FollowCustListActivity, and that
 * screen later calls cancelFollow to send the unfollow.
 */
package social;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.callback.RequestCallback;
import app.config.ApiUrls;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;

import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.personal.FansListActivity;
import com.zendatec.sweetalk.personal.FollowCustListActivity;
import com.zendatec.sweetalk.activity.APP;

import java.util.ArrayList;

import model.CustomerInfo;
import toast.ToastUtils;
import data.FollowRequest;

/**
 * Rows of the fans or follow list (avatar, name, country and a follow button) and a footer that
 * shows loading or the end of the list. Followed rows offer to stop following, after the host's
 * confirmation; the others offer to follow back. A row opens that customer's profile.
 */
public class CustListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Every position below items.size() is a row, and the one position equal to it is the footer.
     */
    private static final int TYPE_ROW = 0;
    private static final int TYPE_FOOTER = 1;

    private final Activity activity;
    private final ArrayList<CustomerInfo> items = new ArrayList<>();
    /**
     * Footer text for the end of the list, empty until the host sets it.
     */
    private String noMoreText = "";
    /**
     * Both flags only drive the footer; when both are set, noMore wins in onBindViewHolder.
     */
    private boolean loadingMore;
    private boolean noMore;

    public CustListAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setNoMoreText(String text) {
        noMoreText = text;
    }

    /**
     * Replaces all rows with this page; ArrayList.addAll throws on a null list, so callers must
     * pass one, even if empty.
     */
    public void setData(ArrayList<CustomerInfo> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Appends the next page; the footer stays last because getItemCount counts it apart from
     * items.
     */
    public void addData(ArrayList<CustomerInfo> list) {
        items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * The live backing list, not a copy, so a caller's changes appear at the next notify.
     */
    public ArrayList<CustomerInfo> getData() {
        return items;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    /**
     * Clears noMore so that a load started after the end shows "loading" again instead of the end
     * text.
     */
    public void startLoadingMore() {
        loadingMore = true;
        noMore = false;
        notifyDataSetChanged();
    }

    public void finishLoadingMore() {
        loadingMore = false;
        notifyDataSetChanged();
    }

    /** The end of the list: the footer says so, and loading stays on so scrolling asks for no more. */
    public void showNoMore() {
        noMore = true;
        loadingMore = true;
        notifyDataSetChanged();
    }

    /**
     * Called by the host once the user has confirmed; it sends the unfollow request for this
     * customer.
     */
    public void cancelFollow(CustomerInfo info) {
        follow(info, false);
    }

    private void follow(final CustomerInfo info, final boolean on) {
        // The customer id goes out as a string, and on selects follow (true) or unfollow (false).
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(activity, new FollowRequest("" + info.custId, on)).setMaxLength(0),
                new RequestCallback() {
                    @Override
                    public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
                        // Once the activity is destroyed, the answer is dropped without touching
                        // the rows or showing a toast.
                        if (activity.isDestroyed()) {
                            return;
                        }
                        // A non-success code toasts the server's msg; a null response shows
                        // nothing.
                        if (response == null || response.code != ApiResponse.CODE_SUCCESS) {
                            if (response != null) {
                                ToastUtils.show(activity, response.msg);
                            }
                            return;
                        }
                        // Changes the shared CustomerInfo in place, so the next bind shows the new
                        // button label.
                        info.isFollow = on ? 1 : 0;
                        // The follow list shows only people followed, so an unfollowed row leaves it.
                        if (!on && activity instanceof FollowCustListActivity) {
                            items.remove(info);
                        }
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Object target, boolean fromCache, String msg, String url) {
                        if (!activity.isDestroyed()) {
                            ToastUtils.show(activity, msg);
                        }
                    }
                });
    }

    @Override
    public int getItemCount() {
        // The +1 is the footer, so an empty list still has one item.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with 20 customers, positions 0..19 are rows and position 20 is the footer.
        return position == items.size() ? TYPE_FOOTER : TYPE_ROW;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (viewType == TYPE_FOOTER) {
            return new FooterHolder(inflater.inflate(R.layout.item_cust_list_footer, parent, false));
        }
        return new RowHolder(inflater.inflate(R.layout.item_cust_list, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FooterHolder) {
            TextView text = ((FooterHolder) holder).text;
            // Footer: the end text takes priority over "loading", and with neither flag set the
            // footer is hidden.
            if (noMore) {
                text.setText(noMoreText);
                text.setVisibility(View.VISIBLE);
            } else if (loadingMore) {
                text.setText(R.string.loading);
                text.setVisibility(View.VISIBLE);
            } else {
                text.setVisibility(View.GONE);
            }
            return;
        }
        final CustomerInfo info = items.get(position);
        RowHolder row = (RowHolder) holder;
        row.name.setText(info.custName);
        row.country.setText(info.country);
        row.avatar.setImageUrl(ApiUrls.getAvatarUrl(String.valueOf(info.custId)));
        // Only isFollow == 1 counts as followed; any other value shows the follow label.
        row.follow.setText(info.isFollow == 1 ? R.string.followed : R.string.follow);
        row.follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Other host activities get no action on a followed row.
                if (info.isFollow != 1) {
                    follow(info, true);
                } else if (activity instanceof FansListActivity) {
                    ((FansListActivity) activity).showCancelFollowDialog(info);
                } else if (activity instanceof FollowCustListActivity) {
                    ((FollowCustListActivity) activity).showCancelFollowDialog(info);
                }
            }
        });
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the profile of this row's customer by its id.
                activity.startActivity(APP.getInstance().getUserInfoIntent(String.valueOf(info.custId)));
            }
        });
    }

    /**
     * Holds the row's views, looked up once when the row is created.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final MaskImageView avatar;
        final TextView name;
        final TextView country;
        final TextView follow;

        RowHolder(View v) {
            super(v);
            avatar = v.findViewById(R.id.avatarIV);
            name = v.findViewById(R.id.nameTV);
            country = v.findViewById(R.id.countryTV);
            follow = v.findViewById(R.id.followTV);
        }
    }

    static final class FooterHolder extends RecyclerView.ViewHolder {
        final TextView text;

        FooterHolder(View v) {
            super(v);
            text = v.findViewById(R.id.footerTV);
        }
    }
}
