/*
 * Receives the outcome of one NetworkCall: its failure or its response.
 */
package tv.melsadex.network;

public interface NetworkCallback {

    void onFailure(NetworkCall call, Exception e);

    void onResponse(NetworkCall call, NetworkResponse response);
}
