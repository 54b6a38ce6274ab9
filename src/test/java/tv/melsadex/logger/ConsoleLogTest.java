/*
 * Checks ConsoleLog's level filter, its tag prefix and its splitting of long messages against the
 * entries that Robolectric's ShadowLog records. Short logging calls are recorded under melsadex#
 * plus the tag, while longD records under the tag as given.
 */
package tv.melsadex.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class ConsoleLogTest {

    private static void logAllLevels(String tag) {
        ConsoleLog.v(tag, "v");
        ConsoleLog.d(tag, "d");
        ConsoleLog.i(tag, "i");
        ConsoleLog.w(tag, "w");
        ConsoleLog.e(tag, "e");
    }

    @Test
    public void levelLetsThroughItselfAndTheLevelsAbove() {
        // setLogLevel is static, so each test sets the level it needs instead of depending on
        // another test's.
        ConsoleLog.setLogLevel(ConsoleLog.LogLevel.info);
        logAllLevels("T");

        // At info, the v and d calls leave no entry, so three of the five remain, in call order.
        List<LogItem> logs = ShadowLog.getLogsForTag("melsadex#T");
        assertEquals(3, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("i", logs.get(0).msg);
        assertEquals(Log.WARN, logs.get(1).type);
        assertEquals(Log.ERROR, logs.get(2).type);
        assertEquals("e", logs.get(2).msg);
    }

    @Test
    public void noneSilencesErrorsAndNullTagIsTheBarePrefix() {
        ConsoleLog.setLogLevel(ConsoleLog.LogLevel.none);
        logAllLevels("T");
        // At none, even e with a throwable leaves no entry.
        ConsoleLog.e("T", "e", new RuntimeException());
        assertTrue(ShadowLog.getLogsForTag("melsadex#T").isEmpty());

        ConsoleLog.setLogLevel(ConsoleLog.LogLevel.verbose);
        // A null tag gives the prefix alone, melsadex#, with nothing after it.
        ConsoleLog.v(null, "bare");
        assertEquals("bare", ShadowLog.getLogsForTag("melsadex#").get(0).msg);
    }

    @Test
    public void longDWritesChunksOf2000Characters() {
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < 4500; i++) {
            // Characters 0 to 1999 are a, 2000 to 3999 are b, and 4000 to 4499 are c, so a chunk
            // split in the wrong place shows in the content.
            msg.append((char) ('a' + i / 2000));
        }
        ConsoleLog.longD("L", msg.toString());

        // longD entries carry the bare tag L, without the melsadex# prefix.
        List<LogItem> logs = ShadowLog.getLogsForTag("L");
        assertEquals(3, logs.size());
        assertEquals(msg.substring(0, 2000), logs.get(0).msg);
        assertEquals(msg.substring(2000, 4000), logs.get(1).msg);
        assertEquals(msg.substring(4000), logs.get(2).msg);
    }
}
