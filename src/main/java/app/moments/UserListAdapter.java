/*
 * The adapter keeps its own list: setUsers replaces it, and addUsers appends with a range-insert
 * notice so the rows already shown are not rebound. The row count is always one more than the user
 * count, and the single footer view, made once in the constructor, sits at position users.size().
 * The screen drives paging through finishLoading, showLoadingMore and showNoMore, which only
 * change the footer's state.
 */
package app.moments;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alvotor.recyclerview.LoadingMoreFooter;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.alvotor.ui.RoundedImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.entities.SearchUserEntity;
import com.zendatec.sweetalk.personal.UserDetail2Activity;

import java.util.ArrayList;

import app.config.ApiUrls;

/**
 * People found by customer.searchCust (UserListActivity): one row a user (avatar, name, flag),
 * tap opens the profile; the last row is the load-more footer.
 */
public class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_USER = 0;
    private static final int TYPE_FOOTER = 1;

    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<SearchUserEntity> users = new ArrayList<>();
    private final LoadingMoreFooter footer;
    /**
     * The size is read once per adapter and used for both the width and the height of every
     * avatar.
     */
    private final int iconSize = ApiUrls.getIconSize();

    public UserListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.footer = new LoadingMoreFooter(context);
    }

    public void setNoMoreText(String text) {
        footer.setNoMoreHint(text);
    }

    /**
     * A null list clears the rows, leaving only the footer.
     */
    public void setUsers(ArrayList<SearchUserEntity> list) {
        users.clear();
        if (list != null) {
            users.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void addUsers(ArrayList<SearchUserEntity> list) {
        // A null or empty page returns without any notification, so the footer state is changed
        // only by its own methods.
        if (list == null || list.isEmpty()) {
            return;
        }
        // For example, with 20 users and a page of 10, rows 20–29 are announced as inserted, and
        // the footer moves from position 20 to 30.
        int start = users.size();
        users.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    public void finishLoading() {
        footer.setState(LoadingMoreFooter.STATE_IDLE);
    }

    public void showNoMore() {
        footer.setState(LoadingMoreFooter.STATE_NO_MORE);
    }

    public void showLoadingMore() {
        footer.setState(LoadingMoreFooter.STATE_LOADING);
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, so an empty list still shows it alone, at position 0.
        return users.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == users.size() ? TYPE_FOOTER : TYPE_USER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            // The same footer view is reused for every footer holder, so it is detached from any
            // old parent first. Otherwise adding it again would throw because the child already
            // has a parent.
            if (footer.getParent() instanceof ViewGroup) {
                ((ViewGroup) footer.getParent()).removeView(footer);
            }
            return new RecyclerView.ViewHolder(footer) {
            };
        }
        return new UserHolder(inflater.inflate(R.layout.item_user_list, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer holder has nothing to bind; its look comes only from setState.
        if (holder instanceof UserHolder) {
            ((UserHolder) holder).bind(users.get(position));
        }
    }

    private final class UserHolder extends RecyclerView.ViewHolder {
        private final RoundedImageView avatarImage;
        private final ASWTextView nameText;
        private final MaskImageView countryImage;
        private SearchUserEntity user;

        UserHolder(View itemView) {
            super(itemView);
            avatarImage = itemView.findViewById(R.id.avatarIV);
            nameText = itemView.findViewById(R.id.nameTV);
            countryImage = itemView.findViewById(R.id.countryIV);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click before the first bind does nothing.
                    if (user == null) {
                        return;
                    }
                    Intent intent = new Intent(context, UserDetail2Activity.class);
                    intent.putExtra("cust_id", user.custId);
                    intent.putExtra("cust_name", user.custName);
                    context.startActivity(intent);
                }
            });
        }

        void bind(SearchUserEntity user) {
            this.user = user;
            nameText.setText(user.custName);
            avatarImage.loadUrlSizedFlag(ApiUrls.getAvatarUrl(user.custId), iconSize, iconSize, true);
            // A countryId of 0 or less hides the flag, and this else also hides a flag left by the
            // row's previous user after recycling.
            if (user.countryId > 0) {
                countryImage.loadUrlSimple(ApiUrls.getFlagUrl("" + user.countryId));
                countryImage.setVisibility(View.VISIBLE);
            } else {
                countryImage.setVisibility(View.GONE);
            }
        }
    }
}
