/*
 * A station's display name and stream address, stored as given.
 */
package com.velsaren.player;

public class RadioStationData 
{
	public String name;
	public String address;
	
	public RadioStationData(String stationname,String stationaddress)
	{
		name = stationname;
		address = stationaddress;
	}	
}
