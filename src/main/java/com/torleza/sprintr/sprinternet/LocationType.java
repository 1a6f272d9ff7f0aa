/*
 * Source of a location fix: GPS, network, or none.
 */
package com.torleza.sprintr.sprinternet;

public enum LocationType {
    GPS,
    NETWORK,
    NONE
}
