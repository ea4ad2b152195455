// Stand-in for the app's own servers (stubs/server): the images those servers serve (captcha pictures, default avatars,
// flags, faces), drawn here as PNG with an own encoder and a small bitmap font (no AWT needed).
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class Png {
    private Png() {
    }

    /** 5x7 glyphs of the captcha characters, rows top to bottom, '#' = ink. */
    private static final String[] GLYPH_CHARS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
            "A", "C", "E", "F", "H", "K", "P", "R", "T", "X"};
    private static final String[][] GLYPHS = {
            {".###.", "#...#", "#..##", "#.#.#", "##..#", "#...#", ".###."},
            {"..#..", ".##..", "..#..", "..#..", "..#..", "..#..", ".###."},
            {".###.", "#...#", "....#", "...#.", "..#..", ".#...", "#####"},
            {"#####", "...#.", "..#..", "...#.", "....#", "#...#", ".###."},
            {"...#.", "..##.", ".#.#.", "#..#.", "#####", "...#.", "...#."},
            {"#####", "#....", "####.", "....#", "....#", "#...#", ".###."},
            {"..##.", ".#...", "#....", "####.", "#...#", "#...#", ".###."},
            {"#####", "....#", "...#.", "..#..", ".#...", ".#...", ".#..."},
            {".###.", "#...#", "#...#", ".###.", "#...#", "#...#", ".###."},
            {".###.", "#...#", "#...#", ".####", "....#", "...#.", ".##.."},
            {".###.", "#...#", "#...#", "#####", "#...#", "#...#", "#...#"},
            {".###.", "#...#", "#....", "#....", "#....", "#...#", ".###."},
            {"#####", "#....", "#....", "####.", "#....", "#....", "#####"},
            {"#####", "#....", "#....", "####.", "#....", "#....", "#...."},
            {"#...#", "#...#", "#...#", "#####", "#...#", "#...#", "#...#"},
            {"#...#", "#..#.", "#.#..", "##...", "#.#..", "#..#.", "#...#"},
            {"####.", "#...#", "#...#", "####.", "#....", "#....", "#...."},
            {"####.", "#...#", "#...#", "####.", "#.#..", "#..#.", "#...#"},
            {"#####", "..#..", "..#..", "..#..", "..#..", "..#..", "..#.."},
            {"#...#", "#...#", ".#.#.", "..#..", ".#.#.", "#...#", "#...#"},
    };

    /** A captcha picture of text: each character scaled, shifted a little, with noise dots and lines. */
    public static byte[] captcha(String text, Random random) {
        int scale = 5, cw = 5 * scale + 8, w = cw * text.length() + 16, h = 7 * scale + 20;
        int[] px = new int[w * h];
        fill(px, 0xFFF2F2F2);
        for (int n = 0; n < w * h / 12; n++) {
            px[random.nextInt(w * h)] = 0xFF000000 | (random.nextInt(0x808080) + 0x606060);
        }
        for (int k = 0; k < text.length(); k++) {
            String[] g = glyph(text.charAt(k));
            int color = 0xFF000000 | (random.nextInt(0x60) << 16) | (random.nextInt(0x60) << 8) | random.nextInt(0x90);
            int x0 = 8 + k * cw + random.nextInt(5), y0 = 6 + random.nextInt(8);
            for (int r = 0; r < 7; r++) {
                for (int c = 0; c < 5; c++) {
                    if (g[r].charAt(c) != '#') continue;
                    for (int dy = 0; dy < scale; dy++) {
                        for (int dx = 0; dx < scale; dx++) {
                            int x = x0 + c * scale + dx + (r * scale + dy) / 9, y = y0 + r * scale + dy;
                            if (x < w && y < h) px[y * w + x] = color;
                        }
                    }
                }
            }
        }
        for (int l = 0; l < 3; l++) {
            int y = 5 + random.nextInt(h - 10), dy = random.nextInt(3) - 1, color = 0xFF000000 | random.nextInt(0xA0A0A0);
            for (int x = 0; x < w; x++) {
                int yy = y + (x * dy) / 8;
                if (yy >= 0 && yy < h) px[yy * w + x] = color;
            }
        }
        return encode(w, h, px);
    }

    /** A plain square of one colour chosen from seed (default avatar, face). */
    public static byte[] solid(int size, String seed) {
        int[] px = new int[size * size];
        fill(px, color(seed, 0));
        return encode(size, size, px);
    }

    /** A flag-like picture: three bands whose colours come from code. */
    public static byte[] flag(String code) {
        int w = 60, h = 40;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            int c = color(code, y * 3 / h);
            for (int x = 0; x < w; x++) px[y * w + x] = c;
        }
        return encode(w, h, px);
    }

    private static int color(String seed, int band) {
        int hsh = (seed + "#" + band).hashCode();
        return 0xFF000000 | (0x40 + (hsh & 0x7F)) << 16 | (0x40 + ((hsh >> 8) & 0x7F)) << 8 | (0x40 + ((hsh >> 16) & 0x7F));
    }

    private static String[] glyph(char ch) {
        for (int i = 0; i < GLYPH_CHARS.length; i++) {
            if (GLYPH_CHARS[i].charAt(0) == Character.toUpperCase(ch)) return GLYPHS[i];
        }
        return GLYPHS[0];
    }

    private static void fill(int[] px, int c) {
        for (int i = 0; i < px.length; i++) px[i] = c;
    }

    /** PNG (RGB, 8 bit) of argb pixels. */
    public static byte[] encode(int w, int h, int[] argb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    int p = argb[y * w + x];
                    raw.write((p >> 16) & 0xFF);
                    raw.write((p >> 8) & 0xFF);
                    raw.write(p & 0xFF);
                }
            }
            Deflater d = new Deflater();
            d.setInput(raw.toByteArray());
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!d.finished()) {
                int n = d.deflate(buf);
                z.write(buf, 0, n);
            }
            d.end();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            int32(ihdr, w);
            int32(ihdr, h);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int32(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(out, (int) crc.getValue());
    }

    private static void int32(ByteArrayOutputStream o, int v) {
        o.write(v >>> 24);
        o.write((v >>> 16) & 0xFF);
        o.write((v >>> 8) & 0xFF);
        o.write(v & 0xFF);
    }
}
