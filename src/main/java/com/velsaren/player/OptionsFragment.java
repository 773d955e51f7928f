/*
 * Shows the options screen: three checkboxes that write straight into the Options flags, and an
 * update button that checks for a newer stations data file and downloads it. The update runs as a
 * chain of callbacks. Update starts a check, and onCheckForUpdateOK either reports no change or
 * starts a download. The download and failure callbacks each restore the button and the progress
 * bar. Leaving the screen saves the settings and re-enables the activity's menu.
 */
package com.velsaren.player;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velsaren.player.http.CheckForUpdate;
import com.velsaren.player.http.CheckForUpdateInterface;
import com.velsaren.player.http.DownloadUpdate;
import com.velsaren.player.http.DownloadUpdateInterface;

//see activity_main layout!
public class OptionsFragment extends Fragment implements View.OnClickListener, CheckForUpdateInterface, DownloadUpdateInterface
{

	/**
	 * Edits Options in place; the new values apply at once and are stored when the screen is left.
	 */
	private TextView textUpdateStatus;
	/**
	 * Disabled while a check or download runs, so no second update can be started from it.
	 */
	private Button button_update;
	private ProgressBar progressBarUpdate;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (container == null) 
		{
			return null;
		}

		View v = inflater.inflate(R.layout.fragment_options, container, false);

		// Each checkbox starts from the current Options value.
		CheckBox chk = (CheckBox)v.findViewById(R.id.checkBoxShowChannelsLevel); 
		chk.setChecked(Options.showChannelsLevel);
		chk.setOnClickListener(this);

		chk = (CheckBox)v.findViewById(R.id.checkBoxShowBufferLevel); 
		chk.setChecked(Options.showBufferLevel);
		chk.setOnClickListener(this);
		
		chk = (CheckBox)v.findViewById(R.id.checkResumeAfterCall); 
		chk.setChecked(Options.resumeAfterCall);
		chk.setOnClickListener(this);
		
		textUpdateStatus = (TextView)v.findViewById(R.id.updateStatus); 
		textUpdateStatus.setText("");
		
		button_update = (Button)v.findViewById(R.id.buttonUpdate);
		button_update.setOnClickListener(this);
		
		progressBarUpdate = (ProgressBar)v.findViewById(R.id.progressBarUpdate);
		// The progress bar stays hidden until an update starts.
		progressBarUpdate.setVisibility(View.INVISIBLE);
		
		return v;		
	}
	
	@Override
	public void onClick(View v) {
		
		//which control was clicked?
		if (v==v.findViewById(R.id.checkBoxShowChannelsLevel)) Options.showChannelsLevel = ((CheckBox)v.findViewById(R.id.checkBoxShowChannelsLevel)).isChecked();
		if (v==v.findViewById(R.id.checkBoxShowBufferLevel)) Options.showBufferLevel = ((CheckBox)v.findViewById(R.id.checkBoxShowBufferLevel)).isChecked();
		if (v==v.findViewById(R.id.checkResumeAfterCall)) Options.resumeAfterCall = ((CheckBox)v.findViewById(R.id.checkResumeAfterCall)).isChecked();
		if (v==v.findViewById(R.id.buttonUpdate)) Update();
	}
	
	@Override
	public void onDestroy()
	{
		// Re-enables the options menu that pushOptionsFragment turned off, and stores the options.
		if (getActivity()!=null)
		{
			((LibInterface)getActivity()).onRequestEnableMenu();
			AppSettings.SaveSettings(getActivity());
		}
		
		super.onDestroy();
	}
	
	private void Update()
	{
		// The button stays disabled and the progress bar visible until a result callback resets
		// them.
		button_update.setEnabled(false);
		progressBarUpdate.setVisibility(View.VISIBLE);
		
		textUpdateStatus.setText(R.string.text_options_Update_Checking);

		final CheckForUpdate update = new CheckForUpdate(this);
		
		Handler handler = new Handler();
		// The check starts 2000 ms later, on this thread's looper.
		handler.postDelayed(new Runnable() {
			public void run() {
				update.StartCheckForUpdate();
			}
        }, 2000);
	}
	
	public void onCheckForUpdateOK(String updatestring)
	{
		//test the update string against existing:
		// Same trimming as in MainActivity: 9 characters off each end, so the string needs at
		// least 18 characters.
		String updatestr = updatestring.substring(9,updatestring.length()-9);
		
		// An equal string means the installed data is current; any other value starts a download.
		if (updatestr.compareTo(RadioStations.lastupdate)==0)
		{
			textUpdateStatus.setText(R.string.text_options_Update_NoUpdate);
			progressBarUpdate.setVisibility(View.INVISIBLE);
			button_update.setEnabled(true);
		}
		else
		{
			textUpdateStatus.setText(R.string.text_options_Update_Updating);

			final DownloadUpdate down = new DownloadUpdate(this);
			
			Handler handler = new Handler();
			// The download starts after another 2000 ms, with the activity as its context.
			handler.postDelayed(new Runnable() {
				public void run() {
					down.StartDownloadUpdate(getActivity());
				}
	        }, 2000);
		}
	}

	public void onCheckForUpdateFailed()
	{
		textUpdateStatus.setText(R.string.text_options_Update_Failed);
		progressBarUpdate.setVisibility(View.INVISIBLE);
		button_update.setEnabled(true);
	}
	
	public void DownloadUpdateOK()
	{
		try {
			// The downloaded file is read back into RadioStations; a read error is only printed,
			// and the status still reads done.
			RadioStations.ReadStationsData(getActivity()); //refresh the stations data
		} catch (Exception e) {
			e.printStackTrace();
		}
		textUpdateStatus.setText(R.string.text_options_Update_Done);
		progressBarUpdate.setVisibility(View.INVISIBLE);
		button_update.setEnabled(true);
	}
	
	public void DownloadUpdateFailed()
	{
		textUpdateStatus.setText(R.string.text_options_Update_Failed);
		progressBarUpdate.setVisibility(View.INVISIBLE);
		button_update.setEnabled(true);
	}	

}
