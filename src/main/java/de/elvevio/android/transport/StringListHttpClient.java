/*
 * Posts form requests to one base URL and returns the response body split into lines.
 * callMultiResult builds a fresh client per call on its own connection manager, sends the servlet
 * name as parameter f alongside the caller's map, and passes the server's Timestamp header to
 * GameState. Every failure there surfaces as a ConnectivityException, and the single-result
 * methods take the first line of its list. JSONDownloader uses the same connection manager
 * factory, so both get the same https and http socket setup. The timeout and charset fields are
 * per-instance state read during each call.
 */
package de.elvevio.android.transport;

import android.util.Log;

import de.elvevio.android.kickitout.game.GameState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.BasicHttpClientConnectionManager;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.io.Closer;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.Timeout;

/**
 * http client that returns a list of strings, parsed line by line
 */
public class StringListHttpClient {
	private static final String USERAGENT = "KiOCsvClient";
	private String charset = "UTF-8";
	/**
	 * Milliseconds (30 s); passed to setConnectTimeout, so it bounds connection setup only, not
	 * reading the response.
	 */
	private int connection_Timeout = 30000;
	private String baseUrl;
	
	public StringListHttpClient(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Each call returns a new single-connection manager owned by the client built on it, so no
	 * manager is shared between calls. https uses the default SSL context with default certificate
	 * and hostname checks.
	 */
	public static BasicHttpClientConnectionManager getBasicHttpClientConnectionManager() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
		final SSLContext sslContext = SSLContexts.createDefault();

		// default certificate and hostname verification
		final SSLConnectionSocketFactory sslSocketFactory =
				new SSLConnectionSocketFactory(sslContext);

		final Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
				.<ConnectionSocketFactory>create()
				.register("https", sslSocketFactory)
				.register("http", new PlainConnectionSocketFactory())
				.build();

		return new BasicHttpClientConnectionManager(socketFactoryRegistry);
	}

	/**
    * get the list of lines as string from a reader.
    * 
    * @param input
    * @return
    * @throws IOException
    */
   public static List<String> readLines(final Reader input) throws IOException {
       // Empty input gives an empty list, and a trailing newline adds no empty entry.
       final BufferedReader reader = new BufferedReader(input, 2000);
       final List<String> list = new ArrayList<String>();
       String line = reader.readLine();
       while (line != null) {
           list.add(line);
           line = reader.readLine();
       }
       return list;
   }
	
	/**
	 * SneakyThrows lets checked exceptions escape without a throws clause, so callers must expect
	 * exceptions the signature does not declare.
	 */
	@SneakyThrows
	public List<String> callMultiResult(String servletPath, Map<String, String> params) {
		List<String> result = new ArrayList<String>();
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse response = null;

    	final long start = System.currentTimeMillis();
        try {
        	httpClient = HttpClients.custom()
        		    .setConnectionManager(getBasicHttpClientConnectionManager())
        		    .setDefaultRequestConfig(RequestConfig.custom()
        		    		.setConnectTimeout(Timeout.ofMilliseconds(connection_Timeout))
        		    		.build())
        		    .setUserAgent(USERAGENT)
        		    .build();
        	
	    	List <NameValuePair> nvps = new ArrayList <NameValuePair>();
	    	// f is added first; a caller key named "f" is sent as a second value rather than
	    	// replacing it.
	    	nvps.add(new BasicNameValuePair("f", servletPath));
	    	for (String key:params.keySet()) {
	    		nvps.add(new BasicNameValuePair(key, params.get(key)));
	    	}
	        ClassicHttpRequest httpPost = ClassicRequestBuilder.post(baseUrl).setEntity(new UrlEncodedFormEntity(nvps)).build();
	        response = httpClient.execute(httpPost);
	
	        // Any status other than 200, including other 2xx codes, counts as a failure.
	        if (response.getCode() != 200) {
	        	Log.e("KiO", "resultCode: "+ response.getCode());
	        	throw new ConnectivityException("HTTP result code "+response.getCode());
	        }

			final Header timestampHeader = response.getFirstHeader("Timestamp");
			if (timestampHeader != null)
				GameState.getInstance().notifyServerTimestamp(Long.parseLong(timestampHeader.getValue()));
	        final HttpEntity entity = response.getEntity();
	        
            // A missing entity leaves the empty list, which the single-result methods turn into
            // the string "null".
            if (entity != null) {
            	result = readLines(new InputStreamReader(entity.getContent(), charset));
            } 
			response.close();
        } catch(Exception e) {
        	Log.e("KiO", "exception during query to "+baseUrl+": "+e.getLocalizedMessage(), e);
        	throw new ConnectivityException("httpclient exception: "+e.getMessage());
        } finally {
        	Closer.closeQuietly(response);
        	Closer.closeQuietly(httpClient);
        }
		// Logged only for calls that succeed, since failures throw before this point.
		Log.d("KiOTiming","call to " + servletPath + " took " + (System.currentTimeMillis() - start) + "ms");
        return result;
	}
	
	/**
	 * calls the servlet method and returns the first line of the result
	 * 
	 * @param servletPath
	 * @param params
	 * @return the first line of the result, or "null" if there was no result
	 */
	public String callSingleResult(String servletPath, Map<String, String> params) {
		List<String> result = callMultiResult(servletPath, params);
		// Returns the literal string "null", not a null reference, so callers must compare with
		// equals.
		if (result.size() == 0)
			return "null";
		return result.get(0);
	}
	
	/**
	 * calls a servlet call with custom timeout and returns a single result
	 * 
	 * @param servletPath
	 * @param params
	 * @param timeout
	 * @return the first line or "null" if there was no return result
	 */
	public String callSingleResultWithTimeout(String servletPath, Map<String, String> params, int timeout) {
		// The timeout lives in the instance field, so it is swapped in for this one call and put
		// back after it returns.
		int orig_timeout = connection_Timeout;
		connection_Timeout = timeout;
		List<String> result = callMultiResult(servletPath, params);
		connection_Timeout = orig_timeout;
		if (result.size() == 0)
			return "null";
		return result.get(0);
	}

	public String getCharset() {
		return charset;
	}

	/**
	 * Used to decode response bodies; an unknown charset name makes InputStreamReader throw inside
	 * callMultiResult, which surfaces as a ConnectivityException.
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}


}
