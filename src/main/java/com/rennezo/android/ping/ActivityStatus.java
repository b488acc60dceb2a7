package com.rennezo.android.ping;

import android.app.Activity;

/**
 * Interface which declares methods to be used externally on each Activity to see if it is not yet destroyed and thus ready to receive commands from the Service
 */
public interface ActivityStatus {
    
    /**
     * Indicate if the Activity is ready to receive commands from the Service
     */
	public boolean isActivityRunning();
	
	/**
	 * Get the Activity
	 */
	public Activity getActivity();
	
}
