/*
 * Shows one profile-details card for a single UserEntity: no items when the user is null,
 * otherwise exactly one. bindEntity hides each row whose field is empty and fills the rest. The
 * play, music and film interests are split into tag chips by bindTagGroup. Long-pressing the
 * school or company text opens a popup with one translation item; choosing it sends a
 * TranslateRequest and, on success, writes the result into both the UserEntity and the TextView.
 * The touching flag, set by UserInfoFragment while the list is dragged, suppresses that popup.
 */
package app.moments2;

import android.content.Context;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.TranslateRequest;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.callback.RequestCallback;
import app.popup.AnchoredPopupMenu;
import app.util.ScreenUtils;

import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;

import androidx.core.content.ContextCompat;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.entities.UserEntity;
import com.zendatec.sweetalk.talk.ChatGestureListener;
import com.zendatec.sweetalk.views.FlowLayout;

import java.util.ArrayList;

public class UserInfoAdapter extends RecyclerView.Adapter {
    public Context context;
    public LayoutInflater inflater;
    public UserEntity user;
    /**
     * True while UserInfoFragment sees a drag in progress. onLongPress does nothing while it is
     * set, so scrolling does not open the translation popup.
     */
    public boolean touching = false;

    /**
     * These values select which tag group bindTagGroup fills. Any other value takes the film
     * branch for clearing and splitting, but no chips are added for it.
     */
    private static final int TYPE_PLAY = 1;
    private static final int TYPE_MUSIC = 2;
    private static final int TYPE_MOVIE = 3;

    public UserInfoAdapter(Context c, UserEntity user) {
        this.user = user;
        context = c;
        inflater = LayoutInflater.from(c);
    }

    @Override
    public int getItemCount() {
        if (user == null) {
            return 0;
        }

        return 1;
    }

    /**
     * Clears the group's existing chips first so rebinding does not duplicate them. An empty field
     * hides the group and returns early. Chips get 4dp converted to pixels as the right and bottom
     * margin, 8dp horizontal padding and 4dp vertical padding.
     */
    public final void bindTagGroup(UserInfoViewHolder h, UserEntity user, int type) {
        final int padding = ScreenUtils.dpToPx(4.0F);
        String[] elements;
        if (type == TYPE_PLAY) {
            h.playTags.removeAllViews();
            if (TextUtils.isEmpty(user.play)) {
                h.playLayout.setVisibility(View.GONE);
                return;
            } else {
                h.playLayout.setVisibility(View.VISIBLE);
            }
            // Splits on the ideographic comma. For example, "a、b" yields two chips, and a value
            // with no separator yields one chip. String.split drops trailing empty pieces.
            elements = user.play.split("、");
        } else if (type == TYPE_MUSIC) {
            h.musicTags.removeAllViews();
            if (TextUtils.isEmpty(user.music)) {
                h.musicLayout.setVisibility(View.GONE);
                return;
            } else {
                h.musicLayout.setVisibility(View.VISIBLE);
            }
            elements = user.music.split("、");
        } else {
            h.filmTags.removeAllViews();
            if (TextUtils.isEmpty(user.film)) {
                h.filmLayout.setVisibility(View.GONE);
                return;
            } else {
                h.filmLayout.setVisibility(View.VISIBLE);
            }
            elements = user.film.split("、");
        }

        for (String s : elements) {
            ASWTextView t = new ASWTextView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, padding, padding);

            t.setPadding(padding * 2, padding, padding * 2, padding);
            t.setTextSize(16);
            t.setTextColor(ContextCompat.getColor(context, R.color.TextColor));
            t.setText(s);
            t.setLayoutParams(lp);

            // All three groups use the same chip background. The branch only decides which
            // FlowLayout receives the chip.
            if (type == TYPE_PLAY) {
                t.setBackgroundResource(R.drawable.botton_shape_bg_1);
                h.playTags.addView(t);
            } else if (type == TYPE_MUSIC) {
                t.setBackgroundResource(R.drawable.botton_shape_bg_1);
                h.musicTags.addView(t);
            } else if (type == TYPE_MOVIE) {
                t.setBackgroundResource(R.drawable.botton_shape_bg_1);
                h.filmTags.addView(t);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every position uses the same layout, so viewType is ignored.
        View v = inflater.inflate(R.layout.item_user_content, parent, false);
        return new UserInfoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates UserInfoViewHolder.
        UserInfoViewHolder ih = (UserInfoViewHolder) holder;
        ih.bindEntity(user);
    }

    public class UserInfoViewHolder extends RecyclerView.ViewHolder {

        public View wantGoCityLayout;
        public ASWTextView wantGoText;
        public View industryLayout;
        public ASWTextView industryText;
        public View interestLayout;

        public View playLayout;
        public FlowLayout playTags;

        public View musicLayout;
        public FlowLayout musicTags;

        public View filmLayout;
        public FlowLayout filmTags;

        public View jobLayout;
        public ASWTextView jobText;
        public View schoolLayout;
        public ASWTextView schoolText;
        public View countryLayout;
        public ASWTextView countryText;
        public View xingzuoLayout;
        public ASWTextView xingzuoText;
        public View companyLayout;
        public ASWTextView companyText;


        public UserInfoViewHolder(View root) {
            super(root);
            // interestLayout wraps the play, music and film groups, and bindEntity toggles it as a
            // whole.
            interestLayout = root.findViewById(R.id.interestLL);

            wantGoCityLayout = root.findViewById(R.id.wantGoCityLL);
            wantGoText = (ASWTextView) root.findViewById(R.id.wantGoTextView);
            industryLayout = root.findViewById(R.id.industryLL);
            industryText = (ASWTextView) root.findViewById(R.id.industryTextView);
            playTags = (FlowLayout) root.findViewById(R.id.playFL);
            musicTags = (FlowLayout) root.findViewById(R.id.musicFL);
            filmTags = (FlowLayout) root.findViewById(R.id.filmFL);

            companyLayout = root.findViewById(R.id.companyLL);
            jobLayout = root.findViewById(R.id.jobLL);
            schoolLayout = root.findViewById(R.id.schoolLL);
            countryLayout = root.findViewById(R.id.countryLL);
            xingzuoLayout = root.findViewById(R.id.xingzuoLL);
            filmLayout = root.findViewById(R.id.filmLL);
            playLayout = root.findViewById(R.id.playLL);
            musicLayout = root.findViewById(R.id.musicLL);

            companyText = (ASWTextView) root.findViewById(R.id.companyTextView);
            jobText = (ASWTextView) root.findViewById(R.id.jobTextView);
            schoolText = (ASWTextView) root.findViewById(R.id.schoolTextView);
            countryText = (ASWTextView) root.findViewById(R.id.countryTextView);
            xingzuoText = (ASWTextView) root.findViewById(R.id.xingzuoTextView);

            // touchListener is a field initializer, so it already exists when the constructor body
            // runs. It reads gestureDetector only when a touch arrives, and by then
            // gestureDetector has been assigned here.
            gestureDetector = new GestureDetector(context, new ChatGestureListener(new ChatGestureListener.GestureCallback() {
                @Override
                public void onSingleTap(MotionEvent e) {
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Ignores the long press during a drag, when there is no user or target view,
                    // or when the touched field is empty.
                    if (touching || user == null || touchedView == null) return;
                    if (touchedView == schoolText && TextUtils.isEmpty(user.school)) return;
                    if (touchedView == companyText && TextUtils.isEmpty(user.company)) return;

                    // The menu has exactly one item, so index 0 in onItemSelected always means
                    // translation.
                    ArrayList<AnchoredPopupMenu.MenuItem> items = new ArrayList<AnchoredPopupMenu.MenuItem>();
                    AnchoredPopupMenu.MenuItem item = new AnchoredPopupMenu.MenuItem();
                    item.title = context.getString(R.string.translation);
                    items.add(item);

                    AnchoredPopupMenu actionSheet = new AnchoredPopupMenu();
                    actionSheet.setAlignment(AnchoredPopupMenu.ALIGN_CENTER);
                    actionSheet.setListener(new AnchoredPopupMenu.OnMenuItemSelectedListener() {
                        @Override
                        public void onItemSelected(int index) {
                            if (index == 0) {
                                // touchedView is read again when the item is chosen, and it
                                // decides whether the school or the company text is translated.
                                if (touchedView == schoolText) {
                                    updateField(true, user.school);
                                } else if (touchedView == companyText) {
                                    updateField(false, user.company);
                                }
                            }
                        }
                    });
                    actionSheet.showMenu(context, touchedView, items);
                }
            }));

            // Only these two views get the listener, so touchedView is either one of them or null.
            companyText.setOnTouchListener(touchListener);
            schoolText.setOnTouchListener(touchListener);
        }


        /**
         * Each field controls its own row independently: an empty value hides the row, and
         * otherwise the text is set and the row shown. Call order between fields does not matter.
         */
        public void bindEntity(UserEntity user) {
            if (TextUtils.isEmpty(user.wantGo)) {
                wantGoCityLayout.setVisibility(View.GONE);
            } else {
                wantGoText.setText(user.wantGo);
                wantGoCityLayout.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(user.job)) {
                jobLayout.setVisibility(View.GONE);
            } else {
                jobText.setText(user.job);
                jobLayout.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(user.industry)) {
                industryLayout.setVisibility(View.GONE);
            } else {
                industryText.setText(user.industry);
                industryLayout.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(user.company)) {
                companyLayout.setVisibility(View.GONE);
            } else {
                companyText.setText(user.company);
                companyLayout.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(user.constellation)) {
                xingzuoLayout.setVisibility(View.GONE);
            } else {
                xingzuoText.setText(user.constellation);
                xingzuoLayout.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(user.school)) {
                schoolLayout.setVisibility(View.GONE);
            } else {
                schoolText.setText(user.school);
                schoolLayout.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(user.country)) {
                countryLayout.setVisibility(View.GONE);
            } else {
                countryText.setText(user.country);
                countryLayout.setVisibility(View.VISIBLE);
            }

            // Any one non-empty interest shows the section. bindTagGroup then hides whichever of
            // the three groups is empty. When all three are empty, bindTagGroup is not called and
            // earlier chips remain inside the hidden section.
            if (!TextUtils.isEmpty(user.music) || !TextUtils.isEmpty(user.film) || !TextUtils.isEmpty(user.play)) {
                interestLayout.setVisibility(View.VISIBLE);

                bindTagGroup(this, user, TYPE_PLAY);
                bindTagGroup(this, user, TYPE_MUSIC);
                bindTagGroup(this, user, TYPE_MOVIE);
            } else {
                interestLayout.setVisibility(View.GONE);
            }
        }

        public GestureDetector gestureDetector;
        public View touchedView;
        public View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touched view is recorded before the event is forwarded, so onLongPress knows
                // which text was pressed.
                touchedView = v;
                return gestureDetector.onTouchEvent(event);
            }
        };

        /**
         * Translates the text into the app language and passes this holder as the request sender.
         * onFailure and onProgress do nothing, so a failed request leaves the original text in
         * place.
         */
        public final void updateField(final boolean isSchool, final String wordToBeTranslated) {
            TranslateRequest req = new TranslateRequest("", APP.getInstance().getLanguage(), wordToBeTranslated, "user");
            TextRequestBuilder rb = new TextRequestBuilder(this, req)
                    .setMaxLength(0);

            RequestManager.getInstance()
                    .submitUrl(rb, new RequestCallback() {

                        @Override
                        public void onSuccess(Object sender, ApiResponse result,
                                              boolean fromCache, String raw) {
                            if (!(sender instanceof UserInfoViewHolder)) return;
                            UserInfoViewHolder holder = (UserInfoViewHolder) sender;
                            if (holder == null) return;

                            TranslateRequest rr = (TranslateRequest)result;
                            // Only a CODE_SUCCESS response with non-empty content changes
                            // anything.
                            if (rr == null || rr.code != ApiResponse.CODE_SUCCESS) return;

                            if (!TextUtils.isEmpty(rr.content) && UserInfoAdapter.this.user != null) {
                                // Writing into the shared UserEntity as well as the TextView keeps
                                // the translation when bindEntity runs again.
                                if (isSchool) {
                                    UserInfoAdapter.this.user.school = rr.content;
                                    schoolText.setText(rr.content);
                                } else {
                                    UserInfoAdapter.this.user.company = rr.content;
                                    companyText.setText(rr.content);
                                }
                            }
                        }

                        @Override
                        public void onProgress(Object sender, long total, long current,
                                               String url) {
                        }

                        @Override
                        public void onFailure(Object sender, boolean fromCache, String errorMsg, String url) {
                        }
                    });
        }
    }
}
