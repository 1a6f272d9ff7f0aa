/*
 * The HTTP method choices for a REST request.
 */
package com.torleza.sprintr.sprinternet;

public enum RestType {
    GET,
    POST,
    PUT,
    DELETE
}
