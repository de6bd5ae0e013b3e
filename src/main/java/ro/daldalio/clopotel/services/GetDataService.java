/*
 * Performs HTTP requests on the IntentService worker thread and reports each body back by local
 * broadcast. getUrlContents packs cmd, url, params and rawPost into an intent and starts the
 * service. onHandleIntent unpacks them, calls getContents, and broadcasts the body under the
 * action TAG, together with a result code and the original request extras; DataReceiver consumes
 * these. getContents sends a GET when params is null and a POST otherwise, and carries cookies to
 * and from the WebView CookieManager. The result code travels through a static field that
 * getContents writes and onHandleIntent reads right after, so those two steps must stay in that
 * order.
 */
package ro.daldalio.clopotel.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDataService extends IntentService {
  public static String TAG = "get-ws-data";

  public static final int RESULT_OK  = 200;
  public static final int RESULT_NOT_FOUND = 404;
  public static final int RESULT_NO_CONNECTION = 100;
  /**
   * Holds the code set by the most recent getContents call. It is shared static state, not a
   * per-request value.
   */
  private static int result = RESULT_OK;

  /**
   * This overload always posts params as form fields, never as a raw JSON body.
   */
  public static void getUrlContents(String cmd, String url, String params, Context c) {
  	getUrlContents(cmd, url, params, false, c);
  }
  
  public static void getUrlContents(String cmd, String url, String params, Boolean rawPost, Context c) {
	  Log.d("GetDataService","getUrlContents");
	  if (params != null) {
		  Log.d("GetDataService", params);
	  }
	  Intent getDataServiceIntent = new Intent(c, GetDataService.class);

	  getDataServiceIntent.putExtra("cmd", cmd);
	  getDataServiceIntent.putExtra("url", url);   
	  getDataServiceIntent.putExtra("params", params);   
	  getDataServiceIntent.putExtra("rawPost", rawPost);   
	  // startService returns null when the service component cannot be found. That case is only
	  // logged, and no broadcast follows.
	  if (c.startService(getDataServiceIntent) == null) {
		  Log.d("GetDataService", "startService failed");
	  }
  }
  
  public GetDataService() {
    super("getDataService");
  }
  
  public GetDataService(String name) {
    super(name);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Log.d("getDataService", "onHandleIntent");
    String cmd = intent.getStringExtra("cmd");
    String url = intent.getStringExtra("url");
    String params = intent.getStringExtra("params");
    Boolean rawPost = intent.getBooleanExtra("rawPost", false);
    Log.d("get data", "cmd:"+cmd+" url:"+url);
    
    // Receivers get this only if they register with LocalBroadcastManager for the TAG action.
    Intent returnIntent = new Intent(TAG);
    // getContents must run before the next line reads the static result it sets.
    returnIntent.putExtra("message",getContents(url, params, rawPost));
    returnIntent.putExtra("result", result);
    returnIntent.putExtra("cmd", cmd);
    returnIntent.putExtra("url", url);
    returnIntent.putExtra("params", params);
    LocalBroadcastManager.getInstance(this).sendBroadcast(returnIntent);
  }
  
  //cookie management
  public static void setCookies(URLConnection urlConnection) {
	  CookieManager cookieManager = CookieManager.getInstance();
	  // Cookies are looked up by the full URL string. Request properties must be set before the
	  // connection is made, so this runs before any stream is opened.
	  String cookie = cookieManager.getCookie(urlConnection.getURL().toString());
	  if(cookie != null){
		  urlConnection.setRequestProperty("Cookie", cookie);
	  }		
  }

  public static void receiveCookies(URLConnection urlConnection) {
       CookieManager cookieManager = CookieManager.getInstance();
       // Header fields exist only after connecting, so this is called after getInputStream. Each
       // Set-Cookie value is stored under the request URL.
       List<String> list = urlConnection.getHeaderFields().get("Set-Cookie");
       if (list != null) {
           for (String cookieTemp:list) {
          	 cookieManager.setCookie(urlConnection.getURL().toString(), cookieTemp);
           }
       }
  }

  /**
   * Returns "" on any caught failure and records a code: a malformed URL gives RESULT_NOT_FOUND,
   * and an unknown host gives RESULT_NO_CONNECTION. FileNotFoundException, which HttpURLConnection
   * throws when reading an error status, gives RESULT_NOT_FOUND, and any other IOException gives
   * RESULT_NO_CONNECTION. Both subclasses must be caught before IOException.
   */
  public static String getContents(String url, String postParams, Boolean rawPost) {
    String contents = "";
    try {
        URL urlL = new URL(url);
        URLConnection conn = urlL.openConnection();
        setCookies(conn);
        if (postParams != null) {//post
        	conn.setDoOutput(true); // Triggers POST.
        	conn.setDoInput(true);
        	// In raw mode, postParams is sent unchanged as a UTF-8 JSON body.
        	if (rawPost) {//jsondata is posted as whole post
                conn.setRequestProperty("Content-Type", "application/json");
        		StringEntity se = new StringEntity(postParams, "UTF-8");
                se.writeTo(conn.getOutputStream());
        	} else {//postdata is posted as array of N params
        		List<NameValuePair> params = new ArrayList<NameValuePair>();
            	// Each key of a JSON object becomes a form field, with numbers turned into text:
            	// {"code":"AB1","id":5} is sent as code=AB1&id=5. Text that is not JSON, such as
            	// abc, becomes the single field JSONdata=abc.
            	if (postParams != null && postParams.length() > 0) {
					try {
						JSONObject jo = new JSONObject(postParams);
						Iterator<?> keys = jo.keys(); 
						while(keys.hasNext() ) {
							String key = (String)keys.next();
							params.add(new BasicNameValuePair(key, jo.getString(key)));
						}
					} catch (JSONException e) {
						params.add(new BasicNameValuePair("JSONdata", postParams));
					}
            	}
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params, "UTF-8");
                formEntity.writeTo(conn.getOutputStream());
        	}
        }
        // Reading the input stream connects, for a GET, and fetches the body. Cookies can only be
        // collected after this.
        InputStream in = conn.getInputStream();
        receiveCookies(conn);
        contents = convertStreamToString(in);
        // The code is set to RESULT_OK only when the whole body was read.
        result = RESULT_OK;
      } catch (MalformedURLException e) {
    	result = RESULT_NOT_FOUND;
    	Log.e("MALFORMED URL EXCEPTION", "exception", e);
      } catch (UnknownHostException e) {
    	result = RESULT_NO_CONNECTION;
      	Log.e("openConnection", e.getMessage(), e);
      } catch (FileNotFoundException e) {
      	result = RESULT_NOT_FOUND;
        Log.e("openConnection", e.getMessage(), e);
      }  catch (IOException e) {
      	result = RESULT_NO_CONNECTION;
        Log.e("openConnection", e.getMessage(), e);
      }
    Log.d("get data", "received");
    return contents;
  }

  /**
   * Lines are joined with no separators, so "a\nb" becomes "ab". The stream is closed in every
   * case, and a read error is rethrown so that getContents maps it to RESULT_NO_CONNECTION.
   */
  private static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                        is, "UTF-8"));
    StringBuilder sb = new StringBuilder();
    String line = null;
    try {
      while ((line = reader.readLine()) != null) {
        sb.append(line);
      }
    } catch (IOException e) {
      Log.e("convertStreamToString", "at reader.readLine():" + e.getMessage(), e);
      throw e;
    } finally {
      try {
        is.close();
      } catch (IOException e) {
        Log.e("convertStreamToString", "at is.close(): " + e.getMessage(), e);
      }
    }
    return sb.toString();
  }
}
