/*
 * Maps a destination's open or closed state to its numeric code. fromString parses that code back
 * from text.
 */
package com.torleza.sprintr.asxsprint;

public enum DestinationStatus {
	OPEN(0), CLOSED(1);

	private final int status;

	DestinationStatus(int status) {
		this.status = status;
	}

	public int getNum() {
		return status;
	}
	
	/**
	 * Matches the numeric code, not the name. For example, "1" gives CLOSED, while "closed" gives
	 * null. A null argument throws.
	 */
	public static DestinationStatus fromString(String s){
	    for (final DestinationStatus e:DestinationStatus.values()) {
		    if (String.valueOf(e.status).toLowerCase().equals(s.toLowerCase())) {
		      return e;
		    }
	    }
	    return null;
	  }
}
