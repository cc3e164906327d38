package com.galdador.aop.httpclient;

import android.content.Context;

import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;

/**
 * Makes the media objects for a bound CcdiClient and an application title id; each build checks
 * them (see AbstractMediaObjectBuilder).
 */
public class MediaObjectBuilder {
    private final Context mContext;
    private CcdiClient mCcdiClient;
    private String mTitleId;

    public MediaObjectBuilder(Context context) {
        mContext = context;
    }

    public MediaObjectBuilder setCcdiClient(CcdiClient ccdiClient) {
        mCcdiClient = ccdiClient;
        return this;
    }

    public MediaObjectBuilder setTitleId(String titleId) {
        mTitleId = titleId;
        return this;
    }

    public PremiumServiceApi buildPremiumServiceApi() throws AcerCloudIllegalStateException {
        return new PremiumServiceApi(mCcdiClient, mTitleId, mContext);
    }

    public PrivateFileShareManager buildPhotoShareManager() throws AcerCloudIllegalStateException {
        return new PrivateFileShareManager(mCcdiClient, mTitleId, mContext);
    }

    public PcsManager buildPcsManager() throws AcerCloudIllegalStateException {
        return new PcsManager(mCcdiClient, mTitleId, mContext);
    }
}
