package keeper.app;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultHttpRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Sends a request over HTTPS, trusting only the certificates stored in R.raw.sslcert, the same
 * set-up ActivityLogin builds for its login requests.
 */
public class Https {

	private Context context;

	public Https(Context context) {

		this.context = context;
	}

	/**
	 * Executes the request and returns the response body, each line followed by "\n". Any failure
	 * (certificate store, connection, reading) returns "error".
	 */
	public String execute(HttpPost httpPost) {

		try {

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			HttpProtocolParams.setHttpElementCharset(params, HTTP.UTF_8);

			HttpProtocolParams.setUseExpectContinue(params, false);
			HttpConnectionParams.setConnectionTimeout(params, 38000);
			HttpConnectionParams.setSoTimeout(params, 55000);

			// Loads the previously stored SSL certificates
			final KeyStore trusted_store = KeyStore.getInstance("BKS");
			final InputStream in = context.getResources().openRawResource(R.raw.sslcert);
			try {
				trusted_store.load(in, "KEYSTORE_PASSWORD".toCharArray());
			} finally {
				in.close();
			}

			// Set up an SSLSocketFactory instance
			SSLSocketFactory socket_factory = new SSLSocketFactory(trusted_store);
			socket_factory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

			// Register new scheme to handle https communication
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("https", socket_factory, 443));

			// Set the manager that will handle connections
			ClientConnectionManager conManager = new ThreadSafeClientConnManager(params, schemeRegistry);

			DefaultHttpClient hc = new DefaultHttpClient(conManager, params);
			hc.setRoutePlanner(new DefaultHttpRoutePlanner(schemeRegistry));
			hc.getParams().setParameter("http.protocol.content-charset", HTTP.UTF_8);

			// Making HTTP Request
			HttpResponse response = hc.execute(httpPost);
			InputStream is = response.getEntity().getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			conManager.shutdown();

			return sb.toString();

		} catch (Exception e) {

			Log.e("Https", "EXCEPTION ERROR: " + e.toString());
			return "error";
		}
	}
}
