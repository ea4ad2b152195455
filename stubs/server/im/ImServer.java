// Stand-in for the app's own IM socket server (the TCP chat server chat.getChatServer points at), speaking the
// com.alvotor.im wire protocol: big-endian frames 0x02 | int length (= total - 16) | byte version | long msg_no |
// short type | body | int checksum (body XORed into 4 lanes) | 0x03. Plain java.net, loopback, ephemeral port.
package server.im;

import server.Plugin;
import server.api.MomentRepliesApi;
import server.StandIn;
import server.State;
import server.api.CallsApi;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Rules: LOGIN (1) with the 32-char auth chat.getChatServer issued to that customer gets LOGIN_STATUS (2) 200, else
 * 401; connections of the same customer logged in with an older auth are sent KICKED (7) and closed. SENT (3) is
 * answered by SENT_STATUS (4) with the same msg_no: 200, 403 when a one-to-one peer is neither a friend nor in the
 * same meeting, call or radar match (CallsApi.together), 404 when the sender is not in the group; a 200 message
 * gets a msg_id and goes as RECV (5) to every connection of each recipient, and stays queued per recipient until
 * its RECV_STATUS (8) ack; the queue is sent again on each login. HEARTBEAT (6) is answered with a HEARTBEAT.
 */
public final class ImServer implements Plugin {

    public static final short LOGIN = 1, LOGIN_STATUS = 2, SENT = 3, SENT_STATUS = 4, RECV = 5, HEARTBEAT = 6,
            KICKED = 7, RECV_STATUS = 8;
    /** Largest length field the app accepts (its receive buffer is 10240 bytes). */
    static final int MAX_LENGTH = 10224;

    private ServerSocket server;
    private State state;
    private Thread acceptor;
    private volatile boolean running;
    private final AtomicLong nextMsgId = new AtomicLong(100000);
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    /** Per recipient, messages delivered but not yet acknowledged, by msg_id, oldest first. */
    private final Map<Long, Map<Long, Pending>> unacked = new ConcurrentHashMap<>();

    /** Who may message whom; the friends and groups areas of the HTTP stand-in keep them current. */
    public static final class Rules {
        private final Map<Long, java.util.Set<Long>> friends = new ConcurrentHashMap<>();
        private final Map<Long, java.util.Set<Long>> groups = new ConcurrentHashMap<>();

        public void befriend(long a, long b) {
            friends.computeIfAbsent(a, k -> ConcurrentHashMap.newKeySet()).add(b);
            friends.computeIfAbsent(b, k -> ConcurrentHashMap.newKeySet()).add(a);
        }

        public void unfriend(long a, long b) {
            friends.getOrDefault(a, java.util.Set.of()).remove(b);
            friends.getOrDefault(b, java.util.Set.of()).remove(a);
        }

        public boolean areFriends(long a, long b) {
            return friends.getOrDefault(a, java.util.Set.of()).contains(b);
        }

        public void joinGroup(long chatId, long custId) {
            groups.computeIfAbsent(chatId, k -> ConcurrentHashMap.newKeySet()).add(custId);
        }

        public void leaveGroup(long chatId, long custId) {
            groups.getOrDefault(chatId, java.util.Set.of()).remove(custId);
        }

        public List<Long> members(long chatId) {
            return new ArrayList<>(groups.getOrDefault(chatId, java.util.Set.of()));
        }
    }

    /** The rules of this server instance (one per StandIn). */
    public static Rules rules(State s) {
        return s.area(Rules.class, Rules::new);
    }

    static final class Pending {
        final long msgId, msgNo, msgTime, chatId, from, to;
        final byte chatType;
        final String content;

        Pending(long msgId, long msgNo, byte chatType, long msgTime, long chatId, long from, long to, String content) {
            this.msgId = msgId;
            this.msgNo = msgNo;
            this.chatType = chatType;
            this.msgTime = msgTime;
            this.chatId = chatId;
            this.from = from;
            this.to = to;
            this.content = content;
        }
    }

    final class Conn implements Runnable {
        final Socket socket;
        final OutputStream out;
        volatile long custId;
        volatile String auth = "";

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(byte[] frame) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            conns.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (running) {
                    int head = in.read();
                    if (head < 0) break;
                    if (head != 0x02) continue;
                    int length = in.readInt();
                    if (length < 5 || length > MAX_LENGTH) continue;
                    byte[] frame = new byte[length + 16];
                    frame[0] = 0x02;
                    ByteBuffer.wrap(frame, 1, 4).putInt(length);
                    in.readFully(frame, 5, frame.length - 5);
                    if (frame[frame.length - 1] != 0x03) continue;
                    if (checksum(frame, 16, frame.length - 5) != ByteBuffer.wrap(frame, frame.length - 5, 4).getInt()) continue;
                    handle(this, frame);
                }
            } catch (EOFException ignored) {
            } catch (IOException ignored) {
            } finally {
                close();
            }
        }
    }

    @Override
    public void start(StandIn s) throws IOException {
        state = s.state();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        running = true;
        acceptor = new Thread(() -> {
            while (running) {
                try {
                    Socket sock = server.accept();
                    sock.setTcpNoDelay(true);
                    Conn c = new Conn(sock);
                    conns.add(c);
                    Thread t = new Thread(c, "stand-in-im-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    if (!running) return;
                }
            }
        }, "stand-in-im");
        acceptor.setDaemon(true);
        acceptor.start();
        s.setImAddress(server.getInetAddress().getHostAddress(), server.getLocalPort());
    }

    @Override
    public void stop() {
        running = false;
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        for (Conn c : conns) c.close();
    }

    /** Connections currently logged in as custId. */
    public int connectionCount(long custId) {
        int n = 0;
        for (Conn c : conns) if (c.custId == custId) n++;
        return n;
    }

    /** Messages delivered to custId and not yet acknowledged. */
    public int unackedCount(long custId) {
        Map<Long, Pending> m = unacked.get(custId);
        return m == null ? 0 : m.size();
    }

    /** Drops the one-to-one messages between a and b not yet delivered (their chat was deleted). */
    public void dropBetween(long a, long b) {
        for (long[] pair : new long[][]{{a, b}, {b, a}}) {
            Map<Long, Pending> queue = unacked.get(pair[0]);
            if (queue == null) continue;
            synchronized (queue) {
                queue.values().removeIf(p -> p.chatId == 0 && p.from == pair[1]);
            }
        }
    }

    /** Drops every connection of custId, as a network loss would. */
    public void dropConnections(long custId) {
        for (Conn c : conns) if (c.custId == custId) c.close();
    }

    /**
     * A system message from the servers (friend request, friend added, notices): delivered like an accepted SENT
     * from `from` to `to`, without the friend check, and kept until acknowledged.
     */
    public void deliver(long from, long to, String content) {
        long now = System.currentTimeMillis();
        queueAndSend(new Pending(nextMsgId.incrementAndGet(), now, (byte) 1, now / 1000, 0, from, to, content));
    }

    private void queueAndSend(Pending p) {
        Map<Long, Pending> queue = unacked.computeIfAbsent(p.to, k -> new LinkedHashMap<>());
        synchronized (queue) {
            queue.put(p.msgId, p);
        }
        for (Conn rc : conns) if (rc.custId == p.to) rc.send(recv(p));
    }

    void handle(Conn c, byte[] f) {
        ByteBuffer b = ByteBuffer.wrap(f);
        long msgNo = b.getLong(6);
        short type = b.getShort(14);
        switch (type) {
            case LOGIN: {
                long from = b.getLong(17);
                String auth = new String(f, 25, 32, StandardCharsets.UTF_8);
                boolean ok = from > 0 && state.custIdForImAuth(auth) == from;
                if (ok) {
                    for (Conn other : conns) {
                        if (other != c && other.custId == from && !other.auth.equals(auth)) {
                            other.send(status(KICKED, 0, from, 200));
                            other.close();
                        }
                    }
                    c.custId = from;
                    c.auth = auth;
                }
                c.send(status(LOGIN_STATUS, msgNo, from, ok ? 200 : 401));
                if (ok) {
                    Map<Long, Pending> queue = unacked.get(from);
                    if (queue != null) {
                        List<Pending> again;
                        synchronized (queue) {
                            again = new ArrayList<>(queue.values());
                        }
                        for (Pending p : again) c.send(recv(p));
                    }
                }
                break;
            }
            case HEARTBEAT:
                if (c.custId > 0) c.send(status(HEARTBEAT, msgNo, c.custId, 200));
                break;
            case SENT:
                onSent(c, b, f, msgNo);
                break;
            case RECV_STATUS: {
                long msgId = b.getLong(24);
                if (c.custId > 0) {
                    Map<Long, Pending> queue = unacked.get(c.custId);
                    if (queue != null) {
                        synchronized (queue) {
                            queue.remove(msgId);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    void onSent(Conn c, ByteBuffer b, byte[] f, long msgNo) {
        byte chatType = f[16];
        byte loginType = f[17];
        long msgTime = b.getLong(54);
        long chatId = b.getLong(62);
        long from = b.getLong(70);
        long to = b.getLong(78);
        int len = b.getInt(86);
        if (c.custId <= 0 || from != c.custId || len < 0 || 90 + len > f.length - 5) {
            c.send(sentStatus(msgNo, chatType, loginType, chatId, from, to, 401, msgTime));
            return;
        }
        String content = new String(f, 90, len, StandardCharsets.UTF_8);
        Rules rules = rules(state);
        List<Long> recipients = new ArrayList<>();
        int status = 200;
        if (chatId == 0) {
            if (!rules.areFriends(from, to) && !CallsApi.together(state, from, to)) status = 403;
            else recipients.add(to);
        } else {
            List<Long> members = rules.members(chatId);
            if (!members.contains(from)) status = 404;
            else for (Long m : members) if (m != from) recipients.add(m);
        }
        if (status == 200) {
            MomentRepliesApi.onChatMessage(state, from, to, content);
            for (Long r : recipients) {
                queueAndSend(new Pending(nextMsgId.incrementAndGet(), msgNo, chatType, msgTime, chatId, from, r, content));
            }
        }
        c.send(sentStatus(msgNo, chatType, loginType, chatId, from, to, status, msgTime));
    }

    /** XOR of body bytes start..end-1 into four lanes, read big-endian. */
    static int checksum(byte[] a, int start, int end) {
        byte[] lanes = new byte[4];
        for (int i = start; i < end; i++) lanes[(i - start) % 4] ^= a[i];
        return ByteBuffer.wrap(lanes).getInt();
    }

    static byte[] frame(short type, long msgNo, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(16 + body.length + 5);
        b.put((byte) 0x02).putInt(body.length + 5).put((byte) 1).putLong(msgNo).putShort(type).put(body);
        b.putInt(checksum(b.array(), 16, 16 + body.length)).put((byte) 0x03);
        return b.array();
    }

    /** LOGIN_STATUS / KICKED / HEARTBEAT layout: login_type, from_cust_id, status. */
    static byte[] status(short type, long msgNo, long custId, int status) {
        return frame(type, msgNo, ByteBuffer.allocate(13).put((byte) 1).putLong(custId).putInt(status).array());
    }

    static byte[] sentStatus(long msgNo, byte chatType, byte loginType, long chatId, long from, long to, int status,
                             long msgTime) {
        return frame(SENT_STATUS, msgNo, ByteBuffer.allocate(38).put(chatType).put(loginType).putLong(chatId)
                .putLong(from).putLong(to).putInt(status).putLong(msgTime).array());
    }

    static byte[] recv(Pending p) {
        byte[] content = p.content.getBytes(StandardCharsets.UTF_8);
        return frame(RECV, p.msgNo, ByteBuffer.allocate(45 + content.length).put(p.chatType).putLong(p.msgTime)
                .putLong(p.chatId).putLong(p.from).putLong(p.to).putLong(p.msgId).putInt(content.length).put(content)
                .array());
    }
}
