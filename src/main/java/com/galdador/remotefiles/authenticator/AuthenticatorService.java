/*
 * Android service that, when bound with the account authenticator action, returns the binder of an
 * AccountAuthenticatorImpl; any other bind action gets null.
 */
package com.galdador.remotefiles.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
    private AccountAuthenticatorImpl mAuthenticator = null;
    public AuthenticatorService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        if (intent.getAction().equals(
                android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
            ret = getAuthenticator().getIBinder();
        return ret;
    }

    /**
     * Created on the first matching bind and kept, so every later bind gets the binder of the same
     * instance.
     */
    private AccountAuthenticatorImpl getAuthenticator() {
        if (mAuthenticator == null)
            mAuthenticator = new AccountAuthenticatorImpl(this);
        return mAuthenticator;
    }
}
