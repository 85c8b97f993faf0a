// Stand-in for the printer maker's receipt command builder, which no registry serves: the members
// the plug-in calls, each adding the public ESC/POS bytes for it. Text goes out in GBK.
package com.gprinter.command;

import android.graphics.Bitmap;

public class EscCommand extends Command {

    public enum ENABLE {
        OFF(0), ON(1);
        final int value;

        ENABLE(int value) {
            this.value = value;
        }
    }

    public enum UNDERLINE_MODE {
        OFF(0), UNDERLINE_1DOT(1);
        final int value;

        UNDERLINE_MODE(int value) {
            this.value = value;
        }
    }

    public enum CHARACTER_SET {
        CHINA(15);
        final int value;

        CHARACTER_SET(int value) {
            this.value = value;
        }
    }

    /** Magnification n stands for n - 1 in GS !. */
    public enum WIDTH_ZOOM {
        MUL_1, MUL_2, MUL_3, MUL_4, MUL_5
    }

    public enum HEIGHT_ZOOM {
        MUL_1, MUL_2, MUL_3, MUL_4, MUL_5
    }

    public enum FONT {
        FONTA
    }

    public enum JUSTIFICATION {
        LEFT, CENTER, RIGHT
    }

    public enum HRI_POSITION {
        NO_PRINT, ABOVE, BELOW
    }

    /** ESC @ */
    public void addInitializePrinter() {
        add(0x1b, '@');
    }

    /** ESC p m t1 t2: a pulse on the drawer pin. */
    public void addGeneratePlus(LabelCommand.FOOT foot, byte t1, byte t2) {
        add(0x1b, 'p', foot.ordinal(), t1, t2);
    }

    /** GS B n */
    public void addTurnReverseModeOnOrOff(ENABLE enable) {
        add(0x1d, 'B', enable.value);
    }

    /** ESC - n */
    public void addTurnUnderlineModeOnOrOff(UNDERLINE_MODE mode) {
        add(0x1b, '-', mode.value);
    }

    /** ESC R n */
    public void addSelectInternationalCharacterSet(CHARACTER_SET set) {
        add(0x1b, 'R', set.value);
    }

    /** GS ! n: width in the high nibble, height in the low one. */
    public void addSetCharcterSize(WIDTH_ZOOM width, HEIGHT_ZOOM height) {
        add(0x1d, '!', width.ordinal() << 4 | height.ordinal());
    }

    /** ESC ! n: bit 0 font B, bit 3 emphasized, bit 4 double height, bit 5 double width, bit 7 underline. */
    public void addSelectPrintModes(FONT font, ENABLE emphasized, ENABLE doubleHeight, ENABLE doubleWidth,
                                    ENABLE underline) {
        add(0x1b, '!', font.ordinal() | emphasized.value << 3 | doubleHeight.value << 4
                | doubleWidth.value << 5 | underline.value << 7);
    }

    /** ESC E n */
    public void addTurnEmphasizedModeOnOrOff(ENABLE enable) {
        add(0x1b, 'E', enable.value);
    }

    /** ESC a n */
    public void addSelectJustification(JUSTIFICATION justification) {
        add(0x1b, 'a', justification.ordinal());
    }

    public void addText(String text) {
        add(text.getBytes(GBK));
    }

    /** GS P x y */
    public void addSetHorAndVerMotionUnits(byte x, byte y) {
        add(0x1d, 'P', x, y);
    }

    /** ESC $ nL nH */
    public void addSetAbsolutePrintPosition(short position) {
        add(0x1b, '$', position & 0xff, position >> 8 & 0xff);
    }

    /** GS v 0 m xL xH yL yH d...: the bitmap scaled to width dots, one bit a dot, 1 printing black. */
    public void addRastBitImage(Bitmap bitmap, int width, int mode) {
        Bitmap scaled = scale(bitmap, width);
        int widthBytes = (scaled.getWidth() + 7) / 8;
        int height = scaled.getHeight();
        add(0x1d, 'v', '0', mode, widthBytes & 0xff, widthBytes >> 8, height & 0xff, height >> 8);
        add(raster(scaled, false));
    }

    /** GS H n */
    public void addSelectPrintingPositionForHRICharacters(HRI_POSITION position) {
        add(0x1d, 'H', position.ordinal());
    }

    /** GS h n */
    public void addSetBarcodeHeight(byte height) {
        add(0x1d, 'h', height);
    }

    /** GS w n */
    public void addSetBarcodeWidth(byte width) {
        add(0x1d, 'w', width);
    }

    /** GS k m n d...: a barcode of system m (65 to 73) with its data length first. */
    private void addBarcode(int system, String data) {
        byte[] bytes = data.getBytes(GBK);
        add(0x1d, 'k', system, bytes.length);
        add(bytes);
    }

    public void addUPCA(String data) {
        addBarcode(65, data);
    }

    public void addUPCE(String data) {
        addBarcode(66, data);
    }

    public void addEAN13(String data) {
        addBarcode(67, data);
    }

    public void addEAN8(String data) {
        addBarcode(68, data);
    }

    public void addCODE39(String data) {
        addBarcode(69, data);
    }

    public void addITF(String data) {
        addBarcode(70, data);
    }

    public void addCODABAR(String data) {
        addBarcode(71, data);
    }

    public void addCODE93(String data) {
        addBarcode(72, data);
    }

    public void addCODE128(String data) {
        addBarcode(73, data);
    }

    /** CODE128 data in code set B: "{B" and the text. */
    public String genCodeB(String content) {
        return "{B" + content;
    }

    /** CODE128 data: code set C for an even run of digits (two digits a byte), else code set B. */
    public String genCode128(String content) {
        if (!content.matches("(\\d\\d)+")) {
            return genCodeB(content);
        }
        StringBuilder data = new StringBuilder("{C");
        for (int i = 0; i < content.length(); i += 2) {
            data.append((char) Integer.parseInt(content.substring(i, i + 2)));
        }
        return data.toString();
    }

    /** GS ( k, function 169: error correction level 48 to 51. */
    public void addSelectErrorCorrectionLevelForQRCode(byte level) {
        add(0x1d, '(', 'k', 3, 0, 49, 69, level);
    }

    /** GS ( k, function 167: module size in dots. */
    public void addSelectSizeOfModuleForQRCode(byte size) {
        add(0x1d, '(', 'k', 3, 0, 49, 67, size);
    }

    /** GS ( k, function 180: stores the data in the symbol storage area. */
    public void addStoreQRCodeData(String content) {
        byte[] bytes = content.getBytes(GBK);
        int length = bytes.length + 3;
        add(0x1d, '(', 'k', length & 0xff, length >> 8, 49, 80, 48);
        add(bytes);
    }

    /** GS ( k, function 181: prints the stored symbol. */
    public void addPrintQRCode() {
        add(0x1d, '(', 'k', 3, 0, 49, 81, 48);
    }

    /** ESC d n */
    public void addPrintAndFeedLines(byte lines) {
        add(0x1b, 'd', lines);
    }

    /** LF */
    public void addPrintAndLineFeed() {
        add(0x0a);
    }

    /** GS V 66 n: feeds n and cuts. */
    public void addCutAndFeedPaper(byte length) {
        add(0x1d, 'V', 66, length);
    }

    /** DLE EOT 2: the printer answers with its status byte. */
    public void addQueryPrinterStatus() {
        add(0x10, 0x04, 0x02);
    }
}
