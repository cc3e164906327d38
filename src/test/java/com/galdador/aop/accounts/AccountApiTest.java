package com.galdador.aop.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galdador.aop.serviceclient.CcdiClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void logoutEndsTheDaemonSessionAndReportsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty("localccd.root", tmp.getRoot().getPath());
        Files.write(new File(tmp.getRoot(), "account.json").toPath(),
                "{\"email\":\"a@b.c\",\"password\":\"pw\",\"userId\":7,\"validated\":true}".getBytes());
        CcdiClient client = new CcdiClient(app, "0000000602000008");
        client.initSDK(r -> { }, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, client.login("a@b.c", "pw", true, false));
        AccountApi api = new AccountApi(app);
        assertTrue(api.isLoggedIn());

        assertEquals(0, api.logout());
        assertFalse(client.isLoggedIn());
        assertFalse(api.isLoggedIn());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.galdador.aop.action.LOGOUT_START", sent.get(0).getAction());
        assertEquals(app.getPackageName(), sent.get(1).getStringExtra("com.galdador.aop.extra.LOGOUT_PACKAGE_NAME"));
    }
}
