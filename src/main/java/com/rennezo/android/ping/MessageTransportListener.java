/*
 * Declares the callbacks through which MessageTransportService reports media preparation, message
 * sends, aborts, finished downloads, buddy gid corrections and oversized media to one registered
 * listener.
 */
package com.rennezo.android.ping;

import java.util.Hashtable;

public interface MessageTransportListener {
	
	public void onMediaPrepared(String originalFilePath, String preparedFilePath, long timestamp);
	
	public void onMessageSent(long timestamp, String localFilePath, String server_time, boolean isText);
	
	public void onTransactionAbort(long timestamp, int reason);
	
	public void onDownloadDone(long timestamp, String localFilePath);
	
	public void onBuddiesUpdate(Hashtable<String, String> gidChanges);
	
	public void onMediaExceedSizeLimit();

}
