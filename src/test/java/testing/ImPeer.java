/*
 * Connects a plain TCP socket to the IM server, logs in as the given customer, then sends and
 * receives framed packets. A daemon thread copies each frame it reads into frames; next polls that
 * queue while advancing the main looper, so the app's main-thread work keeps running while the
 * test waits. Login, send and any caller all go through write, which flushes each packet at once.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvotor.im.LoginMsg;
import com.alvotor.im.Msg;
import com.alvotor.im.SentMsg;
import com.alvotor.json.JsonBuilder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Another customer's phone in a job test: the program's com.alvotor.im packets over a plain socket, logged in. */
public final class ImPeer {
    public final Socket socket;
    public final OutputStream out;
    /**
     * Each entry is a whole frame: the 0x02 start byte, the 4-byte length, then the rest as read
     * from the socket.
     */
    public final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    public final long custId;
    public final String auth;
    /** Sent as from_cust_name when not empty. */
    public String name = "";

    public ImPeer(String host, int port, long custId, String auth) throws IOException {
        this.custId = custId;
        this.auth = auth;
        socket = new Socket(host, port);
        out = socket.getOutputStream();
        Thread t = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    // Bytes other than 0x02 are skipped until a frame start appears.
                    if (in.read() != 0x02) continue;
                    int len = in.readInt();
                    // A frame holds len + 16 bytes: the start byte and length are rebuilt here and
                    // len + 11 more are read, so for len 20 the frame is 36 bytes with 31 read
                    // from the stream.
                    byte[] f = new byte[len + 16];
                    f[0] = 2;
                    ByteBuffer.wrap(f, 1, 4).putInt(len);
                    in.readFully(f, 5, f.length - 5);
                    frames.add(f);
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread, so a read still blocked on the socket does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        // The reader is already running when the login goes out, so the server's reply lands in
        // frames.
        LoginMsg login = new LoginMsg();
        login.from_cust_id = custId;
        login.login_auth = auth;
        write(login.GetBytes());
    }

    public void write(byte[] f) throws IOException {
        out.write(f);
        out.flush();
    }

    /** The next packet of that type, running the main looper (where the app's connector works) meanwhile. */
    public byte[] next(short type) throws InterruptedException {
        // 30 s of wall-clock time, checked after each 50 ms looper step and 50 ms poll.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            byte[] f = frames.poll(50, TimeUnit.MILLISECONDS);
            // Frames of any other type are taken off the queue and dropped.
            if (f != null && Msg.GetType(f) == type) return f;
        }
        throw new AssertionError("no packet of type " + type);
    }

    /** A text chat message to that customer. */
    public void send(long to, String text, long msgNo) throws Exception {
        SentMsg m = new SentMsg();
        m.chat_type = 1;
        m.msg_no = msgNo;
        m.login_auth = auth;
        m.from_cust_id = custId;
        m.to_cust_id = to;
        // msg_id joins the sender's customer id and msgNo with an underscore, for example 5_3 for
        // customer 5 and msgNo 3.
        JsonBuilder content = new JsonBuilder().putInt("type", 1).putValue("content", text)
                .putValue("msg_id", custId + "_" + msgNo).putValue("from_lang", "en").putValue("to_lang", "en");
        if (!name.isEmpty()) content.putValue("from_cust_name", name);
        m.content = content.toString();
        write(m.GetBytes());
    }
}
