package com.galdador.cloudbaselib.component.ga;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galdador.aop.serviceclient.CcdiClient;
import com.google.analytics.tracking.android.EasyTracker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Events sent before the user's ids are known wait, then go out under the user's category. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void queuedEventsGoOutOnceTheCategoryIsKnown() throws Exception {
        File root = tmp.newFolder("ccd");
        Files.write(new File(root, "account.json").toPath(), "{\"email\":\"a@b.c\",\"userId\":7,\"validated\":true}".getBytes());
        Files.write(new File(root, "session").toPath(), "7".getBytes());
        System.setProperty("localccd.root", root.getPath());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CcdiClient client = new CcdiClient(activity);
        client.initSDK(result -> { }, false);
        shadowOf(Looper.getMainLooper()).idle();

        AnalyticsUtil analytics = AnalyticsUtil.getInstance();
        // The tracker and the util are app-wide: earlier screens' events may wait in them too.
        int before = EasyTracker.getInstance(activity).getHits().size();
        analytics.onCreate();
        analytics.sendEvent("upload", "file", 1);
        analytics.onStart(activity, client);
        List<String> events = new ArrayList<String>();
        for (int i = 0; i < 200 && !events.contains("_phone_#_# upload"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            events.clear();
            List<Map<String, String>> hits = EasyTracker.getInstance(activity).getHits();
            for (Map<String, String> hit : hits.subList(before, hits.size())) {
                if ("event".equals(hit.get("&t"))) events.add(hit.get("&ec").replaceAll("\\d+", "#") + " " + hit.get("&ea"));
            }
        }
        assertEquals("_phone_#_# launch_ap", events.get(0));
        assertEquals("_phone_#_# upload", events.get(events.size() - 1));
        analytics.onStop(activity);
        analytics.onDestroy();
    }
}
