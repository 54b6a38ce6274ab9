package tv.melsadex.network;

import java.io.IOException;
import java.io.UncheckedIOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetworkResponse {
    private final Response response;

    NetworkResponse(Response response) {
        this.response = response;
    }

    public boolean isSuccessful() {
        return response.isSuccessful();
    }

    public Body body() {
        return new Body(response.body());
    }

    /**
     * The response's content. RemoteLog reads it outside any IOException catch, so a read error
     * comes as an unchecked exception.
     */
    public static class Body {
        private final ResponseBody body;

        Body(ResponseBody body) {
            this.body = body;
        }

        public String string() {
            try {
                return body.string();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public void close() {
            body.close();
        }
    }
}
