/*
 * Callback for device link, unlink and update changes dispatched by the listening thread.
 */
package com.galdador.ccd.listener;

public interface DeviceInfoChangedEventHandler {
	public void onDeviceInfoChanged(DeviceInfoChangeType changeType,
			long deviceId, String deviceName); 

	
	enum DeviceInfoChangeType { 
        Link, 
        Unlink, 
        Update 
    } 
}
