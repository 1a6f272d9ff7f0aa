package com.torleza.sprintr.sprinternet;

import com.torleza.sprintr.Order;

import java.util.ArrayList;

/**
 * Called with the current order list and three counts passed alongside it.
 */
public interface OrderChangeListener {
    void onOrderChanged(ArrayList<Order> orders, int order_home_count, int order_pos, int order_neg);
}
