package com.torleza.sprintr.calendar;

/**
 * The names are stored as reason text and matched in the adapter, so renaming a constant changes
 * how saved entries are coloured.
 */
public enum Reason {
    VK, //vakantie
    NA //niet aanwezig
}
