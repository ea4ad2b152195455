/*
 * Lists the device's contacts that have a phone number and lets the user invite any of them by
 * SMS, with a search box that filters by name or by its pinyin. onCreate checks READ_CONTACTS, and
 * loadContacts runs either at once or from the permission callback once the grant arrives. A
 * cached JSON copy under "phone_contacts" is shown first when present, while the ContactsLoader
 * thread re-reads the contacts provider and rewrites that cache. With no cache, the loader fills
 * the list itself. Either path ends with a handler message on the main thread, which binds
 * contacts to ContactsAdapter and enables the search field.
 */
package com.zendatec.sweetalk.personal;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import androidx.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.adapter.BaseListAdapter;
import cache.CacheManager;
import app.util.ScreenUtils;
import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;
import com.alvotor.permission.PermissionListener;
import com.alvotor.permission.PermissionSettingPage;
import com.alvotor.permission.PermissionHelper;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.widget.dialog.DialogBuilder;

import pinyin.PinyinUtils;

import java.util.ArrayList;
import java.util.List;

public class InvitePhoneContactsActivity extends SlideActivity{


    private ListView contactListView;
    /**
     * Full, unfiltered list behind the adapter. It is filled either from the cache in loadContacts
     * or by ContactsLoader, and it is handed back to the adapter whenever the search text becomes
     * empty.
     */
    private ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>();
    private ContactsAdapter contactsAdapter;
    private InputMethodManager inputMethodManager;
    private View loadingView;

    /**
     * Contacts that the loader's first pass found to have a phone number, kept with their provider
     * id so the second pass can look up each number.
     */
    private List<ContactRecord> contactRecords = new ArrayList<ContactRecord>();

    private EditText searchEditText;
    private ImageView searchCloseView;

    /**
     * Set once cached entries are parsed into contacts. The loader then leaves contacts and the
     * handler alone and only rewrites the cache, so the same people are not listed twice.
     */
    private boolean contactsLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_phone_contacts);
        loadingView = findViewById(R.id.loading);
        contactListView = (ListView)findViewById(R.id.listView);
        searchEditText = (EditText)findViewById(R.id.searchEditText);
        // Search stays disabled until the handler has bound the adapter, so filtering never runs
        // before a list is shown.
        searchEditText.setEnabled(false);
        searchCloseView = (ImageView)findViewById(R.id.search_close_iv);
        TextView titleTV = (TextView)findViewById(R.id.middleTextView);
        titleTV.setText(R.string.invite_contacts_friend);
        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        searchCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which restores the full list.
                searchEditText.setText("");
                searchCloseView.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                finish();
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Empty text restores the full list and anything else shows a filtered copy. The
                // close icon is visible only while there is text to clear.
                if(TextUtils.isEmpty(charSequence)) {
                    if(contactsAdapter != null) {
                        contactsAdapter.setItems(contacts);
                    }
                    searchCloseView.setVisibility(View.GONE);
                }else{
                    filterContacts(charSequence);
                    searchCloseView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Without the permission this starts a request and returns false, and loading then waits
        // for permissionCallback.onSucceed.
        if(checkContactsPermission(true)){
            loadContacts();
        }
    }

    /**
     * Shows cached contacts immediately when the cache has any, and always starts ContactsLoader
     * so the provider is read again and the cache rewritten.
     */
    private void loadContacts() {
        // Reads the cached string for key "phone_contacts" with the given second argument. An
        // empty result means there is nothing to show yet.
        String contactsStr = CacheManager.getInstance().getString("phone_contacts", 2592000L);
        if (TextUtils.isEmpty(contactsStr)) {
            // The spinner appears only on the no-cache path, where the list arrives after both
            // loader passes finish. The handler hides it.
            loadingView.setVisibility(View.VISIBLE);
            new ContactsLoader().start();
        } else {
            try {
                JsonArray ja = new JsonArray(contactsStr);
                if(ja != null) {
                    for (int i = 0; i < ja.length(); i++) {
                        JsonBuilder jo = ja.optJsonObject(i);
                        if(jo != null) {
                            ContactEntry contactEntry = new ContactEntry();
                            contactEntry.name = jo.optString("name");
                            contactEntry.phone = jo.optString("phone");
                            contacts.add(contactEntry);
                        }
                    }
                    // Cached entries are shown right away, and setting contactsLoaded makes the
                    // loader below only refresh the cache.
                    handler.sendEmptyMessage(0);
                    contactsLoaded = true;
                }
            }catch(Exception e){}
            // Runs in both branches, so the cache is rebuilt from the provider on every load, even
            // when cached entries are already on screen.
            new ContactsLoader().start();
        }
    }

    /**
     * Created with the activity, so messages are handled on the main thread. Each message,
     * whatever its what value, hides the spinner, binds contacts to a new or reused adapter and
     * enables search. All of this is skipped once isActivityDestroyed() reports true.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(!isActivityDestroyed()) {
                loadingView.setVisibility(View.GONE);
                if(contactsAdapter == null) {
                    contactsAdapter = new ContactsAdapter(InvitePhoneContactsActivity.this, contacts);
                }else{
                    contactsAdapter.setItems(contacts);
                }
                contactListView.setAdapter(contactsAdapter);
                searchEditText.setEnabled(true);
            }
        }
    };

    /**
     * Hides the soft keyboard for the window that holds the search field, and does so only when
     * the input method reports itself active.
     */
    private void hideKeyboard() {
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    /**
     * Name and number of one contact. The same objects are shared by contacts, the adapter's list
     * and ContactRecord.
     */
    private class ContactEntry{
        public String name;
        public String phone;
    }
    /**
     * Matches case-insensitively on the display name or on its pinyin from PinyinUtils.toPinyin.
     * Matches go only to the adapter, and contacts stays whole so clearing the query can restore it.
     */
    private void filterContacts(CharSequence filterString) {
        ArrayList<ContactEntry> items = new ArrayList<ContactEntry>();
        if(contacts != null) {
            for (ContactEntry contact : contacts) {
                // The query and both candidates are lowercased, so "LI" and "li" give the same
                // matches.
                String name_joinqp = PinyinUtils.toPinyin(contact.name, "").toLowerCase();
                if (contact.name.toLowerCase().contains(filterString.toString().toLowerCase())||
                        name_joinqp.contains(filterString.toString().toLowerCase())) {
                    items.add(contact);
                }
            }
        }
        // Before the handler has created the adapter nothing is filtered, but search is disabled
        // until then anyway.
        if (contactsAdapter != null) {
            contactsAdapter.setItems(items);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the base class has handled back, so the keyboard is also hidden when the
        // screen closes this way.
        hideKeyboard();
    }


    /**
     * Returns whether READ_CONTACTS is already granted. When it is not and requestIfFailed is
     * true, it also asks for it under REQUEST_CONTACTS_PERMISSION. The answer arrives later
     * through onRequestPermissionsResult, not as this method's result.
     */
    private boolean checkContactsPermission(boolean requestIfFailed){
        boolean hasContactsPermission = true;
        if (!PermissionHelper.hasPermission(InvitePhoneContactsActivity.this, Manifest.permission.READ_CONTACTS)) {
            hasContactsPermission = false;
            if(requestIfFailed) {
                PermissionHelper.with(this)
                        .requestCode(ScreenUtils.REQUEST_CONTACTS_PERMISSION)
                        .permissions(new String[]{Manifest.permission.READ_CONTACTS})
                        .request();
            }
        }
        return hasContactsPermission;
    }

    /**
     * Receives the outcome dispatched by PermissionHelper. A grant for the contacts request code
     * starts loadContacts, and any denial opens the dialog explaining why contacts access is
     * needed.
     */
    private PermissionListener permissionCallback = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, List<String> grantPermissions) {
            if (requestCode == ScreenUtils.REQUEST_CONTACTS_PERMISSION) {
                loadContacts();
            }
        }

        @Override
        public void onFailed(int requestCode, List<String> deniedPermissions) {
            showPermissionDialog(requestCode);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Hands the raw result to PermissionHelper, which then calls permissionCallback.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionCallback);

    }


    /**
     * Builds a two-button dialog. "setting" dismisses it and opens the system permission page for
     * the given request code, while "cancel" only dismisses it. The message is set only for the
     * contacts request code. The dialog is not shown once the activity is destroyed, and it is
     * made non-cancelable so that only the buttons close it.
     */
    private void showPermissionDialog(final int permission){
        DialogBuilder builder = new DialogBuilder(this);
        if (permission == ScreenUtils.REQUEST_CONTACTS_PERMISSION){
            builder.setMessage(InvitePhoneContactsActivity.this.getResources().getString(R.string.use_contacts_tip));
        }
        builder.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 跳系统设置权限设置页面
                PermissionSettingPage cm = new PermissionSettingPage(InvitePhoneContactsActivity.this, permission);
                try {
                    // A failure to open the settings page is ignored, and the dialog is already
                    // dismissed by then.
                    cm.start();
                } catch (Exception e) {
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (!isActivityDestroyed()) {
            builder.create().show();
            builder.getDialog().setCancelable(false);
        }
    }

    /**
     * 适配器
     *
     */
    class ContactsAdapter extends BaseListAdapter{
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        private LayoutInflater inflater;
        ArrayList<ContactEntry> items;
        public ContactsAdapter(Context context, ArrayList<ContactEntry> items){
            // With a null context neither the inflater nor items is set.
            if(context != null){
                inflater = LayoutInflater.from(context);
                this.items = items;
            }
        }

        public void setItems(ArrayList<ContactEntry> items){
            this.items = items;
            // Redraws the list view so that it shows the newly assigned list.
            notifyDataSetChanged();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            final ContactEntry contactEntry = this.items.get(i);
            ContactsAdapter.ViewHolder holder;
            if(convertView == null){
                holder = new ContactsAdapter.ViewHolder();
                convertView = inflater.inflate(R.layout.item_invite_phone_contacts, null);

                holder.nameText = (TextView)(convertView.findViewById(R.id.nameTV));
                holder.inviteButton = (Button)(convertView.findViewById(R.id.btn));
                // The listener is attached once per inflated row and reads the entry from the
                // button's tag, which getView sets again on every bind. A recycled row therefore
                // invites the contact it currently shows.
                holder.inviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(view.getTag() instanceof ContactEntry) {
                            ContactEntry contactEntry = (ContactEntry) view.getTag();
                            // ACTION_SENDTO with an "smsto:" URI opens an SMS app addressed to
                            // this number, with the app's introduction as the invite text.
                            Uri uri = Uri.parse("smsto:" + contactEntry.phone);
                            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                            intent.putExtra("sms_body", getString(R.string.share_app_introduction));
                            startActivity(intent);
                        }
                    }
                });
                convertView.setTag(holder);
            }
            else{
                holder = (ContactsAdapter.ViewHolder)convertView.getTag();
            }

            holder.nameText.setText(contactEntry.name);
            holder.inviteButton.setTag(contactEntry);
            return convertView;
        }

        public final class ViewHolder{
            public TextView nameText;
            public Button inviteButton;
        }
    }

    /**
     * Links a provider contact id to the entry whose phone number the loader's second pass fills
     * in.
     */
    class ContactRecord{
        public String contactId;
        public ContactEntry entry;
    }

    /**
     * Runs off the main thread in two passes. The first pass collects contacts, sorted by display
     * name, that have a phone number. The second pass queries the phone table for each of them and
     * takes the first number found. Contacts whose phone query returns no rows are left out of
     * both contacts and the new cache.
     */
    class ContactsLoader extends Thread{
        @Override
        public void run() {
            JsonArray contactArray = new JsonArray();
            Cursor cursor = getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    null,
                    null,
                    null,
                    ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            // With a null cursor nothing further happens: there is no cache write and no handler
            // message.
            if(cursor != null) {
                while (cursor.moveToNext()) {
                    ContactEntry contactEntry = new ContactEntry();
                    //获取联系人ID
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    //获取联系人的名字
                    contactEntry.name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    //检测联系人有无电话号码
                    int hasPhone = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    // Contacts whose HAS_PHONE_NUMBER is 0 are skipped here and never queried for
                    // numbers.
                    if (hasPhone > 0) { //有电话号码
                        ContactRecord record = new ContactRecord();
                        record.entry = contactEntry;
                        record.contactId = contactId;
                        contactRecords.add(record);
                    }
                }
                // The contacts cursor is closed before the per-contact phone queries start.
                cursor.close();

                for (ContactRecord record : contactRecords) {
                    Cursor phones = getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{record.contactId},
                            null);
                    if (phones != null) {
                        // Only the first phone row is used, even when a contact has several
                        // numbers.
                        if (phones.moveToFirst()) {
                            ContactEntry contactEntry = record.entry;
                            //获取联系人的电话号码
                            contactEntry.phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // When the cache is already on screen, entries only go into the new
                            // JSON and are not added to the list.
                            if(!contactsLoaded) {
                                contacts.add(contactEntry);
                            }

                            JsonBuilder jo = new JsonBuilder();
                            try {
                                jo.put("name", contactEntry.name);
                                jo.put("phone", contactEntry.phone);
                                contactArray.put(jo);
                            } catch (Exception e) {}
                        }
                        phones.close();
                    }
                }
                // An empty read leaves the existing cache as it was. Otherwise the string is
                // stored and updateTime is called for the same key.
                if(contactArray != null && contactArray.length() > 0){
                    CacheManager.getInstance().putString("phone_contacts", contactArray.toString());
                    CacheManager.getInstance().updateTime("phone_contacts");
                }
                if(!contactsLoaded) {
                    // Posted only when the list was not already shown from the cache.
                    handler.sendEmptyMessage(0);
                }
            }
        }
    }
}
