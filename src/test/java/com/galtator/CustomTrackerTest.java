/*
 * Checks, under Robolectric, how the app handles an install-referrer broadcast. A local HTTP
 * server records the raw query of each request to /slots/receiver.php. Each test broadcasts the
 * intent, runs pending main-looper work, then waits for one recorded query. The tests check the
 * started service and the exact encoded postback.
 */
package com.galtator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CustomTrackerTest {
    /**
     * Filled by the server's handler thread and read by the test thread; add throws once four
     * queries are waiting.
     */
    private final BlockingQueue<String> postBacks = new ArrayBlockingQueue<>(4);
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void startPostBackServer() throws Exception {
        // Binds port 80 on all interfaces, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(80), 0);
        server.createContext("/slots/receiver.php", exchange -> {
            postBacks.add(exchange.getRequestURI().getRawQuery());
            // Length -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopPostBackServer() {
        server.stop(0);
    }

    private String sendReferrer(String referrer) throws InterruptedException {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        if (referrer != null) intent.putExtra("referrer", referrer);
        app.sendBroadcast(intent);
        // Runs the receiver queued by the broadcast; the postback may come from another thread, so
        // poll waits up to ten seconds and returns null on timeout.
        shadowOf(Looper.getMainLooper()).idle();
        return postBacks.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void handsReferrerToAnalyticsAndMdotm() throws Exception {
        assertNotNull(sendReferrer("utm_source=play"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("utm_source=play", started.getStringExtra("referrer"));
        assertNotNull(app.getPackageManager().getServiceInfo(started.getComponent(), 0));
    }

    @Test
    @Config(shadows = PlayServices.class)
    public void postsReferrerBack() throws Exception {
        // Space becomes +, = becomes %3D and & becomes %26 in the referrer; gaid and ate=1 come
        // from the shadowed Info.
        assertEquals("referrer=utm_source%3Dplay%26utm_medium%3Da+b&package=com.galtator&gaid=ad-id&ate=1",
                sendReferrer("utm_source=play&utm_medium=a b"));
    }

    @Test
    public void postsMissingReferrer() throws Exception {
        // Without the shadow the gaid is empty and ate is 0.
        assertEquals("referrer=null_referrer_found&package=com.galtator&gaid=&ate=0", sendReferrer(null));
    }

    @Implements(AdvertisingIdClient.class)
    public static class PlayServices { // stand-in for Play services
        @Implementation
        protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            // Fails the postback if the ID lookup runs on the main thread.
            if (Looper.getMainLooper().isCurrentThread()) throw new IllegalStateException();
            return new AdvertisingIdClient.Info("ad-id", true);
        }
    }
}
