/*
 * Describes a place either by name, country and coordinates or, for search results, by name, time
 * zone and zmw, leaving the other group null.
 */
package com.alravia.dm2widget.weather;

public class WeatherLocation {
	String areaName;
	String country;
	String latitude;
	String longitude;
	
	// For search
	String zmw;
	String tz;

	public WeatherLocation() {
	}

	public WeatherLocation(String areaName, String country, String latitude,
			String longitude) {
		this.areaName = areaName;
		this.country = country;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public WeatherLocation(String areaName, String tz, String zmw) {
		this.areaName = areaName;
		this.tz = tz;
		this.zmw = zmw;
	}
}
