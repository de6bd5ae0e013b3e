/*
 * Bridges a WebView page to the app through methods marked @JavascriptInterface, the only ones
 * page script can call. gotoStory loads a story record from the local database and makes it the
 * selected story in the shared SerifulStelar state. It saves that state and opens ListaPovesti in
 * "coperta" display mode. gotoOrange opens an external browser page whose path carries the session
 * token and device id. Both shown methods use only mContext, which every constructor sets.
 */
package ro.daldalio.clopotel.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import ro.daldalio.clopotel.povesti.ListaPovesti;
import ro.daldalio.clopotel.povesti.SerifulStelar;
import ro.daldalio.clopotel.povesti.data.PovesteObject;
import ro.daldalio.clopotel.povesti.data.PovestiDB;

public class JavaScriptInterface {
	
	
	
	private Context mContext = null;	
	private Activity  mActivity = null;
	private boolean syncedAtStartup = false;
	
	private WebView mWebView = null;
	
	public JavaScriptInterface(Activity act,Context context){
		mActivity = act;
		mContext = context;
	}
	
	public JavaScriptInterface(Activity act,Context context,WebView webView){
		mActivity = act;
		mContext = context;
		mWebView = webView;
	}
	
	public JavaScriptInterface(Context context){
		mContext = context;
	}		
	
	@JavascriptInterface	
	public void gotoStory(String id){
		SerifulStelar.listMainDisplay = "coperta";
		PovestiDB pdb = new PovestiDB(mContext);
		JSONObject jo = pdb.getPoveste(id);
		pdb.close();

		SerifulStelar delegate = ((SerifulStelar)mContext.getApplicationContext());
		delegate.povesteSelectata = new PovesteObject(Integer.parseInt(id));
		delegate.povesteSelectata.setCurrentValues(jo);
		delegate.saveState(mContext);
		Intent intent = new Intent(mContext, ListaPovesti.class);
		mContext.startActivity(intent);
	}
	
	@JavascriptInterface	
	public void gotoOrange(){
		// Does nothing once all stories are owned.
		if(!SerifulStelar.allStoriesOwned){
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				    Uri.parse("https://stories-app.example/orange/"+SerifulStelar.tokenString+"/"+Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID)+"/"));
				mContext.startActivity(browserIntent);
		}
	}	
	


}
