package com.galdador.ccd.listener;

/**
 * Interface that you need to implement when you want to handle a 
 * dataset content change event
 */
public interface DatasetContentChangedEventHandler {
	/**
	 * Called on the listening thread for every dataset content change, with its id.
	 */
	public void onDatasetContentChanged(long datasetId);
}
