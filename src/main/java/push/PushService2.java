/*
 * Defines the cross-process contract between a client and a push service that logs in, sends chat
 * messages and requests, marks chats read, checks friends and holds callback registrations. A
 * caller turns a binder into this interface with Stub.asInterface, which returns the local object
 * for a same-process binder and otherwise a Proxy. Each Proxy method writes the interface token
 * and its arguments into a Parcel, sends it under a fixed transaction code, then reads back an
 * exception header and any result. On the service side, Stub.onTransact checks the token, reads
 * the arguments in the same order, calls the abstract method and writes the reply. Transaction
 * codes, argument order and reply layout must therefore match between Proxy and onTransact.
 */
package push;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.zendatec.sweetalk.protocol.ChatMsg;

public interface PushService2 extends IInterface {

    /**
     * Interface token that every Proxy call writes first and onTransact checks; the Stub
     * constructor also attaches itself under it, so asInterface can find the local stub.
     */
    String DESCRIPTOR = "com.zendatec.sweetalk.IPushService";

    /**
     * weakLogin travels as an int, 1 for true and 0 for false, and onTransact treats any nonzero
     * value as true.
     */
    void login(String serialNo, String imei, String token, boolean weakLogin) throws RemoteException;

    /**
     * The callback crosses the process boundary as a binder, and the receiving side wraps it back
     * with PushServiceCallback.Stub.asInterface.
     */
    void registerCallback(PushServiceCallback callback) throws RemoteException;
    void unregisterCallback(PushServiceCallback callback) throws RemoteException;

    boolean markRead(long chatId, long custDateInfoId) throws RemoteException;

    boolean hasFriend(String toCustId) throws RemoteException;
    int sendChatMsg(ChatMsg chatMsg) throws RemoteException;
    void sendRequest(String toCustId, int time, String message) throws RemoteException;
    void unsubscribe(String customerid) throws RemoteException;

    /**
     * No-op implementation: void methods do nothing, boolean methods return false, sendChatMsg
     * returns 0, and asBinder returns null, so an instance has no binder to send across processes.
     */
    public static class DefaultImpl implements PushService2 {

        @Override
        public void login(String serialNo, String imei, String token, boolean weakLogin) throws RemoteException {

        }

        @Override
        public void registerCallback(PushServiceCallback callback) throws RemoteException {

        }

        @Override
        public void unregisterCallback(PushServiceCallback callback) throws RemoteException {

        }

        @Override
        public boolean markRead(long chatId, long custDateInfoId) throws RemoteException {
            return false;
        }

        @Override
        public boolean hasFriend(String toCustId) throws RemoteException {
            return false;
        }

        @Override
        public int sendChatMsg(ChatMsg chatMsg) throws RemoteException {
            return 0;
        }

        @Override
        public void sendRequest(String toCustId, int time, String message) throws RemoteException {

        }

        @Override
        public void unsubscribe(String customerid) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /** Nullable parcelables are written with a leading presence flag (1 = present, 0 = null). */
    class ParcelHelper {
        /**
         * Reads the presence int written by writeTypedObject; a nonzero value means a body follows
         * and the creator builds it, while zero yields null without reading further.
         */
        public static <T> T readTypedObject(
                Parcel in, Parcelable.Creator<T> c) {
            if (0 != in.readInt()) {
                return c.createFromParcel(in);
            } else {
                return null;
            }
        }

        /**
         * Writes 1 followed by the object's own fields, or only 0 for null; the flags pass
         * unchanged to writeToParcel, and the Proxy calls use 0.
         */
        public static <T extends Parcelable> void writeTypedObject(
                Parcel out, T value, int parcelableFlags) {
            if (value != null) {
                out.writeInt(1);
                value.writeToParcel(out, parcelableFlags);
            } else {
                out.writeInt(0);
            }
        }

        /**
         * Raw-typed wrapper for callers holding an untyped Creator; the caller casts the result,
         * as onTransact does for ChatMsg.
         */
        public static Object readParcelable(Parcel in, Parcelable.Creator c) {
            return readTypedObject(in, c);
        }

        public static void writeParcelable(Parcel out, Parcelable value,
                                           int parcelableFlags) {
            writeTypedObject(out, value, parcelableFlags);
        }
    }

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements PushService2 {
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Attaching under DESCRIPTOR lets queryLocalInterface return this object, which is how
            // asInterface skips the proxy for same-process callers.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.zendatec.sweetalk.IPushService interface,
         * generating a proxy if needed.
         */
        public static PushService2 asInterface(IBinder obj) {
            // A null binder maps to a null interface rather than to a proxy.
            if ((obj == null)) {
                return null;
            }
            // A same-process binder returns the attached stub, so calls run directly without
            // parceling; the instanceof check keeps the cast from failing if a different type is
            // attached under this descriptor.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof PushService2))) {
                return ((PushService2) iin);
            }
            // Any other binder gets a fresh Proxy on each call; the proxy holds nothing but the
            // binder.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION and follow a different order from the method
         * declarations; Proxy and onTransact both use these constants, so a remote peer built with
         * different numbering would dispatch to other methods.
         */
        public static final int TRANSACTION_login = (IBinder.FIRST_CALL_TRANSACTION + 0);
        public static final int TRANSACTION_sendRequest = (IBinder.FIRST_CALL_TRANSACTION + 1);
        public static final int TRANSACTION_sendChatMsg = (IBinder.FIRST_CALL_TRANSACTION + 2);
        public static final int TRANSACTION_hasFriend = (IBinder.FIRST_CALL_TRANSACTION + 3);
        public static final int TRANSACTION_markRead = (IBinder.FIRST_CALL_TRANSACTION + 4);
        public static final int TRANSACTION_unsubscribe = (IBinder.FIRST_CALL_TRANSACTION + 5);
        public static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 6);
        public static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 7);

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                                  int flags) throws android.os.RemoteException {
            // Only codes in the user call range, from the first call code up to 0x00FFFFFF, must
            // carry the token; system codes such as INTERFACE_TRANSACTION lie above it and skip
            // the check. On a token mismatch enforceInterface throws before any argument is read.
            if (code >= TRANSACTION_login && code <= 0x00FFFFFF) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // Reads the three strings and the flag in the order Proxy.login writes them.
                case TRANSACTION_login: {
                    String serialNo = data.readString();
                    String imei = data.readString();
                    String token = data.readString();
                    boolean weakLogin = data.readInt() != 0;
                    this.login(serialNo, imei, token, weakLogin);
                    reply.writeNoException();
                    return true;
                }
                // The middle value is read as a plain int and passed as the time argument.
                case TRANSACTION_sendRequest: {
                    String custId = data.readString();
                    int ack = data.readInt();
                    String content = data.readString();
                    this.sendRequest(custId, ack, content);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendChatMsg: {
                    // A leading 0 produces a null ChatMsg, which is passed to sendChatMsg as it
                    // is.
                    ChatMsg chatMsg = (ChatMsg) ParcelHelper.readParcelable(data, ChatMsg.CREATOR);
                    int rval = this.sendChatMsg(chatMsg);
                    // The exception header must come before the result, because Proxy reads it
                    // with readException before reading the int.
                    reply.writeNoException();
                    reply.writeInt(rval);
                    return true;
                }
                case TRANSACTION_hasFriend: {
                    String toCustId = data.readString();
                    boolean rval = this.hasFriend(toCustId);
                    reply.writeNoException();
                    // Booleans go back as 1 or 0, and Proxy decodes any nonzero int as true.
                    reply.writeInt(((rval) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_markRead: {
                    long chatId = data.readLong();
                    long custDateInfoId = data.readLong();
                    boolean rval = this.markRead(chatId, custDateInfoId);
                    reply.writeNoException();
                    reply.writeInt(((rval) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_unsubscribe: {
                    String customerid = data.readString();
                    this.unsubscribe(customerid);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    // asInterface wraps the caller's binder in a callback Proxy, or returns the
                    // local object for a same-process caller, and a null binder yields a null
                    // callback.
                    PushServiceCallback callback = PushServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    // A remote caller gets a new Proxy here, a different instance from the one
                    // given to registerCallback, so comparing the wrappers by identity will not
                    // match them.
                    PushServiceCallback callback = PushServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(callback);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unrecognised codes fall through to Binder's default handling, which answers the
            // standard system transactions and otherwise returns false.
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements PushService2 {

            /**
             * Binder that every call is sent to; asBinder returns it, so the proxy can itself be
             * written back into a Parcel.
             */
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of the interface; returns the same token that each call writes.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void login(String serialNo, String imei, String token, boolean weakLogin) throws RemoteException {
                // Both parcels come from the platform pool and are recycled in finally, so they
                // are released even when transact or readException throws; neither may be used
                // after the method returns.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(serialNo);
                    data.writeString(imei);
                    data.writeString(token);
                    data.writeInt(((weakLogin) ? (1) : (0)));
                    // Flag 0 makes this a blocking two-way call that returns once the service's
                    // onTransact has written the reply.
                    mRemote.transact(TRANSACTION_login, data, reply, 0);
                    // Rethrows an exception the service reported in the reply header; otherwise
                    // the reply is left positioned at any result.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(PushServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the callback's asBinder value, or a null binder for a null callback;
                    // a DefaultImpl therefore arrives at the service as null.
                    data.writeStrongInterface(callback);
                    mRemote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(PushServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(callback);
                    mRemote.transact(TRANSACTION_unregisterCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean markRead(long chatId, long custDateInfoId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // Declared outside try so it can be returned after finally has recycled the reply.
                boolean returnValue;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(chatId);
                    data.writeLong(custDateInfoId);
                    mRemote.transact(TRANSACTION_markRead, data, reply, 0);
                    reply.readException();
                    // The result is read before recycling, because the value lives in the reply
                    // parcel.
                    returnValue = 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return returnValue;
            }

            @Override
            public boolean hasFriend(String toCustId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean returnValue;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(toCustId);
                    mRemote.transact(TRANSACTION_hasFriend, data, reply, 0);
                    reply.readException();
                    returnValue = 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return returnValue;
            }

            @Override
            public int sendChatMsg(ChatMsg chatMsg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int returnValue;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Prefixes the message with a presence int so a null message can travel;
                    // onTransact reads it back with the same helper.
                    ParcelHelper.writeParcelable(data, chatMsg, 0);
                    mRemote.transact(TRANSACTION_sendChatMsg, data, reply, 0);
                    reply.readException();
                    // Whatever int the service's sendChatMsg returned is passed back unchanged.
                    returnValue = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return returnValue;
            }

            @Override
            public void sendRequest(String toCustId, int time, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(toCustId);
                    // Written between the two strings, matching the order in which onTransact
                    // reads them.
                    data.writeInt(time);
                    data.writeString(message);
                    mRemote.transact(TRANSACTION_sendRequest, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unsubscribe(String customerid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(customerid);
                    mRemote.transact(TRANSACTION_unsubscribe, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
