/*
 * Keeps the contacts table in step with the device's address book and with the server. The
 * constructor copies the known contacts and hands storeAndUpload to APP.threadPool. That task
 * checks the permission, stores address-book numbers not yet known, reads the whole table back,
 * and uploads it as JSON. A successful answer sends applyStatus back to the pool, which writes
 * each returned status and reports the table. Every early exit calls onFinished. An empty table
 * calls onSuccess with no request.
 */
package app.country;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.PhoneContactInfo;

import java.util.ArrayList;
import java.util.HashMap;

import app.callback.RequestCallback;
import app.db.ChatDao;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.moments2.UploadContactsRequest;

/**
 * Brings the stored phone contacts up to date with the device's address book and asks the
 * server which of them are registered: new numbers are stored (ChatDao contacts table), the whole
 * list is sent with contacts.upload, and the answered status (0 not registered, 1 registered,
 * 2 already a friend) and cust_id are written back. Starts when constructed.
 */
public class ContactInviteTask {

    /**
     * Neither method is moved to the main thread by this class, so the receiver must switch
     * threads itself before touching views.
     */
    public interface ContactInviteCallback {
        /** The stored contacts after the sync (may run off the main thread). */
        void onSuccess(ArrayList<PhoneContactInfo> contacts);

        /** The sync could not finish (no permission, upload failed). */
        void onFinished();
    }

    private final Context context;
    /**
     * The constructor takes a list copy, so later edits to the caller's list do not change it; it
     * only seeds byPhone.
     */
    private final ArrayList<PhoneContactInfo> known;
    private final ContactInviteCallback callback;
    private final ChatDao chatDao = new ChatDao();

    public ContactInviteTask(Context context, ArrayList<PhoneContactInfo> known, ContactInviteCallback callback) {
        // The work outlives the constructor call, so only the application context is kept, not the
        // caller's one.
        this.context = context.getApplicationContext();
        this.known = known == null ? new ArrayList<PhoneContactInfo>() : new ArrayList<PhoneContactInfo>(known);
        this.callback = callback;
        // Work starts as soon as the object exists, so the callback must be ready to receive calls
        // from this point.
        APP.threadPool.submit(this::storeAndUpload);
    }

    private void storeAndUpload() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            callback.onFinished();
            return;
        }
        // Keyed by stored number. A duplicate number in known keeps the last entry.
        HashMap<String, PhoneContactInfo> byPhone = new HashMap<>();
        for (PhoneContactInfo info : known) {
            if (info.phone != null) {
                byPhone.put(info.phone, info);
            }
        }
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        try (Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    // Format variants of one number meet under one key, e.g. "(010) 555-12" gives
                    // "01055512". A number with no digits gives "" and is skipped.
                    String phone = normalize(cursor.getString(1));
                    if (TextUtils.isEmpty(phone) || byPhone.containsKey(phone)) {
                        continue;
                    }
                    PhoneContactInfo info = new PhoneContactInfo();
                    info.name = TextUtils.isEmpty(name) ? phone : name;
                    info.phone = phone;
                    // A number enters byPhone only after a successful save. A failed save lets a
                    // later row with the same number try again, and a saved number is not stored
                    // twice.
                    if (chatDao.savePhoneContact(info)) {
                        byPhone.put(phone, info);
                    }
                }
            }
        } catch (Exception e) {
            callback.onFinished();
            return;
        }
        // The upload is built from the table, not from byPhone, so each entry carries the id that
        // the answer returns to applyStatus.
        ArrayList<PhoneContactInfo> stored = chatDao.getContacts();
        if (stored.isEmpty()) {
            callback.onSuccess(stored);
            return;
        }
        JsonArray content = new JsonArray();
        try {
            for (PhoneContactInfo info : stored) {
                JsonBuilder item = new JsonBuilder();
                item.putLong("id", info.id);
                item.putString("name", info.name);
                item.putString("mobile_phone", info.phone);
                content.addValue(item);
            }
        } catch (Exception e) {
            callback.onFinished();
            return;
        }
        UploadContactsRequest request = new UploadContactsRequest(content.toString());
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object tag, ApiResponse response, boolean fromCache, String raw) {
                // The cast relies on the reply being parsed into the UploadContactsRequest that
                // was sent.
                UploadContactsRequest answer = (UploadContactsRequest) response;
                if (answer == null || answer.code != ApiResponse.CODE_SUCCESS || answer.contacts == null) {
                    callback.onFinished();
                    return;
                }
                // The database writes go back onto the pool rather than running on whatever thread
                // delivers the reply.
                APP.threadPool.submit(() -> applyStatus(answer.contacts));
            }

            @Override
            public void onFailure(Object tag, boolean b, String msg, String url) {
                callback.onFinished();
            }

            @Override
            public void onProgress(Object tag, long total, long current, String s) {
            }
        });
    }

    /**
     * Only contacts named in the answer change. The rest keep their stored status, and the
     * reported list is read fresh after all the writes.
     */
    private void applyStatus(ArrayList<PhoneContactInfo> answered) {
        for (PhoneContactInfo info : answered) {
            chatDao.updateContactStatusById(info.id, info.custId, info.statusId);
        }
        callback.onSuccess(chatDao.getContacts());
    }

    /** Keeps a leading '+' and the digits: "+86 138-0000 0000" gives "+8613800000000". */
    private static String normalize(String phone) {
        if (phone == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            // A '+' survives only as the first kept character: " +1+2" gives "+12".
            if (Character.isDigit(c) || (c == '+' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
