// Part of the stand-in for the printer maker's command builders, which no registry serves: the bytes
// built so far and the bitmap conversion that the receipt and label commands share.
package com.gprinter.command;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.Charset;
import java.util.Vector;

abstract class Command {
    static final Charset GBK = Charset.forName("GBK");

    private final Vector<Byte> command = new Vector<>();

    public Vector<Byte> getCommand() {
        return command;
    }

    void add(int... bytes) {
        for (int b : bytes) {
            command.add((byte) b);
        }
    }

    void add(byte[] bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    /** A text command line of TSPL or CPCL. */
    void line(String text) {
        add((text + "\r\n").getBytes(GBK));
    }

    static Bitmap scale(Bitmap bitmap, int width) {
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Rows of one bit a dot, a row padded to whole bytes; a dark dot is 1, or 0 when inverted. */
    static byte[] raster(Bitmap bitmap, boolean inverted) {
        int widthBytes = (bitmap.getWidth() + 7) / 8;
        byte[] data = new byte[widthBytes * bitmap.getHeight()];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    data[y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        if (inverted) {
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) ~data[i];
            }
        }
        return data;
    }
}
