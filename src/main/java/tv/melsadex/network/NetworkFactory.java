package tv.melsadex.network;

/**
 * Creates the HTTP client and request builders that RemoteLog uses.
 */
public class NetworkFactory {

    public static NetworkClient createNetworkClient() {
        return new NetworkClient();
    }

    public static NetworkRequest.Builder createNetworkRequestBuilder() {
        return new NetworkRequest.Builder();
    }
}
