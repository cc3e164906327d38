package com.galdador.aop.httpclient;

import android.content.Context;

import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.AopErrorCodes;

/**
 * Base of the media objects that MediaObjectBuilder makes: each needs a context, a bound client and
 * a title id, and checks the client is still bound before every call.
 */
public abstract class AbstractMediaObjectBuilder {
    private CcdiClient mClient;

    protected AbstractMediaObjectBuilder() {
    }

    protected void checkAccessPermission(CcdiClient client, String titleId, Context context)
            throws AcerCloudIllegalStateException {
        if (context == null) {
            throw new AcerCloudIllegalStateException("invalid parameter");
        }
        if (client == null || !client.isBound()) {
            throw new AcerCloudIllegalStateException(AopErrorCodes.ErrorMsg.AOP_ERROR_MSG_INIT_NOT_COMPLETED);
        }
        if (titleId == null || titleId.length() == 0) {
            throw new AcerCloudIllegalStateException("invalid application Title ID");
        }
        mClient = client;
    }

    protected void ensureInitCompleted() throws AcerCloudIllegalStateException {
        if (mClient == null || !mClient.isBound()) {
            throw new AcerCloudIllegalStateException(AopErrorCodes.ErrorMsg.AOP_ERROR_MSG_INIT_NOT_COMPLETED);
        }
    }
}
