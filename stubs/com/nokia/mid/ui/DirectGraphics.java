// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Draws ARGB 4444
// pixels and ARGB-coloured triangles through the MIDP 2 Graphics (drawImage, fillTriangle, drawLine).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    private static final int FLIP_VERTICAL = 16384;
    private static final int ROTATE_180 = 180;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws width x height pixels of format 4444 (ARGB, 4 bits each) at x, y, mirrored as the
     * manipulation says. Only the part inside the clip is converted.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                           int width, int height, int manipulation, int format) {
        boolean flipX = manipulation == FLIP_HORIZONTAL || manipulation == ROTATE_180;
        boolean flipY = manipulation == FLIP_VERTICAL || manipulation == ROTATE_180;
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if (left >= right || top >= bottom) {
            return;
        }
        int w = right - left;
        int[] rgb = new int[w * (bottom - top)];
        for (int row = top; row < bottom; row++) {
            int srcRow = flipY ? height - 1 - (row - y) : row - y;
            for (int col = left; col < right; col++) {
                int srcCol = flipX ? width - 1 - (col - x) : col - x;
                int p = pixels[offset + srcRow * scanlength + srcCol];
                int a = transparency ? (p >> 12) & 0xF : 0xF;
                rgb[(row - top) * w + col - left] = (a * 17) << 24 | ((p >> 8) & 0xF) * 17 << 16
                        | ((p >> 4) & 0xF) * 17 << 8 | (p & 0xF) * 17;
            }
        }
        // drawImage keeps to the Graphics' translation and clip, which the emulator's drawRGB skips
        g.drawImage(Image.createRGBImage(rgb, w, bottom - top, true), left, top, Graphics.TOP | Graphics.LEFT);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int color = g.getColor();
        g.setColor(argbColor & 0xFFFFFF);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(color);
    }

    public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int color = g.getColor();
        g.setColor(argbColor & 0xFFFFFF);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x1, y1);
        g.setColor(color);
    }
}
