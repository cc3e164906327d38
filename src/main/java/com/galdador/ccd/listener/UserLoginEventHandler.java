package com.galdador.ccd.listener;

/**
 * Interface that you need to implement when you want to handle a 
 * user login event
 */
public interface UserLoginEventHandler {
	/**
	 * Called on the listening thread for every login event, whichever user logged in.
	 */
	public void onUserLogin(long userId);
}
