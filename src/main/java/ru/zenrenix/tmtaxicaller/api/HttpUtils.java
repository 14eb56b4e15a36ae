/*
 * Sends GET and POST requests and returns the response body parsed as a JSON object. callGet and
 * callPost add the JSON headers and the optional auth and program-key headers, while
 * callExternalGet sends a bare GET. Every call goes through execute, which builds a new client
 * from getNewHttpClient for that single request and shuts its connection manager down afterwards.
 * A status other than 200 gives null rather than an exception, so callers must check for null.
 */
package ru.zenrenix.tmtaxicaller.api;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP-запросы к сервису: заголовки авторизации и ключа программы, ответ в виде JSON.
 */
public class HttpUtils {

	/**
	 * Custom header names sent with service requests; a header whose value is null is left out of
	 * the request.
	 */
	private static final String AUTH_HEADER = "X-Auth";
	private static final String PROGRAM_KEY_HEADER = "X-TM-Key";
	private static final String APP_ID_HEADER = "X-App-Id";

	/**
	 * timeout is in milliseconds and is used as both the connect and the socket timeout; 0 means
	 * no limit. A malformed uri throws URISyntaxException before anything is sent.
	 */
	public static JSONObject callGet(String uri, String authToken, String programKey, String appId, int timeout)
			throws URISyntaxException, IOException, JSONException {
		HttpGet request = new HttpGet(new URI(uri));
		setHeaders(request, authToken, programKey);
		// The app id header is sent only on GET requests, and only when appId is not null.
		if (appId != null)
			request.setHeader(APP_ID_HEADER, appId);
		return execute(request, timeout);
	}

	public static JSONObject callPost(String uri, String authToken, JSONObject data, String programKey)
			throws URISyntaxException, IOException, JSONException {
		HttpPost request = new HttpPost(new URI(uri));
		setHeaders(request, authToken, programKey);
		// The body is the JSON text encoded as UTF-8, so non-ASCII values such as Cyrillic
		// addresses keep their bytes.
		StringEntity entity = new StringEntity(data.toString(), "UTF-8");
		entity.setContentType("application/json");
		request.setEntity(entity);
		// POST requests always run with timeout 0, so they can wait without limit.
		return execute(request, 0);
	}

	// запрос к внешнему сервису, без заголовков сервиса такси
	public static JSONObject callExternalGet(String uri) throws URISyntaxException, IOException, JSONException {
		// No Accept, auth or key headers are added, but the response still has to be a JSON object
		// or a JSONException is thrown.
		return execute(new HttpGet(new URI(uri)), 0);
	}

	/**
	 * Клиент с таймаутом в миллисекундах (0 - без ограничения). Сервис работает с собственным
	 * сертификатом, поэтому сертификат сервера принимается без проверки.
	 */
	public static HttpClient getNewHttpClient(int timeout) {
		final SSLSocketFactory sslSocketFactory;
		try {
			sslSocketFactory = SSLContexts.custom().loadTrustMaterial(null, new TrustStrategy() {
				@Override
				public boolean isTrusted(X509Certificate[] chain, String authType) {
					return true;
				}
			}).build().getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		// своя фабрика защищённых соединений: SSLConnectionSocketFactory не загружается рядом со
		// старыми классами org.apache.http платформы
		LayeredConnectionSocketFactory https = new LayeredConnectionSocketFactory() {
			@Override
			public Socket createSocket(HttpContext context) throws IOException {
				return sslSocketFactory.createSocket();
			}

			@Override
			public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
										InetSocketAddress localAddress, HttpContext context) throws IOException {
				// The client may pass a socket it has already created; a new one is made only when
				// it passes null.
				Socket result = socket != null ? socket : createSocket(context);
				if (localAddress != null)
					result.bind(localAddress);
				result.connect(remoteAddress, connectTimeout);
				return result;
			}

			@Override
			public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
				// Wraps an existing plain socket in TLS for the target host and port; true closes
				// the underlying socket together with the TLS one.
				return sslSocketFactory.createSocket(socket, target, port, true);
			}
		};
		// Maps URI schemes to socket factories, so http uses plain sockets and https uses the
		// factory defined above.
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", https)
				.build();
		// The same value limits both establishing the connection and waiting for data on it.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build();
		// BasicHttpClientConnectionManager holds a single connection, which is enough because each
		// client serves only one request.
		return HttpClients.custom()
				.setConnectionManager(new BasicHttpClientConnectionManager(registry))
				.setDefaultRequestConfig(config)
				.build();
	}

	private static void setHeaders(HttpRequestBase request, String authToken, String programKey) {
		// The Content-Type header is set on every request, GET included, even though a GET has no
		// body.
		request.setHeader("Accept", "application/json");
		request.setHeader("Content-Type", "application/json; charset=utf-8");
		if (authToken != null)
			request.setHeader(AUTH_HEADER, authToken);
		if (programKey != null)
			request.setHeader(PROGRAM_KEY_HEADER, programKey);
	}

	// ответ не 200 - null, как и ошибка сети
	private static JSONObject execute(HttpRequestBase request, int timeout) throws IOException, JSONException {
		// A new client per request means no connection is reused between calls.
		HttpClient client = getNewHttpClient(timeout);
		try {
			HttpResponse response = client.execute(request);
			// Any status other than 200, including other 2xx codes, gives null, and the body is
			// not read.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return null;
			// A body that is not a JSON object, an empty one included, throws JSONException to the
			// caller.
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} finally {
			// Runs on success, on null and on exceptions alike, releasing the connection of this
			// one-off client.
			client.getConnectionManager().shutdown();
		}
	}
}
