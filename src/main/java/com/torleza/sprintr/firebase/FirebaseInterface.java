/*
 * Callback that receives messages in place of showing notifications.
 */
package com.torleza.sprintr.firebase;

public interface FirebaseInterface {
    void onNewMessage();
}
