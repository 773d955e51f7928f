/*
 * Listener for CheckForUpdate that receives either the fetched text or a failure with no detail.
 */
package com.velsaren.player.http;

public interface CheckForUpdateInterface
{

	abstract public void onCheckForUpdateOK(String responseString);
	abstract public void onCheckForUpdateFailed();
	
}
