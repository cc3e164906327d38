/*
 * Core that RemoteFileAccess builds for the freemium title IDs, using the "/rf" namespace.
 */
package com.galdador.aop.httpclient;

import android.content.Context;

class RemoteFileDataset extends RemoteFileCore {
	public RemoteFileDataset(Context context, String titleId) {
		super(context, titleId);
		TAG = RemoteFileDataset.class.getSimpleName();
		mNamespace = "/rf";
	}
}
