/*
 * Shows the phone's address-book contacts so the user can invite them by SMS or open the profile
 * of those already registered. Once READ_CONTACTS is granted, contacts are read from a ChatDao on
 * APP.threadPool, sorted by status and shown, and a ContactInviteTask then refreshes them and
 * re-sorts them. Sorting, filtering and selection all share the contacts and selectedContacts
 * lists, and ContactAdapter always shows a copy of one of them. Inviting asks the server for
 * message text through ContactInviteRequest and then opens the SMS app with the chosen numbers
 * filled in.
 */
package com.zendatec.sweetalk.personal;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWEditText;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.RoundedImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.PhoneContactInfo;

import app.api.ContactInviteRequest;
import app.config.ApiUrls;
import app.country.ContactInviteTask;
import app.db.ChatDao;
import app.download.ApiResponse;
import app.callback.RequestCallback;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.util.ScreenUtils;
import userprofile.PacketType;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.concurrent.Future;

public class PhoneContactsActivity extends SlideActivity {

    /**
     * Full contact list, sorted with unregistered first, then status 1, then status 2. It is
     * replaced after each load or sync, and it is the source that search filters and that the
     * adapter falls back to.
     */
    public ArrayList<PhoneContactInfo> contacts = new ArrayList<>();
    /**
     * Contacts ticked for a batch invite. It is cleared whenever contacts are reloaded, and it
     * keeps its entries when the selection mode is toggled.
     */
    public ArrayList<PhoneContactInfo> selectedContacts = new ArrayList<>();
    public ContactAdapter adapter;
    public RecyclerView contactList;
    public ASWButton inviteButton, showSelectedButton, clearSelectedButton, closeSelectedButton;
    public View noPowerLayout;
    public ChatDao contactStore = new ChatDao();
    public View inviteLayout;
    public ASWLinearLayoutManager layoutManager;

    /**
     * Opens the app's system settings page so a denied contacts permission can be granted there.
     * It is registered in onCreate, before the activity is started.
     */
    public ActivityResultLauncher<Intent> settingsLauncher;
    /**
     * Set only by openAppSettings, so onSettingsResult re-checks the permission only after this
     * screen has sent the user to settings.
     */
    public boolean settingsOpened = false;

    //editext and search layout
    public ASWEditText searchEditText;
    public View navLayout, searchLayout, searchClickLayout;
    public ASWImageView clearSearchIcon;
    public ASWTextView cancelSearchView, selectModeView;
    public View showSelectedLayout;
    /**
     * Set when a load starts so startLoadContacts cannot start a second load.
     */
    public boolean loading = false;
    /**
     * Background load started by startLoadContacts, held so a newer load or onDestroy can cancel
     * it.
     */
    public Future<?> loadTask;

    /**
     * Clears focus first so the focus listener does not bring the keyboard straight back, then
     * hides the keyboard only if an input method is active.
     */
    private void hideKeyboard() {
        searchEditText.clearFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }


    /**
     * Pads the root view by the system bar insets so content stays clear of the status and
     * navigation bars. It returns the insets unchanged rather than consumed.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        return windowInsets;
    }
    /**
     * The result code and data are ignored, because the permission state is read again directly.
     */
    private void onSettingsResult(ActivityResult result) {
        if (settingsOpened) {
            settingsOpened = false;
            checkContactsPermission();
        }
    }

    /**
     * Builds a "package:<this app>" URI so the settings screen opens on this app's details page.
     * It returns early once the activity is destroyed, so nothing is launched from a dead screen.
     */
    private void openAppSettings() {
        if (isActivityDestroyed()) {
            return;
        }
        settingsOpened = true;
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        settingsLauncher.launch(intent);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_phone_contacts);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), PhoneContactsActivity::applyWindowInsets);
        // Resets the new-contacts badge count and posts an event to notify the rest of the app.
        // This happens on every creation of the screen, before any contacts are read.
        APP.getCurrentActivity.setNewContactsFriendCount(0);
        EventBus.getDefault().post(new PacketType(158, 0));
        // registerForActivityResult must run before the activity reaches STARTED, which is why
        // this is done here and not when settings are opened.
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSettingsResult);
        noPowerLayout = findViewById(R.id.noPowerLL);
        inviteLayout = findViewById(R.id.inviteLL);
        showSelectedLayout = findViewById(R.id.showSelectedLL);
        closeSelectedButton = findViewById(R.id.closeSelectedBtn);
        clearSelectedButton = findViewById(R.id.clearSelectedBtn);
        showSelectedButton = findViewById(R.id.showSelectedBtn);
        inviteButton = findViewById(R.id.inviteBtn);
        contactList = findViewById(R.id.recyclerView);
        layoutManager = new ASWLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        contactList.setLayoutManager(layoutManager);
        adapter = new ContactAdapter(this);
        contactList.setAdapter(adapter);

        //searchview
        searchEditText = findViewById(R.id.searchEditText);
        // Search stays disabled until resetSelectionUi runs after the first load, so a filter
        // never runs against an empty list.
        searchEditText.setEnabled(false);
        navLayout = findViewById(R.id.navLL);
        searchLayout = findViewById(R.id.searchLL);
        selectModeView = findViewById(R.id.rightTextView);
        searchClickLayout = findViewById(R.id.searchClickLL);
        clearSearchIcon = findViewById(R.id.clearSearchIV);
        cancelSearchView = findViewById(R.id.cancelSearchTV);
        ASWTextView titleText = findViewById(R.id.middleTextView);
        titleText.setText(R.string.mobile_contacts);
        // The no-permission panel asks again each time it is tapped. The answer arrives in
        // onRequestPermissionsResult.
        noPowerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.requestPermissions(PhoneContactsActivity.this, new String[] {Manifest.permission.READ_CONTACTS}, ScreenUtils.REQUEST_CONTACTS_PERMISSION);
            }
        });

        // Toggles multipleSelectionMode. When it is true, the batch invite bar is hidden and each
        // row shows its own action button. When it is false, unregistered rows show a select icon
        // and the batch bar is shown. The rows are rebound to apply the change, and the invite
        // button is enabled only if contacts are still selected.
        selectModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    multipleSelectionMode = !multipleSelectionMode;
                    if (multipleSelectionMode) {
                        inviteLayout.setVisibility(View.GONE);
                        selectModeView.setText(R.string.multiple_selection);
                    } else {
                        inviteLayout.setVisibility(View.VISIBLE);
                        selectModeView.setText(R.string.single_selection);
                    }
                    adapter.notifyDataSetChanged();
                    if (selectedContacts.size() == 0) {
                        inviteButton.setEnabled(false);
                    } else {
                        inviteButton.setEnabled(true);
                    }
                }
            }
        });
        // Switches to a view of only the selected contacts. Search and mode switching are hidden,
        // and the clear and close buttons appear. Because setItems copies the list, rows unticked
        // here stay on screen until the view is closed.
        showSelectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                cancelSearchView.setVisibility(View.GONE);
                navLayout.setVisibility(View.VISIBLE);
                searchClickLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.GONE);
                selectModeView.setVisibility(View.GONE);
                showSelectedButton.setVisibility(View.GONE);
                clearSelectedButton.setVisibility(View.VISIBLE);
                closeSelectedButton.setVisibility(View.VISIBLE);
                adapter.setItems(selectedContacts);
            }
        });
        // Leaves the selected-only view by restoring the full list and the normal controls.
        // closeSelectedButton's visibility is also what the row handler checks to tell whether
        // this view is open.
        closeSelectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectModeView.setVisibility(View.VISIBLE);
                searchClickLayout.setVisibility(View.VISIBLE);
                showSelectedButton.setVisibility(View.VISIBLE);
                clearSelectedButton.setVisibility(View.GONE);
                closeSelectedButton.setVisibility(View.GONE);
                adapter.setItems(contacts);
            }
        });
        // Clears the whole selection and then reuses the close handler, so the full list comes
        // back whichever view was showing.
        clearSelectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedContacts.clear();
                inviteButton.setEnabled(false);
                showSelectedButton.setText(R.string.show_selected_content);
                showSelectedLayout.setVisibility(View.GONE);
                closeSelectedButton.performClick();
            }
        });
        // Joins the selected numbers with commas, for example "123" and "456" become "123,456".
        // sendInviteSms later turns the commas into semicolons for the SMS URI.
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedContacts.size() == 0) {
                    return;
                }
                String phoneNumbers = "";
                for (PhoneContactInfo contact : selectedContacts) {
                    if (!TextUtils.isEmpty(phoneNumbers)) {
                        phoneNumbers += ",";
                    }
                    phoneNumbers += contact.phone;
                }
                sendInviteSms(phoneNumbers);
            }
        });

        // Swaps the title bar for the search bar and opens the keyboard. Cancelling restores the
        // title bar.
        searchClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                searchClickLayout.setVisibility(View.GONE);
                showSearchKeyboard();
            }
        });
        // Setting the text to empty fires afterTextChanged, which puts the full list back in the
        // adapter before the bar is hidden.
        cancelSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                searchEditText.setText("");
                cancelSearchView.setVisibility(View.GONE);
                navLayout.setVisibility(View.VISIBLE);
                selectModeView.setVisibility(View.VISIBLE);
                searchClickLayout.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // An empty query shows every contact again. Any other text filters from the full list,
            // not from the current selection.
            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable)) {
                    if (adapter != null) {
                        adapter.setItems(contacts);
                    }
                    clearSearchIcon.setVisibility(View.GONE);
                } else {
                    filterContacts(editable);
                    clearSearchIcon.setVisibility(View.VISIBLE);
                }
            }
        });
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showSearchKeyboard();
                }
            }
        });
        clearSearchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
            }
        });
        // Returning false leaves the touch unhandled, so the list still scrolls while the keyboard
        // closes.
        contactList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                PhoneContactsActivity.this.finish();
            }
        });
        // Runs last, because the load it may start calls resetSelectionUi, which touches every
        // view looked up above.
        checkContactsPermission();
    }

    /**
     * Cancels with interruption a load still running, so it does not keep working for a screen
     * that is gone. loadContacts also checks isActivityDestroyed itself.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null && !loadTask.isDone()) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Keeps contacts whose phone contains the lowercased query or whose lowercased name contains
     * it. For example, "Ann" matches the name "ANNA", and "555" matches the phone "0555123". phone
     * and name are read directly, so both must be non-null.
     */
    private void filterContacts(CharSequence searchText) {
        ArrayList<PhoneContactInfo> filterContacts = new ArrayList<>();
        if (contacts != null) {
            String keyword = searchText.toString().toLowerCase();
            for (PhoneContactInfo contact : contacts) {
                if (contact.phone.contains(keyword)) {
                    filterContacts.add(contact);
                } else if (contact.name.toLowerCase().contains(keyword)) {
                    filterContacts.add(contact);
                }
            }
        }
        if (adapter != null) {
            adapter.setItems(filterContacts);
        }
    }

    /**
     * Focus is requested first, because showSoftInput works only on a focused view. The cancel
     * link is shown together with the keyboard.
     */
    private void showSearchKeyboard() {
        searchEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, 0);
        cancelSearchView.setVisibility(View.VISIBLE);
    }



    /**
     * Re-entry point after any permission change. It either shows the no-permission panel or hides
     * it and starts a load. A load already in progress makes startLoadContacts return at once.
     */
    public final void checkContactsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            noPowerLayout.setVisibility(View.VISIBLE);
        } else {
            noPowerLayout.setVisibility(View.GONE);
            startLoadContacts();
        }
    }

    /**
     * Adapter over its own items list. setItems clears that list and copies the given one into it,
     * so the source lists can change later without changing the rows. Passing items itself would
     * leave it empty.
     */
    public class ContactAdapter extends RecyclerView.Adapter {

        public ArrayList<PhoneContactInfo> items = new ArrayList<>();
        public LayoutInflater inflater;
        public Context context;

        public ContactAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Single row type, so every row uses the contact item layout.
            return 1;
        }

        public PhoneContactInfo getItem(int index) {
            return items.get(index);
        }

        public void setItems(ArrayList<PhoneContactInfo> data) {
            items.clear();
            items.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ContactViewHolder viewHolder) {
                PhoneContactInfo pc = getItem(position);
                viewHolder.bind(pc);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_invite_phone_contacts, parent, false);
            return new ContactViewHolder(view);
        }


        /**
         * Click listeners are set once per holder and read the contact field, which bind replaces,
         * so a recycled holder always acts on the row it currently shows.
         */
        public class ContactViewHolder extends RecyclerView.ViewHolder {

            public PhoneContactInfo contact;
            public ASWButton inviteButton;
            public RoundedImageView avatarView;
            public ASWImageView selectIcon;
            public ASWTextView nameView, phoneView;

            public ContactViewHolder(View itemView) {
                super(itemView);
                avatarView = itemView.findViewById(R.id.avatarIV);
                nameView = itemView.findViewById(R.id.nameTV);
                phoneView = itemView.findViewById(R.id.phoneTV);
                inviteButton = itemView.findViewById(R.id.btn);
                selectIcon = itemView.findViewById(R.id.selectIV);
                // Only visible when multipleSelectionMode is false. Clicks on the row still reach
                // it through performClick, so in the other mode it invites the single number
                // directly. Otherwise it toggles membership with contains and remove, which
                // compare using PhoneContactInfo.equals.
                selectIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (multipleSelectionMode) {
                            sendInviteSms(contact.phone);
                        } else {
                            if (selectedContacts.contains(contact)) {
                                selectedContacts.remove(contact);
                                selectIcon.setSelected(false);
                            } else {
                                selectedContacts.add(contact);
                                selectIcon.setSelected(true);
                            }
                            if (selectedContacts.size() == 0) {
                                PhoneContactsActivity.this.inviteButton.setEnabled(false);
                                showSelectedButton.setText(R.string.show_selected_content);
                            } else {
                                PhoneContactsActivity.this.inviteButton.setEnabled(true);
                                // Adds the count to the label. For example, three selections give
                                // the show-selected text followed by "(3)".
                                showSelectedButton.setText(getString(R.string.show_selected_content) + "(" + selectedContacts.size() + ")");
                            }
                            // The close button is GONE only outside the selected-only view. There,
                            // the bar is shown for a non-empty selection and hidden when the
                            // selection becomes empty. Inside that view the controls are left
                            // alone.
                            if (closeSelectedButton.getVisibility() == View.GONE) {
                                if (selectedContacts.size() > 0) {
                                    showSelectedLayout.setVisibility(View.VISIBLE);
                                } else {
                                    showSelectedLayout.setVisibility(View.GONE);
                                }
                                closeSelectedButton.setVisibility(View.GONE);
                                clearSelectedButton.setVisibility(View.GONE);
                                showSelectedButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
                // Status 0 sends an invite to this one number. Status 1 or 2 opens the user's
                // profile, but only when the contact has a positive custId.
                inviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (contact.statusId == 0) {
                            sendInviteSms(contact.phone);
                        } else if (contact.statusId == 1 || contact.statusId == 2) {
                            if (contact.custId > 0) {
                                Intent intent = new Intent();
                                intent.putExtra("cust_id", contact.custId);
                                intent.putExtra("cust_name", "");
                                intent.putExtra("from", "contacts");
                                intent.setClass(PhoneContactsActivity.this, UserDetail2Activity.class);
                                PhoneContactsActivity.this.startActivity(intent);
                            }
                        }
                    }
                });
                // A tap on the row acts like the select icon for unregistered contacts. For any
                // other status it opens the profile when custId is positive.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (contact.statusId == 0) {
                            ContactViewHolder.this.selectIcon.performClick();
                        } else if (contact.custId > 0) {
                            Intent intent = new Intent();
                            intent.putExtra("cust_id", contact.custId);
                            intent.putExtra("cust_name", "");
                            intent.putExtra("from", "contacts");
                            intent.setClass(PhoneContactsActivity.this, UserDetail2Activity.class);
                            PhoneContactsActivity.this.startActivity(intent);
                        }
                    }
                });
            }

            /**
             * Shows the select icon only for unregistered contacts when multipleSelectionMode is
             * false, and shows the action button in every other case. The avatar is loaded from
             * the custId when it is positive, and a default image is used otherwise.
             */
            public void bind(PhoneContactInfo pc) {
                contact = pc;
                if (multipleSelectionMode || pc.statusId != 0) {
                    selectIcon.setVisibility(View.GONE);
                    inviteButton.setVisibility(View.VISIBLE);
                } else {
                    selectIcon.setVisibility(View.VISIBLE);
                    inviteButton.setVisibility(View.GONE);
                    selectIcon.setSelected(selectedContacts.contains(pc));
                }
                nameView.setText(pc.name);
                phoneView.setText(pc.phone);
                if (pc.custId > 0) {
                    avatarView.setImageUrl(ApiUrls.getAvatarUrl("" + pc.custId), false);
                } else {
                    avatarView.setImageResId(R.drawable.ic_no_avatar);
                }
                if (pc.statusId == 0) {
                    inviteButton.setBackgroundResource(R.drawable.button_login_bg);
                    inviteButton.setText(R.string.invite);
                    inviteButton.setTextColor(ContextCompat.getColor(context, R.color.WhiteColor));
                } else if (pc.statusId == 1) {
                    inviteButton.setBackgroundResource(R.drawable.button_login_bg);
                    inviteButton.setText(R.string.add_friend);
                    inviteButton.setTextColor(ContextCompat.getColor(context, R.color.WhiteColor));
                } else if (pc.statusId == 2) {
                    inviteButton.setBackgroundResource(R.drawable.button_like_bg);
                    inviteButton.setText(R.string.added);
                    inviteButton.setTextColor(ContextCompat.getColor(context, R.color.GrayColor));
                }
            }
        }
    }

    /**
     * Shows a loading indicator and asks the server for the invitation text. The SMS app opens
     * only when the response reports CODE_SUCCESS. Any other code or a failure just hides the
     * indicator. phones may hold one number or several separated by commas.
     */
    public final void sendInviteSms(String phones) {
        showLoading(getString(R.string.loading));
        ContactInviteRequest request = new ContactInviteRequest(phones);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onProgress(Object callBackObject, long total, long current, String url) {

            }

            @Override
            public void onSuccess(Object callBackObject, ApiResponse response, boolean fromCache, String raw) {
                // The callback object is type-checked and its activity state tested first, so
                // nothing touches the UI after this screen is destroyed.
                if (callBackObject instanceof PhoneContactsActivity) {
                    if (((PhoneContactsActivity) callBackObject).isActivityDestroyed()) {
                        return;
                    }
                    hideLoading();
                    ContactInviteRequest req = (ContactInviteRequest) response;
                    if (req != null && req.code == ApiResponse.CODE_SUCCESS) {
                        // Falls back to the built-in app introduction when the server sends no
                        // message text.
                        if (TextUtils.isEmpty(req.dialog)) {
                            req.dialog = getString(R.string.share_app_introduction);
                        }
                        // Commas become semicolons between recipients, so "123,456" gives
                        // "smsto:123;456".
                        final Uri smsUri = Uri.parse("smsto:" +phones.replaceAll(",", ";"));
                        final Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
                        smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        smsIntent.putExtra("sms_body", req.dialog);
                        startActivity(smsIntent);
                    }
                }
            }

            @Override
            public void onFailure(Object callBackObject, boolean fromCache, String errorMessage, String url) {
                if (callBackObject instanceof PhoneContactsActivity) {
                    if (((PhoneContactsActivity) callBackObject).isActivityDestroyed()) {
                        return;
                    }
                    hideLoading();
                }
            }
        });
    }

    /**
     * Runs on the UI thread. A null list leaves the current contacts and selection untouched, but
     * the server sync still starts.
     */
    public final void onContactsLoaded(ArrayList<PhoneContactInfo> list) {
        if (isActivityDestroyed()) {
            return;
        }
        if (list != null) {
            contacts = list;
            resetSelectionUi();
        }
        runContactSync();
    }


    /**
     * Runs on a pool thread. It reads and sorts the stored contacts there, and hands the result to
     * the UI thread, because the views may only be touched on that thread.
     */
    public final void loadContacts() {
        if (isActivityDestroyed()) {
            return;
        }
        ArrayList<PhoneContactInfo> list = contactStore.getContacts();
        if (list != null) {
            // sorts the list in place
            sortContacts(list);
        }
        runOnUiThread(() -> onContactsLoaded(list));
    }

    /**
     * A new load cancels any unfinished earlier task before submitting, so only one load runs at a
     * time.
     */
    public final void startLoadContacts() {
        if (loading) {
            return;
        }
        loading = true;
        showLoading(getString(R.string.loading));
        if (loadTask != null && !loadTask.isDone()) {
            loadTask.cancel(true);
        }
        loadTask = APP.threadPool.submit(this::loadContacts);
    }

    /**
     * Sends the current contacts to ContactInviteTask. A successful result is sorted and shown. A
     * null result falls back to the stored contacts.
     */
    public final void runContactSync() {
        new ContactInviteTask(this, contacts, new ContactInviteTask.ContactInviteCallback() {
            @Override
            public void onSuccess(ArrayList<PhoneContactInfo> contacts) {
                if (isActivityDestroyed()) {
                    return;
                }
                if (contacts == null) {
                    contacts = contactStore.getContacts();
                }
                if (contacts != null) {
                    // The field is replaced here, off the UI thread callback. The adapter picks up
                    // the new list only when resetSelectionUi runs below.
                    PhoneContactsActivity.this.contacts = sortContacts(contacts);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityDestroyed()) {
                            return;
                        }
                        resetSelectionUi();
                        hideLoading();
                    }
                });
            }

            @Override
            public void onFinished() {
                // Hides the loading indicator however the sync ends.
                PhoneContactsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityDestroyed()) {
                            return;
                        }
                        hideLoading();
                    }
                });
            }
        });
    }

    /**
     * Called after each load or sync. It drops the selection, because the old entries may be
     * missing from the new list. It returns the screen to the full list, enables search, and shows
     * the search entry only when the title bar is visible and no search is open.
     */
    public final void resetSelectionUi() {
        selectedContacts.clear();
        inviteButton.setEnabled(false);
        showSelectedButton.setText(R.string.show_selected_content);
        showSelectedLayout.setVisibility(View.GONE);
        closeSelectedButton.setVisibility(View.GONE);
        clearSelectedButton.setVisibility(View.GONE);
        showSelectedButton.setVisibility(View.VISIBLE);

        if (adapter != null) {
            adapter.setItems(contacts);
        }
        searchEditText.setEnabled(true);
        selectModeView.setVisibility(View.VISIBLE);
        if (navLayout.getVisibility() == View.VISIBLE) {
            searchClickLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Regroups the list in place and returns that same list: status 0, then 1, then 2, keeping the
     * original order within each group. For example, statuses [2,0,1,0,3] become [0,0,1,2]. A
     * contact with any other status is dropped from the list.
     */
    public final ArrayList<PhoneContactInfo> sortContacts(ArrayList<PhoneContactInfo> contacts) {
        ArrayList<PhoneContactInfo> friendList = new ArrayList<>();
        ArrayList<PhoneContactInfo> unregisteredList = new ArrayList<>();
        ArrayList<PhoneContactInfo> addedList = new ArrayList<>();
        for (int i = 0, size = contacts.size(); i < size; i++) {
            PhoneContactInfo contact = contacts.get(i);
            if (contact.statusId == 1) { //Add friend
                friendList.add(contact);
            } else if (contact.statusId == 2) {//Added
                addedList.add(contact);
            } else if (contact.statusId == 0) {//unregistered
                unregisteredList.add(contact);
            }
        }
        contacts.clear();
        contacts.addAll(unregisteredList);
        contacts.addAll(friendList);
        contacts.addAll(addedList);
        return contacts;
    }


    /**
     * Starts as true, so the first display shows per-row buttons and hides the batch invite bar.
     */
    public boolean multipleSelectionMode = true;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty or short result (for example, when the request was interrupted) sends the user
        // to app settings instead.
        if (permissions.length == 0 || grantResults.length < permissions.length) {
            openAppSettings();
            return;
        }
        // Any granted entry reloads through checkContactsPermission. If none was granted, the user
        // is sent to app settings. Other request codes are ignored.
        if (requestCode == ScreenUtils.REQUEST_CONTACTS_PERMISSION) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    checkContactsPermission();
                    return;
                }
            }
            openAppSettings();
            return;
        }
    }
}
