/*
 * Callback with no arguments, fired when a release occurs.
 */
package com.torleza.sprintr.sprinternet;

public interface ReleaseListener {
    void onRelease();
}
