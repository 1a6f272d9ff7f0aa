/*
 * Keys for MyPreferences. Each constant's name() is the stored key, so renaming one loses its
 * saved value.
 */
package com.torleza.sprintr.register;

public enum Keys {
    ISACTIVE,
    MOBILE,
    PUSHTOKEN,
    DEVICETOKEN,
    AUTHTOKEN,
    EXPIRES,
    DRIVERID,
    DRIVERTYPE,
    DRIVERNAME,
    STATUSASX,
    STATUSSPRINT,
    LASTACTIONID,
    ISPLANNED,
    AUTOACCEPT,
    PLANNEDTOLOC,
    PLANNEDFROMLOC,
    PLANNEDFROMDATE,
    PLANNEDTODATE,
    DEPARTID,
    SIMNR,
    ISDEV,
    LICENCEPLATE,
    LICENCEPLATE_DATE,
    LASTRIDE_ORDER,
}
