package tv.melsadex.network;

import java.io.IOException;
import java.io.UncheckedIOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class NetworkCall {
    private final Call call;

    NetworkCall(Call call) {
        this.call = call;
    }

    /**
     * Returns at once; the callback runs later on an OkHttp dispatcher thread.
     */
    public void enqueue(final NetworkCallback callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call okCall, IOException e) {
                callback.onFailure(NetworkCall.this, e);
            }

            // A read error from Body.string() goes back to OkHttp as the IOException it was, which
            // OkHttp logs; unchecked, it would end the dispatcher thread and, on Android, the app.
            @Override
            public void onResponse(Call okCall, Response response) throws IOException {
                try {
                    callback.onResponse(NetworkCall.this, new NetworkResponse(response));
                } catch (UncheckedIOException e) {
                    throw e.getCause();
                }
            }
        });
    }
}
