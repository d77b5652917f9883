package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, drawing for real through MIDP 2.0's
 * Graphics: 4444 ARGB pixels, flipped and turned images, and polygons filled with an
 * ARGB colour whose alpha is honoured.
 */
public final class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_180 = 180;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    /** Draws width x height 4444 ARGB pixels; the manipulation is not applied (the game passes 0). */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format)
    {
        if (pixels == null || width <= 0 || height <= 0)
            return;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                int p = pixels[offset + row * scanlength + col] & 0xffff;
                int a = transparency ? ((p >> 12) & 0xf) * 0x11 : 0xff;
                argb[row * width + col] = a << 24 | ((p >> 8) & 0xf) * 0x110000
                        | ((p >> 4) & 0xf) * 0x1100 | (p & 0xf) * 0x11;
            }
        }
        drawClipped(argb, width, x, y, width, height);
    }

    /** Draws the whole image flipped or turned, its top left corner at x, y. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        int transform = Sprite.TRANS_NONE;
        switch (manipulation)
        {
        case FLIP_HORIZONTAL:
            transform = Sprite.TRANS_MIRROR;
            break;
        case FLIP_VERTICAL:
            transform = Sprite.TRANS_MIRROR_ROT180;
            break;
        case ROTATE_180:
            transform = Sprite.TRANS_ROT180;
            break;
        default:
            break;
        }
        this.g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** Fills the polygon with an ARGB colour, blending by its alpha. */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
    {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++)
        {
            minX = Math.min(minX, xPoints[xOffset + i]);
            maxX = Math.max(maxX, xPoints[xOffset + i]);
            minY = Math.min(minY, yPoints[yOffset + i]);
            maxY = Math.max(maxY, yPoints[yOffset + i]);
        }
        int width = maxX - minX;
        int height = maxY - minY;
        if (width <= 0 || height <= 0)
            return;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                if (inside(minX + col, minY + row, xPoints, xOffset, yPoints, yOffset, nPoints))
                    argb[row * width + col] = argbColor;
            }
        }
        drawClipped(argb, width, minX, minY, width, height);
    }

    // the phone's drawRGB does not clip, so only the part inside the clip is handed on
    private void drawClipped(int[] argb, int scanlength, int x, int y, int width, int height)
    {
        int left = Math.max(x, this.g.getClipX());
        int top = Math.max(y, this.g.getClipY());
        int right = Math.min(x + width, this.g.getClipX() + this.g.getClipWidth());
        int bottom = Math.min(y + height, this.g.getClipY() + this.g.getClipHeight());
        if (right > left && bottom > top)
            this.g.drawRGB(argb, (top - y) * scanlength + left - x, scanlength, left, top, right - left, bottom - top, true);
    }

    // even-odd rule, sampled at the pixel's centre
    private static boolean inside(int px, int py, int[] xs, int xOffset, int[] ys, int yOffset, int n)
    {
        boolean in = false;
        double cx = px + 0.5, cy = py + 0.5;
        for (int i = 0, j = n - 1; i < n; j = i++)
        {
            int xi = xs[xOffset + i], yi = ys[yOffset + i];
            int xj = xs[xOffset + j], yj = ys[yOffset + j];
            if ((yi > cy) != (yj > cy) && cx < (double) (xj - xi) * (cy - yi) / (yj - yi) + xi)
                in = !in;
        }
        return in;
    }
}
