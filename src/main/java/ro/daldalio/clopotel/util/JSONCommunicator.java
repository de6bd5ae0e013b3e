/*
 * Sends one JSON-RPC 2.0 command at a time to the server address given to the constructor.
 * buildCommand must come first: it stores the envelope and clears any previous response. sendToWS
 * then posts the envelope synchronously and stores the parsed reply for getResponse. Because
 * sendToWS does blocking network I/O, Android requires it to run off the main thread.
 */
package ro.daldalio.clopotel.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONCommunicator {

	private Context context;
	/**
	 * Always replaced by the constructor argument.
	 */
	private String server = "http://192.168.40.27";
	private String commandName = "";
	
	private JSONObject command;
	private JSONObject response;

	public JSONCommunicator(Context context, String server){
		this.context = context;
		this.server = server;
	}
	
	public String getCommandName(){
		return commandName;
	}
	
	public JSONObject getResponse(){
		return response;
	}
	
	/**
	 * Adds device_id directly into the caller's params object, so that object changes too; params
	 * must not be null, since only JSONException is caught.
	 */
	public void buildCommand(String cmd, JSONObject params){
		commandName = cmd;
		response = null;
		JSONObject jo = new JSONObject();
		try {
	            jo.accumulate("jsonrpc","2.0");
	            jo.accumulate("method",commandName);
	            // A random double serves as the request id.
	            jo.accumulate("id",Math.random());
	            
	            params.accumulate("device_id",Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
	            jo.accumulate("params",params);
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
		command = jo;
	}
	
	/**
	 * Leaves response null after any failure: a network error, a non-JSON body, or a call made
	 * before buildCommand. Callers must treat null as failure.
	 */
	public void sendToWS(){
		try{
			HttpClient httpclient = new DefaultHttpClient();
		   
		    HttpPost httppost = new HttpPost(server);
		    
		    httppost.addHeader("Content-Type","application/json");
		    httppost.addHeader("Accept-Encoding","*/*");
		    
		    httppost.setEntity(new StringEntity(command.toString(), "UTF-8"));
		    Log.d("cmdSent", command.toString());
		    
		    HttpResponse response = httpclient.execute(httppost);
			String result = EntityUtils.toString(response.getEntity(),"UTF-8");
			httpclient.getConnectionManager().shutdown();
			Log.d("HttpResponse",result);
			try {
				
				this.response = new JSONObject(result);
			} catch (JSONException e) {
				this.response = null;
			}
		}catch(Exception e){
			Log.d("HttpResponse","exception");
			e.printStackTrace();
			this.response = null;
		}
	}
}
