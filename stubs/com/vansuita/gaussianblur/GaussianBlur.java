// Stand-in for com.vansuita.gaussianblur.GaussianBlur: scales a bitmap so its longer side is
// the given size, then blurs it with three box-blur passes in plain Java.
package com.vansuita.gaussianblur;

import android.content.Context;
import android.graphics.Bitmap;

public class GaussianBlur {

    private float size = 400f;
    private int radius = 1;

    public static GaussianBlur with(Context context) {
        return new GaussianBlur();
    }

    public GaussianBlur size(float size) {
        this.size = size;
        return this;
    }

    public GaussianBlur radius(int radius) {
        this.radius = radius;
        return this;
    }

    /** Returns a new blurred bitmap; a null source throws NullPointerException. */
    public Bitmap render(Bitmap source) {
        float scale = size / Math.max(source.getWidth(), source.getHeight());
        int w = Math.max(1, Math.round(source.getWidth() * scale));
        int h = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, w, h, true);

        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        scaled.getPixels(pixels, 0, w, 0, 0, w, h);
        // Three box passes approximate a gaussian.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, tmp, h, w, w, 1);
            boxBlur(tmp, pixels, w, h, 1, w);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * One-dimensional moving average over `lines` lines of `len` pixels; a line starts at
     * line * lineStep and its pixels are `step` apart. Edges repeat the border pixel.
     */
    private void boxBlur(int[] in, int[] out, int lines, int len, int lineStep, int step) {
        int div = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int c = in[base + Math.min(Math.max(i, 0), len - 1) * step];
                a += c >>> 24;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = (a / div) << 24 | (r / div) << 16 | (g / div) << 8 | (b / div);
                int add = in[base + Math.min(i + radius + 1, len - 1) * step];
                int rem = in[base + Math.max(i - radius, 0) * step];
                a += (add >>> 24) - (rem >>> 24);
                r += ((add >> 16) & 0xff) - ((rem >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((rem >> 8) & 0xff);
                b += (add & 0xff) - (rem & 0xff);
            }
        }
    }
}
