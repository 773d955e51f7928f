/*
 * Listener for DownloadUpdate that reports whether stations.xml was downloaded and moved into
 * place.
 */
package com.velsaren.player.http;

public interface DownloadUpdateInterface
{

	abstract public void DownloadUpdateOK();
	abstract public void DownloadUpdateFailed();
	
}
