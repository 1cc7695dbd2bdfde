/*
 * Fetches the Top500 station listing over HTTP and decodes it with the injected IStationParser. It
 * also reads the raw lines from a stream's metadata address into the debug log. Network and URL
 * failures are caught and swallowed. fetchTop500ShoutCast therefore signals failure only by
 * returning null, and readMetaDataFromURI simply returns.
 */
package com.rendador.shoutcast;

import android.util.Log;

import com.rendador.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ShoutCastManager implements IShoutCastManager{

	/**
	 * The base comes from the ShoutcastApiUrl app property or its default, with the Top500 path
	 * and query appended.
	 */
	private static String SHOUTCAST_URL = com.rendador.RendadorAppProperties.getProperties()
		.getProperty("ShoutcastApiUrl", "http://api.shoutcast.com/") + "legacy/Top500?k=YOUR_API_KEY";
	private static final Logger log = Logger.getRootLogger();
	private IStationParser parser;
	
	public ShoutCastManager(IStationParser parser) {
		this.parser = parser;
	}
	public List<Station>fetchTop500ShoutCast() {
		List<Station> stations = null;
		try {
			
			HttpClient client = new DefaultHttpClient();
			HttpGet getRequest = new HttpGet(SHOUTCAST_URL);
			// The body is always read through GZIPInputStream. A response that is not gzip makes
			// that constructor throw IOException, and the method then returns null.
			getRequest.setHeader("Accept-Encoding", "gzip,deflate,sdch");
			HttpResponse response = client.execute(getRequest);
			
			InputStream content = response.getEntity().getContent();
			// Closing content in the finally block releases the response stream even when
			// decompression or parsing throws.
			try {
				InputStream is = new GZIPInputStream(content);
				if(is !=null){
					stations = parser.convert(is);
				}
			} finally {
				content.close();
			}

		} catch (ClientProtocolException e) {
			
		} catch (IOException e) {
			
		}

		return stations;
	}
	

	
	public ShoutCastStream readStream(String uri) {
		ShoutCastStream stream = null;
		return stream;
	}

	public void readMetaDataFromURI(String url) {
		try {

			URL metaUrl = new URL(url +"/7");
			URLConnection connection = metaUrl.openConnection();
			// Icy-MetaData: 1 asks the server to send ICY metadata, and Connection: close stops
			// the socket from being kept alive after the read.
			connection.setRequestProperty("Icy-MetaData", "1");
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setRequestProperty("Connection", "close");

			BufferedReader in = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));

			String inputLine;

			
			try {
				// Each line is logged at debug level with an "=" prefix; nothing is stored or
				// returned.
				while ((inputLine = in.readLine()) != null) {
					Log.d(ShoutCastManager.class.getName(), "="+inputLine);
					
				}
			} finally {
				in.close();
			}
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}

	}
}
