/*
 * Holds one stored destination row. A time of -1 means not recorded.
 */
package com.torleza.sprintr.asxsprint;

public class DestinationEntry {
	protected int destNr;
	public long aTime, dTime;
	public String aLoc, dLoc;
	
	public DestinationEntry(){
		aTime = -1;
		dTime = -1;
	}
}
