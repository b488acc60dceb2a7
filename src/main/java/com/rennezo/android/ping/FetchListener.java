/*
 * Callback interface that receives a LinkedList of FetchService.MessageUpdate items through
 * updateUI.
 */
package com.rennezo.android.ping;

import java.util.LinkedList;

public interface FetchListener {
	
	public void updateUI (LinkedList<FetchService.MessageUpdate> message_updates);
	
}
