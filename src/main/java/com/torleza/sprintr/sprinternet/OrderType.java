/*
 * Assigns each order source a fixed integer code and parses that code back from text.
 */
package com.torleza.sprintr.sprinternet;

public enum OrderType {
    SPRINTERNET(1),
    ASXSPRINT(2);
    private final int type;
    OrderType(int type) {
        this.type = type;
    }

    public int getNum() {
        return this.type;
    }

    /**
     * Compares the code's decimal text, so "2" returns ASXSPRINT; any other string returns null.
     */
    public static OrderType fromString(String str) {
        for (OrderType orderType : OrderType.values()) {
            if (String.valueOf(orderType.type).toLowerCase().equals(str.toLowerCase())) {
                return orderType;
            }
        }
        return null;
    }

}
