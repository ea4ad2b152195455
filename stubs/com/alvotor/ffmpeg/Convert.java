/*
 * Stand-in for the app's ffmpeg library (com.alvotor.ffmpeg.Convert, ffmpeg's command line built as a JNI
 * library; no ffmpeg library for Android is served by Maven Central): the one call the app makes, run by
 * Debian's ffmpeg program (package "ffmpeg") with the same arguments.
 */
package com.alvotor.ffmpeg;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public final class Convert {
    private Convert() {
    }

    /**
     * Runs ffmpeg as its main() would with these arguments (args[0] is the program name, "ffmpeg") and
     * waits for it. Answers ffmpeg's exit code (0 when it converted), -1 when it could not be run.
     */
    public static int execute(String[] args) {
        if (args == null || args.length == 0) {
            return -1;
        }
        String[] command = Arrays.copyOf(args, args.length);
        command[0] = "ffmpeg";
        try {
            Process p = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            p.getOutputStream().close();
            if (!p.waitFor(10, TimeUnit.MINUTES)) {
                p.destroyForcibly();
                return -1;
            }
            return p.exitValue();
        } catch (Exception e) {
            return -1;
        }
    }
}
