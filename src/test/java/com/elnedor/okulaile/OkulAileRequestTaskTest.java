/*
 * Exercises OkulAileRequestTask against an HTTPS MockWebServer. Before each test the server starts
 * on a fresh port, which is saved as the domain preference. Each test enqueues replies, runs a
 * task built by task(), waits with UpdateCheckTest.awaitMain until the DataHandler fills outcome,
 * and then checks what the server recorded. The outcome array is shared between the callback,
 * which runs on the main looper, and the test thread.
 */
package com.elnedor.okulaile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import com.elnedor.okulaile.Handlers.DataHandler;
import com.elnedor.okulaile.Tasks.OkulAileRequestTask;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The school domain is a MockWebServer over HTTPS on localhost, trusted through the JVM's trust store.
 */
@RunWith(RobolectricTestRunner.class)
public class OkulAileRequestTaskTest {
    /**
     * Static, so the class-level trust store and every per-test server share one certificate; its
     * localhost name matches the host the task connects to, so hostname checks pass.
     */
    private static final HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    private final MockWebServer server = new MockWebServer();
    /**
     * Slot 0 names the callback that ran and slot 1 holds its argument; run() clears slot 0 so a
     * stale result is not taken for a new one.
     */
    private final Object[] outcome = new Object[2];

    @BeforeClass
    public static void trustCertificate() throws Exception {
        KeyStore trustStore = KeyStore.getInstance("JKS");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("localhost", certificate.certificate());
        File file = File.createTempFile("trust", ".jks");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, "secret".toCharArray());
        }
        // The JVM's default SSL context reads these properties when it is first built, so they are
        // set once before any test connects.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
    }

    @Before
    public void startServer() throws Exception {
        // False makes the server answer TLS directly instead of acting as a CONNECT proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.start();
        // commit() writes synchronously, so the task sees this port when it reads the domain.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("okulAileDomain", "localhost:" + server.getPort()).commit();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private OkulAileRequestTask task(String path, String method, String parameter) {
        return new OkulAileRequestTask(RuntimeEnvironment.getApplication(), path, method,
                parameter == null ? null : Collections.singletonList(new BasicNameValuePair(parameter, "1")),
                new DataHandler<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        outcome[0] = "onSuccess";
                        outcome[1] = data;
                    }

                    @Override
                    public void onFailure(String message) {
                        outcome[0] = "onFailure";
                        outcome[1] = message;
                    }
                });
    }

    /**
     * Fails the test unless the callback was onSuccess, then returns the data it received, which
     * may be null.
     */
    private Object run(String path, String method, String parameter) throws Exception {
        outcome[0] = null;
        task(path, method, parameter).execute();
        UpdateCheckTest.awaitMain(() -> outcome[0] != null);
        assertEquals("onSuccess", outcome[0]);
        return outcome[1];
    }

    @Test
    public void getSendsCookieAndHeadersAndHandsOnJson() throws Exception {
        // Set on the same https URL that CookieHelpers queries, so the task copies it into the
        // request.
        CookieManager.getInstance().setCookie("https://localhost:" + server.getPort(), "session=abc");
        server.enqueue(new MockResponse().setBody("{\"name\":\"Ali\"}"));
        assertEquals("Ali", ((JSONObject) run("/students", "GET", null)).getString("name"));
        RecordedRequest request = server.takeRequest();
        // Relative paths get responseType=json appended as a query parameter.
        assertEquals("GET /students?responseType=json HTTP/1.1", request.getRequestLine());
        assertTrue(request.getHeader("Cookie").contains("session=abc"));
        assertEquals("4", request.getHeader("app-version"));
        assertEquals("android", request.getHeader("su-platform"));
    }

    @Test
    public void postAbsoluteAndDeleteBuildTheirRequests() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        run("/notes?page=2", "POST", "text");
        RecordedRequest post = server.takeRequest();
        // When a query is already present, the parameter is joined with "&"; the form pair from
        // task() becomes the body "text=1".
        assertEquals("POST /notes?page=2&responseType=json HTTP/1.1", post.getRequestLine());
        assertEquals("text=1", post.getBody().readUtf8());

        MockWebServer plain = new MockWebServer();
        plain.enqueue(new MockResponse().setBody("{}"));
        // A full URL is used as given: plain HTTP, with no responseType added.
        run(plain.url("/plain").toString(), "GET", null);
        // The timeout makes a request that never reaches this server fail the test instead of
        // blocking it.
        assertEquals("GET /plain HTTP/1.1", plain.takeRequest(5, TimeUnit.SECONDS).getRequestLine());
        plain.shutdown();

        server.enqueue(new MockResponse().setBody("{\"deleted\":true}"));
        assertTrue(((JSONObject) run("/notes/1", "DELETE", null)).getBoolean("deleted"));
        assertEquals("DELETE /notes/1?responseType=json HTTP/1.1", server.takeRequest().getRequestLine());
    }

    @Test
    public void failedStatusOrBodyGivesNull() throws Exception {
        // A 201, though a success status in HTTP, and a body that is not JSON both reach onSuccess
        // with null data.
        server.enqueue(new MockResponse().setResponseCode(201).setBody("{}"));
        assertNull(run("/a", "GET", null));
        server.enqueue(new MockResponse().setBody("<html>"));
        assertNull(run("/b", "GET", null));
        // Both requests were sent, so the nulls come from handling the responses.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void cancelledTaskReportsFailure() throws Exception {
        // Cancelled without ever being executed; the failure still arrives on the main looper,
        // with the message "onCancelled".
        task("/c", "GET", null).cancel(true);
        UpdateCheckTest.awaitMain(() -> outcome[0] != null);
        assertEquals("onFailure", outcome[0]);
        assertEquals("onCancelled", outcome[1]);
    }
}
