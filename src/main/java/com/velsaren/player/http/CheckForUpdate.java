/*
 * Fetches the text at RadioStations.cloud_update_file asynchronously and passes the outcome to the
 * listener given to the constructor: the response body on success, or a bare failure signal.
 */
package com.velsaren.player.http;

import com.velsaren.player.RadioStations;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public class CheckForUpdate
{
	private CheckForUpdateInterface	icall;
	
	public CheckForUpdate (CheckForUpdateInterface call){
	      icall = call;
	}
	public void StartCheckForUpdate()
	{
		AsyncHttpClient client = new AsyncHttpClient();
		
		client.get(RadioStations.cloud_update_file,
		new TextHttpResponseHandler()
		{
			@Override
		    public void onSuccess(int statusCode,Header[] headers, String responseString) 
		    {
				icall.onCheckForUpdateOK(responseString);
		    }
		    @Override
		    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) 
		    {
		    	// Status code, headers, body and the error are all dropped, so the listener learns
		    	// only that the request failed.
		    	icall.onCheckForUpdateFailed();
		    }
		});
	}
}
