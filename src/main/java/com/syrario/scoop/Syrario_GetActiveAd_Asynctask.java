/*
 * Fetches a JSON object from a URL on a background thread with the Apache HTTP client and hands it
 * to the delegate. doInBackground reads the whole body line by line, joins the lines and parses
 * them. A null or empty URL, a status other than 200, or any URI, protocol, I/O or JSON error
 * gives null instead. onPostExecute passes that result, null included, to
 * delegate.ActiveAdDelivered, so delegate has to be set before execute.
 */
package com.syrario.scoop;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Syrario_GetActiveAd_Asynctask extends AsyncTask<String, Void, JSONObject> {

	public interface syrarioGetActiveAdDeliveredAsyncResponse {
    	void ActiveAdDelivered(JSONObject output);
    }

    public syrarioGetActiveAdDeliveredAsyncResponse delegate = null;

    /**
     * The activity argument is not kept.
     */
    public Syrario_GetActiveAd_Asynctask(Activity act) {
    	;
    }
	
    @Override
    protected JSONObject doInBackground(String... params) {
    	JSONObject retJson = null;

    	String targetURL = params[0];

        if(targetURL!=null && "".equals(targetURL)==false){
	        HttpClient httpclient = new DefaultHttpClient();
       		HttpGet httpGet = new HttpGet();
       		HttpResponse httpRes = null;
        	try {
				httpGet.setURI(new URI(targetURL));
				httpRes = httpclient.execute(httpGet);
				if(httpRes.getStatusLine().getStatusCode()== HttpStatus.SC_OK){
					InputStream objStream =httpRes.getEntity().getContent();
					InputStreamReader objReader = new InputStreamReader(objStream);
					BufferedReader objBuf = new BufferedReader(objReader);
					StringBuilder strBuilder = new StringBuilder();
					String sLine = null;
					// Lines are joined without separators; JSON only allows line breaks as
					// whitespace between tokens, so dropping them does not change the parsed
					// result.
					while ((sLine = objBuf.readLine()) != null) {
						strBuilder.append(sLine);
					}
					String sResult = strBuilder.toString(); //JSON形式の文字列が返ってくる
					objStream.close();
					retJson = new JSONObject(sResult);
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Releases the connection, also when the body was not read to its end.
				httpclient.getConnectionManager().shutdown();
			}
        }
    	return retJson;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
    }
    
    @Override
    protected void onCancelled() {
        // キャンセルされた時の処理
    	Log.d("", "onCancel");
        super.onCancelled();
    }
    
    @Override
    protected void onPostExecute(JSONObject result) {
    	super.onPostExecute(result);
    	delegate.ActiveAdDelivered(result);
    }
}
