/*
 * Numeric driver categories 1 to 3. fromString matches the decimal text of the code, so "2" gives
 * ASXSPRINT; null or unknown text gives null.
 */
package com.torleza.sprintr.sprinternet;

public enum DriverType {

    SPRINTERNET(1),
    ASXSPRINT(2),
    BOTH(3);

    private final int type;

    DriverType(int type){
        this.type = type;
    }

    public int getNum(){
        return this.type;
    }

    public static DriverType fromString(String text) {
        if (text != null) {
            for (DriverType b : DriverType.values()) {
                if (String.valueOf(b.type).toLowerCase().equals(text.toLowerCase())) {
                    return b;
                }
            }
        }
        return null;
    }

}
