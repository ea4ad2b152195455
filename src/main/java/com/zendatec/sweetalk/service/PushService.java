/*
 * Runs the chat connection as an Android service: it keeps one framed TCP link to the chat server,
 * logs in, writes outgoing messages, stores and acknowledges incoming ones, and reports each step
 * to the PushServiceCallback clients registered through the binder from onBind. Queue passes,
 * connects and reconnect steps are posted to MessageHandler by message code, so they run one at a
 * time on its thread, while worker threads fetch config, upload, compress and translate, then post
 * back or call the queue methods. Client messages are saved through pendingQueue, those with local
 * media go through uploadQueue, and sends end in sendQueue, which also carries received messages
 * and is worked strictly from its head. A reconnect bumps sessionId so a replaced SocketHandler
 * goes silent, waits for a network, fetches server config and connects; a 200 login status starts
 * the heartbeat check.
 */
package com.zendatec.sweetalk.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import app.api.ChatServerRequest;
import app.chat.ChatMsgFormatter;
import app.chat.TranslateRequest;
import app.config.ApiUrls;
import app.db.ChatDao;
import app.download.ResumableUpload;
import app.download.TextDownloadTask;
import app.progress.CompressListener;
import app.callback.UploadListener;
import app.util.ScreenUtils;
import app.util.FileUtils2;
import app.util.TextUtil;
import app.video.VideoCompressor;

import com.alvotor.im.LoginStatusMsg;
import com.alvotor.im.Msg;
import com.alvotor.im.ReceivedMsg;
import com.alvotor.im.SentStatusMsg;
import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.protocol.ChatMsg;
import com.zendatec.sweetalk.protocol.FriendInfo;

import notification.ChatItemBase;
import notification.ChatMessageItem;
import notification.PendingSend;

import push.PushService2;
import push.PushServiceCallback;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.InetAddress;
import java.nio.BufferUnderflowException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.xsocket.connection.IConnectExceptionHandler;
import org.xsocket.connection.IConnectHandler;
import org.xsocket.connection.IConnectionTimeoutHandler;
import org.xsocket.connection.IDataHandler;
import org.xsocket.connection.IDisconnectHandler;
import org.xsocket.connection.IIdleTimeoutHandler;
import org.xsocket.connection.INonBlockingConnection;
import org.xsocket.connection.NonBlockingConnection;

public class PushService extends Service {

    /**
     * Values for loginState. Only a 200 login status sets connectedState, and sendChatMsg writes
     * client heartbeats only in that state.
     */
    public final int idleState = 0;
    public final int connectingState = 1;
    public final int connectedState = 2;

    public int loginState;//0 无连接状态，1:正在连接socket服务器，2:已经登录，可以发送消息

    /**
     * The live link or null. connect replaces it, closeConnection and disconnectAndRetry set it to
     * null, and sendPacket writes through whatever it holds at the time.
     */
    public INonBlockingConnection connection;
    /**
     * Set only in onDestroy; connect, ensureConnected and disconnectAndRetry return at once when
     * it is true.
     */
    public boolean destroyed = false;

    public ConnectivityReceiver connectivityReceiver;
    public ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Written by the network callbacks and re-read through ScreenUtils.isNetworkValidated whenever
     * a connect path finds it false. waitingForNetwork is set when an attempt found no network;
     * the first callback that sees it clears it and starts one reconnect.
     */
    public boolean networkAvailable = false;
    public boolean waitingForNetwork = false;

    /**
     * A packet is its body plus this many bytes. The parser expects startByte first, a four-byte
     * big-endian body length next, and endByte as the last byte of the bodyLength + headerLength
     * bytes. Example: a 100-byte body makes a 116-byte packet whose byte 115 must be endByte.
     */
    public int headerLength = 16;
    public byte startByte = 2;
    public byte endByte = 3;
    public int sessionId;//服务器请求次数，服务器每请求一次，该值+1，该值用于更新SocketHandler，用于区分新旧连接的数据

    public RemoteCallbackList<PushServiceCallback> callbacks = new RemoteCallbackList<>();

    /**
     * Holds both directions: outgoing PendingSend items (messageType 1) and received
     * ChatMessageItems (messageType 2). processSendQueue looks only at the head, so an item that
     * is waiting for a translation, a sent status or a successful save holds back everything
     * queued behind it.
     */
    public LinkedList<ChatItemBase> sendQueue = new LinkedList();
    /**
     * Messages from sendChatMsg that still have to be saved; processPendingQueue stores them one
     * per pass and routes each to uploadQueue or sendQueue.
     */
    public LinkedList<ChatMsg> pendingQueue = new LinkedList(); //send screen 提交队列
    /**
     * Media messages whose files must be uploaded before sending. Only the head is worked on, and
     * it stays there until requeueUploadItem or failUploadItem removes it.
     */
    public LinkedList<PendingMsg> uploadQueue = new LinkedList();//上传队列

    /**
     * One lock per queue. callbackLock wraps every broadcast, because a RemoteCallbackList allows
     * only one beginBroadcast/finishBroadcast pair at a time.
     */
    public final Object sendLock = new Object();
    public final Object callbackLock = new Object();
    public final Object pendingLock = new Object();
    public final Object uploadLock = new Object();

    public String host = "";//连接服务器ip
    public int port = 0;//连接服务器port
    /**
     * Config timestamp from the stored or fetched server config; a fetched value that differs
     * counts as a new server and forces a reconnect.
     */
    public int serverTime = 0;
    /**
     * Handler of the current connection attempt; closeConnection clears it.
     */
    public SocketHandler socketHandler;
    public ChatDao store = new ChatDao();
    public int lastActivity = 0;//在10秒内连接可以保持激活状态，防止无效的重新连接

    /**
     * Posted 10 s after each 200 login status and then every 10 s on the handler. When sends are
     * queued and no data arrived for 10 s or more, the link counts as stalled and a reconnect
     * starts; the check is not reposted then, so it stops until the next login. Example:
     * lastActivity 100, now 112 and a non-empty sendQueue trigger the reconnect; with an empty
     * queue it just reposts itself.
     */
    public Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            if (!sendQueue.isEmpty() && ScreenUtils.getCurrentTimeSeconds() - lastActivity >= 10) {
                scheduleReconnect();
            } else {
                handler.postDelayed(heartbeatTask, 10000);
            }
        }
    };

    /**
     * Created during construction with the default constructor, so it runs its messages on the
     * Looper of the thread that builds the service.
     */
    public final MessageHandler handler = new MessageHandler(this);

    /**
     * Dispatches the service's work by message code: 2 connect, 3 disconnectAndRetry, 4
     * ensureConnected, 5, 6 and 7 the send, pending and upload queue passes, 8 uploadImage and 10
     * uploadVideo with the PendingMsg in obj, 9 and 11 server notices from fetchServerConfig. It
     * holds the service weakly, so a message delivered after the service is gone does nothing.
     */
    public static class MessageHandler extends Handler {
        public final WeakReference<PushService> serviceRef;

        public MessageHandler(PushService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            PushService service = serviceRef.get();
            if (service == null) {
                return;
            }

            switch (msg.what) {
                case 2:
                    service.connect();
                    break;
                case 3:
                    service.disconnectAndRetry();
                    break;
                case 4:
                    service.ensureConnected();
                    break;
                case 5:
                    service.processSendQueue();
                    break;
                case 6:
                    service.processPendingQueue();
                    break;
                case 8:
                    PendingMsg pendingImage = (PendingMsg) msg.obj;
                    service.uploadImage(pendingImage);
                    break;
                case 10:
                    PendingMsg pendingVideo = (PendingMsg) msg.obj;
                    service.uploadVideo(pendingVideo);
                    break;
                case 7:
                    service.processUploadQueue();
                    break;
                case 11:
                    // Code 2007 from fetchServerConfig: the request's msg and dialog go to every
                    // client, then the link is closed; nothing here schedules a reconnect.
                    if (msg.obj instanceof ChatServerRequest) {
                        ChatServerRequest request = (ChatServerRequest) msg.obj;
                        try {
                            synchronized (service.callbackLock) {
                                try {
                                    int count = service.callbacks.beginBroadcast();
                                    for (int i = 0; i < count; i++) {
                                        service.callbacks.getBroadcastItem(i).onDataReceived(request.msg, request.dialog);
                                    }
                                } catch (RemoteException e) {
                                } finally {
                                    service.callbacks.finishBroadcast();
                                }
                            }
                            service.closeConnection();
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 9:
                    try {
                        // Code 2001: offline is set first, which makes disconnectAndRetry return
                        // early, so after the clients get the notice text and the link is closed
                        // no automatic reconnect follows until applySession sets offline to false
                        // again.
                        APP.getInstance().setOffline(true);
                        synchronized (service.callbackLock) {
                            try {
                                int count = service.callbacks.beginBroadcast();
                                for (int i = 0; i < count; i++) {
                                    service.callbacks.getBroadcastItem(i).onNotice((String) msg.obj);
                                }
                            } catch (RemoteException e) {
                            } finally {
                                service.callbacks.finishBroadcast();
                            }
                        }
                        service.closeConnection();
                        return;
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    }

    /**
     * Stores a new login and decides whether it starts a new session: oldId becomes 1 when no
     * customer was stored, when the customer id differs, or when offline was true and autoMatch is
     * false. Example: right after onCreate offline is true, so a login with autoMatch false counts
     * as a change even for the same customer, emptying sendQueue and starting a reconnect that
     * fetches server config.
     */
    public final void applySession(String custId, String token, String key, boolean autoMatch) {
        int oldId = 0;
        // The offline flag as it was before this call.
        boolean oldAutoMatch = APP.getInstance().isOffline();
        if (TextUtils.isEmpty(APP.getInstance().getCustId())) {
            oldId = 1;
            APP.getInstance().clearSession();
        } else if (!APP.getInstance().getCustId().equals(custId)) {
            oldId = 1;
            APP.getInstance().clearSession();
        } else if (oldAutoMatch && !autoMatch) {
            oldId = 1;
            APP.getInstance().clearSession();
        }

        // clearSession has already run, so the values written here are the ones saveSession
        // persists.
        APP.getInstance().setCustId(custId);
        APP.getInstance().setToken(token);
        APP.getInstance().setKey(key);
        APP.getInstance().setOffline(autoMatch);

        //切账号后更换发送队列
        if (oldId != 0) {
            // Queued sends and receipts of the previous session are dropped.
            synchronized (sendLock) {
                if (sendQueue != null) {
                    sendQueue.clear();
                }
            }
        }

        APP.getInstance().saveSession();

        // autoMatch true leaves offline set, so closing the link here is not followed by any
        // reconnect.
        if (autoMatch) {
            closeConnection();
        }

        //切账号后要重新拉取ip port
        if (oldId != 0 && !autoMatch) {
            // The heartbeat check is dropped before reconnecting; the next 200 login status posts
            // it again.
            handler.removeCallbacks(heartbeatTask);
            scheduleReconnect();
        }
    }

    /**
     * Tracks the default network. onAvailable and onCapabilitiesChanged each turn a pending
     * waitingForNetwork into one reconnect, clearing the flag first so later callbacks for the
     * same network do not repeat it; onLost only clears networkAvailable. The starting value is
     * read from ScreenUtils.isNetworkValidated after registering.
     */
    public final void registerNetworkCallback() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        this.networkCallback = new ConnectivityManager.NetworkCallback() {
            public void onAvailable(Network network) {
                super.onAvailable(network);
                PushService.this.networkAvailable = true;
                if (PushService.this.waitingForNetwork) {
                    PushService.this.waitingForNetwork = false;
                    PushService.this.handler.removeCallbacks(PushService.this.heartbeatTask);
                    PushService.this.scheduleReconnect();
                }
            }

            public void onLosing(Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
            }

            public void onLost(Network network) {
                super.onLost(network);
                PushService.this.networkAvailable = false;
            }

            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
                if (PushService.this.waitingForNetwork) {
                    PushService.this.waitingForNetwork = false;
                    PushService.this.handler.removeCallbacks(PushService.this.heartbeatTask);
                    PushService.this.scheduleReconnect();
                }
            }

            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties);
            }

            public void onUnavailable() {
                super.onUnavailable();
            }
        };

        connectivityManager.registerDefaultNetworkCallback(this.networkCallback);
        this.networkAvailable = ScreenUtils.isNetworkValidated(getApplicationContext());
    }

    public final void ignoreHost(String host) {
    }

    /**
     * On a connectivity broadcast it re-reads networkAvailable and, when an attempt is waiting for
     * the network, restarts the reconnect cycle.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        public ConnectivityReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                PushService.this.networkAvailable = ScreenUtils.isNetworkValidated(getApplicationContext());
                if (PushService.this.networkAvailable && PushService.this.waitingForNetwork) {
                    PushService.this.handler.removeCallbacks(PushService.this.heartbeatTask);
                    PushService.this.scheduleReconnect();
                }
            }
        }
    }

    /**
     * Starts offline, so disconnectAndRetry does nothing until applySession clears the flag. A
     * stored chat-server config, JSON with ip, port, time and auth, seeds host, port, serverTime
     * and auth, which lets fetchServerConfig connect at once before fresh config arrives; text
     * that does not parse as JSON leaves them empty.
     */
    @Override
    public void onCreate() {
        APP.getInstance().setOffline(true);
        store.resetPendingMsgs();
        String config = APP.getCurrentActivity.getImServer();
        JsonBuilder json = null;
        if (!TextUtils.isEmpty(config)) {
            try {
                json = new JsonBuilder(config);
            } catch (JSONException e) {
                json = null;
            }

            if (json != null) {
                this.host = json.optString("ip", "");
                this.port = json.getInt("port");
                this.serverTime = json.getInt("time");
                APP.getInstance().setAuth(json.optString("auth", ""));
            }
        }

        registerNetworkCallback();
        super.onCreate();
    }

    /**
     * Marks the service destroyed and bumps sessionId so the live SocketHandler ignores further
     * callbacks; kill() drops every client, and offline makes any reconnect message still queued
     * return early.
     */
    @Override
    public void onDestroy() {
        this.destroyed = true;
        sessionId++;
        handler.removeCallbacks(heartbeatTask);
        if (callbacks != null) {
            callbacks.kill();
        }
        APP.getInstance().setOffline(true);
        if (this.connectivityReceiver != null) {
            unregisterReceiver(this.connectivityReceiver);
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.unregisterNetworkCallback(this.networkCallback);
        closeConnection();
        super.onDestroy();
    }

    /**
     * Closes without touching sessionId; disconnectAndRetry and onDestroy bump it themselves when
     * the old handler's callbacks must be ignored.
     */
    public void closeConnection() {
        if (this.connection != null) {
            try {
                this.connection.setHandler(null);
                this.connection.close();
            } catch (IOException e) {
            }
            this.connection = null;
        }
        this.socketHandler = null;
    }

    /**
     * Two paths run together. When host, port and auth are already known, message 2 connects to
     * them right away. A worker thread also fetches config: an empty body, code 2000 without a
     * chat ip, or any unlisted code schedules a reconnect; 2001 and 2007 go to the handler as
     * messages 9 and 11; a 2000 that matches the current config does nothing more.
     */
    public void fetchServerConfig() {
        if (!TextUtils.isEmpty(this.host) && this.port > 0 && !TextUtils.isEmpty(APP.getInstance().getAuth())) {
            this.handler.sendEmptyMessage(2);
        }

        new Thread(new Runnable() {
            public void run() {
                ChatServerRequest request = new ChatServerRequest();
                TextDownloadTask task = new TextDownloadTask(request);
                task.fetchAndStore();
                if (TextUtils.isEmpty(request.getBody())) {
                    handler.removeCallbacks(heartbeatTask);
                    scheduleReconnect();
                } else {
                    if (request.code == 2000 && !TextUtils.isEmpty(request.chatIp)) {
                        // Any missing cached value or any difference in ip, port or time counts as
                        // a new server. Example: a cached port 8000 and a fetched port 8001
                        // replace all three values and auth, and the reconnect that follows
                        // connects to the new address.
                        if (TextUtils.isEmpty(PushService.this.host) || PushService.this.port <= 0
                                || PushService.this.serverTime <= 0 || TextUtils.isEmpty(request.chatIp)
                                || request.chatPort <= 0 || request.chatTime <= 0
                                || !host.equalsIgnoreCase(request.chatIp)
                                || port != request.chatPort
                                || request.chatTime != serverTime) {
                            host = request.chatIp;
                            port = request.chatPort;
                            serverTime = request.chatTime;
                            APP.getInstance().setAuth(request.chatAuth);
                            handler.removeCallbacks(heartbeatTask);
                            scheduleReconnect();
                            return;
                        }
                    } else if (request.code == 2001) {
                        Message msg = handler.obtainMessage();
                        // The notice text travels to the handler in obj.
                        msg.obj = request.dialog;
                        msg.what = 9;
                        handler.sendMessage(msg);
                    } else if (request.code == 2007) {
                        Message msg = handler.obtainMessage();
                        msg.obj = request;
                        msg.what = 11;
                        handler.sendMessage(msg);
                    }
                    else {
                        handler.removeCallbacks(heartbeatTask);
                        scheduleReconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * One instance per connect(), stamped with the sessionId current at creation. Every callback
     * except onConnect compares that stamp with PushService.sessionId and does nothing when they differ,
     * so a replaced connection cannot schedule reconnects or deliver packets. It also owns the
     * receive buffer: bytes 0..bufferLength-1 are valid.
     */
    public class SocketHandler implements IConnectHandler, IDataHandler, IDisconnectHandler, IConnectExceptionHandler,
            IIdleTimeoutHandler, IConnectionTimeoutHandler {
        public int sessionId;
        public int bufferLength = 0;
        /**
         * Fixed receive capacity. A body longer than bufferSize - headerLength, 10224 bytes, can
         * never fit and is treated as a framing error.
         */
        public int bufferSize = 10240;
        public byte[] buffer = new byte[bufferSize];

        public SocketHandler(int sessionId) {
            this.sessionId = sessionId;
        }

        /**
         * Reads a big-endian unsigned length: a single byte gives 0 to 255, otherwise the first
         * four bytes are used. Example: 00 00 01 04 gives 260. A first byte of 0x80 or more yields
         * a negative int, which onData rejects.
         */
        private int decodeLength(byte[] rawBytes) {
            int ret = 0;
            if (rawBytes.length == 1) {
                ret = rawBytes[0] & 0xFF;
            } else {
                int a0 = rawBytes[0] & 0xFF;
                int a1 = rawBytes[1] & 0xFF;
                int a2 = rawBytes[2] & 0xFF;
                int a3 = rawBytes[3] & 0xFF;
                ret = (((a0 << 8 | a1) << 8 | a2) << 8) | a3;
            }

            return ret;
        }

        /**
         * Drops everything before the next startByte found after startIndex, moving the rest to
         * the front and shortening bufferLength by that index; with none found the buffer is
         * emptied. Example: bufferLength 20, startIndex 0 and the next startByte at index 12 leave
         * 8 bytes, the first being that startByte.
         */
        private void compactBuffer(int startIndex) {
            for (int i = startIndex + 1; i < bufferLength; ) {
                byte[] vb = Arrays.copyOfRange(buffer, i, i + 1);
                if (!(vb[0] == startByte)) {
                    i++;
                    continue;
                }

                System.arraycopy(buffer, i, buffer, 0, bufferSize - i);
                bufferLength -= i;
                if (bufferLength < 0) {
                    bufferLength = 0;
                }

                return;
            }
            bufferLength = 0;
        }

        @Override
        public boolean onIdleTimeout(INonBlockingConnection arg0) {
            // Idle and connect timeouts of the current session both restart the reconnect cycle.
            if (this.sessionId != PushService.this.sessionId) {
                return true;
            }

            handler.removeCallbacks(heartbeatTask);
            scheduleReconnect();
            return true;
        }

        @Override
        public boolean onConnectionTimeout(INonBlockingConnection arg0) {
            if (this.sessionId != PushService.this.sessionId) {
                return true;
            }

            handler.removeCallbacks(heartbeatTask);
            scheduleReconnect();
            return true;
        }

        /**
         * Copies the bytes available now into the buffer in chunks no larger than its free space,
         * and after each chunk passes every complete frame found at the head to onPacket. Any
         * exception, such as a failed read, abandons the link through scheduleReconnect. Setting
         * lastActivity on every call keeps the heartbeat check from reconnecting while data flows.
         */
        @Override
        public boolean onData(INonBlockingConnection paramINonBlockingConnection) {
            // Bytes for a replaced connection are left unread.
            if (this.sessionId != PushService.this.sessionId) {
                return true;
            }
            try {
                lastActivity = ScreenUtils.getCurrentTimeSeconds();
                final int lengthRemaining = paramINonBlockingConnection.available();
                if (lengthRemaining <= 0) {
                    return true;
                }

                int totalLeft = 0;
                while (totalLeft < lengthRemaining) {
                    int x = lengthRemaining - totalLeft;
                    //防止buffer不足现象出现
                    if (x > bufferSize - bufferLength) {
                        x = bufferSize - bufferLength;
                    }
                    // With the buffer full nothing is read this round; parsing below frees space
                    // by consuming frames.
                    if (x > 0) {
                        byte[] data = paramINonBlockingConnection.readBytesByLength(x);
                        if (data.length <= 0) {
                            continue;
                        }
                        System.arraycopy(data, 0, buffer, bufferLength, data.length);
                        bufferLength += data.length;
                        totalLeft += data.length;
                    }

                    // after dropping a malformed prefix, parsing starts over at the buffer head
                    parse:
                    while (true) {
                        int offset = 0;
                        while (offset < bufferLength) {
                            // A byte that cannot start a frame: skip to the next startByte and
                            // rescan from the head.
                            if (buffer[offset] != startByte) {
                                compactBuffer(offset);
                                continue parse;
                            }

                            if (!(offset + 5 < bufferLength)) {
                                //未收完整header(1 + 4)
                                if (offset > 0) {
                                    // offset-- makes compactBuffer search from offset itself,
                                    // which holds a startByte, so the partial frame moves to the
                                    // front. Example: after frames up to index 116 with 3 bytes
                                    // left, offset 116 becomes 115, the startByte at 116 is found
                                    // and those 3 bytes move to index 0, ready for the next chunk.
                                    offset--;
                                    compactBuffer(offset);
                                    offset = 0;
                                }
                                break;
                            }

                            int bodyLength = decodeLength(Arrays.copyOfRange(buffer, 1 + offset, 1 + offset + 4));//1 + 4
                            // A negative length, or one that could not fit the buffer, shows the
                            // bytes at offset are not a real frame; drop to the next startByte.
                            if (bodyLength < 0 || bodyLength > bufferSize - headerLength) {
                                compactBuffer(offset);
                                continue parse;
                            }
                            // packetLength is the exclusive end index of the frame. Example:
                            // offset 40 and bodyLength 100 give 156, so the frame is complete only
                            // once bufferLength reaches 156.
                            int packetLength = bodyLength + headerLength;
                            packetLength += offset;
                            if (!(packetLength <= bufferLength)) {
                                //未收完整packet
                                if (offset > 0) {
                                    // Same move as for a short header: the incomplete frame goes
                                    // to index 0 so the next chunk is appended after it.
                                    offset--;
                                    compactBuffer(offset);
                                    offset = 0;
                                }
                                break;
                            }

                            // A wrong last byte shows the length did not describe a real frame;
                            // resynchronize from the next startByte.
                            if (buffer[packetLength - 1] != endByte) {
                                compactBuffer(offset);
                                continue parse;
                            }

                            // onPacket gets its own copy, so the buffer can be compacted and
                            // refilled afterwards.
                            byte[] packet = Arrays.copyOfRange(buffer, offset, packetLength);
                            onPacket(packet);
                            offset = packetLength;
                        }

                        if (offset > 0) {
                            // All bytes belonged to complete frames, so nothing is kept.
                            if (offset == bufferLength) {
                                bufferLength = 0;
                            } else {
                                compactBuffer(offset);
                            }
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                handler.removeCallbacks(heartbeatTask);
                scheduleReconnect();
            }

            return true;
        }

        @Override
        public boolean onDisconnect(INonBlockingConnection arg0) {
            // A disconnect of the current session notifies the clients and restarts the reconnect
            // cycle.
            if (this.sessionId != PushService.this.sessionId) {
                return true;
            }

            synchronized (callbackLock) {
                try {
                    int count = callbacks.beginBroadcast();
                    for (int i = 0; i < count; i++) {
                        callbacks.getBroadcastItem(i).onConnected();
                    }
                } catch (RemoteException e) {

                } finally {
                    callbacks.finishBroadcast();
                }
            }

            handler.removeCallbacks(heartbeatTask);
            scheduleReconnect();

            return true;
        }

        @Override
        public boolean onConnectException(INonBlockingConnection arg0, IOException arg1) {
            // A failed connect reported by the connection is handled like a timeout.
            if (this.sessionId != PushService.this.sessionId) {
                return true;
            }

            handler.removeCallbacks(heartbeatTask);
            scheduleReconnect();
            return true;
        }

        /**
         * sendHandshake writes through the connection the service holds. xSocket may call this
         * before the constructor in connect() has returned, so the current session's connection is
         * taken from the callback then.
         */
        @Override
        public boolean onConnect(INonBlockingConnection connection) throws BufferUnderflowException {
            if (this.sessionId == PushService.this.sessionId && PushService.this.connection == null) {
                PushService.this.connection = connection;
            }
            sendHandshake();
            return true;
        }

        public void setSessionId(int sessionId) {
            this.sessionId = sessionId;
        }
    }

    /**
     * Upload state of one media message in uploadQueue. cancelled is checked after each upload or
     * compression finishes, so a cancelled item's result is dropped; retryCount counts uploadVideo
     * failures.
     */
    public class PendingMsg {
        public ResumableUpload uploader;
        public VideoCompressor compressor;
        public boolean cancelled = false;
        public int retryCount = 0;
        public ChatMsg msg;

        public PendingMsg(ChatMsg msg) {
            this.msg = msg;
        }

        /**
         * compressor and uploader are set only once their work has started, hence the null checks;
         * the flag is set first so callbacks fired by the cancel already see it.
         */
        public void cancel() {
            cancelled = true;
            if (compressor != null) {
                compressor.cancel();
            }
            if (uploader != null) {
                uploader.cancel();
            }
        }
    }

    /**
     * removeMessages before sending means any number of calls made before the handler runs
     * collapse into one pass; scheduleUploadQueue and scheduleReconnect work the same way.
     */
    public final void scheduleSendQueue() {
        handler.removeMessages(5);
        handler.sendEmptyMessage(5);
    }

    public final void scheduleUploadQueue() {
        handler.removeMessages(7);
        handler.sendEmptyMessage(7);
    }

    public final void scheduleReconnect() {
        handler.removeMessages(3);
        handler.sendEmptyMessage(3);
    }

    /**
     * Reports a stored incoming message to every client through onMessageAck.
     */
    public final void broadcastMsg(ChatMsg msg) {
        synchronized (callbackLock) {
            try {
                int count = callbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    callbacks.getBroadcastItem(i).onMessageAck(msg);
                }
            } catch (RemoteException e) {

            } finally {
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * First step of the reconnect cycle. Items written but still waiting for their sent status
     * (viewType 4) go back to 1 so they are written again on the new link, and the sessionId bump
     * makes the old SocketHandler ignore its callbacks. If the network is still down and an
     * earlier attempt already waits for it, clients get code 0 and the network callbacks restart
     * the cycle; otherwise clients get code 1 and ensureConnected runs 2 s later, which also
     * covers a first failure without network.
     */
    public void disconnectAndRetry() {
        if (destroyed || APP.getInstance().isOffline()) {
            return;
        }

        synchronized (sendLock) {
            for (ChatItemBase item : sendQueue) {
                if (item == null || item.messageType != 1) {
                    continue;
                }

                PendingSend pendingSend = (PendingSend) item;
                if (pendingSend.viewType == 4) {
                    pendingSend.viewType = 1;
                }
            }
        }

        loginState = 0;
        this.sessionId++;
        if (this.connection != null) {
            try {
                this.connection.setHandler(null);
                this.connection.close();
            } catch (IOException e) {
            }
            this.connection = null;
        }

        if (!this.networkAvailable) {
            // A cached false is re-read so a network that returned without any callback is
            // noticed.
            this.networkAvailable = ScreenUtils.isNetworkValidated(getApplicationContext());
        }

        if (!this.networkAvailable && this.waitingForNetwork) {
            synchronized (callbackLock) {
                try {
                    int count = callbacks.beginBroadcast();
                    for (int i = 0; i < count; i++) {
                        callbacks.getBroadcastItem(i).onCodeReceived(0);
                    }
                } catch (RemoteException e) {

                } finally {
                    callbacks.finishBroadcast();
                }
            }
        } else {
            synchronized (callbackLock) {
                try {
                    int count = callbacks.beginBroadcast();
                    for (int i = 0; i < count; i++) {
                        callbacks.getBroadcastItem(i).onCodeReceived(1);
                    }
                } catch (RemoteException e) {

                } finally {
                    callbacks.finishBroadcast();
                }
            }

            // Each failing connect path loops back through here, so attempts come at most about
            // every 2 s.
            handler.postDelayed(new Runnable() {
                public void run() {
                    handler.sendEmptyMessage(4);
                }
            }, 2000);
        }
    }

    /**
     * Returns false only when the packet could not be written, because no open connection exists
     * or the write threw; both cases also schedule a reconnect. A null message or a null encoding
     * counts as done and returns true, so callers drop it. Callers decide from the result whether
     * to remove or keep their queue item.
     */
    public boolean sendPacket(ChatMsg msg, short type) {
        if (msg == null) {
            return true;
        }

        // The current customer id and auth are encoded into every packet.
        byte[] byteArray = msg.encodePacket(type, TextUtil.toLongOrZero(APP.getInstance().getCustId()), APP.getInstance().getAuth());
        if (byteArray == null) {
            return true;
        }

        if (this.connection == null || !this.connection.isOpen()) {
            handler.removeCallbacks(heartbeatTask);
            scheduleReconnect();
            return false;
        }

        try {
            if (this.connection != null) {
                this.connection.write(byteArray, 0, byteArray.length);
                this.connection.flush();
            } else {
                handler.removeCallbacks(heartbeatTask);
                scheduleReconnect();
                return false;
            }
        } catch (Exception e) {
            handler.removeCallbacks(heartbeatTask);
            scheduleReconnect();
            return false;
        }

        return true;
    }

    /**
     * Moves a message whose media urls are stored from uploadQueue to the end of sendQueue as a
     * new send (viewType 1) and schedules both queues so the next upload starts. uploadImage and
     * uploadVideo call it while holding uploadLock, which is reentrant, so the removal here
     * happens before another upload thread can test contains, and the message is requeued once.
     */
    public final void requeueUploadItem(PendingMsg item) {
        PendingSend sendItem = new PendingSend(item.msg, Msg.TYPE_SENT);
        sendItem.viewType = 1;
        synchronized (sendLock) {
            sendQueue.addLast(sendItem);
        }

        scheduleSendQueue();

        synchronized (uploadLock) {
            uploadQueue.remove(item);
        }

        scheduleUploadQueue();
    }

    /**
     * sendStatus 2 is the failed state, the same value onSentStatus sets for a non-200 status. The next
     * upload starts before the UI is told through onMessage.
     */
    public final void failUploadItem(PendingMsg item) {
        item.msg.sendStatus = 2;
        this.store.updateMsgSendStatusByClientId(item.msg);
        synchronized (uploadLock) {
            uploadQueue.remove(item);
        }

        scheduleUploadQueue();
        synchronized (callbackLock) {
            try {
                int count = callbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    callbacks.getBroadcastItem(i).onMessage(item.msg);
                }
            } catch (RemoteException e) {

            } finally {
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * Resolves the local file of an image, file or sticker message and hands the upload to an
     * UploadTask thread; a missing path or file fails the message at once.
     */
    public void uploadFile(PendingMsg item) {
        if (item.cancelled) {
            return;
        }

        String filePath = null;
        filePath = item.msg.contentJson.getString("content");
        // For type 42 the content is resolved against the sticker dirs[1]; while no non-empty file is found it
        // is resolved again against dirs[0] (SDK 29 or lower only) and then the media dir. Each
        // step resolves the original content name.
        if (item.msg.type == 42) {
            File[] dirs = APP.getInstance().getGifDirs();
            String gifName = filePath;
            filePath = new File(dirs[1], gifName).getAbsolutePath();
            if (!FileUtils2.isNonEmptyFile(filePath)) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    filePath = new File(dirs[0], gifName).getAbsolutePath();
                }
                if (!FileUtils2.isNonEmptyFile(filePath)) {
                    filePath = new File(APP.getInstance().getMediaDir(), gifName).getAbsolutePath();
                }
            }
        }

        if (TextUtils.isEmpty(filePath)) {
            failUploadItem(item);
            return;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            failUploadItem(item);
            return;
        }

        String m = "chat_file";

        if (item.msg.type == 4 || item.msg.type == 42) {
            m = "chat_file";
        } else {
            m = "chat_img";
        }
        // Types 4 and 42 go to m=chat_file, every other type to m=chat_img; a type 2 message, for
        // example, uploads with m=chat_img.
        String urlTail = ApiUrls.getChatFileUploadUrl() + "return=url&m=" + m;
        String fileName = FileUtils2.getFileName(filePath);

        new Thread(new UploadTask(this, filePath, urlTail, fileName, item)).start();
    }

    /**
     * Uploads the video of a type 5 message with ResumableUpload. The tag is the md5 of msgNo when
     * positive, else of the path, so every retry of one message passes the same tag. Failures
     * retry through message 10 after 3 s: failures one to three retry, the fourth resets
     * retryCount and fails the message.
     */
    public final void uploadVideo(final PendingMsg item) {
        if (item.cancelled) {
            return;
        }

        String filePath = item.msg.contentJson.getString("video");
        if (TextUtils.isEmpty(filePath)) {
            failUploadItem(item);
            return;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            failUploadItem(item);
            return;
        }

        String urlTail = ApiUrls.getChatFileUploadUrl() + "return=url&m=" + "chat_file";
        String fileName = FileUtils2.getFileName(filePath);
        String tag = "";
        if (item.msg.msgNo > 0) {
            tag = TextUtil.md5("" + item.msg.msgNo);
        } else {
            tag = TextUtil.md5(filePath);
        }

        item.uploader = new ResumableUpload(PushService.this, tag, filePath,
                urlTail, "uploadedFile", fileName);
        item.uploader.setListener(new UploadListener() {
            @Override
            public void onFailure(Object arg0, String arg1, String arg2) {
                if (item.cancelled) {
                    return;
                }

                item.retryCount++;
                if (item.retryCount > 3) {
                    item.retryCount = 0;
                    failUploadItem(item);
                    return;
                }

                Message msg = handler.obtainMessage();
                msg.obj = item;
                msg.what = 10;
                handler.sendMessageDelayed(msg, 3000);
            }

            @Override
            public void onProgress(Object arg0, String arg1, long total,
                                   long bytesSent) {
                // Progress runs from the base saved in longitude up to 0.98. Example: base 0.5 and
                // 300 of total = 1000 bytes give 0.5 + 0.48 × 0.3 = 0.644. latitude holds the last
                // value reported, and only a rise of 0.05 or more is broadcast.
                float progress = (item.msg.longitude
                        + ((0.98f - item.msg.longitude) * bytesSent / total));
                if (progress - item.msg.latitude >= 0.05) {
                    item.msg.latitude = progress;
                    synchronized (callbackLock) {
                        try {
                            int count = callbacks.beginBroadcast();
                            for (int i = 0; i < count; i++) {
                                callbacks.getBroadcastItem(i).onMessage(item.msg);
                            }
                        } catch (RemoteException e) {

                        } finally {
                            callbacks.finishBroadcast();
                        }
                    }
                }
            }

            @Override
            public void onSuccess(Object arg0, String arg1,
                                  String rawResponse, String arg3) {
                if (item.cancelled) {
                    return;
                }

                try {
                    JsonBuilder obj = new JsonBuilder(rawResponse);
                    // Stores the returned url under video and saves secondContent. The message
                    // moves to sendQueue only when url is also present, since uploadImage may
                    // still be uploading the image; whichever of the two uploads finishes second
                    // does the requeue. A non-2000 code, missing data or bad JSON fails the
                    // message.
                    if (obj.getInt("code") == 2000) {
                        obj = obj.getObject("data");
                        if (obj != null) {
                            item.msg.extrasJson.putString("video", obj.getRawString("url"));
                            item.msg.secondContent = item.msg.extrasJson.toString();
                            store.updateMsgUploadContent(item.msg);
                            synchronized (uploadLock) {
                                if (uploadQueue.contains(item)
                                        && !TextUtils.isEmpty(item.msg.extrasJson.getString("url"))
                                        && !TextUtils.isEmpty(item.msg.extrasJson.getString("video"))) {
                                    requeueUploadItem(item);
                                }
                            }
                            return;
                        }
                    }
                } catch (JSONException localJSONException) {
                }
                failUploadItem(item);
            }
        });

        item.uploader.startUpload();

    }

    /**
     * Entry for type 5 after compression, through message 8. Unless extras already hold url, the
     * image named by content is uploaded on a worker thread; unless extras already hold video,
     * uploadVideo starts in parallel. A missing image file fails the message at once.
     */
    public void uploadImage(final PendingMsg item) {
        if (item.cancelled) {
            return;
        }

        final String filePath = item.msg.contentJson.getString("content");
        if (!new File(filePath).exists()) {
            failUploadItem(item);
            return;
        }

        if (item.msg.extrasJson == null) {
            item.msg.extrasJson = new JsonBuilder();
        }

        if (TextUtils.isEmpty(item.msg.extrasJson.getString("url"))) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = ApiUrls.getChatFileUploadUrl() + "return=url&m=" + "chat_img";
                    String _filePath = filePath;
                    String fileName = FileUtils2.getFileName(_filePath);
                    // The image upload tags with the md5 of its path, where UploadTask passes "0".
                    ResumableUpload task = new ResumableUpload(PushService.this, TextUtil.md5(_filePath), _filePath, url,
                            "uploadedFile", fileName);
                    String rawResponse = task.uploadResumable();
                    if (item.cancelled) {
                        return;
                    }

                    if (task.succeeded) {
                        try {
                            JsonBuilder json = new JsonBuilder(rawResponse);
                            if (!(json.getInt("code") == 2000)) {
                                failUploadItem(item);
                                return;
                            }

                            JsonBuilder data = json.getObject("data");
                            if (data == null) {
                                failUploadItem(item);
                                return;
                            }

                            item.msg.extrasJson.putString("url", data.getRawString("url"));
                            item.msg.secondContent = item.msg.extrasJson.toString();
                            store.updateMsgUploadContent(item.msg);
                            synchronized (uploadLock) {
                                if (uploadQueue.contains(item)
                                        && !TextUtils.isEmpty(item.msg.extrasJson.getString("url"))
                                        && !TextUtils.isEmpty(item.msg.extrasJson.getString("video"))) {
                                    requeueUploadItem(item);
                                }
                            }
                        } catch (JSONException e) {
                            failUploadItem(item);
                        }
                    } else {
                        failUploadItem(item);
                    }
                }
            }).start();
        }

        if (TextUtils.isEmpty(item.msg.extrasJson.getString("video"))) {
            uploadVideo(item);
            return;
        }
    }

    /**
     * Dispatches a complete frame by its type: a heartbeat reply runs the send queue, kicked
     * forgets the server address and reconnects, a login or sent status goes to its handler, and a
     * received message becomes a ChatMsg for enqueueMsg. Frames of other types are ignored.
     */
    public void onPacket(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }

        short type = Msg.GetType(data);
        if (type == Msg.TYPE_HEART_BAET) {
            scheduleSendQueue();
        } else if (type == Msg.TYPE_LOGIN_STATUS) {
            LoginStatusMsg msg = new LoginStatusMsg();
            msg.Get(data);
            onLoginStatus(msg);
        } else if (type == Msg.TYPE_KICKED) {
            reset();
        } else if (type == Msg.TYPE_SENT_STATUS) {
            SentStatusMsg msg = new SentStatusMsg();
            msg.Get(data);
            onSentStatus(msg);
        } else if (type == Msg.TYPE_RECV) {
            ReceivedMsg msg = new ReceivedMsg();
            msg.Get(data);
            // Received frames without content are dropped without an ack.
            if (TextUtils.isEmpty(msg.content)) {
                return;
            }

            ChatMsg chatMsg = new ChatMsg();
            chatMsg.populateFrom(msg);
            enqueueMsg(chatMsg);
        }
    }

    /**
     * Lowercase two-digit hex per byte, each followed by a comma: bytes 0x0A and 0xFF give
     * "0a,ff,". Null or empty input gives null.
     */
    public String bytesToHex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        if (data != null && data.length > 0) {
            for (int i = 0; i < data.length; i++) {
                String hex = Integer.toHexString(data[i] & 0xff);
                if (hex.length() < 2) {
                    builder.append(0);
                }
                builder.append(hex + ",");
            }
            return builder.toString();
        }
        return null;
    }

    /**
     * Clears host and port, so the next fetchServerConfig cannot connect from cache and connects
     * only after fresh config arrives.
     */
    public void reset() {
        this.host = "";
        this.port = 0;
        handler.removeCallbacks(heartbeatTask);
        scheduleReconnect();
    }

    /**
     * Status 200 completes the connect: the state becomes connected, clients get code 200, queued
     * sends start, and the heartbeat check begins 10 s later with lastActivity reset. Any other
     * status restarts the reconnect cycle.
     */
    public void onLoginStatus(LoginStatusMsg msg) {
        if (msg.status_code == 200) {
            loginState = connectedState;
            synchronized (callbackLock) {
                try {
                    int count = callbacks.beginBroadcast();
                    for (int i = 0; i < count; i++) {
                        callbacks.getBroadcastItem(i).onCodeReceived(200);
                    }
                } catch (RemoteException e) {

                } finally {
                    callbacks.finishBroadcast();
                }
            }
            scheduleSendQueue();
            lastActivity = ScreenUtils.getCurrentTimeSeconds();
            handler.removeCallbacks(heartbeatTask);
            handler.postDelayed(heartbeatTask, 10 * 1000);
        } else {
            handler.removeCallbacks(heartbeatTask);
            scheduleReconnect();
        }
    }

    /**
     * Saves the head message, then routes it: types 2, 42, 4 and 5 whose content is not yet an
     * http url go to uploadQueue, all others to sendQueue as new sends. Message 6 is posted again
     * on every path after the empty check, so the queue drains one message per pass. The content
     * test lowercases first, so content beginning "Http" also counts as already uploaded.
     */
    public final void processPendingQueue() {
        if (pendingQueue.isEmpty()) {
            return;
        }

        ChatMsg msg = null;
        synchronized (pendingLock) {
            try {
                // isEmpty above ran without the lock; getFirst throws if another thread emptied
                // the queue meanwhile, and the pass is just retried.
                msg = pendingQueue.getFirst();
            } catch (RuntimeException e) {
                handler.sendEmptyMessage(6);
                return;
            }
        }

        if (msg == null) {
            synchronized (pendingLock) {
                pendingQueue.removeFirst();
            }
            handler.sendEmptyMessage(6);
            return;
        }

        // a message that could not be saved stays at the head and is retried
        if (store.saveMsg(getApplicationContext(), msg)) {
            if (msg.type == 2
                    || msg.type == 42
                    || msg.type == 4
                    || msg.type == 5) {
                String url = msg.contentJson.getString("content");
                if (!TextUtils.isEmpty(url) && !url.toLowerCase().startsWith("http")) {
                    // flagE 0 marks the upload as not started; processUploadQueue sets 1 when it
                    // starts it.
                    msg.flagE = 0;
                    synchronized (uploadLock) {
                        uploadQueue.addLast(new PendingMsg(msg));
                    }
                    scheduleUploadQueue();
                } else {
                    PendingSend sendItem = new PendingSend(msg, Msg.TYPE_SENT);
                    sendItem.viewType = 1;
                    synchronized (sendLock) {
                        sendQueue.addLast(sendItem);
                    }
                    scheduleSendQueue();
                }

            } else {
                PendingSend sendItem = new PendingSend(msg, Msg.TYPE_SENT);
                sendItem.viewType = 1;
                synchronized (sendLock) {
                    sendQueue.addLast(sendItem);
                }
                scheduleSendQueue();
            }
            synchronized (pendingLock) {
                pendingQueue.removeFirst();
            }
        }
        handler.sendEmptyMessage(6);
    }

    /**
     * Finds the outgoing item by msgNo and sets its final state: 5 and sendStatus 1 for status 200, 6
     * and sendStatus 2 otherwise; processSendQueue then stores and removes it. The UI is notified even
     * with no match, through a fresh ChatMsg carrying only toCustId, msgNo and sendStatus.
     */
    public void onSentStatus(SentStatusMsg msg) {
        ChatMsg chatMsg = null;
        synchronized (sendLock) {
            for (ChatItemBase item : sendQueue) {
                if (item == null || item.messageType != 1) {
                    continue;
                }

                PendingSend pendingSend = (PendingSend) item;
                chatMsg = pendingSend.chatMsg;
                if (chatMsg.msgNo == msg.msg_no) {
                    if (msg.status_code == 200) {
                        chatMsg.sendStatus = 1;
                        pendingSend.viewType = 5;
                    } else {
                        chatMsg.sendStatus = 2;
                        pendingSend.viewType = 6;
                    }
                    break;
                }

                chatMsg = null;
            }
        }

        synchronized (callbackLock) {
            if (chatMsg == null) {
                chatMsg = new ChatMsg();
            }
            chatMsg.toCustId = msg.to_cust_id;
            chatMsg.msgNo = msg.msg_no;
            if (msg.status_code == 200) {
                chatMsg.sendStatus = 1;
            } else {
                chatMsg.sendStatus = 2;
            }
            try {
                int count = callbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    callbacks.getBroadcastItem(i).onMessage(chatMsg);
                }
            } catch (RemoteException e) {

            } finally {
                callbacks.finishBroadcast();
            }
        }

        // Status 403 or 404 adds a local notice message of type 31 with localized text, routed
        // through enqueueMsg so it is stored and shown like a received one; its msgNo is the
        // current time in seconds. The return skips scheduleSendQueue because enqueueMsg schedules
        // a pass itself.
        if (msg.status_code == 403//not_friend
                || msg.status_code == 404) {//not_in_group
            //本地生成错误提示消息
            ChatMsg msg2 = new ChatMsg();
            msg2.msgIdText = ChatMsgFormatter.generateUniqueKey();
            JsonBuilder contentJson = new JsonBuilder();
            try {
                contentJson.putInt("type", 31);

                if (msg.status_code == 403) {//not_friend
                    contentJson.putString("content", getApplication().getString(R.string.not_friend));
                } else {
                    contentJson.putString("content", getApplication().getString(R.string.not_in_group));
                }

                contentJson.putString("from_lang", "zh-CN");
                contentJson.putString("to_lang", "zh-CN");
                contentJson.putString("translation", "");

            } catch (JSONException e) {

            }

            msg2.content = contentJson.toString();
            msg2.contentJson = contentJson;
            msg2.type = 31;
            msg2.msgTime = ScreenUtils.getCurrentTimeSeconds();
            msg2.fromCustName = "";
            msg2.fromCustId = TextUtil.toLongOrZero(APP.getInstance().getCustId());
            msg2.sendStatus = 1;
            msg2.downStatus = 1;
            msg2.readStatus = 1;
            msg2.chatId = msg.chat_id;
            msg2.toCustId = msg.to_cust_id;
            msg2.msgNo = msg2.msgTime;
            enqueueMsg(msg2);
            return;
        }

        scheduleSendQueue();
    }

    /**
     * Works on the head only. flagE 1 marks it as started, so further passes return without
     * starting it twice; the next item is reached once requeueUploadItem or failUploadItem removes
     * the head and schedules another pass. Type 5 is compressed first, every other type uploaded
     * directly.
     */
    public final void processUploadQueue() {
        if (uploadQueue.isEmpty()) {
            return;
        }

        PendingMsg item = null;
        synchronized (uploadLock) {
            try {
                item = uploadQueue.getFirst();
            } catch (RuntimeException e) {
                scheduleUploadQueue();
                return;
            }
        }

        if (item == null) {
            synchronized (uploadLock) {
                uploadQueue.removeFirst();
            }

            scheduleUploadQueue();
            return;
        }

        if (item.msg.flagE == 1) {
            return;
        }

        item.msg.flagE = 1;
        if (item.msg.type == 5) {
            compressVideo(item);
        } else {
            uploadFile(item);
        }
    }

    /**
     * Compresses on a worker thread into a media-dir file named by the current seconds. A result
     * path that differs from the input replaces the video path, and a null result keeps the
     * original file. Either way message 8 hands the item to uploadImage on the handler.
     */
    public final void compressVideo(final PendingMsg item) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String input = item.msg.contentJson.getString("video");
                String output = new File(APP.getInstance().getMediaDir(), "" + ScreenUtils.getCurrentTimeSeconds() + ".mp4").getAbsolutePath();
                item.compressor = new VideoCompressor();
                String ret = item.compressor.compress(input, output, new CompressListener() {
                    @Override
                    public void onProgress(float percentage) {

                    }
                });

                if (item.cancelled) {
                    return;
                }

                if (ret != null && !ret.equalsIgnoreCase(input)) {
                    try {
                        item.msg.contentJson.putString("video", ret);
                    } catch (JSONException e) {

                    }
                }

                Message msg = handler.obtainMessage();
                msg.obj = item;
                msg.what = 8;//上传图片
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Handles only the head item per pass and schedules the next pass when it removed or finished
     * something. For a chat send (sendType 3) viewType is its state: 1 new, 2 translating, 3
     * translation tried, 4 written and waiting for its sent status, 5 sent, 6 failed, 7 cancelled.
     * States 2 and 4 return without scheduling; translateMsg, onSentStatus or the 120 s timeout
     * move them on.
     */
    public final void processSendQueue() {
        if (sendQueue.isEmpty()) {
            return;
        }

        ChatItemBase item = null;
        synchronized (sendLock) {
            try {
                item = sendQueue.getFirst();
            } catch (RuntimeException e) {
                scheduleSendQueue();
                return;
            }
        }

        if (item == null) {
            synchronized (sendLock) {
                sendQueue.removeFirst();
            }

            scheduleSendQueue();
            return;
        }

        if (item.messageType == 1) {
            PendingSend sItem = (PendingSend) item;
            if (sItem.sendType == 3) {//CHAT_REQUEST
                if (sItem.viewType == 2) {//wait translate
                    return;
                }

                if (sItem.viewType == 4) {
                    // The 120 s limit is checked only when a pass runs; no pass is scheduled for
                    // the deadline itself. Example: written at t = 1000, the first pass at or
                    // after t = 1120 marks it failed with sendStatus 2, stores it and reports it.
                    if (ScreenUtils.getCurrentTimeSeconds() - sItem.timestamp >= 120) {
                        if (sItem.sendType == 3) {
                            sItem.viewType = 6;
                            sItem.chatMsg.sendStatus = 2;
                            store.updateMsgSendStatusByClientId(sItem.chatMsg);

                            synchronized (callbackLock) {
                                try {
                                    int count = callbacks.beginBroadcast();
                                    for (int i = 0; i < count; i++) {
                                        callbacks.getBroadcastItem(i).onMessage(sItem.chatMsg);
                                    }
                                } catch (RemoteException e) {

                                } finally {
                                    callbacks.finishBroadcast();
                                }
                            }
                        }

                        synchronized (sendLock) {
                            sendQueue.removeFirst();
                        }
                        scheduleSendQueue();
                    }
                    return;
                }

                if (sItem.viewType == 7) {//delele ui
                    if (sItem.sendType == 3) {
                        store.deleteMsg(sItem.chatMsg);
                    }

                    synchronized (sendLock) {
                        sendQueue.removeFirst();
                    }

                    scheduleSendQueue();
                    return;
                }

                if (sItem.viewType == 6 || sItem.viewType == 5) {
                    if (sItem.sendType == 3) {
                        store.updateMsgSendStatusByClientId(sItem.chatMsg);
                    }

                    int msgType = sItem.chatMsg.type;
                    if (msgType != 46 || msgType != 58
                            || (msgType == 58 && sItem.viewType == 5)
                            || (msgType == 46 && sItem.viewType == 5)) {
                        synchronized (sendLock) {
                            sendQueue.removeFirst();
                        }
                    }

                    scheduleSendQueue();
                    return;
                }

                // A text with flagG set and both languages given is translated once before sending
                // while its translation is empty. Within Chinese any tag difference counts, so
                // zh-CN to zh-TW translates; otherwise only the part before the dash counts, so
                // en-US to fr-FR translates and en-US to en-GB does not. viewType 3 marks an
                // attempt already made, so the message is sent even if that attempt failed.
                if (sItem.chatMsg.type == 1) {//TEXT
                    String sourceLang = sItem.chatMsg.contentJson.getString("from_lang");
                    String targetLang = sItem.chatMsg.contentJson.getString("to_lang");
                    if (sItem.chatMsg.flagG != 0) {
                        if (!TextUtils.isEmpty(sourceLang) && !TextUtils.isEmpty(targetLang)) {
                            String sourceBase = "";
                            // split on a non-empty string yields at least one element, so index 0
                            // is the whole tag when there is no dash.
                            String[] split = sourceLang.split("-");
                            sourceBase = split[0];
                            String targetBase = "";
                            split = targetLang.split("-");
                            targetBase = split[0];

                            if (TextUtils.isEmpty(sItem.chatMsg.contentJson.getString("translation"))) {
                                if (sourceBase.equalsIgnoreCase("zh")) {
                                    if (!sourceLang.equalsIgnoreCase(targetLang)) {
                                        if (sItem.viewType != 3) {
                                            sItem.viewType = 2;
                                            sItem.timestamp = ScreenUtils.getCurrentTimeSeconds();
                                            if (sItem.chatMsg.type == 1) {
                                                translateMsg(sItem);
                                            }
                                            return;
                                        }
                                    }
                                } else if (!sourceBase.equalsIgnoreCase(targetBase)) {
                                    if (sItem.viewType != 3) {
                                        sItem.viewType = 2;
                                        sItem.timestamp = ScreenUtils.getCurrentTimeSeconds();
                                        if (sItem.chatMsg.type == 1) {
                                            translateMsg(sItem);
                                        }
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }

                // The written message stays at the head in state 4; the timestamp starts its 120 s
                // wait.
                sItem.timestamp = ScreenUtils.getCurrentTimeSeconds();
                sItem.viewType = 4;
                sendPacket(sItem.chatMsg, sItem.sendType);
            } else if (sItem.sendType == 8) {//RECEIVE_ACK
                // An ack is removed only after a successful write, so a failed one stays at the
                // head for the next pass.
                if (sendPacket(sItem.chatMsg, sItem.sendType)) {
                    synchronized (sendLock) {
                        sendQueue.removeFirst();
                    }

                    scheduleSendQueue();
                }
            } else {
                // Other send types are removed before the write; only a successful write schedules
                // the next pass, and a failed one has already scheduled a reconnect.
                synchronized (sendLock) {
                    sendQueue.removeFirst();
                }

                if (sendPacket(sItem.chatMsg, sItem.sendType)) {
                    scheduleSendQueue();
                }
            }

            return;
        }

        // Received items: dispatchIncoming sets viewType 1 once the item is handled, and the next
        // pass removes it; an item left unhandled, for example after a failed save, is dispatched
        // again on each pass.
        if (item.messageType == 2) {
            ChatMessageItem rItem = (ChatMessageItem) item;
            if (rItem.viewType == 1) {//consumed
                synchronized (sendLock) {
                    sendQueue.removeFirst();
                }

                scheduleSendQueue();
                return;
            }

            dispatchIncoming(rItem);
            scheduleSendQueue();
            return;
        }
    }

    /**
     * Runs the translation request on a worker thread. A 2000 result with text stores the
     * translation in content (empty when it equals the original), tells clients through
     * onUserEvent(msgNo, text) and saves; a 2000 without text and with word_count 0 or less sends
     * onUserEvent(0, null). Whatever the outcome the item becomes viewType 3, so the next pass
     * sends it.
     */
    public void translateMsg(final PendingSend sItem) {
        final ChatMsg msg = sItem.chatMsg;
        final String content = msg.contentJson.getString("content");
        final String fromLang = msg.contentJson.getString("from_lang");
        final String toLang = msg.contentJson.getString("to_lang");
        new Thread(new Runnable() {
            public void run() {
                TranslateRequest request = new TranslateRequest(fromLang, toLang, content, "chat_send");
                TextDownloadTask task = new TextDownloadTask(request);
                task.fetchAndStore();
                request.parse();
                if (request.code == 2000 && !TextUtils.isEmpty(request.content)) {
                    try {
                        if (content.equalsIgnoreCase(request.content)) {
                            request.content = "";
                        }

                        msg.contentJson.putString("translation", request.content);
                        msg.content = msg.contentJson.toString();
                        synchronized (callbackLock) {
                            try {
                                int count = callbacks.beginBroadcast();
                                for (int i = 0; i < count; i++) {
                                    callbacks.getBroadcastItem(i).onUserEvent(msg.msgNo, request.content);
                                }
                            } catch (RemoteException e) {

                            } finally {
                                callbacks.finishBroadcast();
                            }
                        }

                        store.updateMsgSendStatus(msg);
                    } catch (JSONException localJSONException) {

                    }
                } else if (request.code == 2000 && request.word_count <= 0) {
                    synchronized (callbackLock) {
                        try {
                            int count = callbacks.beginBroadcast();
                            for (int i = 0; i < count; i++) {
                                callbacks.getBroadcastItem(i).onUserEvent(0L, null);
                            }
                        } catch (RemoteException e) {

                        } finally {
                            callbacks.finishBroadcast();
                        }
                    }
                }

                sItem.viewType = 3;
                scheduleSendQueue();
            }
        }).start();
    }

    /**
     * A msgId already queued as incoming is ignored, and a message neither from nor to the current
     * customer is only acknowledged. readStatus becomes 1 for own messages and for those of the chat or
     * sender set through markRead. downStatus is 0 for types 4 and 44 and for a "disconnect" of type 58
     * or 46 from someone else with second 0, and 1 otherwise.
     */
    public void enqueueMsg(ChatMsg msg) {
        synchronized (this.sendLock) {
            for (ChatItemBase item : sendQueue) {
                if (item != null
                        && item.messageType == 2//chat receive
                        && ((ChatMessageItem) item).chatMsg.msgId == msg.msgId) {
                    return;
                }
            }
        }

        long customID = TextUtil.toLongOrZero(APP.getInstance().getCustId());
        if (customID != msg.fromCustId
                && msg.toCustId != customID) {
            sendAck(msg.msgNo, msg.msgId);
            scheduleSendQueue();
            return;
        }

        //被在同一个chat下聊天
        long currentChatId = APP.getInstance().currentChatId;
        //被从同一个陌生人聊天
        long currentFromCustId = APP.getInstance().currentFromCustId;

        msg.sendStatus = 1;
        // Compared as strings with the stored customer id.
        if (("" + msg.fromCustId).equals(APP.getInstance().getCustId())) {
            msg.readStatus = 1;
        } else {
            msg.readStatus = 0;
        }

        if (msg.readStatus == 0) {
            if (currentChatId > 0 && currentChatId == msg.chatId) {
                msg.readStatus = 1;
            } else if (currentFromCustId == msg.fromCustId) {
                msg.readStatus = 1;
            }
        }

        if (msg.type == 4
                || msg.type == 44) {
            msg.downStatus = 0;
        } else if (msg.type == 58
                || msg.type == 46) {
            if (!("" + msg.fromCustId).equals(APP.getInstance().getCustId())) {
                JsonBuilder json = msg.contentJson;
                if (json != null) {
                    String content = json.getString("content");
                    if (content != null) {
                        if (content.equalsIgnoreCase("disconnect")) {
                            // Example: a type 58 "disconnect" from a peer with second "0" gives
                            // downStatus 0, with second "15" gives 1.
                            int secondValue = TextUtil.toIntOrZero(json.getString("second"));
                            if (secondValue == 0) {
                                msg.downStatus = 0;
                            } else {
                                msg.downStatus = 1;
                            }
                        } else {
                            msg.downStatus = 1;
                        }
                    } else {
                        msg.downStatus = 1;
                    }
                } else {
                    msg.downStatus = 1;
                }
            } else {
                msg.downStatus = 1;
            }
        } else {
            msg.downStatus = 1;
        }

        // Received messages join the same queue as sends, so storing and acknowledging them
        // happens in order with the other queue work.
        ChatMessageItem item = new ChatMessageItem(msg);
        synchronized (this.sendLock) {
            sendQueue.addLast(item);
        }

        scheduleSendQueue();
    }

    /**
     * Type 48: marked consumed and passed to clients without being stored; dispatchIncoming sends
     * the ack.
     */
    public final void onMessageReceived(ChatMessageItem item) {
        ChatMsg msg = item.chatMsg;
        item.viewType = 1;
        synchronized (callbackLock) {
            try {
                int count = callbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    callbacks.getBroadcastItem(i).onMessageAck(msg);
                }
            } catch (RemoteException e) {

            } finally {
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * Type 50: marked consumed even when contentJson is null, in which case clients are not told;
     * dispatchIncoming sends the ack.
     */
    public final void onGroupMessage(ChatMessageItem item) {
        ChatMsg msg = item.chatMsg;
        item.viewType = 1;
        if (msg.contentJson == null) {
            return;
        }
        synchronized (callbackLock) {
            try {
                int count = callbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    callbacks.getBroadcastItem(i).onMessageAck(msg);
                }
            } catch (RemoteException e) {

            } finally {
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * Null content is acknowledged and dropped. Otherwise ack and consumption follow a successful
     * saveFriend (a pending request, status 0); a failed save leaves the item at the head to be tried again.
     */
    public final void handleFriendRequest(ChatMessageItem item) {
        ChatMsg msg = item.chatMsg;
        JsonBuilder json = msg.contentJson;
        if (json == null) {
            item.viewType = 1;
            sendAck(msg.msgNo, msg.msgId);
            return;
        }

        FriendInfo info = new FriendInfo();
        info.country = json.getString("country");
        info.countryId = json.getInt("country_id");
        info.typeId = json.getInt("type_id");
        info.custId = msg.fromCustId;
        info.custName = msg.fromCustName;
        info.createTime = ScreenUtils.getCurrentTimeSeconds();
        info.auth = json.getString("content");
        info.statusId = 0;
        info.fromLang = json.getString("from_lang");
        info.toLang = json.getString("to_lang");
        info.readStatus = 0;
        if (store.saveFriend(info)) {
            sendAck(msg.msgNo, msg.msgId);
            item.viewType = 1;
            synchronized (callbackLock) {
                try {
                    int count = callbacks.beginBroadcast();
                    for (int i = 0; i < count; i++) {
                        callbacks.getBroadcastItem(i).onFriendUpdated(info);
                    }
                } catch (RemoteException e) {

                } finally {
                    callbacks.finishBroadcast();
                }
            }
        }
    }

    /**
     * Same rule as handleFriendRequest, with updateFriend; the friend is stored confirmed (status 1).
     */
    public final void handleAuthMessage(ChatMessageItem item) {
        ChatMsg msg = item.chatMsg;
        JsonBuilder json = msg.contentJson;
        if (json == null) {
            item.viewType = 1;
            sendAck(msg.msgNo, msg.msgId);
            return;
        }

        FriendInfo info = new FriendInfo();
        info.country = json.getString("country");
        info.auth = json.getString("auth");
        info.countryId = json.getInt("country_id");
        info.typeId = json.getInt("type_id");
        info.custId = msg.fromCustId;
        info.custName = msg.fromCustName;
        info.createTime = msg.msgTime;
        info.fromLang = "zh-CN";
        info.toLang = "zh-CN";
        info.readStatus = 1;
        info.statusId = 1;
        boolean saved = store.updateFriend(info);
        if (saved) {
            item.viewType = 1;
            sendAck(msg.msgNo, msg.msgId);
        }
        if (saved && info.silentFlag == 0) {
            synchronized (callbackLock) {
                try {
                    int count = callbacks.beginBroadcast();
                    for (int i = 0; i < count; i++) {
                        callbacks.getBroadcastItem(i).onMessageAck(msg);
                    }
                } catch (RemoteException e) {

                } finally {
                    callbacks.finishBroadcast();
                }
            }
        }
    }

    /**
     * Routes one received item by type. A positive local id is treated as already stored, so the
     * message is only acknowledged. Types 48, 50, 51, 43, 57 and 41 go to clients and are
     * acknowledged without storing; 8 and 10 update friends; 0 is acknowledged and dropped; some
     * 46 and 58 messages are shown but not stored; the rest are stored through handleChatMsg.
     */
    public final void dispatchIncoming(ChatMessageItem item) {
        ChatMsg msg = item.chatMsg;
        if (msg.id > 0) {//duplicated msg
            item.viewType = 1;
            sendAck(msg.msgNo, msg.msgId);
            return;
        }

        if (msg.type == 50) {
            onGroupMessage(item);
            sendAck(msg.msgNo, msg.msgId);
        } else if (msg.type == 51) {
            onBroadcastContent(item);
            sendAck(msg.msgNo, msg.msgId);
        } else if (msg.type == 48) {
            onMessageReceived(item);
            sendAck(msg.msgNo, msg.msgId);
        } else if (msg.type == 8) {
            handleAuthMessage(item);
        } else if (msg.type == 43) {
            sendAck(msg.msgNo, msg.msgId);

            item.viewType = 1;
            synchronized (callbackLock) {
                try {
                    int count = callbacks.beginBroadcast();
                    for (int i = 0; i < count; i++) {
                        callbacks.getBroadcastItem(i).onMessageAck(msg);
                    }
                } catch (RemoteException e) {

                } finally {
                    callbacks.finishBroadcast();
                }
            }

        } else if (msg.type == 57) {
            sendAck(msg.msgNo, msg.msgId);

            item.viewType = 1;
            synchronized (callbackLock) {
                try {
                    int count = callbacks.beginBroadcast();
                    for (int i = 0; i < count; i++) {
                        callbacks.getBroadcastItem(i).onMessageAck(msg);
                    }
                } catch (RemoteException e) {

                } finally {
                    callbacks.finishBroadcast();
                }
            }
        } else if (msg.type == 41) {
            sendAck(msg.msgNo, msg.msgId);

            item.viewType = 1;
            synchronized (callbackLock) {
                try {
                    int count = callbacks.beginBroadcast();
                    for (int i = 0; i < count; i++) {
                        callbacks.getBroadcastItem(i).onMessageAck(msg);
                    }
                } catch (RemoteException e) {

                } finally {
                    callbacks.finishBroadcast();
                }
            }
        } else if (msg.type == 10) {
            handleFriendRequest(item);
        } else {
            if (msg.type == 0) {
                item.viewType = 1;
                sendAck(msg.msgNo, msg.msgId);
                return;
            }

            // Type 46 with content chat, connect, any all_ prefix, or disconnect with a positive
            // second is passed to clients and acknowledged but never stored; all_status also saves
            // the sender's new auth. Every other 46 falls through and is stored.
            if (msg.type == 46) {
                JsonBuilder json = msg.contentJson;
                if (json == null) {
                    item.viewType = 1;
                    synchronized (callbackLock) {
                        try {
                            int count = callbacks.beginBroadcast();
                            for (int i = 0; i < count; i++) {
                                callbacks.getBroadcastItem(i).onMessageAck(msg);
                            }
                        } catch (RemoteException e) {

                        } finally {
                            callbacks.finishBroadcast();
                        }
                    }

                    sendAck(msg.msgNo, msg.msgId);
                    return;
                }

                String contentStr = json.optString("content", "");
                if (contentStr.equalsIgnoreCase("chat")
                        || contentStr.equalsIgnoreCase("connect")
                        || contentStr.startsWith("all_")) {
                    item.viewType = 1;
                    if (contentStr.equalsIgnoreCase("all_status")) {
                        String auth = json.getString("auth");
                        if (!TextUtils.isEmpty(auth)) {
                            store.updateFriendAuth("" + item.chatMsg.fromCustId, auth);
                        }
                    }
                    synchronized (callbackLock) {
                        try {
                            int count = callbacks.beginBroadcast();
                            for (int i = 0; i < count; i++) {
                                callbacks.getBroadcastItem(i).onMessageAck(msg);
                            }
                        } catch (RemoteException e) {

                        } finally {
                            callbacks.finishBroadcast();
                        }
                    }

                    sendAck(msg.msgNo, msg.msgId);
                    return;
                } else if (contentStr.equalsIgnoreCase("disconnect")) {
                    if (json.getInt("second") > 0) {
                        item.viewType = 1;
                        synchronized (callbackLock) {
                            try {
                                int count = callbacks.beginBroadcast();
                                for (int i = 0; i < count; i++) {
                                    callbacks.getBroadcastItem(i).onMessageAck(msg);
                                }
                            } catch (RemoteException e) {

                            } finally {
                                callbacks.finishBroadcast();
                            }
                        }

                        sendAck(msg.msgNo, msg.msgId);
                        return;
                    }
                }
            }

            // Type 58 busy or refuse is shown and acknowledged only; any other 58 is stored.
            if (msg.type == 58) {
                JsonBuilder json = msg.contentJson;
                if (json == null) {
                    item.viewType = 1;
                    synchronized (callbackLock) {
                        try {
                            int count = callbacks.beginBroadcast();
                            for (int i = 0; i < count; i++) {
                                callbacks.getBroadcastItem(i).onMessageAck(msg);
                            }
                        } catch (RemoteException e) {

                        } finally {
                            callbacks.finishBroadcast();
                        }
                    }

                    sendAck(msg.msgNo, msg.msgId);
                    return;
                }

                String contentStr = json.optString("content", "");
                if (contentStr.equalsIgnoreCase("busy")
                        || contentStr.equalsIgnoreCase("refuse")) {
                    item.viewType = 1;
                    synchronized (callbackLock) {
                        try {
                            int count = callbacks.beginBroadcast();
                            for (int i = 0; i < count; i++) {
                                callbacks.getBroadcastItem(i).onMessageAck(msg);
                            }
                        } catch (RemoteException e) {

                        } finally {
                            callbacks.finishBroadcast();
                        }
                    }

                    sendAck(msg.msgNo, msg.msgId);
                    return;
                }
            }

            // Type 31 without country and say is stored directly; with either present, it is
            // stored only when the store finds no chat for this chat id and pair (chatId 0).
            if (msg.type == 31) {
                if (TextUtils.isEmpty(msg.contentJson.getString("country"))
                        && TextUtils.isEmpty(msg.contentJson.getString("say"))) {
                    handleChatMsg(item);
                    return;
                }

                // already stored: only acknowledge
                Chat dbChat = store.getChat(msg.chatId, msg.fromCustId, msg.toCustId);
                if (dbChat.chatId == 0) {
                    handleChatMsg(item);
                } else {
                    if (msg.msgId > 0) {
                        item.viewType = 1;
                        sendAck(msg.msgNo, msg.msgId);
                    }
                }
            } else {
                handleChatMsg(item);
            }
        }
    }

    /**
     * Ack and consumption follow a successful save. Unread is raised only for readStatus 0 and duplicateFlag 0.
     * The pair passed is always (peer, current customer): with current id 7, a message from 9 to 7
     * gives toCustId 9 and fromCustId 7.
     */
    public final void handleChatMsg(ChatMessageItem item) {
        ChatMsg msg = item.chatMsg;

        String cust_id = APP.getInstance().getCustId();
        long customID = TextUtil.toLongOrZero(cust_id);

        boolean saved = store.saveMsg(getApplicationContext(), msg);
        if (saved) {
            item.viewType = 1;
            sendAck(msg.msgNo, msg.msgId);
        }
        if (saved && msg.duplicateFlag == 0) {
            long chatID = msg.chatId;
            long toCustId = msg.fromCustId == customID ? msg.toCustId : msg.fromCustId;
            long fromCustId = msg.fromCustId == customID ? msg.fromCustId : msg.toCustId;

            if (msg.readStatus == 0) {
                store.incrementUnread(chatID, toCustId, fromCustId);
            }

            broadcastMsg(msg);
        }
    }

    /**
     * Runs from onConnect: the state becomes connecting and an empty login packet is written,
     * which sendPacket encodes with the customer id and auth. The server's login status moves the
     * state on.
     */
    public void sendHandshake() {
        loginState = connectingState;
        sendPacket(new ChatMsg(), Msg.TYPE_LOGIN);
    }

    //发送ack包
    public final void sendAck(long msgNo, long msgId) {
        synchronized (this.sendLock) {
            for (ChatItemBase item : sendQueue) {
                if (item != null && item.messageType == 1) {
                    PendingSend pendingSend = (PendingSend) item;
                    if (pendingSend.sendType == 8//RECEIVE_ACK
                            && pendingSend.chatMsg.msgIdText.equalsIgnoreCase("" + msgId)) {
                        return;
                    }
                }
            }
        }

        ChatMsg msg = new ChatMsg();
        msg.msgNo = msgNo;
        msg.msgIdText = "" + msgId;
        msg.fromCustId = TextUtil.toLongOrZero(APP.getInstance().getCustId());

        if (!sendPacket(msg, Msg.TYPE_RECV_STATUS)) {
            synchronized (this.sendLock) {
                PendingSend pendingSend = new PendingSend(msg, Msg.TYPE_RECV_STATUS);
                sendQueue.addLast(pendingSend);
            }
        }
    }

    /**
     * Type 51: the content field is read as an int and sent to clients as a status change; the
     * item is consumed even when contentJson is null.
     */
    public final void onBroadcastContent(ChatMessageItem item) {
        ChatMsg msg = item.chatMsg;
        item.viewType = 1;
        JsonBuilder json = msg.contentJson;
        if (json == null) {
            return;
        }
        synchronized (callbackLock) {
            try {
                int count = callbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    callbacks.getBroadcastItem(i).onStatusChanged(json.getInt("content"));
                }
            } catch (RemoteException e) {
            } finally {
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * Cancels by msgNo in both queues. The first matching outgoing item becomes viewType 7, so
     * processSendQueue deletes it from the store and drops it when it reaches the head. The first
     * matching upload is removed and cancelled, so the result of its running upload is ignored,
     * and the upload queue moves on.
     */
    public void cancelMessage(long msgNo) {
        boolean updated = false;
        boolean deleted = false;
        synchronized (sendLock) {
            for (ChatItemBase item : sendQueue) {
                if (item != null && item.messageType == 1) {
                    PendingSend pendingSend = (PendingSend) item;
                    if (pendingSend.chatMsg.msgNo == msgNo) {
                        pendingSend.viewType = 7;
                        updated = true;
                        break;
                    }
                }
            }
        }
        synchronized (uploadLock) {
            Iterator<PendingMsg> iter = uploadQueue.iterator();
            while (iter.hasNext()) {
                PendingMsg ui = iter.next();
                if (ui.msg != null && ui.msg.msgNo == msgNo) {
                    // The loop breaks right after this removal, so the iterator is not used again.
                    uploadQueue.remove(ui);
                    deleted = true;
                    ui.cancel();
                    break;
                }
            }
        }
        if (deleted) {
            scheduleUploadQueue();
        }
        if (updated) {
            scheduleSendQueue();
        }
    }

    /**
     * Second step of the reconnect cycle, through message 4. Does nothing when destroyed, when a
     * link is open, or without customer id, token and key. With a network it fetches config and
     * connects; without one it sets waitingForNetwork, tells clients code 0, and leaves the
     * restart to the network callbacks.
     */
    public synchronized void ensureConnected() {
        if (destroyed) {
            return;
        }

        if (this.connection != null && this.connection.isOpen()) {
            return;
        }

        if (TextUtils.isEmpty(APP.getInstance().getCustId())
                || TextUtils.isEmpty(APP.getInstance().getToken())
                || TextUtils.isEmpty(APP.getInstance().getKey())) {
            return;
        }

        if (!this.networkAvailable) {
            this.networkAvailable = ScreenUtils.isNetworkValidated(getApplicationContext());
        }

        if (networkAvailable) {
            fetchServerConfig();
        } else {
            waitingForNetwork = true;
            synchronized (callbackLock) {
                try {
                    int count = callbacks.beginBroadcast();
                    for (int i = 0; i < count; i++) {
                        callbacks.getBroadcastItem(i).onCodeReceived(0);
                    }
                } catch (RemoteException e) {
                } finally {
                    callbacks.finishBroadcast();
                }
            }
        }
    }

    /**
     * Opens the socket to host and port with a new SocketHandler stamped with the current
     * sessionId and a 30000 ms timeout; the login follows from onConnect. If opening fails while a
     * network is up, host and port are cleared before the restart, so the next fetchServerConfig
     * cannot reuse them: the fetched 2000 config then differs from the empty host and triggers
     * another reconnect that connects to it. Without a network it waits for the network callbacks.
     */
    public void connect() {
        if (destroyed) {
            return;
        }

        if (this.connection != null && this.connection.isOpen()) {
            return;
        }

        try {
            // The handler gets its sessionId before the connection exists; onConnect fills
            // connection if it fires before this assignment.
            this.socketHandler = new SocketHandler(sessionId);
            this.connection = new NonBlockingConnection(InetAddress.getByName(this.host), this.port, this.socketHandler, 30000);
            // Linger 0 makes a close drop unsent data and reset the socket; TCP_NODELAY writes
            // small frames without delay.
            this.connection.setOption("SOL_SOCKET.SO_LINGER", "0");
            this.connection.setOption("SOL_SOCKET.SO_KEEPALIVE", "1");
            this.connection.setOption("IPPROTO_TCP.TCP_NODELAY", "1");
            this.connection.setOption("SOL_SOCKET.SO_REUSEADDR", "1");
        } catch (ConnectException connectException) {
            if (!this.networkAvailable) {
                this.networkAvailable = ScreenUtils.isNetworkValidated(getApplicationContext());
            }

            if (this.networkAvailable) {
                this.host = "";
                this.port = 0;
                handler.removeCallbacks(heartbeatTask);
                scheduleReconnect();
            } else {
                waitingForNetwork = true;
                synchronized (callbackLock) {
                    try {
                        int count = callbacks.beginBroadcast();
                        for (int i = 0; i < count; i++) {
                            callbacks.getBroadcastItem(i).onCodeReceived(0);
                        }
                    } catch (RemoteException e) {

                    } finally {
                        callbacks.finishBroadcast();
                    }
                }
            }

            synchronized (callbackLock) {
                try {
                    int count = callbacks.beginBroadcast();
                    for (int i = 0; i < count; i++) {
                        callbacks.getBroadcastItem(i).onConnected();
                    }
                } catch (RemoteException e) {
                } finally {
                    callbacks.finishBroadcast();
                }
            }
        } catch (IOException e) {
            if (!this.networkAvailable) {
                this.networkAvailable = ScreenUtils.isNetworkValidated(getApplicationContext());
            }

            if (this.networkAvailable) {
                this.host = "";
                this.port = 0;
                handler.removeCallbacks(heartbeatTask);
                scheduleReconnect();
            } else {
                waitingForNetwork = true;
                synchronized (callbackLock) {
                    try {
                        int count = callbacks.beginBroadcast();
                        for (int i = 0; i < count; i++) {
                            callbacks.getBroadcastItem(i).onCodeReceived(0);
                        }
                    } catch (RemoteException e2) {

                    } finally {
                        callbacks.finishBroadcast();
                    }
                }
            }
        }
    }

    /**
     * Builds a new binder on each bind; every call on it acts on this service's queues and state.
     */
    @Override
    public IBinder onBind(Intent intent) {

        PushService2.Stub binder = new PushService2.Stub() {

            @Override
            public void unsubscribe(String chanId) {
                APP.getInstance().unsubscribe(chanId);
            }

            @Override
            public boolean markRead(long chatId, long messageId) {
                // The chat id and the second argument become currentChatId and currentFromCustId,
                // which enqueueMsg uses to set readStatus so such messages are not counted as unread.
                APP.getInstance().currentChatId = chatId;
                APP.getInstance().currentFromCustId = messageId;
                return true;
            }

            @Override
            public int sendChatMsg(ChatMsg msg) {
                if (msg == null) {
                    return 1;
                }

                // Type -1 is a client heartbeat: written only when logged in and nothing arrived
                // for 30 s, and never queued. Example: with lastActivity 100, a call at 125 writes
                // nothing and a call at 130 writes it. The call returns 1 on every path.
                if (msg.type == -1) {//Heart beat
                    if (ScreenUtils.getCurrentTimeSeconds() - lastActivity >= 30) {
                        if (loginState == connectedState) {
                            sendPacket(msg, Msg.TYPE_HEART_BAET);
                        }
                    }
                    return 1;
                }

                String content = "";
                JsonBuilder json = msg.contentJson;
                content = json.getString("content");
                if (content == null) {
                    content = "";
                }

                // Types 50, 49, 46, 57 and 58 other than chat or invite are queued for sending
                // without passing through saveMsg; a sendType 3 item with the same msgNo already
                // queued makes the call do nothing. Every other type goes through pendingQueue,
                // which saves before sending, with the same msgNo check there.
                if (msg.type == 50
                        || msg.type == 49
                        || msg.type == 46
                        || (msg.type == 58
                        && !(content.equalsIgnoreCase("chat")
                        || content.equalsIgnoreCase("invite")))
                        || msg.type == 57) {

                    synchronized (sendLock) {
                        for (ChatItemBase item : sendQueue) {
                            if (item != null && item.messageType == 1) {
                                PendingSend pendingSend = (PendingSend) item;
                                if (pendingSend.sendType == 3//CHAT_REQUEST
                                        && pendingSend.chatMsg.msgNo == msg.msgNo) {
                                    return 1;
                                }
                            }
                        }

                        PendingSend pendingSend = new PendingSend(msg, Msg.TYPE_SENT);
                        pendingSend.viewType = 1;
                        sendQueue.addLast(pendingSend);
                    }

                    scheduleSendQueue();
                } else {
                    synchronized (pendingLock) {
                        for (ChatMsg msg2 : pendingQueue) {
                            if (msg2 != null && msg2.msgNo == msg.msgNo) {
                                return 1;
                            }
                        }

                        pendingQueue.addLast(msg);
                        handler.sendEmptyMessage(6);
                    }
                }

                return 1;
            }

            @Override
            public void sendRequest(String api, int requestType, String requestParams) {
                // A chat room hands over its own chat server (ip, port, auth): the connection moves
                // there.
                host = api;
                port = requestType;
                APP.getInstance().setAuth(requestParams);
                handler.removeCallbacks(heartbeatTask);
                scheduleReconnect();
            }

            @Override
            public void unregisterCallback(final PushServiceCallback cb) {
                if (callbacks != null) {
                    callbacks.unregister(cb);
                }
            }

            // Scans the registered callbacks for this same object and registers cb only when it is
            // absent. The scan uses a broadcast, so it holds callbackLock like every other
            // broadcast.
            @Override
            public void registerCallback(PushServiceCallback cb) {
                if (callbacks != null) {
                    boolean flag = false;
                    synchronized (callbackLock) {
                        try {
                            int N = callbacks.beginBroadcast();
                            for (int i = 0; i < N; i++) {
                                if (callbacks.getBroadcastItem(i) == cb) {
                                    flag = true;
                                    break;
                                }
                            }
                        } finally {
                            callbacks.finishBroadcast();
                        }
                    }

                    if (!flag) {
                        callbacks.register(cb);
                    }
                }
            }

            @Override
            public void login(String customId, String token, String appId,
                              boolean useTaskApi) {
                // appId becomes the session key and useTaskApi the offline flag.
                applySession(customId, token, appId, useTaskApi);
            }

            @Override
            public boolean hasFriend(String msgNo) {
                // Cancels, through cancelMessage, the queued send and upload of the message whose
                // msgNo the string holds; returns true in every case.
                PushService.this.cancelMessage(TextUtil.toLongOrZero(msgNo));
                return true;
            }
        };

        return (IBinder) binder;
    }
}
