/*
 * Lists the three printer command sets, ESC, TSC and CPCL, as enum constants.
 */
package com.quanovex.uni_gprinter;

public enum PrinterCommand {
    ESC, TSC, CPCL;
}
