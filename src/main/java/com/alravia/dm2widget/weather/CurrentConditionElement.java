/*
 * Plain holder for one set of current weather readings in package-private fields, with temperature
 * and wind speed each in two units.
 */
package com.alravia.dm2widget.weather;

public class CurrentConditionElement {
	String observation_time;
	Integer temp_C;
	Integer temp_F;
	String weatherCode;
	String weatherIconUrl;
	String weatherDesc;
	Integer windspeedMiles;
	Integer windspeedKmph;
	Integer winddirDegree;
	String winddir16Point;
	Integer precipMM;
	Float humidity;
	Integer visibility;
	Integer pressure;
	Integer cloudcover;
}
