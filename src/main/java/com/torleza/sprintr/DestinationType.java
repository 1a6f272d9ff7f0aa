/*
 * Stop kinds keyed by a numeric code. fromString matches the decimal text, so "2" gives
 * LOADDELIVER, and it returns null for anything else.
 */
package com.torleza.sprintr;

public enum DestinationType {
    LOAD(0), DELIVER(1), LOADDELIVER(2);

    private final int type;

    DestinationType(int type) {
        this.type = type;
    }

    public int getNum() {
        return this.type;
    }

    public static DestinationType fromString(String s) {
        for (DestinationType t : DestinationType.values()) {
            if (String.valueOf(t.type).toLowerCase().equals(s.toLowerCase()))
                return t;
        }
        return null;
    }
}
