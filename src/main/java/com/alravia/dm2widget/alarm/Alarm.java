/*
 * Holds one alarm's hour, minute, active flag and the time it last rang, in milliseconds. The two
 * isTimeForAlarm checks compare only hour and minute, and the three-argument one also refuses a
 * match for two minutes after the last launch.
 */
package com.alravia.dm2widget.alarm;

/**
 * Represents a single alarm
 */
public class Alarm {

	int hours;
	int minutes;
	boolean isActive;
	/**
	 * Milliseconds of the last launch; 0 when built without it, so any current time above 120000
	 * passes the window check.
	 */
	long launched;
	
	public Alarm() {
		
	}
	
	public Alarm(int hours, int minutes, boolean isActive){
		this.hours = hours;
		this.minutes = minutes;
		this.isActive = isActive;
		this.launched = 0;
	}
	
	public Alarm(int hours, int minutes, boolean isActive, long launched){
		this.hours = hours;
		this.minutes = minutes;
		this.isActive = isActive;
		this.launched = launched;
	}

	public int getHours() {
		return hours;
	}

	public void setHours(int hours) {
		this.hours = hours;
	}

	public int getMinutes() {
		return minutes;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public long getLaunched() {
		return launched;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
	
	public boolean isTimeForAlarm(int hours, int minutes) {
		return this.hours == hours && this.minutes == minutes;
	}

	/**
	 * if currntTime not 2 minuets later the time of alarm launched then return false.
	 */
	public boolean isTimeForAlarm(int hours, int minutes, long currentTime) {
		// The window is 2 * 60 * 1000 = 120000 ms: with launched = 1,000,000 a match needs
		// currentTime above 1,120,000, so repeated checks within the same minute do not ring
		// twice.
		return this.hours == hours && this.minutes == minutes && currentTime > launched + 2 * 60 * 1000;
	}
}
