package tv.melsadex.network;

import java.io.IOException;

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

            @Override
            public void onResponse(Call okCall, Response response) {
                callback.onResponse(NetworkCall.this, new NetworkResponse(response));
            }
        });
    }
}
