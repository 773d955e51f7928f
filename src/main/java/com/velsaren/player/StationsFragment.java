/*
 * Shows the stations as a single-choice list with the current one checked. Tapping an item only
 * records its position. The button writes that position to RadioStations.selectedStation and calls
 * the host's onRequestPlayer. When the fragment is destroyed, the host is asked to enable its
 * menu.
 */
package com.velsaren.player;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

public class StationsFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener
{	
	/**
	 * Starts at the current station, so pressing the button without tapping an item keeps it.
	 */
	int selection;	
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
    {
        if (container==null) return null;
     
        View v = inflater.inflate(R.layout.fragment_stations, container, false);

		Button b = (Button) v.findViewById(R.id.buttonChangeStation);
		b.setOnClickListener(this);
        
		ListView stationsList = (ListView) v.findViewById(R.id.ListViewStation);
        		
		// Names are added in list order, so adapter positions equal stationslist indexes.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(v.getContext(),android.R.layout.simple_list_item_single_choice );

		for(int i=0;i<RadioStations.stationslist.size();i++)
		{
			adapter.add(RadioStations.stationslist.get(i).name);
		}       		    
		
		stationsList.setAdapter(adapter);
	
		stationsList.setOnItemClickListener(this);	
		stationsList.setItemChecked(RadioStations.selectedStation, true);
		selection = RadioStations.selectedStation;
		
		stationsList.setCacheColorHint(Color.TRANSPARENT);
		        
        return v;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position,long id)
	{	
	    // The position is used directly as the stationslist index, since the adapter mirrors the
	    // list.
	    selection = position;	    
	}

	public void onClick(View v)  
	{			
		// A view's findViewById returns the view itself when its id matches, so this tests for the
		// change-station button.
		if (v==v.findViewById(R.id.buttonChangeStation)) 
		{
			RadioStations.selectedStation = selection;
			
			((LibInterface)getActivity()).onRequestPlayer(true);
		}
	}
	
	public void onDestroy() 
	{
		// getActivity is null once the fragment is detached, and then the host is not called.
		if(getActivity()!=null) ((LibInterface)getActivity()).onRequestEnableMenu();
		super.onDestroy();
	}
	
}
