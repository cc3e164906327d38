package com.galdador.cloudbaselib.utility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galdador.aop.httpclient.PremiumServiceApi.ApplicationUpgradeStatusDetail;
import com.galdador.aop.serviceclient.CcdiClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AcerPrimeManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Asks for the upgrade status and returns the one message the manager answers with. */
    private Message upgradeStatus(CcdiClient client) throws InterruptedException {
        final Message[] reply = new Message[1];
        AcerPrimeManager manager = new AcerPrimeManager(RuntimeEnvironment.getApplication(), client,
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        reply[0] = Message.obtain(msg);
                    }
                });
        manager.setAppType(3);
        manager.getApplicationUpgradeStatus();
        for (int i = 0; i < 250 && reply[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply[0];
    }

    @Test
    public void signedInAccountWithoutPurchaseIsNotUpgraded() throws Exception {
        System.setProperty("localccd.root", tmp.getRoot().getPath());
        Files.write(new File(tmp.getRoot(), "account.json").toPath(), "{\"email\":\"a@b.c\",\"userId\":7}".getBytes());
        new File(tmp.getRoot(), "session").createNewFile();
        CcdiClient client = new CcdiClient(RuntimeEnvironment.getApplication());
        client.initSDK(r -> { }, false);
        shadowOf(Looper.getMainLooper()).idle();

        Message reply = upgradeStatus(client);
        assertEquals(AcerPrimeManager.MSG_APPLICATION_UPGRADE_STATUS, reply.what);
        AcerPrimeManager.PrimeStatusDetail detail = new AcerPrimeManager(RuntimeEnvironment.getApplication(), client, null)
                .getPrimeStatusDetail((ArrayList<ApplicationUpgradeStatusDetail>) reply.obj,
                        new ArrayList<String>(), new ArrayList<String>(), 0);
        assertEquals(AcerPrimeManager.UpgradeState.None, detail.upgradeState);
    }

    @Test
    public void unboundClientGetsPurchaseFailed() throws Exception {
        assertEquals(AcerPrimeManager.MSG_PURCHASE_FAILED,
                upgradeStatus(new CcdiClient(RuntimeEnvironment.getApplication())).what);
    }
}
