package crash;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes an uncaught exception's stack trace to crash-&lt;time&gt;.log in the crash folder (read
 * and uploaded later by LogFileReader), then hands the exception to the previous handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler previous;
    private Context context;
    private File crashDir;

    public void init(Context ctx) {
        context = ctx;
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void setCrashDir(File dir) {
        crashDir = dir;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        writeLog(t, e);
        if (previous != null) {
            previous.uncaughtException(t, e);
        }
    }

    /** Returns the written file, or null when there is no crash folder or writing failed. */
    public File writeLog(Thread t, Throwable e) {
        if (crashDir == null) {
            return null;
        }
        crashDir.mkdirs();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("time=" + new Date());
        pw.println("model=" + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT);
        pw.println("package=" + (context == null ? "" : context.getPackageName()));
        pw.println("thread=" + (t == null ? "" : t.getName()));
        e.printStackTrace(pw);
        pw.flush();
        String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date()) + ".log";
        File f = new File(crashDir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(sw.toString().getBytes(StandardCharsets.UTF_8));
            return f;
        } catch (Exception ex) {
            return null;
        }
    }
}
