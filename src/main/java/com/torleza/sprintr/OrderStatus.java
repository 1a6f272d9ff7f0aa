/*
 * Maps order statuses to numeric codes, where NONE (-1) means no filter, and finds a status from
 * its code text.
 */
package com.torleza.sprintr;

public enum OrderStatus {
	AVAILABLE(0), ACCEPTED(1), FINISHED(2), DECLINED(3), NONE(-1);

	private final int status;

	private OrderStatus(int status) {
		this.status = status;
	}

	public int getNum() {
		return status;
	}

	/**
	 * For example, "3" gives DECLINED; text that matches no code gives null.
	 */
	public static OrderStatus fromString(String status) {
		for (final OrderStatus level : OrderStatus.values()) {
			if (String.valueOf(level.status).toLowerCase().equals(status.toLowerCase()))
				return level;
		}
		return null;
	}
}
