package tv.melsadex.network;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.Request;

/**
 * A GET of its url, or a POST of a multipart form when post was called.
 */
public class NetworkRequest {
    final Request request;

    NetworkRequest(Request request) {
        this.request = request;
    }

    public static class Builder {
        private final Request.Builder builder = new Request.Builder();

        public Builder url(String url) {
            builder.url(url);
            return this;
        }

        /**
         * Each entry becomes one form field, its key and value turned to strings.
         */
        public Builder post(Map fields) {
            MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Object entry : fields.entrySet()) {
                Map.Entry field = (Map.Entry) entry;
                form.addFormDataPart(String.valueOf(field.getKey()), String.valueOf(field.getValue()));
            }
            builder.post(form.build());
            return this;
        }

        public NetworkRequest build() {
            return new NetworkRequest(builder.build());
        }
    }
}
