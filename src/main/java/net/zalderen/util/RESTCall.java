/*
 * Sends one JSON POST to the service's REST endpoint and keeps the response body as text. Callers
 * set the method name, which becomes the path /rest/<method>, and the body, then call performPost.
 * performPost blocks while it sends, unzips gzip replies and stores the text. The getResultAs
 * methods then parse that stored text on demand, each returning null when it is not the expected
 * JSON shape.
 */
package net.zalderen.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RESTCall
{
	private final static String TAG = "RESTCall";
	
    /**
     * method and postBody start null, so both setters must run before performPost. httpResult
     * starts empty and is replaced only after a body is fully read, so a failed request leaves the
     * previous value in place.
     */
    private String method, postBody, httpResult = "";
    private Context context;
	
	public RESTCall(Context context)
	{
	    this.context = context;
	}
	
	
	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setPostBody(String body)
	{
		this.postBody = body;
	}
	
	/**
	 * The JSONObject is serialized here, so later changes to it are not sent.
	 */
	public void setPostBody(JSONObject body)
	{
		this.setPostBody(body.toString());
	}
	
	public String getResultAsString()
	{
		return httpResult;
	}
	
	/**
	 * Returns null when the stored text is not a JSON object, including the empty result of a
	 * failed request.
	 */
	public JSONObject getResultAsObject()
	{
		JSONObject json = null;

		try
		{
			json = new JSONObject(this.getResultAsString());
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return json;
	}
	
	/**
	 * A response that is not an array is read as a fault object. For example,
	 * {"faultcode":"42","faultstring":"Bad key"} is logged and shown as Error 42: Bad key. Either
	 * way, the method returns null.
	 */
	public JSONArray getResultAsArray()
	{
		JSONArray jsonArray = null;

		try
		{
    		jsonArray = new JSONArray(getResultAsString());
		}
		catch(JSONException e)
		{
    		try
            {
        		JSONObject jsonFault = new JSONObject(httpResult);
        		String faultcode = jsonFault.getString("faultcode");
        		String faultstring = jsonFault.getString("faultstring");

        		String errormessage = String.format("Error %s: %s.\n", faultcode, faultstring);
                Log.e("RESTCall", errormessage);
                // The toast is shown by the main looper, so a calling worker thread goes on and
                // gets null.
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(context.getApplicationContext(), errormessage, Toast.LENGTH_LONG).show());
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }
		}

		return jsonArray;
	}
	
	public void performPost()
	{
        URI requestURI = getURI();

		HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(requestURI);
        
        // log only the path, the query holds the API key
        Log.d(TAG, String.format("Method: %s, Request URI: %s, Request Body: %s", this.getMethod(), requestURI.getPath(), this.postBody));

		// Announces gzip support. The reply is unzipped below only if its Content-Encoding header
		// says gzip.
		httpPost.addHeader("Accept-Encoding", "gzip"); // Accept gzip
		
        // Convert String Post body to StringEntity.
        try
        {
			httpPost.setEntity(new StringEntity(postBody));
		}
        catch(UnsupportedEncodingException e)
        {
			Log.e(TAG, "Unsupported encoding of post body.");
		}
        
        // Get all headers for debugging
        Header[] headers = httpPost.getAllHeaders();
        StringBuilder headers_log = new StringBuilder();
        headers_log.append("HTTP POST headers (").append(headers.length).append("): ");
        // Joins all request headers with commas into one verbose log line.
        for(int i=0; i<headers.length; i++)
        {
        	if(i!=0)
        	{
        		headers_log.append(", ");
        	}
        	headers_log.append(headers[i].toString());
        }
        Log.v(TAG, headers_log.toString());
        
        HttpResponse response;
        try
        {
			// Runs synchronously on the calling thread. On a protocol or I/O error, nothing is
			// stored.
			response = httpClient.execute(httpPost);
		}
        catch(ClientProtocolException e5)
        {
			Log.e(TAG, "ClientProtocolException while executing POST request: Signals an error in the HTTP protocol.");
			return;
		}
        catch(IOException e5)
        {
        	Log.e(TAG, "IOException while executing POST request. No internet connection available?");
			return;
        }
        
        if(response != null)
        {
        	StatusLine status = response.getStatusLine();
        	// The status is only logged. Bodies of error statuses such as 500 are stored like any
        	// other, which lets getResultAsArray find fault objects.
        	Log.d(TAG, String.format("Method: %s, HTTP result: %s", this.getMethod(), status.toString()));

        	HttpEntity entity = response.getEntity();
        	if(entity == null)
        	{
        		Log.e(TAG, String.format("Method: %s, HTTP entity is null.", this.getMethod()));
        	}
        	else
        	{
        		InputStream is;
				try
				{
					is = entity.getContent();
				}
				catch(IllegalStateException e4)
				{
					Log.e(TAG, "IllegalStateException.");
					return;
				}
				catch(IOException e4)
				{
					Log.e(TAG, "IOException.");
					return;
				}

				if(is == null)
				{
	        		Log.e(TAG, String.format("Method: %s, InputStream is null.", this.getMethod()));
				}
				else
				{
					// unzip the content if the server sent it gzipped
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					if(contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
					{
						Log.v(TAG, String.format("Method: %s, Gzipped.", this.getMethod()));
						try
						{
							is = new GZIPInputStream(is);
						}
						catch(IOException e3)
						{
							Log.e(TAG, "IOException while creating GZIPInputStream.");
							return;
						}
					}

					// create input stream reader with the (possibly gzipped) stream
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					String line = "";

					StringBuilder sb = new StringBuilder();

					try
					{
						while((line = reader.readLine()) != null)
						{
							// readLine strips line ends, so each line gets a \n back. A non-empty
							// result therefore always ends with a newline, and CRLF becomes LF.
							sb.append(line + "\n");
						}
					}
					catch(IOException e1)
					{
						Log.e(TAG, "IOException while reading from BufferedReader.");
						return;
					}

					httpResult = sb.toString();
					Log.v(TAG, "Result: " + httpResult);

					try
					{
						is.close();
					}
					catch(IOException e2)
					{
						Log.e(TAG, "IOException while cloasing InputStream.");
					}
				}
        	}
        }
        else
        {
        	Log.e(TAG, "Response is null. Something went wrong.");
        }
	}
	
	private URI getURI()
	{
		URI uri = null;
		
		// For example, method "search" gives the path /rest/search.
		String path = "/rest/" + getMethod();
        String query = "key=YOUR_API_KEY";
        // The server's base URL is a setting; the default is the app's server.
        URI base = URI.create(System.getProperty("net.zalderen.api.url", "https://api.service.example"));
        
        try
        {
            // Only the scheme and authority of the base are used, so any path in the configured
            // URL is dropped. On a syntax error, the method returns null.
            uri = new URI(base.getScheme(), base.getAuthority(), path, query, "");
        }
        catch(URISyntaxException e)
        {
            e.printStackTrace();
        }

        return uri;
	}
}
