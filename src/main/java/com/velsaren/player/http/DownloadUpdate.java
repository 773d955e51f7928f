package com.velsaren.player.http;

import android.app.Activity;

import com.velsaren.player.RadioStations;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import org.apache.http.Header;

public class DownloadUpdate
{
	private DownloadUpdateInterface	icall;
	
	public DownloadUpdate (DownloadUpdateInterface call){
	      icall = call;
	}
	
	public void StartDownloadUpdate(Activity activity)
	{
		// The target is always stations.xml in the app's private files directory.
		String internalPath = activity.getFilesDir().getAbsolutePath() + "/stations.xml";		
		
		final File f = new File(	internalPath);						
		
		AsyncHttpClient client = new AsyncHttpClient();
		
		// The response body is written beside f and replaces it only once it has fully arrived.
		// Neither callback hands on the file or an error, so listeners read stations.xml from the
		// files directory themselves.
		client.get(RadioStations.cloud_data_file,
		new FileAsyncHttpResponseHandler(new File(internalPath + ".part"))
		{
			@Override
		    public void onSuccess(int statusCode, Header[] headers,	File response) 
		    {
				if (response.renameTo(f)) icall.DownloadUpdateOK();
				else icall.DownloadUpdateFailed();
		    }
		    @Override
		    public void onFailure(int statusCode, Header[] headers,	Throwable throwable, File file) 
		    {
		    	icall.DownloadUpdateFailed();
		    }
		});
	}
}
