/*
 * Callback for receiving an updated order list along with separate available, accepted and
 * finished counts.
 */
package com.torleza.sprintr.sprinternet;

import com.torleza.sprintr.Order;

import java.util.ArrayList;

public interface OrderChangeListener {
    void onOrderChanged(ArrayList<Order> orders, int amountAvailable, int amountAccepted, int amountFinished);
}
