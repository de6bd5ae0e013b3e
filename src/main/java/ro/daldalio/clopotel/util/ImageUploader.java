/*
 * Uploads one local file as a multipart HTTP POST on a background thread. It sends the file as
 * "userfile", the username as "filenames" and the session token from SerifulStelar. doInBackground
 * returns the response body, or null on any failure, and ignores its Integer arguments.
 * onPostExecute, on the UI thread, shows a confirmation toast only when the body equals "tokenOk",
 * ignoring case.
 */
package ro.daldalio.clopotel.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

import ro.daldalio.clopotel.povesti.SerifulStelar;

public class ImageUploader extends AsyncTask<Integer,Void,String>{
	private String imagePostUrl;
	private String file;
	private String username;
	private Context context;

	private String TAG = "ImageUploader";

	static boolean fileExists=false;
	String filePath;

	//constructor
	public ImageUploader(Context context,String imagePostUrl,String file,String username){
		this.imagePostUrl = imagePostUrl;
		this.file = file;
		this.username = username;
		this.context = context;
	}

	@Override
	protected String doInBackground(Integer... params) {
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		HttpPost httpPostRequest = new HttpPost(imagePostUrl);
		String result = null;
		try
		{  
			Log.d(TAG,"doinBack3");
			MultipartEntityBuilder multiPartEntityBuilder = MultipartEntityBuilder.create();
			multiPartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			FileBody bin = new FileBody
					(new File(file));
			multiPartEntityBuilder.addPart("userfile",bin);
			multiPartEntityBuilder.addTextBody("filenames",username);
			multiPartEntityBuilder.addTextBody("token",SerifulStelar.tokenString);
			httpPostRequest.setEntity(multiPartEntityBuilder.build());

			Log.d(TAG,"about to do a "+httpPostRequest.getMethod()+" command");
			HttpResponse httpResponse = httpClient.execute(httpPostRequest);
			Log.d(TAG,"doinBack4");
			result = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");

			// Releases the client's connections; the error path below does the same before
			// returning.
			httpClient.getConnectionManager().shutdown();

			Log.d(TAG,"Response:"+result);

		}catch(Exception e){
			e.printStackTrace();
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		return result;
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Other replies, including an error text from the server, produce no feedback.
		if(result != null && result.equalsIgnoreCase("tokenOk")){
			Toast.makeText(context.getApplicationContext(), "Imaginea a fost salvata", Toast.LENGTH_LONG).show();
		}
	}
}
