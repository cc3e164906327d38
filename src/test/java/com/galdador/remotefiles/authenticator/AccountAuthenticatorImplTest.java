package com.galdador.remotefiles.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountAuthenticatorImplTest {

    @Test
    public void addingAnAccountThroughTheBoundServiceOpensTheSignInPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IBinder binder = Robolectric.setupService(AuthenticatorService.class)
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));

        final Bundle[] result = new Bundle[1];
        IAccountAuthenticator.Stub.asInterface(binder).addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle value) { result[0] = value; }
            @Override public void onRequestContinued() { }
            @Override public void onError(int code, String message) { }
        }, "com.galdador.accounts.ACERCLOUD", null, null, new Bundle());

        Intent signIn = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals("com.galdador.remotefiles.activity.WelcomePageActivity", signIn.getComponent().getClassName());
        assertTrue(signIn.getBooleanExtra("com.galdador.remotefiles.EXTRA_APP_SHOW_SIGN_IN_PAGE", false));
    }
}
