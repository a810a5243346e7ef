/*
 * Each test enqueues one version.json body, launches MainActivity and confirms that the request
 * arrived. It then waits until a dialog shows or an exception is logged under the Crashlytics tag,
 * and inspects that outcome. awaitMain is shared with OkulAileRequestTaskTest.
 */
package com.elnedor.okulaile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as its launcher would, with the update server stood in by a MockWebServer
 * reached through the JVM's HTTP proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() throws Exception {
        // Cleared so that later tests in the same JVM, such as the plain-HTTP request test, don't
        // go through a stopped proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    /**
     * Robolectric's main looper runs posted work only when idled, so this polls up to 500 times at
     * 20 ms, about 10 seconds, idling the looper each round.
     */
    static void awaitMain(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private AlertDialog launchWith(String json) throws Exception {
        server.enqueue(new MockResponse().setBody(json));
        activity = Robolectric.setupActivity(MainActivity.class);
        // Through a proxy, the request line carries the absolute URL, which confirms the host the
        // app asks.
        assertEquals("GET http://updates.school-app.example/version.json HTTP/1.1", server.takeRequest(5, TimeUnit.SECONDS).getRequestLine());
        awaitMain(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                || !ShadowLog.getLogsForTag("Crashlytics").isEmpty());
        // Null when the check failed before showing a dialog.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionOffersTheStore() throws Exception {
        // Version 5 is newer but minversion 4 is not above the installed version, so the update is
        // optional and the dismiss button stays visible.
        AlertDialog dialog = launchWith("{\"android\":{\"com.elnedor.okulaile.abapsikoloji\":{\"version\":5,\"minversion\":4}}}");
        assertEquals("Update available", shadowOf(dialog).getTitle().toString());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // Even the optional dialog can't be cancelled with back.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting opens the store page for the package key looked up in the manifest.
        assertEquals("market://details?id=com.elnedor.okulaile.abapsikoloji",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void minVersionAboveInstalledForcesTheUpdate() throws Exception {
        AlertDialog dialog = launchWith("{\"android\":{\"com.elnedor.okulaile.abapsikoloji\":{\"version\":5,\"minversion\":5}}}");
        assertEquals("Update required", shadowOf(dialog).getTitle().toString());
        // A forced update hides the dismiss button.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void missingPackageShowsNoDialogAndIsLogged() throws Exception {
        assertNull(launchWith("{\"android\":{\"other.app\":{\"version\":9}}}"));
        // The missing package surfaces as a NullPointerException passed to
        // Crashlytics.logException, not as a crash.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").get(0).throwable instanceof NullPointerException);
    }
}
