/*
 * Keeps one framed TCP connection to a host, port and session key supplied over a bound AIDL
 * interface, logs in on connect, and relays chat traffic in both directions. Socket events and
 * client calls mostly turn their follow-up work into Handler messages: 2 runs connect, 3 runs
 * reconnect and 5 runs processQueue. A single LinkedList, guarded by queueLock, holds outgoing
 * sends awaiting a sent-status and incoming messages awaiting an ack. processQueue handles only
 * the head of that list and reposts itself to drain it. connectIndex acts as a generation number:
 * each socket handler records it and ignores idle, disconnect, data and timeout events once
 * reconnect or onDestroy has bumped it. Clients registered through the binder receive connection,
 * login-code, ack and message callbacks.
 */
package com.zendatec.sweetalk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import app.util.ScreenUtils;
import app.util.TextUtil;

import com.alvotor.im.LoginStatusMsg;
import com.alvotor.im.Msg;
import com.alvotor.im.ReceivedMsg;
import com.alvotor.im.SentStatusMsg;
import com.zendatec.sweetalk.protocol.ChatMsg;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.InetAddress;
import java.nio.BufferUnderflowException;
import java.util.Arrays;
import java.util.LinkedList;

import org.xsocket.connection.IConnectionTimeoutHandler;
import org.xsocket.connection.IConnectHandler;
import org.xsocket.connection.IDataHandler;
import org.xsocket.connection.IDisconnectHandler;
import org.xsocket.connection.IConnectExceptionHandler;
import org.xsocket.connection.IIdleTimeoutHandler;

import notification.ChatItemBase;
import notification.ChatMessageItem;
import notification.PendingSend;

import org.xsocket.connection.INonBlockingConnection;
import org.xsocket.connection.NonBlockingConnection;

import push.PushService2;
import push.PushServiceCallback;

public class F2FPushService extends Service {
    /**
     * KIND_LOGIN and KIND_MSG are compared with each queue item's messageType; KIND_LOGIN items
     * are cast to PendingSend (outgoing) and KIND_MSG items to ChatMessageItem (incoming).
     */
    public final int KIND_NONE = 0;
    public final int KIND_LOGIN = 1;
    public final int KIND_MSG = 2;

    public INonBlockingConnection connection;
    public boolean destroyed = false;
    /**
     * A frame's total size is its 4-byte length field plus headerSize, so a length of 10 means a
     * 26-byte frame.
     */
    public int headerSize = 16;
    /**
     * Every frame begins with startByte and must end with endByte; onData resynchronises on the
     * next startByte when either check fails.
     */
    public byte startByte = 2;
    public byte endByte = 3;
    /**
     * Time in seconds of the last received data or successful login, compared by heartbeatTask.
     */
    public int heartbeatTime;
    /**
     * Generation counter bumped by reconnect and onDestroy; a SocketEventHandler acts on most
     * events only while its own connIndex still equals it.
     */
    public int connectIndex = 0;
    /**
     * 0 means not logged in; 1 means the login packet was sent and a status is awaited, and the
     * login timeout reconnects while it stays 1; 2 means login was accepted with status 200.
     */
    public int loginState = 0;
    public RemoteCallbackList<PushServiceCallback> callbacks = new RemoteCallbackList<PushServiceCallback>();
    /**
     * Mixed list of PendingSend and ChatMessageItem entries, read and changed under queueLock;
     * processQueue works on its head.
     */
    public LinkedList queue = new LinkedList();
    public final Object queueLock = new Object();
    /**
     * RemoteCallbackList allows only one broadcast at a time, so every
     * beginBroadcast/finishBroadcast pair here runs under callbackLock.
     */
    public final Object callbackLock = new Object();
    public Runnable heartbeatTask;
    public Runnable loginTimeout = null;
    public SocketEventHandler socketHandler;
    public String host = "";
    public String sessionKey = "";
    public int port = 0;
    public final ServiceHandler handler = new ServiceHandler(this);
    public long userId;
    /**
     * msgNo of a queued message whose content is FACE2FACECLOSE. Once that message is acknowledged
     * and the queue is empty, processQueue stops the service; login with isCloseSession stops it
     * at once only while this is 0.
     */
    public long closeMsgId;

    public F2FPushService() {
        heartbeatTime = 0;
        // Runs every 10 seconds once a successful login starts it. It forces a reconnect only when
        // something is queued and no data has arrived for 10 seconds. For example, last data at
        // 100 and a check at 112 gives 12, so a reconnect is scheduled and the task is not
        // reposted until the next successful login.
        heartbeatTask = new Runnable() {
            public void run() {
                if (queue.size() > 0) {
                    int curTime = ScreenUtils.getCurrentTimeSeconds();
                    if (curTime - heartbeatTime >= 10) {
                        scheduleReconnect();
                        return;
                    }
                }
                handler.postDelayed(heartbeatTask, 10 * 1000);
            }
        };
    }

    public final void log(String text) {
    }

    /**
     * Tears down the current connection and schedules a fresh connect through message 2 two
     * seconds later; it does nothing once onDestroy has set destroyed.
     */
    public void reconnect() {
        if (destroyed) return;

        log("reConnSocket");

        synchronized (queueLock) {
            for (Object item : queue) {
                ChatItemBase chatItem = (ChatItemBase) item;
                if (chatItem != null && chatItem.messageType == KIND_LOGIN) {
                    PendingSend send = (PendingSend) chatItem;
                    // A send marked 4 was written but never got its sent-status; setting it back
                    // to 1 lets processQueue write it again on the new connection.
                    if (send.viewType == 4)
                        send.viewType = 1;
                }
            }
        }

        loginState = 0;

        if (loginTimeout != null && handler != null)
            handler.removeCallbacks(loginTimeout);

        // Bumping the generation makes any late events from the old SocketEventHandler no-ops.
        connectIndex++;

        if (connection != null) {
            try {
                connection.setHandler(null);
                connection.close();
            } catch (IOException e) {
            }
            connection = null;
        }

        if (handler != null) {
            // The 2-second delay spaces out connection attempts; connect itself runs as message 2
            // on the handler.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (handler != null) {
                        handler.sendEmptyMessage(2);
                    }
                }
            }, 2000);
        }
    }

    /**
     * No-op when destroyed or already open. Either IOException path cancels the heartbeat and
     * schedules another reconnect; only a ConnectException also notifies callbacks through onConnected().
     */
    public void connect() {
        log("ConnSocket");

        if (destroyed) return;
        if (connection != null && connection.isOpen()) return;

        try {
            // The new handler captures the current connectIndex so its events can be matched
            // against later reconnects.
            socketHandler = new SocketEventHandler(connectIndex);

            // The last argument is the connect timeout in milliseconds; failures here arrive as
            // the IOExceptions caught below.
            connection = new NonBlockingConnection(InetAddress.getByName(host), port, socketHandler, 10000);
            // SO_LINGER 0 makes close discard unsent data instead of waiting, SO_KEEPALIVE enables
            // TCP keep-alive probes, and TCP_NODELAY sends small frames without Nagle batching.
            connection.setOption("SOL_SOCKET.SO_LINGER", "0");
            connection.setOption("SOL_SOCKET.SO_KEEPALIVE", "1");
            connection.setOption("IPPROTO_TCP.TCP_NODELAY", "1");
            connection.setOption("SOL_SOCKET.SO_REUSEADDR", "1");

        } catch (ConnectException e) {
            if (handler != null) handler.removeCallbacks(heartbeatTask);
            scheduleReconnect();

            synchronized (callbackLock) {
                try {
                    int n = callbacks.beginBroadcast();
                    for (int i = 0; i < n; i++) {
                        callbacks.getBroadcastItem(i).onConnected();
                    }
                } catch (RemoteException e1) {
                } finally {
                    callbacks.finishBroadcast();
                }
            }
        } catch (IOException e) {
            if (handler != null) handler.removeCallbacks(heartbeatTask);
            scheduleReconnect();
        }
    }

    /**
     * Holds one connection's receive buffer and its generation number. Idle timeout, disconnect,
     * connect exception and connection timeout each cancel the heartbeat and schedule a reconnect,
     * but only while that generation is current.
     */
    public class SocketEventHandler implements IConnectHandler, IIdleTimeoutHandler, IDataHandler, IDisconnectHandler, IConnectExceptionHandler, IConnectionTimeoutHandler {
        public int bufferLength = 0;
        public int bufferCapacity = 10240;
        /**
         * Reassembly buffer; bufferLength counts the valid bytes at its start.
         */
        public byte[] buffer = new byte[bufferCapacity];
        public int connIndex = 0;

        public SocketEventHandler(int connIndex) {
            this.connIndex = connIndex;
        }

        public void setConnIndex(int connIndex) {
            this.connIndex = connIndex;
        }

        @Override
        public boolean onIdleTimeout(INonBlockingConnection connection) {
            if (connIndex == connectIndex) {
                if (handler != null) handler.removeCallbacks(heartbeatTask);
                scheduleReconnect();
            }

            return true;
        }

        @Override
        public boolean onDisconnect(INonBlockingConnection connection) {
            log("onDisconnect connecting index:" + connectIndex + ", index:" + connIndex);

            if (connIndex == connectIndex) {
                if (handler != null) handler.removeCallbacks(heartbeatTask);
                scheduleReconnect();
            }

            return true;
        }

        /**
         * Searches from startIndex + 1 across the whole capacity for the next start byte and
         * shifts it to offset 0. Example: start byte at 7 with bufferLength 20 gives bufferLength
         * 13. A match beyond bufferLength clamps the length to 0; if no start byte is found,
         * the buffered bytes are discarded.
         */
        public final void compactBuffer(int startIndex) {
            int newStart = 0;
            for (int i = startIndex + 1; i < bufferCapacity; i++) {
                byte[] array = Arrays.copyOfRange(buffer, i, i + 1);
                if (array[0] == startByte) {
                    newStart = i;
                    System.arraycopy(buffer, newStart, buffer, 0, bufferCapacity - newStart);
                    bufferLength -= newStart;
                    if (bufferLength < 0) bufferLength = 0;
                    return;
                }
            }
            bufferLength = 0;
        }

        /**
         * Reads an unsigned length: a single byte gives 0 to 255, otherwise the first four bytes
         * are read big-endian. For example, bytes 0,0,1,2 give 1*256 + 2 = 258. Masking with 0xFF
         * stops sign extension of each byte, but a first byte of 128 or more still yields a
         * negative int, which onData rejects.
         */
        public final int parseFrameLength(byte[] bytes) {
            int length;
            if (bytes.length == 1) {
                length = ((int) bytes[0]) & 0xFF;
            } else {
                length = ((int) bytes[0]) & 0xFF;
                length <<= 8;
                length |= ((int) bytes[1]) & 0xFF;
                length <<= 8;
                length |= ((int) bytes[2]) & 0xFF;
                length <<= 8;
                length |= ((int) bytes[3]) & 0xFF;
            }

            return length;
        }

        @Override
        public boolean onData(INonBlockingConnection connection) {
            // Data from a superseded connection is left unread.
            if (connIndex != connectIndex) return true;

            // Any received data counts as liveness for heartbeatTask.
            heartbeatTime = ScreenUtils.getCurrentTimeSeconds();

            try {
                int size = connection.available();
                if (size <= 0) return true;

                int sizeRead = 0;
                while (sizeRead < size) {
                    // Reads are capped at the free space in the buffer. For example, with
                    // bufferLength 10000 and 500 bytes available only 240 are read; frames are
                    // then extracted to free space, and the outer loop reads the rest.
                    int toReadSize = size - sizeRead;
                    if (toReadSize > bufferCapacity - bufferLength) {
                        toReadSize = bufferCapacity - bufferLength;
                    }

                    if (toReadSize > 0) {
                        byte[] bytesRead = connection.readBytesByLength(toReadSize);
                        if (bytesRead.length > 0) {
                            System.arraycopy(bytesRead, 0, buffer, bufferLength, bytesRead.length);
                            bufferLength += bytesRead.length;
                            sizeRead += bytesRead.length;
                        } else {
                            // An empty read leaves sizeRead unchanged, so the loop tries again.
                            continue;
                        }
                    }

                    int nStartAt = 0;
                    int nEndAt = 0;

                    // Extract complete frames (start byte, 4-byte length, ..., end byte) from the buffer
                    while (nStartAt < bufferLength) {
                        // Bytes before a start byte cannot belong to a frame, so compactBuffer
                        // skips to the next start byte and parsing restarts at offset 0.
                        if (buffer[nStartAt] != startByte) {
                            compactBuffer(nStartAt);
                            nStartAt = 0;
                            continue;
                        }

                        // nEndAt is one past the 4-byte length field, so at least nStartAt + 6
                        // bytes must be buffered before the length is read.
                        nEndAt = nStartAt + 1 + 4;

                        if (nEndAt >= bufferLength) {
                            // Passing nStartAt - 1 makes compactBuffer's search, which begins one
                            // past its argument, land on this frame's start byte; the partial
                            // frame then moves to offset 0 so the next read can complete it.
                            if (nStartAt > 0) {
                                nStartAt--;
                                compactBuffer(nStartAt);
                                nStartAt = 0;
                            }
                            break;
                        } else {
                            byte[] lengthBuffer = Arrays.copyOfRange(buffer, nStartAt + 1, nEndAt);
                            int frameLength = parseFrameLength(lengthBuffer);
                            // A length over bufferCapacity - headerSize (10224) could never fit in
                            // the buffer, so it is treated as a stream error, and the catch below
                            // schedules a reconnect.
                            if (frameLength < 0 || frameLength > bufferCapacity - headerSize) {
                                throw new IOException("invalid frame length: " + frameLength);
                            }
                            int length = frameLength + headerSize;
                            // For an incomplete frame, the partial frame is kept the same way as a
                            // partial header.
                            if (nStartAt + length > bufferLength) {
                                if (nStartAt > 0) {
                                    nStartAt--;
                                    compactBuffer(nStartAt);
                                    nStartAt = 0;
                                }
                                break;
                            } else if (buffer[nStartAt + length - 1] != endByte) {
                                compactBuffer(nStartAt);
                                nStartAt = 0;
                                continue;
                            } else {
                                // The full frame, including header and end byte, is handed to
                                // dispatchPacket on this socket thread before the next frame is
                                // examined.
                                byte[] dataBuffer = Arrays.copyOfRange(buffer, nStartAt, nStartAt + length);
                                dispatchPacket(dataBuffer);

                                nStartAt += length;
                            }
                        }
                    }

                    // When every complete frame has been consumed, nStartAt equals bufferLength
                    // and the buffer is simply emptied.
                    if (nStartAt > 0) {
                        if (nStartAt == bufferLength) {
                            bufferLength = 0;
                        } else {
                            compactBuffer(nStartAt);
                        }
                    }
                }

            } catch (Exception e) {
                // Any read or parse failure, including an invalid length, leads to a reconnect,
                // and the next connect replaces this handler and its buffer.
                if (handler != null) handler.removeCallbacks(heartbeatTask);
                scheduleReconnect();
            }

            return true;
        }

        @Override
        public boolean onConnectionTimeout(INonBlockingConnection connection) {
            // Callbacks are notified through onConnected() before the reconnect is scheduled.
            if (connIndex == connectIndex) {
                synchronized (callbackLock) {
                    try {
                        int n = callbacks.beginBroadcast();
                        for (int i = 0; i < n; i++) {
                            callbacks.getBroadcastItem(i).onConnected();
                        }
                    } catch (RemoteException e) {
                    } finally {
                        callbacks.finishBroadcast();
                    }
                }

                if (handler != null) handler.removeCallbacks(heartbeatTask);
                scheduleReconnect();
            }

            return true;
        }

        @Override
        public boolean onConnectException(INonBlockingConnection connection, IOException ioe) {
            if (connIndex == connectIndex) {
                if (handler != null) handler.removeCallbacks(heartbeatTask);
                scheduleReconnect();
            }

            return true;
        }

        @Override
        public boolean onConnect(INonBlockingConnection connection) throws BufferUnderflowException {
            log("onConnect index:" + connIndex);

            onLogin();

            return true;
        }
    }

    /**
     * Moves loginState to 1 and sends a fresh ChatMsg, which sendPacket encodes with userId and
     * sessionKey, as the login packet. Only a successful write arms a 10-second timer that
     * reconnects unless onLoginStatus has moved the state on; a failed write has already scheduled
     * a reconnect inside sendPacket.
     */
    public void onLogin() {
        log("login");

        loginState = 1;

        ChatMsg msg = new ChatMsg();

        if (sendPacket(msg, Msg.TYPE_LOGIN)) {
            loginTimeout = new Runnable() {
                @Override
                public void run() {
                    if (loginState == 1) {
                        if (handler != null) handler.removeCallbacks(heartbeatTask);
                        scheduleReconnect();
                    }
                }
            };

            handler.postDelayed(loginTimeout, 10 * 1000);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new stub over the same service state; its methods run on binder
        // threads.
        return new PushService2.Stub() {

            @Override
            public int sendChatMsg(ChatMsg msg) throws RemoteException {
                // Type -1 is written at once as a heartbeat packet and never queued, and type 50
                // is queued for delivery. Other types are ignored, and 1 is returned in every
                // case.
                if (msg.type == -1) {
                    sendPacket(msg, Msg.TYPE_HEART_BAET);
                } else if (msg.type == 50) {
                    if (msg.contentJson.getString("content").equalsIgnoreCase("FACE2FACECLOSE"))
                        closeMsgId = msg.msgNo;

                    synchronized (queueLock) {
                        for (Object item : queue) {
                            ChatItemBase chatItem = (ChatItemBase) item;
                            if (chatItem != null && chatItem.messageType == KIND_LOGIN) {
                                PendingSend send = (PendingSend) chatItem;
                                // A msgNo already queued as a sendType 3 entry is not queued
                                // twice.
                                if (send.sendType == 3 && send.chatMsg.msgNo == msg.msgNo)
                                    return 1;
                            }
                        }

                        PendingSend send = new PendingSend(msg, Msg.TYPE_SENT);
                        // viewType 1 marks the entry as not yet written; processQueue sets 4 when
                        // it writes it.
                        send.viewType = 1;
                        queue.addLast(send);
                    }

                    scheduleQueue();
                }

                return 1;
            }

            @Override
            public void sendRequest(String host, int port, String sessionKey) throws RemoteException {
                F2FPushService.this.host = host;
                F2FPushService.this.port = port;
                F2FPushService.this.sessionKey = sessionKey;

                // A new endpoint takes effect through a full reconnect, which closes any old
                // connection first.
                if (handler != null) handler.removeCallbacks(heartbeatTask);
                scheduleReconnect();
            }

            @Override
            public boolean hasFriend(String txId) throws RemoteException {
                // txId is converted with TextUtil.toLongOrZero and used as a msgNo, and the
                // matching pending send is marked cancelled; the result is always true.
                markCancelled(TextUtil.toLongOrZero(txId));
                return true;
            }

            @Override
            public void unregisterCallback(PushServiceCallback cb) throws RemoteException {
                if (callbacks != null) callbacks.unregister(cb);
            }

            @Override
            public void registerCallback(PushServiceCallback cb) throws RemoteException {
                if (callbacks != null) {
                    boolean found = false;

                    synchronized (callbackLock) {
                        int n = callbacks.beginBroadcast();
                        for (int i = 0; i < n; i++) {
                            // An identity comparison against the registered binders avoids
                            // registering the same callback twice; the scan runs under
                            // callbackLock because it is itself a broadcast.
                            if (callbacks.getBroadcastItem(i) == cb) {
                                found = true;
                                break;
                            }
                        }

                        callbacks.finishBroadcast();
                    }

                    if (!found)
                        callbacks.register(cb);
                }
            }

            @Override
            public void unsubscribe(String txId) throws RemoteException {
            }

            @Override
            public void login(String myId, String fbid, String birthday, boolean isCloseSession) throws RemoteException {
                userId = TextUtil.toLongOrZero(myId);
                // With isCloseSession set, the service stops at once only when no FACE2FACECLOSE
                // message is still pending.
                if (isCloseSession && closeMsgId == 0)
                    stopSelf();
            }

            @Override
            public boolean markRead(long fromCustId, long msgId) throws RemoteException {
                return true;
            }

            @Override
            public boolean onTransact(int arg0, Parcel arg1, Parcel arg2, int arg3)
                    throws RemoteException {
                return super.onTransact(arg0, arg1, arg2, arg3);
            }
        };
    }

    /**
     * Encodes msg with userId and sessionKey and writes and flushes it. It returns true when there
     * is nothing to send (a null msg or a null encoding) or when the write succeeded. It returns
     * false after scheduling a reconnect when the connection is missing or closed or the write
     * throws, and processQueue uses that result to decide what stays queued.
     */
    public boolean sendPacket(ChatMsg msg, short packetType) {
        if (msg == null) return true;

        byte[] bytes = msg.encodePacket(packetType, userId, sessionKey);
        if (bytes == null) return true;

        if (connection == null || !connection.isOpen()) {
            if (handler != null) handler.removeCallbacks(heartbeatTask);
            scheduleReconnect();
            return false;
        }

        try {
            if (connection != null) {
                connection.write(bytes, 0, bytes.length);
                connection.flush();
            } else {
                if (handler != null) handler.removeCallbacks(heartbeatTask);
                scheduleReconnect();
                return false;
            }
        } catch (Exception e) {
            if (handler != null) handler.removeCallbacks(heartbeatTask);
            scheduleReconnect();
            return false;
        }

        return true;
    }

    /**
     * Sends a receive-status ack carrying msgNo and msgId as text, unless a sendType 8 entry with
     * the same msgId is already queued. If the immediate send fails, the ack is appended to the
     * queue for processQueue to retry.
     */
    public final void sendAck(long msgNo, long msgId) {
        synchronized (queueLock) {
            for (Object item : queue) {
                ChatItemBase chatItem = (ChatItemBase) item;
                if (chatItem != null && chatItem.messageType == KIND_LOGIN) {
                    PendingSend send = (PendingSend) chatItem;
                    if (send.sendType == 8 && send.chatMsg.msgIdText.equalsIgnoreCase("" + msgId))
                        return;
                }
            }
        }

        ChatMsg ackMsg = new ChatMsg();
        ackMsg.msgNo = msgNo;
        ackMsg.msgIdText = "" + msgId;
        ackMsg.fromCustId = userId;
        if (sendPacket(ackMsg, Msg.TYPE_RECV_STATUS)) {
            return;
        }

        synchronized (queueLock) {
            PendingSend send = new PendingSend(ackMsg, Msg.TYPE_RECV_STATUS);
            queue.addLast(send);
        }
    }

    /**
     * Routes one complete frame by the type Msg.GetType reads from it. Heartbeat and kicked frames
     * only trigger a queue pass, login and sent-status frames update state and callbacks, and
     * received frames with non-empty content are queued as incoming messages; other types are
     * ignored.
     */
    public void dispatchPacket(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) return;
        int pckType = Msg.GetType(bytes);
        if (pckType == Msg.TYPE_HEART_BAET) {
            scheduleQueue();
        } else if (pckType == Msg.TYPE_LOGIN_STATUS) {
            LoginStatusMsg statusMsg = new LoginStatusMsg();
            statusMsg.Get(bytes);
            onLoginStatus(statusMsg);
        } else if (pckType == Msg.TYPE_KICKED) {
            scheduleQueue();
        } else if (pckType == Msg.TYPE_SENT_STATUS) {
            SentStatusMsg sentMsg = new SentStatusMsg();
            sentMsg.Get(bytes);
            onSentStatus(sentMsg);
        } else if (pckType == Msg.TYPE_RECV) {
            ReceivedMsg rMsg = new ReceivedMsg();
            rMsg.Get(bytes);
            if (!TextUtils.isEmpty(rMsg.content)) {
                ChatMsg msg = new ChatMsg();
                msg.populateFrom(rMsg);
                enqueueIncoming(msg);
            }
        }
    }

    public void enqueueIncoming(ChatMsg msg) {
        synchronized (queueLock) {
            for (Object item : queue) {
                ChatItemBase chatItem = (ChatItemBase) item;
                // A second delivery of the same msgId is dropped while the first copy is still
                // queued.
                if (chatItem != null && chatItem.messageType == KIND_MSG && ((ChatMessageItem) chatItem).chatMsg.msgId == msg.msgId) {
                    return;
                }
            }
        }

        // A message neither from nor to this user is acknowledged and not queued, so clients never
        // receive it.
        if (userId != msg.fromCustId && msg.toCustId != userId) {
            sendAck(msg.msgNo, msg.msgId);
            scheduleQueue();
            return;
        }

        ChatMessageItem item = new ChatMessageItem(msg);

        synchronized (queueLock) {
            queue.addLast(item);
        }

        scheduleQueue();
    }

    /**
     * Removing any pending message 5 first collapses repeated requests into one processQueue run.
     */
    public final void scheduleQueue() {
        handler.removeMessages(5);
        handler.sendEmptyMessage(5);
    }

    /**
     * Works only on the head item, and whenever it removes one it posts message 5 again, so the
     * queue drains one item per handler message.
     */
    public final void processQueue() {
        if (queue.size() == 0) return;

        ChatItemBase item;
        try {
            synchronized (queueLock) {
                item = (ChatItemBase) queue.getFirst();
            }

        } catch (RuntimeException e) {
            scheduleQueue();
            return;
        }

        if (item == null) {
            synchronized (queueLock) {
                queue.removeFirst();
            }

            scheduleQueue();
            return;
        }

        if (item.messageType == KIND_LOGIN) {
            PendingSend send = (PendingSend) item;
            // A sendType 3 item stays at the head until it is acknowledged (5) or cancelled (7).
            // While it is 4 it waits for its sent-status, and any other state, including 6 after a
            // failed status, causes it to be written again.
            if (send.sendType == 3) {
                if (send.viewType == 7 || send.viewType == 5) {
                    synchronized (queueLock) {
                        queue.removeFirst();
                        // Acknowledging the FACE2FACECLOSE message while nothing else is queued
                        // ends the service; closeMsgId is cleared first.
                        if (send.viewType == 5 && closeMsgId > 0 && closeMsgId == send.chatMsg.msgNo && queue.size() == 0) {
                            closeMsgId = 0;
                            stopSelf();
                            return;
                        }
                    }

                    scheduleQueue();

                } else if (send.viewType != 4) {
                    // The timestamp records when the item was written; state 4 blocks further
                    // writes until a status or a reconnect changes it.
                    send.timestamp = ScreenUtils.getCurrentTimeSeconds();
                    send.viewType = 4;

                    sendPacket(send.chatMsg, send.sendType);
                }

            } else if (send.sendType == 8) {
                // sendType 8 items leave the queue only after a successful write, so a failed
                // write keeps them at the head for the next run.
                if (sendPacket(send.chatMsg, send.sendType)) {
                    synchronized (queueLock) {
                        queue.removeFirst();
                    }

                    scheduleQueue();
                }

            } else {
                // Other items are removed before the write, and the queue pass continues only when
                // the write succeeds.
                synchronized (queueLock) {
                    queue.removeFirst();
                }

                if (sendPacket(send.chatMsg, send.sendType)) {
                    scheduleQueue();
                }
            }
        } else if (item.messageType == KIND_MSG) {
            ChatMessageItem msgItem = (ChatMessageItem) item;
            // Incoming messages are acknowledged before delivery; only type 50 reaches the
            // callbacks.
            sendAck(msgItem.chatMsg.msgNo, msgItem.chatMsg.msgId);

            if (msgItem.chatMsg.type == 50) {
                notifyReceived(msgItem);
            }

            synchronized (queueLock) {
                queue.removeFirst();
            }

            scheduleQueue();
        }
    }

    /**
     * Closes the connection and drops the socket handler without touching the queue, loginState or
     * connectIndex.
     */
    public void disconnectAll() {
        log("stopAll");

        if (connection != null) {
            try {
                connection.setHandler(null);
                connection.close();
            } catch (IOException e) {
            }

            connection = null;
        }

        socketHandler = null;
    }

    /**
     * The login timeout is cancelled whatever the result. Status 200 sets loginState 2, reports
     * the code to clients, restarts queue processing and starts a fresh 10-second heartbeat cycle
     * from now; any other status reconnects.
     */
    public void onLoginStatus(LoginStatusMsg loginMsg) {
        int statusCode = loginMsg.status_code;

        if (loginTimeout != null && handler != null)
            handler.removeCallbacks(loginTimeout);

        if (statusCode == 200) {
            loginState = 2;

            synchronized (callbackLock) {
                try {
                    int n = callbacks.beginBroadcast();
                    for (int i = 0; i < n; i++) {
                        callbacks.getBroadcastItem(i).onCodeReceived(statusCode);
                    }
                } catch (RemoteException e) {
                } finally {
                    callbacks.finishBroadcast();
                }
            }

            scheduleQueue();

            heartbeatTime = ScreenUtils.getCurrentTimeSeconds();

            if (handler != null) {
                handler.removeCallbacks(heartbeatTask);
                handler.postDelayed(heartbeatTask, 10 * 1000);
            }
        } else {
            if (handler != null) handler.removeCallbacks(heartbeatTask);
            scheduleReconnect();
        }
    }

    /**
     * Matches the status to a queued outgoing send by msgNo and marks it 5 for status 200 or 6 for
     * any other code, so processQueue then removes or resends it. Clients get onMessageAck either
     * way; when nothing matched, it carries a blank ChatMsg holding only recipient, msgNo and
     * sendStatus.
     */
    public void onSentStatus(SentStatusMsg status) {
        ChatMsg msg = null;

        synchronized (queueLock) {
            for (Object item : queue) {
                ChatItemBase chatItem = (ChatItemBase) item;
                if (chatItem != null && chatItem.messageType == KIND_LOGIN) {
                    PendingSend send = (PendingSend) chatItem;

                    if (send.chatMsg.msgNo == status.msg_no) {
                        msg = send.chatMsg;

                        if (status.status_code == 200) {
                            msg.sendStatus = 1;
                            send.viewType = 5;
                        } else {
                            msg.sendStatus = 2;
                            send.viewType = 6;
                        }

                        break;
                    }
                }
            }
        }

        synchronized (callbackLock) {
            if (msg == null)
                msg = new ChatMsg();
            msg.toCustId = status.to_cust_id;
            msg.msgNo = status.msg_no;

            if (status.status_code == 200)
                msg.sendStatus = 1;
            else
                msg.sendStatus = 2;

            try {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; i++) {
                    callbacks.getBroadcastItem(i).onMessageAck(msg);
                }
            } catch (RemoteException e) {
            } finally {
                callbacks.finishBroadcast();
            }
        }

        scheduleQueue();
    }

    /**
     * The first queued send with this msgNo is marked 7, and processQueue discards it when it
     * reaches the head.
     */
    public void markCancelled(long msgNo) {
        synchronized (queueLock) {
            for (Object item : queue) {
                ChatItemBase chatItem = (ChatItemBase) item;
                if (chatItem != null && chatItem.messageType == KIND_LOGIN) {
                    PendingSend send = (PendingSend) chatItem;
                    if (send.chatMsg.msgNo == msgNo) {
                        send.viewType = 7;
                        break;
                    }
                }
            }
        }

        scheduleQueue();
    }

    /**
     * Any pending message 3 is removed first, so the many failure paths collapse into one queued
     * reconnect.
     */
    public final void scheduleReconnect() {
        handler.removeMessages(3);
        handler.sendEmptyMessage(3);
    }

    /**
     * viewType is set to 1 even when contentJson is null and no callback fires.
     */
    public final void notifyReceived(ChatMessageItem item) {
        final ChatMsg msg = item.chatMsg;

        item.viewType = 1;

        if (msg.contentJson == null) return;

        synchronized (callbackLock) {
            try {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; i++) {
                    callbacks.getBroadcastItem(i).onMessage(msg);
                }
            } catch (RemoteException e) {
            } finally {
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * destroyed stops connect and reconnect, and bumping connectIndex silences the current socket
     * handler. kill() unregisters every client so later broadcasts reach no one, and the whole
     * process is then killed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        destroyed = true;
        connectIndex++;

        if (callbacks != null) callbacks.kill();

        disconnectAll();

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Holds the service weakly so queued messages do not keep it reachable, ignores messages once
     * it is gone, and maps codes 5, 2 and 3 to processQueue, connect and reconnect.
     */
    public static class ServiceHandler extends Handler {
        public final WeakReference<F2FPushService> serviceRef;

        public ServiceHandler(F2FPushService service) {
            serviceRef = new WeakReference<F2FPushService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            F2FPushService me = serviceRef.get();
            if (me != null) {
                if (msg.what == 5)
                    me.processQueue();
                else if (msg.what == 2)
                    me.connect();
                else if (msg.what == 3)
                    me.reconnect();
            }
        }
    }
}
