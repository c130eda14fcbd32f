/*
 * Runs one HTTP or HTTPS request on a background thread and reports the outcome to a
 * ResultCallback, and also offers static builders for the app's API URLs and Directions API URLs
 * plus setters that compose a form body. onPreExecute asks the callback for network state and
 * cancels the task when there is no usable connection. doInBackground fetches params[0] with a GET
 * or POST reader, and readStream decodes up to 1,048,576 UTF-8 characters. The body or exception
 * is wrapped in a TaskResult that onPostExecute hands to the callback together with currentUrl and
 * requestBody. For POST, requestBody must be set before execute.
 */
package com.renrilor.bis.http;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class ApiRequestTask extends AsyncTask<String, Integer, ApiRequestTask.TaskResult>{
	/**
	 * Carries the outcome from doInBackground to onPostExecute; each constructor sets only one
	 * field, so a result holds either a body or an error, and onPostExecute checks the error
	 * first.
	 */
	static class TaskResult {
        public TaskResult(String body) {
            this.body = body;
        }
        public TaskResult(Exception e) {
            this.error = e;
        }
        public String body;
        public Exception error;
     }

	
    /**
     * May be null; then onPreExecute skips the network check and onPostExecute reports nothing.
     */
    private ResultCallback<String> callback;
    private int connectionType = 1; // 1: HTTP, otherwise HTTPS
    private int method = 1; // 1: GET, otherwise POST
    /**
     * Set on the background thread from params[0] and read later in onPostExecute, which passes it
     * to onSuccess; it stays null until the task runs.
     */
    public String currentUrl = null;
    /**
     * Posted when method is not 1, and echoed back to onSuccess. If it is still null at that
     * point, toString() in the reader throws NullPointerException, which ends up as an error
     * result.
     */
    public String requestBody = null;
    
    public ApiRequestTask(ResultCallback<String> callback, int connectionType, int method) {
        setCallback(callback);
        this.connectionType = connectionType;
        this.method = method;
    }
    
	/**
	 * Runs on the main thread. A null result, which doInBackground returns when it was cancelled
	 * or given no URL, reaches no callback method at all, not even onFinished; otherwise
	 * onFinished always follows onFailure or onSuccess.
	 */
	@Override
	protected void onPostExecute(TaskResult result) {
		if (result != null && callback != null) {
            if (result.error != null) {
            	Log.e("Downlaod Response Error",result.error.getMessage());
                callback.onFailure(result.error.getMessage());
            } else if (result.body != null) {
            	Log.e("Downlaod Response", result.body);
                callback.onSuccess(result.body, currentUrl, requestBody);
            }
            callback.onFinished();
        }
	
	}
	

    /**
     * Only a connected Wi-Fi or mobile network counts as usable; any other network type is treated
     * like no connection. In that case the callback receives onSuccess with three nulls, and the
     * task is cancelled.
     */
    @Override
	protected void onPreExecute() {
		if (callback != null) {
            NetworkInfo networkInfo = callback.getNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected() ||
                    (networkInfo.getType() != ConnectivityManager.TYPE_WIFI
                    && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE)) {
                // If no connectivity, cancel task and update Callback with null data.
                callback.onSuccess(null, null, null);
                cancel(true);
            }
        }
	}
	
	

	/**
	 * After cancel, AsyncTask calls this instead of onPostExecute, and because it is empty, a
	 * cancelled task never triggers onFailure or onFinished.
	 */
	@Override
	protected void onCancelled(TaskResult result) {
	
	}

	/**
	 * Only params[0] is fetched, and extra parameters are ignored. Any exception, including a
	 * malformed URL, is caught and becomes an error result rather than leaving the task.
	 */
	@Override
	protected TaskResult doInBackground(String... params) {
        TaskResult taskresult = null;
        if (!isCancelled() && params != null && params.length > 0) {
            currentUrl = params[0];
            try {
            	Log.e("Download Url",currentUrl);
                URL url = new URL(currentUrl);
                String resultString;
                // A connectionType of 1 picks the plain HTTP reader; any other value picks the
                // HTTPS reader, which needs an https URL.
                if(connectionType == 1)
                	resultString = readHttpResponse(url);
                else 
                	resultString = readHttpsResponse(url);
                // Both readers pass their errors on and return null only without a stream. Here
                // that null becomes a failure instead of a null body.
                if (resultString == null) {
                    throw new IOException("No response received.");
                }
                taskresult = new TaskResult(resultString);

            } catch(Exception e) {
            	taskresult = new TaskResult(e);

            }
        }
        return taskresult;
    }
	
	void setCallback(ResultCallback<String> c) {
        callback = c;
    }
	
	/**
	 * Opens one connection, sends the request and returns the decoded body. On a non-200 status or
	 * an I/O error it prints the stack trace and rethrows, and the finally block closes the stream
	 * and disconnects in every case.
	 */
	private String readHttpResponse(URL url) throws IOException {
		InputStream stream = null;
		HttpURLConnection connection = null;
		String result = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			
            // Both timeouts are 20,000 ms, so a stalled connect or read fails after 20 seconds
            // with an exception.
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(20000);
            
            
            if (this.method == 1) {
                connection.setDoInput(true);
                connection.setRequestMethod("GET");

            } else { // POST
                // The body is written before connect(); getOutputStream already opens the
                // connection, so the later connect() call has no further effect for POST.
                connection.setDoOutput(true);

                connection.setRequestMethod("POST");
                
                
                String paramString = this.requestBody.toString();
                OutputStream os = connection.getOutputStream();
                os.write(paramString.getBytes("UTF-8"));
                
                os.flush();
                os.close();
                
            }
            
            connection.connect();
            // Publishes 0 once connected, then 1 and 0 once the response stream is open.
            this.publishProgress(0);
            
            int responseCode = connection.getResponseCode();
            
            // Any status other than 200, including other 2xx codes such as 204, becomes an
            // IOException whose message carries the code, e.g. HTTP error code: 404.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error code: " + responseCode);
            }
            stream = connection.getInputStream();
            this.publishProgress(1, 0);
            
            if (stream != null) {
                // At most 1,048,576 characters are kept; text beyond that is dropped without an
                // error.
                result = readStream(stream, 1048576);
            }
           
            
	
		} catch(Exception e) {
			e.printStackTrace();
			// The rethrow still fits the throws IOException clause, because the try block can only
			// raise IOException or unchecked exceptions.
			throw e;
		} finally {
			if(stream != null) {
				stream.close();
			}
			if (connection != null) {
                connection.disconnect();
            }
		}
		return result;
	}
	
	private String readHttpsResponse(URL url) throws IOException {
		InputStream stream = null;
		HttpsURLConnection connection = null;
		String result = null;
		// As in the HTTP variant, errors propagate to doInBackground, which reports them through
		// onFailure.
		try {
			// The cast needs an https URL; with an http URL it throws ClassCastException, which
			// doInBackground turns into a failure result.
			connection = (HttpsURLConnection) url.openConnection();
			
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(20000);
            if (this.method == 1) {
                connection.setDoInput(true);
                connection.setRequestMethod("GET");

            } else { // POST
                connection.setDoOutput(true);

                connection.setRequestMethod("POST");
                
                String paramString = this.requestBody.toString();
                OutputStream os = connection.getOutputStream();
                os.write(paramString.getBytes("UTF-8"));
                os.flush();
                os.close();
                
            }
            connection.setDoInput(true);
            connection.connect();
            this.publishProgress(0);
            
            
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error code: " + responseCode);
            }
            stream = connection.getInputStream();
            this.publishProgress(1, 0);
                      
            if (stream != null) {
                result = readStream(stream, 1048576);
            }            
            
		} finally {
			if(stream != null) {
				stream.close();
			}
			if (connection != null) {
                connection.disconnect();
            }
		}
		return result;
	}
	
	/**
	 * Decodes the stream as UTF-8 into a char array sized to the limit (2 MiB for 1,048,576 chars)
	 * and appends chunks until end of stream or until the limit is used up. Each chunk is cut to
	 * the remaining allowance: with a limit of 10 and reads of 6 and 6, the second chunk is cut to
	 * 4 and the loop stops at 10. The reader is left open, and the callers close the stream.
	 */
	private String readStream(InputStream stream, int maxReadSize)
            throws IOException {
        Reader reader = null;
        reader = new InputStreamReader(stream, "UTF-8");
        
        char[] rawBuffer = new char[maxReadSize];
        int readSize = 0;
        StringBuffer buffer = new StringBuffer();
        
        while (((readSize = reader.read(rawBuffer)) != -1) && maxReadSize > 0) {
            if (readSize > maxReadSize) {
                readSize = maxReadSize;
            }
            buffer.append(rawBuffer, 0, readSize);
            maxReadSize -= readSize;
        }
        return buffer.toString();
    }

	/**
	 * Delegates with isDistSort false, so no sort parameter is added.
	 */
	public static String buildApiUrl(int type,String keyword,LatLng pt,String stopCd,String rtId,String sessionKey) {
		return buildApiUrlWithSort(type,keyword,pt,false,stopCd,rtId,sessionKey);
	}
	/**
	 * Types 1-5, 7 and 8 pick the endpoint. Any other type adds no path and no '?'. Example: type
	 * 1 with keyword "main st" gives .../getStopList.bis?keyword=main%20st.
	 */
	public static String buildApiUrlWithSort(int type,String keyword,LatLng pt,boolean isDistSort,String stopCd,String rtId,String sessionKey) {
		StringBuilder urlString = new StringBuilder();
		urlString.append("https://transit-api.example/api/");
	
		// Records whether a parameter has already been written, so each later one gets a leading
		// '&'. Type 8 starts it as true because os=and is already in place.
		boolean hasQuery = false;
		switch(type) {
			case 1:
				urlString.append("getStopList.bis?");
				break;
			case 2:
				urlString.append("getRouteList.bis?");
				break;
			case 3:
				urlString.append("getRouteBusList.bis?");
				break;
			case 4:
				urlString.append("getArrive.bis?");
				break;
			case 5:
				urlString.append("getBookmark.bis?");
				break;
				
			case 7:
				urlString.append("getNotice.bis?");
				break;
				
			case 8:
				urlString.append("getSetting.bis?");
				urlString.append("os=and");
				hasQuery = true;
				break;
				
		}
		
		// Parameters always follow this order: keyword, lati and longi, sort, stopCd, rtId,
		// sessionKey. Example: type 4 with stopCd 123 and sessionKey k gives
		// .../getArrive.bis?stopCd=123&sessionKey=k.
		if(keyword != null && keyword.length() > 0) {
			if(hasQuery)
				urlString.append("&");
			
			urlString.append("keyword=");
			urlString.append(Uri.encode(keyword));
			hasQuery = true;
		}
		
		// lati and longi are always added together, joined by '&'.
		if( pt != null) {
			if(hasQuery)
				urlString.append("&");
			urlString.append("lati=");
			urlString.append(pt.a);
			urlString.append("&");
			urlString.append("longi=");
			urlString.append(pt.b);		
			hasQuery = true;
		}
		
		if(isDistSort) {
			if(hasQuery)
				urlString.append("&");
			urlString.append("sort=");
			urlString.append("dist");		
			hasQuery = true;
		}
		
		// Only keyword is URL-encoded; stopCd, rtId and sessionKey are appended as given, so they
		// must already be URL-safe.
		if(stopCd != null && stopCd.length() > 0) {
			if(hasQuery)
				urlString.append("&");
			
			urlString.append("stopCd=");
			urlString.append(stopCd);	
			hasQuery = true;
		}
		
		if(rtId != null && rtId.length() > 0) {
			if(hasQuery)
				urlString.append("&");
			
			urlString.append("rtId=");
			urlString.append(rtId);	
			hasQuery = true;
		}
		
		// sessionKey is always the last parameter, so hasQuery is not updated after it.
		if(sessionKey != null && sessionKey.length() > 0) {
			if(hasQuery)
				urlString.append("&");
			
			urlString.append("sessionKey=");
			urlString.append(sessionKey);	
		}
		
		return urlString.toString();
	}
	
	/**
	 * Builds a Directions API transit request between two points, asking for alternative routes in
	 * the device's language; departure_time here is always now.
	 */
	public static String buildDirectionsUrl(LatLng pt1,LatLng pt2,String key,int subType,int pref,int depTm,int arrTm) {
		StringBuilder urlString = new StringBuilder();
		urlString.append("https://maps.googleapis.com");
        urlString.append("/maps/api/directions");
        urlString.append("/json");
        urlString.append("?");
        
        urlString.append("origin=");
        urlString.append(pt1.a);
        urlString.append(",");
        urlString.append(pt1.b);
        
        urlString.append("&destination=");
        urlString.append(pt2.a);
        urlString.append(",");
        urlString.append(pt2.b);
        
        urlString.append("&key=");
        urlString.append(key);
        
        urlString.append("&mode=transit");
        urlString.append("&alternatives=true");       
        
        urlString.append("&language=");
        urlString.append(Locale.getDefault().getLanguage());
        urlString.append("&region=");
        // Panama
        urlString.append("pa");
        
        //directions type
        String typeStr = "bus|subway";
        // A subType of 1 gives bus, 16 gives subway, and any other value keeps bus|subway, which
        // allows both modes.
        switch(subType) {
        	case 1:
        		typeStr = "bus";
        		break;
        	case 16:
        		typeStr = "subway";
        		break;
        }
        urlString.append("&transit_mode=");
        urlString.append(typeStr);
        
        
        urlString.append("&departure_time=now");
        
        
        // A pref of 0 or below adds no preference; 2 gives less_walking, and any other positive
        // value, such as 1 or 3, gives fewer_transfers.
        if(pref>0)
        {
        	// using the less_walking or fewer_transfers values in combination with either arrival_time or departure_time.
        	
        	String prefStr = "fewer_transfers";
        	switch(pref) {
        	case 2:
        		prefStr = "less_walking";
        		break;
        	}
            urlString.append("&transit_routing_preference=");
            urlString.append(prefStr);

        }
        
		return urlString.toString();
	}
	
	/**
	 * Builds the same transit request as buildDirectionsUrl, but with place IDs as origin and
	 * destination, each prefixed with place_id: and appended unencoded, and with departure and
	 * arrival times set by the caller.
	 */
	public static String buildPlaceDirectionsUrl(String originPlaceId,String destinationPlaceId,String key,int subType,int pref,int depTm,int arrTm) {
		StringBuilder urlString = new StringBuilder();
		urlString.append("https://maps.googleapis.com");
        urlString.append("/maps/api/directions");
        urlString.append("/json");
        urlString.append("?");
        
        urlString.append("origin=");
        urlString.append("place_id:");
        urlString.append(originPlaceId);
        
        urlString.append("&destination=");
        urlString.append("place_id:");
        urlString.append(destinationPlaceId);
        
        urlString.append("&key=");
        urlString.append(key);
        
        urlString.append("&mode=transit");
        urlString.append("&alternatives=true");       
        
        urlString.append("&language=");
        urlString.append(Locale.getDefault().getLanguage());
        urlString.append("&region=");
        // Panama
        urlString.append("pa");
        
        //directions type
        String typeStr = "bus|subway";
        switch(subType) {
        	case 1:
        		typeStr = "bus";
        		break;
        	case 16:
        		typeStr = "subway";
        		break;
        }
        urlString.append("&transit_mode=");
        urlString.append(typeStr);
        
        
        // 0: depart now, >0: departure time, <0: none
        if(depTm==0)
        	urlString.append("&departure_time=now");
        else if(depTm>0)
        {
        	urlString.append("&departure_time=");
            urlString.append(depTm);
        }
        
        // arrTm is checked apart from depTm: any value of 0 or more adds arrival_time. So depTm 0
        // with arrTm 0 sends both departure_time=now and arrival_time=0, while depTm -1 with arrTm
        // 5000 sends only arrival_time=5000.
        if(arrTm>=0)
        {
	    	urlString.append("&arrival_time=");
	        urlString.append(arrTm);
	        
        }
        
        
        if(pref>0)
        {
        	// using the less_walking or fewer_transfers values in combination with either arrival_time or departure_time.
        	
        	String prefStr = "fewer_transfers";
        	switch(pref) {
        	case 2:
        		prefStr = "less_walking";
        		break;
        	}
            urlString.append("&transit_routing_preference=");
            urlString.append(prefStr);

        }
        
		return urlString.toString();
	}
	
	public static String joinMemberUrl() {
		StringBuilder urlString = new StringBuilder();
		urlString.append("https://transit-api.example/api/");
		urlString.append("joinMember.bis");
				
		return urlString.toString();
	}
	
	public static String loginUrl() {
		StringBuilder urlString = new StringBuilder();
		urlString.append("https://transit-api.example/api/");
		urlString.append("login.bis");
		
		
		return urlString.toString();
	}
	
	/**
	 * Builds email=<id>[&passwd=<pwd>]&OS=and&memberType=<mType>. A null pwd drops passwd, and a
	 * null id or mType appears as the text null. id and pwd are URL-encoded.
	 */
	public void setLoginParams(String id , String pwd , String mType) {
		// ** set the parameters to be posted.
		StringBuilder sb = new StringBuilder();
		sb.append("email=");
		sb.append(Uri.encode(id));
		if(pwd!=null) {
			sb.append("&passwd=");
			sb.append(Uri.encode(pwd));
		}
		sb.append("&OS=and");
		sb.append("&memberType=");
		sb.append(mType);
		
		// Replaces any earlier body; the readers only use it when the task runs, so this must be
		// called before execute.
		this.requestBody = sb.toString();
	}
	
	
	public static String addBookmarkUrl() {
		StringBuilder urlString = new StringBuilder();
		urlString.append("https://transit-api.example/api/");
		urlString.append("addBookmark.bis");
		
		return urlString.toString();
	}
	
	/**
	 * Builds sessionKey, type, code and setType in that order as the POST body; no value is
	 * encoded, and a null value appears as the text null.
	 */
	public void setSettingParams(String type, String code, String setType, String sessionKey) {
		// ** set the parameters to be posted.
		StringBuilder sb = new StringBuilder();
		sb.append("sessionKey=");
		sb.append(sessionKey);
		sb.append("&type=");
		sb.append(type);
		sb.append("&code=");
		sb.append(code);
		sb.append("&setType=");
		sb.append(setType);
		
		this.requestBody = sb.toString();
	}
	
	/**
	 * Like setLoginParams, but passwd is always included and no OS field is sent; id and pwd are
	 * URL-encoded, while mType is appended as given.
	 */
	public void setJoinParams(String id,String pwd,String mType) {
		// ** set the parameters to be posted.
		StringBuilder sb = new StringBuilder();
		sb.append("email=");
		sb.append(Uri.encode(id));
		sb.append("&passwd=");
		sb.append(Uri.encode(pwd));
		sb.append("&memberType=");
		sb.append(mType);
		this.requestBody = sb.toString();
	}
	
}
