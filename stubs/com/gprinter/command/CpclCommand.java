// Stand-in for the printer maker's CPCL command builder, which no registry serves: the members the
// plug-in calls, each adding the public CPCL command for it.
package com.gprinter.command;

public class CpclCommand extends Command {

    public enum ALIGNMENT {
        CENTER
    }

    public enum TEXT_FONT {
        FONT_4(4);
        final int number;

        TEXT_FONT(int number) {
            this.number = number;
        }
    }

    /** ! offset 200 200 height quantity: starts a label at 200 dpi. */
    public void addInitializePrinter(int height, int quantity) {
        line("! 0 200 200 " + height + " " + quantity);
    }

    public void addJustification(ALIGNMENT alignment) {
        line(alignment.name());
    }

    public void addSetmag(int width, int height) {
        line("SETMAG " + width + " " + height);
    }

    public void addText(TEXT_FONT font, int x, int y, String text) {
        line("TEXT " + font.number + " 0 " + x + " " + y + " " + text);
    }

    public void addPrint() {
        line("PRINT");
    }
}
