/*
 * Callback pair that receives status update events and data update events.
 */
package com.talnoro.ghviewer.client;

public interface UpdateListener {
	
	public void onStatusUpdate(StatusUpdateEvent p_statusUpdate);
	public void onDataUpdate(DataUpdateEvent p_dataUpdate);

}
