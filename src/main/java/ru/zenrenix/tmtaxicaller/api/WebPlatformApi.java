/*
 * Sends three kinds of HTTPS request: a GET for a service list keyed by an X-Group-Key header, a
 * POST that registers push data, and a DELETE that unregisters a device id. Each public entry
 * point fills a URL template with host and port string resources, wraps the call in an
 * ApiCaller.ApiTask subclass and executes it. The task's internalDoInBackground then calls
 * callGet, callPost or callDelete, and each gets a client from HttpUtils.getNewHttpClient(timeout)
 * and shuts that client's connection manager down afterwards. In callResultListener, the GET task
 * hands a status plus parsed JSON to ApiCaller.ResultListener. The POST and DELETE tasks hand only
 * the status to SimpleResultListener. A null result becomes NETWORK_ERROR or onError.
 */
package ru.zenrenix.tmtaxicaller.api;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class WebPlatformApi {

    /**
     * Positional indexes: %1$s is the host, %2$s the port and %3$s the device id. The service list
     * template is filled from the service_address/service_port resources, and the push templates
     * from push_address/push_port.
     */
    private static final String GET_SERVICE_LIST_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/get_group";
    private static final String REGISTER_PUSH_URI = "https://%1$s:%2$s/api/v1/device_info";
    private static final String UNREGISTER_PUSH_URI = "https://%1$s:%2$s/api/v1/device_info/%3$s";

    private static final String SERVICE_LIST_KEY = "X-Group-Key";

    /**
     * Returns as soon as the task is started; the outcome arrives only through resultListener.
     * Progress display is off and the task is not cancellable.
     */
    public static void getVirtualServiceList(Context context, String virtualServiceApiKey, int timeout, ApiCaller.ResultListener resultListener) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(SERVICE_LIST_KEY, virtualServiceApiKey);

        GetPlatformApiTask getVirtualServiceList = new GetPlatformApiTask(context, headers, resultListener, false, false, timeout);
        getVirtualServiceList.execute(String.format(GET_SERVICE_LIST_URI, context.getString(R.string.service_address), context.getString(R.string.service_port)));
    }

    /**
     * The auth token is read here, when the call is made. The X-TM-Key program key is fetched
     * later, on the background side, inside the task.
     */
    public static void registerPush(Context context, JSONObject data, int timeout, SimpleResultListener resultListener) {
        PostPlatformApiTask registerPush = new PostPlatformApiTask(
                context,
                data,
                resultListener,
                timeout,
                new SettingsProvider(context).getAuthToken()
        );
        registerPush.execute(String.format(REGISTER_PUSH_URI, context.getString(R.string.push_address), context.getString(R.string.push_port)));
    }

    /**
     * Unlike registerPush, the program key comes from the caller, and no X-Auth header is sent.
     */
    public static void unregisterPush(Context context, int timeout, String deviceId, String programKey, SimpleResultListener resultListener) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-TM-Key", programKey);

        DeletePlatformApiTask unregisterPush = new DeletePlatformApiTask(context, resultListener, headers, false, false, timeout);
        unregisterPush.execute(String.format(UNREGISTER_PUSH_URI, context.getString(R.string.push_address), context.getString(R.string.push_port), deviceId));
    }


    /**
     * X-Auth is added only when a token is given. The response body is never read; only the status
     * code is returned.
     */
    private static int callPost(String uri, JSONObject object, String authToken, String key, int timeout) throws URISyntaxException, IOException, JSONException {
        HttpPost request = new HttpPost(new URI(uri));

        request.setHeader("Accept", "application/json");
        request.setHeader("Content-type", "application/json; charset=utf-8");
        request.setHeader("X-TM-Key", key);

        if (authToken != null) {
            request.setHeader("X-Auth", authToken);
        }

        // The explicit "UTF-8" charset keeps non-ASCII text in the JSON, such as Cyrillic names,
        // byte-correct.
        StringEntity se = new StringEntity(object.toString(), "UTF-8");
        se.setContentType("application/json");

        request.setEntity(se);

        return executeForStatus(request, timeout);
    }


    /**
     * Extra headers are applied after the defaults, and setHeader replaces a same-named header, so
     * an entry such as "Accept" overrides the default. The body is parsed only on status 200. Any
     * other status returns a null data object, and a non-JSON body throws JSONException from the
     * JSONObject constructor.
     */
    public static GetResult callGet(String uri, Map<String, String> extraHeaders, int timeout) throws URISyntaxException, IOException, JSONException {
        HttpGet request = new HttpGet(new URI(uri));

        request.setHeader("Accept", "application/json");
        request.setHeader("Content-Type", "application/json; charset=utf-8");

        for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }

        HttpClient httpClient = HttpUtils.getNewHttpClient(timeout);
        try {
            HttpResponse response = httpClient.execute(request);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity httpEntity = response.getEntity();
                InputStream stream = httpEntity.getContent();

                StringBuilder sb = new StringBuilder();

                // The lines are appended without their line breaks. This does not change the
                // parsed JSON, because raw newlines are only whitespace between tokens.
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 8192);
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    reader.close();
                }

                return new GetResult(statusCode, new JSONObject(sb.toString()));
            }

            return new GetResult(statusCode, null);
        } finally {
            // Runs on return and on exceptions alike. That is why the body is read inside the try,
            // before the client's connections are released.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Follows the same header rules as callGet, but returns only the status.
     */
    public static Integer callDelete(String uri, Map<String, String> extraHeaders, int timeout) throws URISyntaxException, IOException, JSONException {
        HttpDelete request = new HttpDelete(new URI(uri));

        request.setHeader("Accept", "application/json");
        request.setHeader("Content-Type", "application/json; charset=utf-8");

        for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }

        return executeForStatus(request, timeout);
    }


    // Выполняет запрос новым клиентом и возвращает код ответа
    private static int executeForStatus(HttpRequestBase request, int timeout) throws IOException {
        // The response entity is never consumed. Shutting down the connection manager in finally
        // releases the connection anyway.
        HttpClient httpClient = HttpUtils.getNewHttpClient(timeout);
        try {
            HttpResponse response = httpClient.execute(request);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            return statusCode;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }


    /**
     * Progress display and cancellation are always off. mAuthToken and mTimeout are fields
     * inherited from ApiTask; mAuthToken is assigned after super.
     */
    private static class PostPlatformApiTask extends ApiCaller.ApiTask<Integer, SimpleResultListener> {
        private JSONObject mData;

        public PostPlatformApiTask(Context context, JSONObject data, SimpleResultListener resultListener, int timeout, String authToken) {
            super(context, resultListener, false, false, timeout);
            mAuthToken = authToken;
            mData = data;
        }

        @Override
        protected Integer internalDoInBackground(String uri) throws URISyntaxException, IOException, JSONException {
            // getLastProgramKey is called here, so the key sent is whatever is current when the
            // request runs.
            return callPost(uri, mData, mAuthToken, ServiceListProvider.instance().getLastProgramKey(), mTimeout);
        }

        @Override
        protected void callResultListener(Integer result) {
            // Only null counts as failure. Any status, including 4xx or 5xx, goes to onResult, so
            // listeners must check the code.
            if (result == null) {
                mResultListener.onError();
            } else {
                mResultListener.onResult(result);
            }
        }
    }

    /**
     * Unlike the POST task, the progress flags are passed through; unregisterPush passes false for
     * both.
     */
    private static class DeletePlatformApiTask extends ApiCaller.ApiTask<Integer, SimpleResultListener> {
        private Map<String, String> mExtraHeaders;

        public DeletePlatformApiTask(Context context, SimpleResultListener resultListener, Map<String, String> extraHeaders,
                                     Boolean isNeedProgress, boolean isCancellable, int timeout) {
            super(context, resultListener, isNeedProgress, isCancellable, timeout);
            mExtraHeaders = extraHeaders;
        }

        @Override
        protected Integer internalDoInBackground(String uri) throws Exception {
            return callDelete(uri, mExtraHeaders, mTimeout);
        }

        @Override
        protected void callResultListener(Integer result) {
            if (result == null) {
                mResultListener.onError();
            } else {
                mResultListener.onResult(result);
            }
        }
    }

    private static class GetPlatformApiTask extends ApiCaller.ApiTask<GetResult, ApiCaller.ResultListener> {
        private Map<String, String> mExtraHeaders;

        public GetPlatformApiTask(Context context, Map<String, String> extraHeaders, ApiCaller.ResultListener resultListener,
                                  Boolean needProgress, boolean isProgressCancellable, int timeout) {
            super(context, resultListener, needProgress, isProgressCancellable, timeout);

            mExtraHeaders = extraHeaders;
        }

        @Override
        protected GetResult internalDoInBackground(String uri) throws URISyntaxException, IOException, JSONException {
            return callGet(uri, mExtraHeaders, mTimeout);
        }

        @Override
        protected void callResultListener(GetResult result) {
            // The listener receives JSON only when the code is 200. A non-200 status arrives with
            // null data, and a missing result arrives as -1 with null data.
            if (result == null) {
                mResultListener.onResult(ApiConst.NETWORK_ERROR, null);
            } else {
                mResultListener.onResult(result.getCode(), result.getData());
            }
        }
    }

    /**
     * A code/body pair. The body is null unless the status was 200.
     */
    private static class GetResult {

        private int mCode;
        private JSONObject mData;

        public GetResult(int code, JSONObject data) {
            mCode = code;
            mData = data;
        }

        public int getCode() {
            return mCode;
        }

        public JSONObject getData() {
            return mData;
        }

    }

    /**
     * onError means the task produced no result. onResult carries the raw HTTP status.
     */
    public interface SimpleResultListener {
        public void onError();

        public void onResult(int code);
    }
}
