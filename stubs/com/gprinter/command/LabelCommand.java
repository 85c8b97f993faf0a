// Stand-in for the printer maker's label command builder, which no registry serves: the members
// the plug-in calls, each adding the public TSPL command for it. Text goes out in GBK.
package com.gprinter.command;

import android.graphics.Bitmap;

public class LabelCommand extends Command {

    /** The drawer pin: 2 or 5. */
    public enum FOOT {
        F2, F5
    }

    public enum DIRECTION {
        FORWARD
    }

    public enum MIRROR {
        NORMAL
    }

    public enum RESPONSE_MODE {
        ON
    }

    public enum ROTATION {
        ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270
    }

    /** Scale n stands for n. */
    public enum FONTMUL {
        MUL_1, MUL_2, MUL_3, MUL_4, MUL_5, MUL_6, MUL_7, MUL_8, MUL_9, MUL_10
    }

    public enum FONTTYPE {
        SIMPLIFIED_CHINESE("TSS24.BF2");
        final String name;

        FONTTYPE(String name) {
            this.name = name;
        }
    }

    public enum BARCODETYPE {
        CODE128("128"), CODE93("93"), CODE39("39"), UPCA("UPCA"), UPCE("UPCE"), EAN13("EAN13"), EAN8("EAN8"),
        ITF25("25"), CODABAR("CODA");
        final String name;

        BARCODETYPE(String name) {
            this.name = name;
        }
    }

    public enum READABEL {
        DISABLE, EANBEL
    }

    public enum EEC {
        LEVEL_L
    }

    public enum BITMAP_MODE {
        OVERWRITE
    }

    private static int degrees(ROTATION rotation) {
        return rotation.ordinal() * 90;
    }

    public void addSize(int width, int height) {
        line("SIZE " + width + " mm," + height + " mm");
    }

    public void addGap(int gap) {
        line("GAP " + gap + " mm,0 mm");
    }

    public void addDirection(DIRECTION direction, MIRROR mirror) {
        line("DIRECTION " + direction.ordinal() + "," + mirror.ordinal());
    }

    /** The printer reports its status after each print. */
    public void addQueryPrinterStatus(RESPONSE_MODE mode) {
        line("SET RESPONSE " + mode);
    }

    public void addReference(int x, int y) {
        line("REFERENCE " + x + "," + y);
    }

    public void addTear(EscCommand.ENABLE enable) {
        line("SET TEAR " + enable);
    }

    public void addCls() {
        line("CLS");
    }

    public void addText(int x, int y, FONTTYPE font, ROTATION rotation, FONTMUL xScale, FONTMUL yScale,
                        String text) {
        line("TEXT " + x + "," + y + ",\"" + font.name + "\"," + degrees(rotation) + "," + (xScale.ordinal() + 1)
                + "," + (yScale.ordinal() + 1) + ",\"" + text + "\"");
    }

    public void add1DBarcode(int x, int y, BARCODETYPE type, int height, READABEL readable, ROTATION rotation,
                             int narrow, int wide, String content) {
        line("BARCODE " + x + "," + y + ",\"" + type.name + "\"," + height + "," + readable.ordinal() + ","
                + degrees(rotation) + "," + narrow + "," + wide + ",\"" + content + "\"");
    }

    public void addQRCode(int x, int y, EEC level, int cellWidth, ROTATION rotation, String content) {
        line("QRCODE " + x + "," + y + "," + level.name().substring(6) + "," + cellWidth + ",A,"
                + degrees(rotation) + ",\"" + content + "\"");
    }

    /** BITMAP x,y,width bytes,height,mode,data: the bitmap scaled to width dots, 0 printing black. */
    public void addBitmap(int x, int y, BITMAP_MODE mode, int width, Bitmap bitmap) {
        Bitmap scaled = scale(bitmap, width);
        add(("BITMAP " + x + "," + y + "," + (scaled.getWidth() + 7) / 8 + "," + scaled.getHeight() + ","
                + mode.ordinal() + ",").getBytes(GBK));
        add(raster(scaled, true));
        line("");
    }

    public void addPrint(int sets, int copies) {
        line("PRINT " + sets + "," + copies);
    }

    public void addSound(int level, int interval) {
        line("SOUND " + level + "," + interval);
    }

    public void addCashdrwer(FOOT foot, int onTime, int offTime) {
        line("CASHDRAWER " + foot.ordinal() + "," + onTime + "," + offTime);
    }
}
