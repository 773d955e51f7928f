/*
 * Shows the feedback screen, whose single button opens the feedback web page in a browser, and
 * re-enables the activity's options menu when the fragment is destroyed.
 */
package com.velsaren.player;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

//see activity_main layout!
public class FeedbackFragment extends Fragment implements View.OnClickListener
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (container == null) 
		{
			return null;
		}

		View v = inflater.inflate(R.layout.fragment_feedback, container, false);
		
		Button button = (Button)v.findViewById(R.id.button_feedback_form);
		button.setOnClickListener(this);
		
		return v;		
	}
	
	@Override
	public void onDestroy()
	{
		// The hosting activity must implement LibInterface, or this cast throws.
		if (getActivity()!=null)
			((LibInterface)getActivity()).onRequestEnableMenu();
		
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v)
	{
		// View.findViewById returns the view itself when its own id matches, so this holds only
		// for the feedback button.
		if (v==v.findViewById(R.id.button_feedback_form))
		{
			Uri uriUrl = Uri.parse("http://www.radio-player.example/p/feedback.html");
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
			startActivity(launchBrowser);
		}
	}
}
