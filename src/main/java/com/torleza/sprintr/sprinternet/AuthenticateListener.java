/*
 * Callback interface whose single method hands a boolean result to the implementer.
 */
package com.torleza.sprintr.sprinternet;

public interface AuthenticateListener {
    void onAuthenticated(boolean result);
}
