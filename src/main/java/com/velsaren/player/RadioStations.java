/*
 * Holds the station list and the selected index in static fields shared across the app.
 * InstallStationsDataFile copies the bundled stations.xml from assets into internal storage once;
 * ReadStationsData rebuilds the list from that copy, so it must run after installation. The
 * selection is stored as a list index, and sort reorders the list without changing that index.
 */
package com.velsaren.player;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RadioStations
{
	/**
	 * Filled by ReadStationsData and read directly by PlayerFragment and StationsFragment.
	 */
	public static ArrayList<RadioStationData> stationslist = new ArrayList<RadioStationData>();
	
	/**
	 * Index into stationslist; the getters below throw when it lies outside the list.
	 */
	public static int selectedStation;
	
	public static String lastupdate = "";
	
	public static String stationsdatafilename="stations.xml";
	public static String absolutestationsdatafilename="";
	
	public static String cloud_update_file="";
	public static String cloud_data_file="";
	
	public static void sort()
	{
		Collections.sort(stationslist, new Comparator<RadioStationData>() {
	        @Override
	        public int compare(RadioStationData s1, RadioStationData s2) 
	        {
	            // Ordering is case-sensitive, so "Zeta" sorts before "alpha".
	            return s1.name.compareTo(s2.name);
	        }
	    });
	}
	
	public static void setSelectedStation(int station)
	{
		selectedStation = station;
	}
	
	public static int getSelectedStation()
	{		
		return selectedStation;
	}
	
	public static String getSelectedStationName()
	{
		return stationslist.get(selectedStation).name;
	}
	
	public static String getSelectedStationURL()
	{
		return stationslist.get(selectedStation).address;
	}
	
	public static String getStationName(int index)
	{
		return stationslist.get(index).name;
	}
	
	public static String getStationURL(int index)
	{
		return stationslist.get(index).address;
	}	
	
	public static void filldata()
	{
	};
	
	public static void InstallStationsDataFile(Activity activ) throws Exception
	{		
		AssetManager assetManager;
        InputStream in;
        OutputStream out;
		
		String source = "stations.xml";
		String destination = activ.getFilesDir().getAbsolutePath() + "/" + source;
      
		// getFileStreamPath resolves the same internal-storage file as destination, so an existing
		// copy is never overwritten.
		File file = activ.getBaseContext().getFileStreamPath(source);
		
		// copy the bundled stations list from the assets on first run
		if(file.exists()==false)
		{
			assetManager = activ.getAssets();
			in = assetManager.open(source);
			out = new FileOutputStream(destination);

			byte[] buf = new byte[1024];
			int len;
			// Copies in 1 KB chunks; read returns -1 at end of stream, which ends the loop.
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
	}
	
	public static void ReadStationsData(Activity activ) throws Exception
	{
		// The list is cleared first, so a missing file leaves it empty.
		stationslist.clear();
		
		String source = "stations.xml";
		
		File file = activ.getBaseContext().getFileStreamPath(source);
		
		if(file.exists()==true)
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder;

			dBuilder = dbFactory.newDocumentBuilder();
			
			Document doc = dBuilder.parse(file);		
			
			NodeList nList = doc.getElementsByTagName("RadioStations");
			// Only a single RadioStations element is accepted; zero or several leave the list
			// empty and lastupdate unchanged.
			if(nList.getLength()==1)
			{				
				Element eElement = (Element) nList.item(0);		
				lastupdate = eElement.getAttribute("date");
				
				NodeList nStations = eElement.getElementsByTagName("Station");
				
				// Each Station element becomes one entry even without Name or URL, which then stay
				// empty strings; a repeated child keeps its last value.
				for(int i=0;i<nStations.getLength();i++)
				{
					String station_name="";
					String station_url="";
					
					NodeList nodes = nStations.item(i).getChildNodes();
					
					for(int j=0;j<nodes.getLength();j++)
					{
						if(nodes.item(j).getNodeType()==Node.ELEMENT_NODE)
						{
							Node node = nodes.item(j);
						
							if(node.getNodeName().compareTo("Name")==0)
							{
								station_name = node.getTextContent();
							}
							
							if(node.getNodeName().compareTo("URL")==0)
							{
								station_url = node.getTextContent();
							}
						}
					}
					
					stationslist.add(new RadioStationData(station_name,station_url)); 
				}
			}
		}
	}		
}
