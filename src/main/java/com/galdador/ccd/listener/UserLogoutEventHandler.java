package com.galdador.ccd.listener;

/**
 * Interface that you need to implement when you want to handle a log out event
 */
public interface UserLogoutEventHandler {
	/**
	 * Called on the listening thread for every logout event, whichever user logged out.
	 */
	public void onUserLogout(long userId);
}
