/*
 * Carries one parsed conditions-and-forecast result: temperatures as text in both scales, plus
 * description, icon name and city. toString lists all nine fields.
 */
package com.alravia.dm2widget.weather;

public class WeatherConditions {
	public String tempMinC;
	public String tempMinF;
	public String tempMaxC;
	public String tempMaxF;
	public String tempCurrentC;
	public String tempCurrentF;
	
	public String description;

	public String iconName;
	public String city;
	@Override
	public String toString() {
		return "WeatherConditions [tempMinC=" + tempMinC + ", tempMinF="
				+ tempMinF + ", tempMaxC=" + tempMaxC + ", tempMaxF="
				+ tempMaxF + ", tempCurrentC=" + tempCurrentC
				+ ", tempCurrentF=" + tempCurrentF + ", description="
				+ description + ", iconName=" + iconName + ", city=" + city
				+ "]";
	}
}
