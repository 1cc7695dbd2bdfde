/*
 * Fetches JSON from the Rhapsody service through one shared instance. call first builds, if
 * needed, an SSL socket factory from a PKCS12 keystore in a raw resource, then getResponse makes a
 * new MyHttpClient, whose https scheme uses that factory, and fetches the URL with a 20 second
 * timeout and 2 retries. A 200 response body is decoded as UTF-8 and parsed, and a parsed object
 * that has an "exception" field is thrown as RhapsodyException.
 */
package com.rendador.rhapsody.net;

import android.content.Context;
import android.net.Uri;

import com.rendador.RendaDorApp;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.util.Web;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RhapsodyCaller {

	private static final Logger log = Logger.getRootLogger();
	private static final RhapsodyCaller instance = new RhapsodyCaller();

	private static final int TIMEOUT = 20 * 1000;
	private static final int RETRIES = 2;
	private static final String PASS = "KEYSTORE_PASSWORD";

	private SSLSocketFactory apfact;

	private RhapsodyCaller() {
	}

	public static RhapsodyCaller getInstance() {
		return instance;
	}

	/**
	 * On any failure apfact stays null and the error is logged, so the next call runs this again.
	 */
	private void initSSL() {
		InputStream resource = null;
		try {
			Context context = RendaDorApp.getInstance();
			resource = context.getResources().openRawResource(R.raw.mixzingp12);
			final KeyStore ksKeys = KeyStore.getInstance("PKCS12");
			ksKeys.load(resource, PASS.toCharArray());
			// The keystore goes in as the key store with no trust store argument.
			apfact = new SSLSocketFactory(ksKeys, PASS, null);
		} catch (final Exception e) {
			log.error(getClass(), "initSSL: ", e);
		} finally {
			// The stream is closed whether or not loading succeeded; close errors are ignored.
			if (resource != null) {
				try {
					resource.close();
				} catch (final IOException e) {
				}
			}
		}

	}

	private byte[] getResponse(String url, String[][] headers) {
		// A new client, each with its own single-connection manager, is made for every request.
		MyHttpClient httpClient = new MyHttpClient();
		Web.Response resp = Web.getWebContent(Uri.parse(url), httpClient, headers, TIMEOUT, RETRIES);
		// Any status other than 200 returns null, so callers see a failed fetch and an error
		// status the same way.
		return resp.status == 200 ? resp.content : null;
	}

	private String call(String url, String[][] headers) {
		String jsonObj = null;
		// Must run before getResponse, since MyHttpClient reads apfact when it builds its
		// connection manager.
		if (apfact == null)
			initSSL();
		byte[] ret = getResponse(url, headers);
		// An empty body is treated like no response and gives null.
		if (ret != null && ret.length != 0) {

			try {
				jsonObj = new String(ret, "UTF-8");
			} catch (Exception e) {
				log.error(getClass(), e);
			}
		}
		return jsonObj;
	}

	public JSONObject getJSONObject(String url) throws RhapsodyException {
		return getJSONObject(url, null);
	}

	public JSONObject getJSONObject(String url, String[][] headers) throws RhapsodyException {
		JSONObject jo = null;
		String ret = call(url, headers);
		// Text that does not parse is logged and gives null rather than an exception.
		if (ret != null) {
			try {
				jo = new JSONObject(ret);
			} catch (Exception e) {
				log.error(getClass(), "getJSONObject: " + ret + ":");
				log.error(getClass(), e);
			}
			if (jo != null) {
				String ex = jo.optString("exception", null);
				if (ex != null)
					throw new RhapsodyException(ex, jo);
			}
		}
		return jo;
	}

	public JSONArray getJSONArray(String url) throws RhapsodyException {
		JSONArray ja = null;
		String ret = call(url, null);
		if (ret != null) {
			try {
				// If the text is not an array it is parsed as an object only to look for
				// "exception"; any other object or invalid text gives null.
				ja = new JSONArray(ret);
			} catch (Exception e) {
				// not an array: the server may have sent an error object instead
				try {
					JSONObject jo = new JSONObject(ret);
					String ex = jo.optString("exception", null);
					if (ex != null)
						throw new RhapsodyException(ex, jo);
				} catch (JSONException je) {
				}
			}
		}
		return ja;
	}

	/**
	 * Non-static inner class, so it reads apfact from the enclosing instance; http uses port 80
	 * and https port 443.
	 */
	public class MyHttpClient extends DefaultHttpClient {

		@Override
		protected ClientConnectionManager createClientConnectionManager() {

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			registry.register(new Scheme("https", apfact, 443));
			return new SingleClientConnManager(getParams(), registry);
		}

	}

	public class RhapsodyException extends Exception {
		String message;
		String localizedMessage;

		/**
		 * message and localizedMessage stay null when those keys are absent; the exception text
		 * becomes the Throwable message.
		 */
		public RhapsodyException(String exception, JSONObject json) {
			super(exception);
			message = json.optString("message", null);
			localizedMessage = json.optString("localizedMessage", null);
		}

	}

}
