/*
 * Runs the logger as an app would inside Robolectric. It loads remote settings from the
 * settings.url property and adds an appVersion field to payloads through an interceptor. It then
 * writes console lines at each level and sends two events. The two Calls.awaitDone waits split
 * this into phases: the settings call finishes before anything is logged, and the posts finish
 * before the host stops.
 */
package tv.melsadex.example;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.logger.LogSettingsInterceptor;
import tv.melsadex.logger.MultipartForm;
import tv.melsadex.logger.RemoteLog;
import tv.melsadex.network.Calls;

/**
 * The library as an app calls it, with Robolectric as the app's host. Start stubs/LogServer.java
 * first, then: mvn test -Dtest=LoggerExample [-Dsettings.url=http://127.0.0.1:8765/settings]
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerExample {

    @Test
    public void run() throws Exception {
        // Robolectric keeps android.util.Log entries in memory; sending its stream to System.out
        // makes the console lines visible during the run.
        ShadowLog.stream = System.out;
        ConsoleLog.setLogLevel(ConsoleLog.LogLevel.debug);

        Context context = RuntimeEnvironment.getApplication();
        String settingsUrl = System.getProperty("settings.url", "http://127.0.0.1:8765/settings");
        // The settings.url property can point the run at another settings host.
        RemoteLog remoteLog = RemoteLog.getInstance(context, settingsUrl);
        remoteLog.setInterceptor(new LogSettingsInterceptor() {
            @Override
            public void interceptPostRequest(MultipartForm form) {
                form.map.put("appVersion", "1.0");
            }
        });
        Calls.awaitDone(); // the settings load in the background

        ConsoleLog.v("Example", "verbose: left out at level debug");
        ConsoleLog.d("Example", "debug");
        ConsoleLog.i("Example", "info");
        ConsoleLog.w("Example", "warning");
        // The string is 4500 characters of x, so longD splits it into pieces of 2000, 2000 and 500
        // characters, as ConsoleLogTest checks.
        ConsoleLog.longD("Example", new String(new char[4500]).replace('\0', 'x'));
        ConsoleLog.e("Example", "error without a throwable");
        ConsoleLog.e("Example", "error with a throwable", new IllegalStateException("example failure"));

        remoteLog.sendEvent(RemoteLog.EVENT_INIT, RemoteLog.EVENT_KEY_TYPE, "example");
        // After the event name come key, value pairs; here there are two pairs: container with
        // main, and playback time with 12.5.
        remoteLog.sendEvent(RemoteLog.EVENT_SHOW, RemoteLog.EVENT_KEY_CONTAINER, "main",
                RemoteLog.EVENT_KEY_PLAYBACK_TIME, 12.5);
        Calls.awaitDone(); // the payloads reach the collector before the host stops
    }
}
