package com.galdador.aop.httpclient;

import android.content.Context;

import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.AopErrorCodes;

/**
 * Builds the SDK's server API objects for a signed-in CcdiClient and an application title id.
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
        if (mContext == null) {
            throw new AcerCloudIllegalStateException("invalid parameter");
        }
        if (mCcdiClient == null || !mCcdiClient.isBound()) {
            throw new AcerCloudIllegalStateException(AopErrorCodes.ErrorMsg.AOP_ERROR_MSG_INIT_NOT_COMPLETED);
        }
        if (mTitleId == null || mTitleId.length() == 0) {
            throw new AcerCloudIllegalStateException("invalid application Title ID");
        }
        return new PremiumServiceApi(mCcdiClient);
    }
}
