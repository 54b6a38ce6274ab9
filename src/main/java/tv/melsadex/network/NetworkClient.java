package tv.melsadex.network;

import okhttp3.OkHttpClient;

public class NetworkClient {
    /**
     * One OkHttp client for the process, so that every NetworkClient shares its connections and
     * dispatcher threads.
     */
    static final OkHttpClient HTTP = new OkHttpClient();

    public NetworkCall newCall(NetworkRequest request) {
        return new NetworkCall(HTTP.newCall(request.request));
    }
}
