/*
 * Plain holder of a driver's token, expiry, ID, number and type.
 */
package com.torleza.sprintr.register;

public class Driver {
    public String authToken;
    public String expires;
    public String driverID;
    public String drNumber;
    public String drType;
}
