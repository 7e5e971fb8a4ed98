/*
 * Sends one HTTP request and parses the whole response body as a JSON array. The client is built
 * on StringListHttpClient's connection manager, the body is read line by line into a string, and
 * the client is closed before parsing. A connection, read or parse failure ends in a null return
 * rather than an exception.
 */
package de.elvevio.android.transport;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;
import org.apache.hc.core5.io.Closer;
import org.json.JSONArray;
import org.json.JSONException;

public class JSONDownloader {

    private static final String LOG_TAG = "JSONDownloader";

    /**
     * method is matched case-sensitively against "POST" and "GET": POST sends the params
     * form-encoded in the body, GET appends them to the URL query. Any other method leaves the
     * stream null, so reading fails, the result becomes empty and the method returns null.
     */
    public JSONArray makeHttpRequest(String url,String method,List<NameValuePair> params) {
        InputStream inputStream;
        CloseableHttpClient httpClient = null;
        // Making HTTP request
        try {
            httpClient = HttpClients.custom()
            	    .setConnectionManager(StringListHttpClient.getBasicHttpClientConnectionManager())
            	    .build();

            HttpEntity httpEntity;
            // check for request method
            if("POST".equals(method)){
                // request method is POST
                httpEntity = httpClient.execute(ClassicRequestBuilder.post(url)
                        .setEntity(new UrlEncodedFormEntity(params)).build()).getEntity();
                inputStream = httpEntity.getContent();

            }else if("GET".equals(method)){
                // request method is GET

            	ClassicHttpRequest httpGet = ClassicRequestBuilder.get(url)
            	        .addParameters(params.toArray(new NameValuePair[0])).build();

            	Log.i(LOG_TAG,"json request url: "+url);

                httpEntity = httpClient.execute(httpGet).getEntity();
                inputStream = httpEntity.getContent();

            } else {
            	inputStream = null;
            }

        } catch (Exception e) {
			Log.w(LOG_TAG,"connection error",e);
			// Closing here matters because the finally block below is not reached on this early
			// return.
			Closer.closeQuietly(httpClient);
			return null;
        }

        String result;
        try {

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so a newline is put back after each line.
                sb.append(line + "\n");
            }
            inputStream.close();

            result = sb.toString();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error converting result " + e.toString());
            // An empty string is not a valid JSON array, so a read failure also ends in null at
            // the parse step.
            result = "";
        } finally {
            Closer.closeQuietly(httpClient);
        }

        JSONArray jArray = null;

        // try parse the string to a JSON object
        try {
            jArray = new JSONArray(result);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error parsing data " + e.toString());
        	return null;
        }

        return jArray;    
    }
}
