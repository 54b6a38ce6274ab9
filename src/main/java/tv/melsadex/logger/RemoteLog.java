/*
 * Posts events and errors as flat string maps to a collector URL taken from a remote settings
 * document. getInstance(context, url) creates the shared instance, and its constructor fetches the
 * settings asynchronously. Until that response parses, enabled is false, so sendEvent and
 * sendError drop everything. Each accepted send must pass a random sampling check; buildParams
 * then merges interceptor fields, fixed os and event fields and caller key/value pairs, and
 * sendPayload posts the result. The settings set the sample rate, the collector and whether errors
 * are sent, and override the rate for a disabled module name or a listed package name.
 */
package tv.melsadex.logger;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.melsadex.network.NetworkCall;
import tv.melsadex.network.NetworkCallback;
import tv.melsadex.network.NetworkClient;
import tv.melsadex.network.NetworkFactory;
import tv.melsadex.network.NetworkRequest;
import tv.melsadex.network.NetworkResponse;

public class RemoteLog {
    // predefined events
    public static final String EVENT_UNSUPPORTED = "unsupported";
    public static final String EVENT_INIT = "init";
    public static final String EVENT_LOAD = "load";
    public static final String EVENT_REQUEST_SLOT = "requestSlot";
    public static final String EVENT_REQUEST_AD = "requestAd";
    public static final String EVENT_SLOT_REACHED = "slotReached";
    public static final String EVENT_AD_REQUEST_RESULT = "adRequestResult";
    public static final String EVENT_SHOW = "show";
    public static final String EVENT_HIDE = "hide";
    public static final String EVENT_FULLSCREEN = "fullscreen";
    public static final String EVENT_BROWSER = "browser";
    public static final String EVENT_ERROR = "error";

    // predefined keys
    public static final String EVENT_KEY_PID = "pid";
    public static final String EVENT_KEY_TYPE = "type";
    public static final String EVENT_KEY_CONTAINER = "container";
    public static final String EVENT_KEY_INSTANCE = "instanceId";
    /**
     * Same string as EVENT_KEY_METHOD, as EVENT_KEY_ERROR_MESSAGE is with EVENT_KEY_MESSAGE, so
     * either constant writes the same payload field.
     */
    public static final String EVENT_KEY_ERROR_METHOD = "method";
    public static final String EVENT_KEY_ERROR_MESSAGE = "message";
    public static final String EVENT_KEY_SLOT_RESULT = "found";
    public static final String EVENT_KEY_STATE = "state";
    public static final String EVENT_KEY_SUCCESS = "success";
    public static final String EVENT_KEY_MEDIAFILE = "mediafile";
    public static final String EVENT_KEY_PLAYBACK_TIME = "playbackTime";
    public static final String EVENT_KEY_STATE_CLOSE =  "close";
    public static final String EVENT_KEY_STATE_OPEN =  "open";

    // error format
    public static final String EVENT_KEY_ERROR = "error";
    public static final String EVENT_KEY_DESCRIPTION = "desc";
    public static final String EVENT_KEY_TAG = "tag";
    public static final String EVENT_KEY_MESSAGE = "message";
    public static final String EVENT_KEY_METHOD = "method";
    public static final String EVENT_KEY_LINE = "line";
    public static final String EVENT_KEY_EXCEPTION = "exception";

    private static RemoteLog instance = null;

    private NetworkClient client;
    private String collectorUrl;
    private String settingsUrl;
    private String moduleName;
    // Set on the network thread; enabled is written after collectorUrl and errorsEnabled, so a
    // caller that reads it true sees those too.
    private volatile double sampleRate;
    private volatile boolean enabled;
    private String packageName;
    private boolean errorsEnabled;
    private LogSettingsInterceptor interceptor;

    public RemoteLog(Context context, @NonNull String providedSettingsUrl, @NonNull String providedModuleName) {
        enabled = false;
        errorsEnabled = false;
        collectorUrl = "";
        sampleRate = 0;
        // Without a context, packageName stays null and the apps list is never checked.
        if (context != null) {
            this.packageName = context.getPackageName();
        }
        settingsUrl = providedSettingsUrl;
        moduleName = providedModuleName;

        client = NetworkFactory.createNetworkClient();

        // Starts an asynchronous fetch, so sends made right after construction are dropped.
        loadSettings();
    }

    /**
     * The module name is always "default" here. On later calls, only packageName and settingsUrl
     * are overwritten; settings are loaded only from the constructor, so the new URL is not
     * fetched.
     */
    public static RemoteLog getInstance(Context context, String providedSettingsUrl) {
        if (instance == null) {
            instance = new RemoteLog(context, providedSettingsUrl, "default");
        } else {
            if (context != null) {
                instance.packageName = context.getPackageName();
            }
            instance.settingsUrl = providedSettingsUrl;
        }

        return instance;
    }

    @Nullable
    public static RemoteLog getInstance() {
        return instance;
    }

    public void setInterceptor(LogSettingsInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public void sendEvent(String event, Object... params) {
        if (enabled == false || TextUtils.isEmpty(event)) {
            return;
        }

        if (isSampled() == false) {
            return;
        }


        Map map = buildParams(event, params);
        sendPayload(map);
    }

    /**
     * params alternate key, value; the event name is always "error". Errors also need the "errors"
     * setting to be true.
     */
    public void sendError(Object... params) {
        if (enabled == false || errorsEnabled == false) {
            return;
        }

        if (isSampled() == false) {
            return;
        }


        Map map = buildParams(RemoteLog.EVENT_ERROR, params);
        sendPayload(map);
    }

    private void loadSettings() {
        if (settingsUrl == null) {
            return;
        }

        NetworkRequest.Builder builder = NetworkFactory.createNetworkRequestBuilder();

        if (builder == null) {
            return;
        }

        NetworkRequest request = builder.url(settingsUrl).build();

        // Both callbacks write shared fields from the network thread; enabled is assigned last,
        // which the volatile ordering relies on.
        client.newCall(request).enqueue(new NetworkCallback() {
            @Override
            public void onFailure(NetworkCall call, Exception e) {
                enabled = false;
                ConsoleLog.d("RemoteLog", "Could not load sumologic settings: " + e);
            }

            @Override
            public void onResponse(NetworkCall call, NetworkResponse response) {
                // A failed status keeps the current state, so a fresh instance stays disabled.
                if (!response.isSuccessful()) {
                    response.body().close();
                    return;
                }

                String responseContent = response.body().string();
                if (TextUtils.isEmpty(responseContent)) return;

                try {
                    JSONObject settings = new JSONObject(responseContent);
                    // A missing amount, collector or errors key throws before enabled is set,
                    // leaving sending off.
                    sampleRate = settings.getDouble("amount");
                    collectorUrl = settings.getString("collector");
                    errorsEnabled = settings.getBoolean("errors");
                    // Enabled before the list checks, so a missing disabledModulesAndroid or apps
                    // array still ends in the catch, which turns it back off.
                    enabled = true;

                    // check disabledModulesAndroid
                    JSONArray disabledModules = settings.getJSONArray("disabledModulesAndroid");
                    for (int i = 0, count = disabledModules.length(); i < count; i++) {
                        String disabledModule = disabledModules.getString(i);
                        // A disabled module returns before the apps check, so it wins even when
                        // the package is listed.
                        if (disabledModule.equals(moduleName)) {
                            sampleRate = 0.f;
                            return;
                        }
                    }

                    // check apps
                    JSONArray apps = settings.getJSONArray("apps");
                    if (packageName != null) {
                        for (int i = 0, count = apps.length(); i < count; i++) {
                            if (packageName.equals(apps.getString(i))) {
                                // A listed package sends every event and error regardless of
                                // amount.
                                sampleRate = 1.f;
                                return;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    enabled = false;
                    ConsoleLog.d("RemoteLog", "Could not parse sumologic settings: " + e);
                }
            }
        });
    }

    private boolean isSampled() {
        Random rand = new Random();
        // With sampleRate 0, only an exact 0.0 draw passes.
        return rand.nextDouble() <= sampleRate;
    }

    /**
     * Later puts overwrite earlier ones: interceptor fields first, then os and event, then caller
     * pairs. ("tag", "T", "message", null, "line") gives tag=T and message="", and the unpaired
     * trailing "line" is dropped.
     */
    private Map buildParams(String event, Object... params) {
        Map map = new HashMap();
        if (interceptor != null) {
            MultipartForm form = new MultipartForm();
            interceptor.interceptPostRequest(form);
            if (form.map.size() > 0) {
                map.putAll(form.map);
            }
        }
        map.put("os", "Android");
        map.put("event", event);
        String key = null;
        for (Object obj : params) {
            // Null keys and values become empty strings instead of being skipped, so the pairing
            // stays aligned.
            if (obj == null) obj = "";
            if (key == null) {
                key = String.valueOf(obj);
            } else {
                map.put(key, String.valueOf(obj));
                key = null;
            }
        }

        return map;
    }

    private void sendPayload(Map params) {
        NetworkRequest.Builder builder = NetworkFactory.createNetworkRequestBuilder();
        if (builder == null) {
            return;
        }

        // collectorUrl is read at send time; sends happen only after enabled is true, which
        // follows its assignment.
        NetworkRequest request = builder
                .url(collectorUrl)
                .post(params)
                .build();
        client.newCall(request).enqueue(new NetworkCallback() {
            @Override
            public void onFailure(NetworkCall call, Exception e) {
                // ConsoleLog.d never calls RemoteLog, so a failed send does not start another
                // send.
                ConsoleLog.d("RemoteLog", "Fail sending sumologic request: " + e);
            }

            @Override
            public void onResponse(NetworkCall call, NetworkResponse response) {
                // The body is closed so the response is released; its content is not used.
                response.body().close();
            }

        });
    }

    public void setContext(Context context) {
        // packageName is read only while settings are parsed, so a change after that does not
        // alter sampleRate.
        this.packageName = context.getPackageName();
    }
}
