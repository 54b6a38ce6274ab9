/*
 * Drives RemoteLog against a MockWebServer that answers both the settings request and the
 * collector posts, and reads each post back as form fields. Each test sets the settings JSON, and
 * optionally a status code, a socket policy or a gate that holds the answer. It then creates a
 * RemoteLog for module m, waits for the settings call, sends something and checks what reaches
 * /collect. Where nothing should be sent, the test asserts that the server saw only the settings
 * request. After each test the static instance is cleared, so getInstance starts fresh.
 */
package tv.melsadex.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.melsadex.network.Calls;

@RunWith(RobolectricTestRunner.class)
public class RemoteLogTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Body of the next /settings answer; volatile because the server's dispatcher thread reads it.
     */
    private volatile String settings;
    private volatile int settingsCode = 200;
    /**
     * KEEP_OPEN sends the answer normally; a test can swap in a policy that breaks the body.
     */
    private volatile SocketPolicy settingsPolicy = SocketPolicy.KEEP_OPEN;
    /**
     * A latch of zero lets /settings answer at once; a latch of one holds the answer until the
     * test counts it down.
     */
    private volatile CountDownLatch settingsGate = new CountDownLatch(0);

    /** Answers /settings with the settings field once settingsGate opens, and any payload with 200. */
    @Before
    public void start() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Any other path is a payload post and gets an empty 200.
                if (!request.getPath().equals("/settings")) {
                    return new MockResponse();
                }
                // This blocks the server thread, not the test, so the RemoteLog's settings call
                // stays in flight.
                settingsGate.await();
                return new MockResponse().setResponseCode(settingsCode).setBody(settings)
                        .setSocketPolicy(settingsPolicy);
            }
        });
        server.start();
    }

    @After
    public void stop() throws Exception {
        // Setting the static field to null makes the next test's getInstance build a new instance
        // against that test's server port.
        Field instance = RemoteLog.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server.shutdown();
    }

    private String settings(double amount, boolean errors, String rest) {
        // For example, settings(1, false, "") gives {"amount": 1.0, "collector":
        // "<server>/collect", "errors": false}; amount is a double, so 1 prints as 1.0.
        return "{\"amount\": " + amount + ", \"collector\": \"" + server.url("/collect")
                + "\", \"errors\": " + errors + rest + "}";
    }

    private String settings(double amount, boolean errors) {
        // Module off is disabled, which is not the module m that loaded uses.
        return settings(amount, errors, ", \"disabledModulesAndroid\": [\"off\"], \"apps\": [\"some.app\"]");
    }

    /** A RemoteLog for module "m" whose settings have been loaded from the server. */
    private RemoteLog loaded(String settings) throws Exception {
        this.settings = settings;
        // The constructor starts the settings call. awaitDone waits for its callback, and
        // takeRequest removes the settings request so that nextPayload sees only posts.
        RemoteLog log = new RemoteLog(context, server.url("/settings").toString(), "m");
        Calls.awaitDone();
        server.takeRequest();
        return log;
    }

    /** The form fields of the next payload that reaches the collector. */
    private Map<String, String> nextPayload() throws Exception {
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("no payload reached the collector", request);
        assertEquals("POST /collect HTTP/1.1", request.getRequestLine());
        Map<String, String> fields = new HashMap<>();
        // Captures each part's name, skips its header lines up to the blank line, and takes the
        // value lazily up to the next CRLF followed by a boundary dash.
        Matcher field = Pattern.compile("name=\"([^\"]*)\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--")
                .matcher(request.getBody().readUtf8());
        while (field.find()) {
            fields.put(field.group(1), field.group(2));
        }
        return fields;
    }

    private void assertOnlySettingsRequested() throws Exception {
        Calls.awaitDone();
        // One request means the settings GET was made and no payload was posted.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void getInstanceFetchesSettingsAndEnablesRemoteLogging() throws Exception {
        settings = settings(1, false);
        RemoteLog log = RemoteLog.getInstance(context, server.url("/settings").toString());
        // After the call with a URL, the no-argument getInstance returns the same instance.
        assertEquals(log, RemoteLog.getInstance());
        assertEquals("GET /settings HTTP/1.1", server.takeRequest().getRequestLine());
        // Waits for the settings callback, so the settings are in place before sendEvent.
        Calls.awaitDone();

        log.sendEvent(RemoteLog.EVENT_INIT);
        assertEquals(RemoteLog.EVENT_INIT, nextPayload().get("event"));
    }

    @Test
    public void sendEventPostsOsEventAndPairs() throws Exception {
        RemoteLog log = loaded(settings(1, false));
        // The pairs become fields; the 7 arrives as the string 7.
        log.sendEvent(RemoteLog.EVENT_SHOW, RemoteLog.EVENT_KEY_TYPE, "banner", RemoteLog.EVENT_KEY_PID, 7);

        Map<String, String> expected = new HashMap<>();
        expected.put("os", "Android");
        expected.put("event", "show");
        expected.put("type", "banner");
        expected.put("pid", "7");
        assertEquals(expected, nextPayload());
    }

    // ConsoleLog.e forwards to the instance that getInstance made.
    @Test
    public void consoleErrorsAreSentWhenSettingsEnableErrors() throws Exception {
        settings = settings(1, true);
        RemoteLog.getInstance(context, server.url("/settings").toString());
        server.takeRequest();
        Calls.awaitDone();

        ConsoleLog.e("T", "failed", new IllegalStateException("boom"));
        // This is the line of the ConsoleLog.e call just above; the payload is expected to carry
        // it as line.
        int line = new Throwable().getStackTrace()[0].getLineNumber() - 1;
        Map<String, String> payload = nextPayload();
        assertEquals("error", payload.get("event"));
        assertEquals("T", payload.get("tag"));
        assertEquals("failed", payload.get("message"));
        assertEquals("boom", payload.get("exception"));
        assertEquals("e", payload.get("method"));
        assertEquals(String.valueOf(line), payload.get("line"));

        ConsoleLog.e("T", "plain");
        payload = nextPayload();
        assertEquals("plain", payload.get("message"));
        // Without a throwable the payload carries no exception field.
        assertNull(payload.get("exception"));

        RemoteLog.getInstance().sendError(RemoteLog.EVENT_KEY_DESCRIPTION, "direct");
        // EVENT_KEY_DESCRIPTION arrives as the field desc.
        assertEquals("direct", nextPayload().get("desc"));
    }

    @Test
    public void interceptorFieldsGoIntoEveryPayload() throws Exception {
        RemoteLog log = loaded(settings(1, true));
        log.setInterceptor(new LogSettingsInterceptor() {
            @Override
            public void interceptPostRequest(MultipartForm form) {
                form.map.put("appVersion", "2.1");
            }
        });
        log.sendEvent(RemoteLog.EVENT_LOAD);
        assertEquals("2.1", nextPayload().get("appVersion"));
        // The interceptor's field is expected on error payloads as well as events.
        log.sendError("k", "v");
        assertEquals("2.1", nextPayload().get("appVersion"));
    }

    @Test
    public void pairsMakeNullEmptyDropATrailingKeyAndOverwriteInterceptorFields() throws Exception {
        RemoteLog log = loaded(settings(1, false));
        log.setInterceptor(new LogSettingsInterceptor() {
            @Override
            public void interceptPostRequest(MultipartForm form) {
                form.map.put("state", "fromInterceptor");
            }
        });
        // state from the pair replaces the interceptor's value, null becomes an empty string, and
        // the unpaired trailing is dropped. That leaves os, event, state and empty: four fields.
        log.sendEvent("e", "state", "fromPair", "empty", null, "trailing");

        Map<String, String> payload = nextPayload();
        assertEquals("fromPair", payload.get("state"));
        assertEquals("", payload.get("empty"));
        assertEquals(4, payload.size());
    }

    @Test
    public void emptyEventAndErrorsWithoutSettingsFlagSendNothing() throws Exception {
        RemoteLog log = loaded(settings(1, false));
        // An empty or null event sends nothing, and with errors false sendError sends nothing
        // either.
        log.sendEvent("");
        log.sendEvent(null);
        log.sendError("k", "v");
        assertOnlySettingsRequested();
    }

    @Test
    public void nonSuccessSettingsLeaveRemoteLoggingOff() throws Exception {
        // The body is valid settings with errors true, but the 500 status still leaves logging
        // off.
        settingsCode = 500;
        loaded(settings(1, true)).sendEvent("e");
        assertOnlySettingsRequested();
    }

    // A read error must not end the HTTP thread, which on Android ends the app.
    @Test
    public void settingsCutOffMidBodyLeaveRemoteLoggingOffAndTheThreadAlive() throws Exception {
        final AtomicReference<Throwable> uncaught = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Records any exception that escapes any thread, including OkHttp's dispatcher threads.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.set(e));
        try {
            // The server cuts the connection mid-body, so reading the settings body fails.
            settingsPolicy = SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY;
            loaded(settings(1, true)).sendEvent("e");
            assertOnlySettingsRequested();
            // Gives a failing dispatcher thread time to reach the handler before the previous
            // handler comes back.
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertNull(uncaught.get());
    }

    @Test
    public void settingsWithoutAnArrayTurnRemoteLoggingOff() throws Exception {
        // The apps array is absent here, and the test expects no payload even with amount 1 and
        // errors true.
        loaded(settings(1, true, ", \"disabledModulesAndroid\": []")).sendEvent("e");
        assertOnlySettingsRequested();
    }

    @Test
    public void disabledModuleGetsRateZero() throws Exception {
        // m is in the disabled list, so even amount 1 sends nothing.
        String settings = settings(1, true, ", \"disabledModulesAndroid\": [\"x\", \"m\"], \"apps\": []");
        loaded(settings).sendEvent("e");
        assertOnlySettingsRequested();
    }

    // setContext's package name, when listed in apps, raises the rate from 0 to 1.
    @Test
    public void listedAppGetsRateOne() throws Exception {
        // Holds the settings answer until setContext has run.
        settingsGate = new CountDownLatch(1);
        settings = settings(0, false, ", \"disabledModulesAndroid\": [], \"apps\": [\"" + context.getPackageName() + "\"]");
        // Built with a null context, so the package name only comes from setContext.
        RemoteLog log = new RemoteLog(null, server.url("/settings").toString(), "m");
        log.setContext(context);
        settingsGate.countDown();
        server.takeRequest();
        Calls.awaitDone();

        log.sendEvent("listed");
        assertEquals("listed", nextPayload().get("event"));
    }
}
