package tv.melsadex.network;

/**
 * Test helper: waits until every HTTP call that the library enqueued has run its callback.
 */
public class Calls {

    public static void awaitDone() throws InterruptedException {
        while (NetworkClient.HTTP.dispatcher().runningCallsCount() > 0) {
            Thread.sleep(10);
        }
    }
}
