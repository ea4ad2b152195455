/*
 * Defines the callbacks a push service uses to tell a client about connection, status and network
 * changes, friend updates, incoming messages and acknowledgements, user events, keyed data, codes
 * and notices. The client implements Stub and hands it over, and the service turns the received
 * binder into this interface through Stub.asInterface and calls it. Across processes, each Proxy
 * method writes the token and arguments, sends them under a fixed code and waits for the exception
 * header, while Stub.onTransact reads them back in the same order and invokes the matching method.
 * Parcelable arguments go through ParcelHelper's presence flag, so null values survive the trip.
 * Codes and argument order must agree on both sides.
 */
package push;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.zendatec.sweetalk.protocol.ChatMsg;
import com.zendatec.sweetalk.protocol.FriendInfo;

public interface PushServiceCallback extends IInterface {

    /**
     * Token that each Proxy call writes first and onTransact checks; the Stub constructor attaches
     * itself under it so local lookups succeed.
     */
    String DESCRIPTOR = "com.zendatec.sweetalk.IPushServiceCallback";

    void onConnected() throws RemoteException;

    /**
     * Sent as a single int, with the same wire shape as onCodeReceived; only the transaction code
     * tells the two apart.
     */
    void onStatusChanged(int status) throws RemoteException;

    /**
     * Encoded as 1 or 0, and the receiver treats any nonzero value as connected.
     */
    void onNetworkChanged(boolean isConnected) throws RemoteException;

    void onFriendUpdated(FriendInfo friend) throws RemoteException;

    void onMessage(ChatMsg chatMsg) throws RemoteException;

    void onMessageAck(ChatMsg chatMsg) throws RemoteException;

    /**
     * The long travels ahead of the string, and both sides keep that order.
     */
    void onUserEvent(long now, String data) throws RemoteException;

    void onDataReceived(String key, String data) throws RemoteException;

    void onCodeReceived(int status) throws RemoteException;

    void onNotice(String message) throws RemoteException;

    /**
     * Each method ignores its arguments and asBinder returns null, so an instance passed to
     * PushService2.registerCallback through a Proxy is written as a null binder and reaches the
     * service as a null callback.
     */
    class DefaultImpl implements PushServiceCallback {
        @Override
        public void onConnected() throws RemoteException {

        }

        @Override
        public void onStatusChanged(int status) throws RemoteException {

        }

        @Override
        public void onNetworkChanged(boolean isConnected) throws RemoteException {

        }

        @Override
        public void onFriendUpdated(FriendInfo friend) throws RemoteException {

        }

        @Override
        public void onMessage(ChatMsg chatMsg) throws RemoteException {

        }

        @Override
        public void onMessageAck(ChatMsg chatMsg) throws RemoteException {

        }

        @Override
        public void onUserEvent(long now, String data) throws RemoteException {

        }

        @Override
        public void onDataReceived(String key, String data) throws RemoteException {

        }

        @Override
        public void onCodeReceived(int status) throws RemoteException {

        }

        @Override
        public void onNotice(String message) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /** Nullable parcelables are written with a leading presence flag (1 = present, 0 = null). */
    class ParcelHelper {
        /**
         * Consumes one int first, so for ChatMsg or FriendInfo the creator runs only when the
         * sender wrote 1 through writeTypedObject.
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
         * A null value costs a single int, and a non-null one is followed by whatever the object
         * writes in writeToParcel, so reader and writer must both go through this helper.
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
         * Untyped entry point used by onTransact, which casts the result to ChatMsg or FriendInfo.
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
    public static abstract class Stub extends Binder implements PushServiceCallback {
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Lets queryLocalInterface return this stub, so a service in the same process calls it
            // directly instead of through a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.zendatec.sweetalk.IPushServiceCallback interface,
         * generating a proxy if needed.
         */
        public static PushServiceCallback asInterface(IBinder obj) {
            // A null binder gives a null callback, never a proxy.
            if ((obj == null)) {
                return null;
            }
            // A same-process binder yields the stub itself; the instanceof test keeps the cast
            // from failing for another type attached under this token.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof PushServiceCallback))) {
                return ((PushServiceCallback) iin);
            }
            // Remote binders get a new Proxy on every call, so two results for the same binder are
            // distinct objects.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * The numbering differs from the declaration order, and the notice code is named onNotice2
         * although it dispatches to onNotice; these constants alone tie Proxy to onTransact, so
         * changing a value breaks calls from peers that still use the old one.
         */
        public static final int TRANSACTION_onConnected = (IBinder.FIRST_CALL_TRANSACTION + 0);
        public static final int TRANSACTION_onCodeReceived = (IBinder.FIRST_CALL_TRANSACTION + 1);
        public static final int TRANSACTION_onMessage = (IBinder.FIRST_CALL_TRANSACTION + 2);
        public static final int TRANSACTION_onStatusChanged = (IBinder.FIRST_CALL_TRANSACTION + 3);
        public static final int TRANSACTION_onNetworkChanged = (IBinder.FIRST_CALL_TRANSACTION + 4);
        public static final int TRANSACTION_onMessageAck = (IBinder.FIRST_CALL_TRANSACTION + 5);
        public static final int TRANSACTION_onFriendUpdated = (IBinder.FIRST_CALL_TRANSACTION + 6);
        public static final int TRANSACTION_onNotice2 = (IBinder.FIRST_CALL_TRANSACTION + 7);
        public static final int TRANSACTION_onDataReceived = (IBinder.FIRST_CALL_TRANSACTION + 8);
        public static final int TRANSACTION_onUserEvent = (IBinder.FIRST_CALL_TRANSACTION + 9);

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                                  int flags) throws android.os.RemoteException {
            // Codes from the first call code up to 0x00FFFFFF must carry the token; system codes
            // such as INTERFACE_TRANSACTION are above that range and skip the check.
            if (code >= TRANSACTION_onConnected && code <= 0x00FFFFFF) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // Answers descriptor queries with this interface's token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // Carries no arguments; the parcel holds only the token.
                case TRANSACTION_onConnected: {
                    this.onConnected();
                    reply.writeNoException();
                    return true;
                }
                // Reads a single int exactly as the onStatusChanged case does; only the code
                // selects which method runs.
                case TRANSACTION_onCodeReceived: {
                    int status = data.readInt();
                    this.onCodeReceived(status);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onMessage: {
                    // A 0 presence flag delivers a null ChatMsg to onMessage.
                    ChatMsg chatMsg = (ChatMsg) ParcelHelper.readParcelable(data, ChatMsg.CREATOR);
                    this.onMessage(chatMsg);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onStatusChanged: {
                    int status = data.readInt();
                    this.onStatusChanged(status);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onNetworkChanged: {
                    // Any nonzero int decodes to true.
                    boolean isConnected = (0 != data.readInt());
                    this.onNetworkChanged(isConnected);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onMessageAck: {
                    // Same layout as onMessage, with the presence flag before the body; only the
                    // code differs.
                    ChatMsg chatMsg = (ChatMsg) ParcelHelper.readParcelable(data, ChatMsg.CREATOR);
                    this.onMessageAck(chatMsg);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFriendUpdated: {
                    // Read with the same presence flag, so a null FriendInfo reaches
                    // onFriendUpdated unchanged.
                    FriendInfo friend = (FriendInfo) ParcelHelper.readParcelable(data, FriendInfo.CREATOR);
                    this.onFriendUpdated(friend);
                    reply.writeNoException();
                    return true;
                }
                // Dispatches to onNotice even though the constant carries a different name.
                case TRANSACTION_onNotice2: {
                    String message = data.readString();
                    this.onNotice(message);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDataReceived: {
                    // The key is read before the value, matching Proxy.onDataReceived's write
                    // order.
                    String key = data.readString();
                    String value = data.readString();
                    this.onDataReceived(key, value);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onUserEvent: {
                    // The long must be read before the string; swapping the reads would misalign
                    // the parcel.
                    long now = data.readLong();
                    String value = data.readString();
                    this.onUserEvent(now, value);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes that no case matches fall through to Binder's default handling, which covers
            // the standard system transactions and otherwise returns false.
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements PushServiceCallback {
            /**
             * Remote callback binder; asBinder returns it so the same callback can be passed on
             * again.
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
             * Not part of the interface; returns the token that each call writes.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onConnected() throws RemoteException {
                // The parcels are pooled and recycled in finally, so an exception from transact or
                // readException still releases them.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a two-way call, so the calling thread waits until the
                    // client's handler has run and replied.
                    mRemote.transact(TRANSACTION_onConnected, data, reply, 0);
                    // Rethrows on the calling side any exception the client reported in the reply
                    // header.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStatusChanged(int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    mRemote.transact(TRANSACTION_onStatusChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onNetworkChanged(boolean isConnected) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Booleans are sent as 1 or 0.
                    data.writeInt(((isConnected) ? (1) : (0)));
                    mRemote.transact(TRANSACTION_onNetworkChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onFriendUpdated(FriendInfo friend) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null friend goes out as a single 0 int.
                    ParcelHelper.writeParcelable(data, friend, 0);
                    mRemote.transact(TRANSACTION_onFriendUpdated, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onMessage(ChatMsg chatMsg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Prefixes the message with a presence int so the client can receive null.
                    ParcelHelper.writeParcelable(data, chatMsg, 0);
                    mRemote.transact(TRANSACTION_onMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onMessageAck(ChatMsg chatMsg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelHelper.writeParcelable(data, chatMsg, 0);
                    mRemote.transact(TRANSACTION_onMessageAck, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onUserEvent(long now, String data1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written as the long first, then the string, matching the read order in
                    // onTransact.
                    data.writeLong(now);
                    data.writeString(data1);
                    mRemote.transact(TRANSACTION_onUserEvent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDataReceived(String key, String data1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    // The key is written first and the value second.
                    data.writeString(data1);
                    mRemote.transact(TRANSACTION_onDataReceived, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCodeReceived(int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    // Uses the onCodeReceived code, not the one for onStatusChanged, even though
                    // both send one int.
                    mRemote.transact(TRANSACTION_onCodeReceived, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onNotice(String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(message);
                    // Sent under TRANSACTION_onNotice2, which onTransact routes to onNotice.
                    mRemote.transact(TRANSACTION_onNotice2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
