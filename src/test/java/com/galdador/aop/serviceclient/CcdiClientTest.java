package com.galdador.aop.serviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galdador.aop.exception.AcerCloudIllegalStateException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CcdiClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CcdiClient init(String titleId, int[] result) throws Exception {
        CcdiClient client = new CcdiClient(RuntimeEnvironment.getApplication(), titleId);
        client.initSDK(r -> result[0] = r, false);
        shadowOf(Looper.getMainLooper()).idle();
        return client;
    }

    @Test
    public void wakeUpReportsThePcOnline() throws Exception {
        File root = tmp.getRoot();
        System.setProperty("localccd.root", root.getPath());
        Files.write(new File(root, "account.json").toPath(), "{\"email\":\"a@b.c\",\"password\":\"pw\",\"userId\":7,\"validated\":true}".getBytes());
        new File(root, "pcs/Home").mkdirs();
        Files.write(new File(root, "pcs/Home.json").toPath(), "{\"deviceId\":42,\"state\":\"standby\"}".getBytes());
        CcdiClient client = init("0000000602000008", new int[1]);
        assertEquals(0, client.login("a@b.c", "pw", true, false));

        final ArrayBlockingQueue<String> events = new ArrayBlockingQueue<String>(4);
        client.createEventQueue(new CcdiClient.OnEventCallbackListener() {
            @Override
            public void onDeviceConnectionChange(long guid, int type, int unused) {
                events.add(guid + ":" + type);
            }
        });
        client.remoteWakeup(7, 42);
        assertEquals("42:2", events.poll(5, TimeUnit.SECONDS));
        assertEquals(2, client.getLinkedDevices(7, true, true).get(0).getConnectionStatus().getState().getNumber());
    }

    @Test(expected = AcerCloudIllegalStateException.class)
    public void invalidTitleIdLeavesItUnbound() throws Exception {
        int[] result = new int[1];
        CcdiClient client = init("YOUR_APP_TITLE_ID", result);
        assertEquals(-2, result[0]);
        assertFalse(client.isBound());
        client.getUserId();
    }
}
