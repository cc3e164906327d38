package com.galdador.ccd.listener;

/**
 * Interface that you need to implement when you want to handle a 
 * content change of a Doc Save and Go dataset event
 */
public interface DSnGContentChangedEventHandler {
	/**
	 * Called on the listening thread when the cached Doc Save and Go dataset changes.
	 */
	public void onContentChanged();
}
