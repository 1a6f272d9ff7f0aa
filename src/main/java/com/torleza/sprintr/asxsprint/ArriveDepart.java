/*
 * Holds process-wide static state for the destination being handled: its id, arrival and departure
 * times and locations, and the added minutes. isWaitingTime compares the stored arrival with a
 * departure to decide whether more than fifteen minutes passed. reset() clears everything for the
 * next destination.
 */
package com.torleza.sprintr.asxsprint;

import java.util.Calendar;

public class ArriveDepart 
{
	private static String destNr = "";
	private static int addMin;
	private static Calendar arrivalTime, departureTime;
	private static String arrivalLoc,departureLoc;
	
	public static void reset(){
		destNr = "";
		arrivalTime = null;
		departureTime = null;
		addMin = 0;
		arrivalLoc = "";
		departureLoc = "";
	}
	
	public static void setDestId(int destId){
		destNr = String.valueOf(destId);
	}
	
	public static String getDestId(){
		return destNr;
	}
	
	public static void setAddMin(int add){
		addMin = add;
	}
	
	public static int getAddMin(){
		return addMin;
	}
	
	public static Calendar getArrival(){
		return arrivalTime;
	}
	
	public static Calendar getDeparture(){
		return departureTime;
	}
	
	public static String getArrivalLoc(){
		return arrivalLoc;
	}
	
	public static String getDepartureLoc(){
		return departureLoc;
	}
	
	/**
	 * Keeps the caller's Calendar object and truncates it to the minute in place. Passing null
	 * throws.
	 */
	public static void setArrival(Calendar c){
		arrivalTime = c;
		arrivalTime.set(Calendar.SECOND, 0);
		arrivalTime.set(Calendar.MILLISECOND, 0);
	}
	
	public static void setDeparture(Calendar c){
		departureTime = c;
		departureTime.set(Calendar.SECOND, 0);
		departureTime.set(Calendar.MILLISECOND, 0);
	}
	
	public static void setArrivalLoc(String loc){
		arrivalLoc = loc;
	}
	
	public static void setDepartureLoc(String loc) {
		departureLoc = loc;
	}
	
	public static boolean isWaitingTime(){
		return isWaitingTime(null);
	}
	
	/**
	 * Uses the stored departure when none is given. For example, arrival 10:00 and departure 10:16
	 * give 16, which is true. Exactly 15 minutes gives false. A missing time gives 0, which is
	 * false.
	 */
	public static boolean isWaitingTime(Calendar newDepartureTime){
		Calendar departureT = newDepartureTime == null ? getDeparture() : newDepartureTime;
		return minutesDiff(getArrival(), departureT) > 15;
	}
	
	private static int minutesDiff(Calendar arrivalTime, Calendar departureTime){
		if(arrivalTime == null || departureTime == null)
			return 0;
		
		// Each epoch time is floored to whole minutes before subtracting.
		return (int)(departureTime.getTime().getTime() / 1000 / 60 - arrivalTime.getTime().getTime() / 1000 / 60);
	}
}
