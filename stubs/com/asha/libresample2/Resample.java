/*
 * Stand-in for the libresample2 JNI resampler (com.asha.libresample2.Resample), which cannot be had
 * here: the same three calls (create, resampleEx, destroy) in plain Java, as a
 * Kaiser-windowed sinc filter over 16-bit little-endian mono PCM that keeps its history between calls.
 */
package com.asha.libresample2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Resample {
    private static final int HALF = 16;
    private static final double BETA = 6.0;
    private double step;
    private double cutoff;
    private double pos;
    private short[] history = new short[0];

    /** Sets up conversion from inRate to outRate; only one channel is supported. */
    public void create(int inRate, int outRate, int bufferSize, int channels) {
        if (inRate <= 0 || outRate <= 0 || channels != 1) {
            throw new IllegalArgumentException("unsupported resampling " + inRate + "->" + outRate + "x" + channels);
        }
        step = (double) inRate / outRate;
        cutoff = Math.min(1.0, (double) outRate / inRate);
        pos = HALF;
        history = new short[2 * HALF];
    }

    /** Resamples len bytes from in into out (written from index 0, position left at 0); returns bytes written. */
    public int resampleEx(ByteBuffer in, ByteBuffer out, int len) {
        int n = len / 2;
        short[] data = new short[history.length + n];
        System.arraycopy(history, 0, data, 0, history.length);
        ByteBuffer src = in.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) {
            data[history.length + i] = src.getShort(src.position() + 2 * i);
        }
        out.order(ByteOrder.LITTLE_ENDIAN);
        int written = 0;
        while (pos + HALF < data.length && written + 2 <= out.capacity()) {
            int center = (int) Math.floor(pos);
            double frac = pos - center;
            double sum = 0, weight = 0;
            for (int k = -HALF + 1; k <= HALF; k++) {
                double x = k - frac;
                double w = kernel(x);
                sum += data[center + k] * w;
                weight += w;
            }
            double v = weight == 0 ? 0 : sum / weight;
            out.putShort(written, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v))));
            written += 2;
            pos += step;
        }
        int keepFrom = Math.max(0, (int) Math.floor(pos) - HALF);
        history = new short[data.length - keepFrom];
        System.arraycopy(data, keepFrom, history, 0, history.length);
        pos -= keepFrom;
        out.position(0);
        return written;
    }

    /** Frees the filter state. */
    public void destroy() {
        history = new short[0];
    }

    private double kernel(double x) {
        double r = x / HALF;
        if (Math.abs(r) >= 1) {
            return 0;
        }
        double sinc = x == 0 ? cutoff : Math.sin(Math.PI * cutoff * x) / (Math.PI * x);
        return sinc * besselI0(BETA * Math.sqrt(1 - r * r)) / besselI0(BETA);
    }

    private static double besselI0(double x) {
        double sum = 1, term = 1, q = x * x / 4;
        for (int k = 1; k < 30; k++) {
            term *= q / (k * k);
            sum += term;
        }
        return sum;
    }
}
