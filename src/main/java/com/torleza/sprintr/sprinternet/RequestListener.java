/*
 * Callback receiving a response body string and its numeric response code.
 */
package com.torleza.sprintr.sprinternet;

public interface RequestListener {
    void onResponse(String response, int response_code);
}
