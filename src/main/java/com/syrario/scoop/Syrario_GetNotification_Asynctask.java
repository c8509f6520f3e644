/*
 * Fetches a JSON object with an HTTP GET on a worker thread and hands it to a listener on the UI
 * thread. The caller sets delegate, then calls execute with the URL as the first argument.
 * doInBackground downloads and parses the body, and onPostExecute passes the result, or null on
 * any failure, to NotificationDelivered.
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

public class Syrario_GetNotification_Asynctask extends AsyncTask<String, Void, JSONObject> {

    /**
     * Receives the result in onPostExecute. It must be set before the task finishes, because
     * onPostExecute calls it without checking for null.
     */
    public syrarioGetNotificationDeliveredAsyncResponse delegate = null;

    public interface syrarioGetNotificationDeliveredAsyncResponse {
        void NotificationDelivered(JSONObject output);
    }

    /**
     * The activity argument is neither stored nor used.
     */
    public Syrario_GetNotification_Asynctask(Activity activity) {

    }

    @Override
    protected JSONObject doInBackground(String... uri) {

        // Only the first argument is read; any further ones are ignored.
        String targetURL = uri[0];

        if ((null == targetURL) || ("".equals(targetURL))) {
            return null;
        }
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet();
        try {
            httpGet.setURI(new URI(targetURL));
            HttpResponse httpRes = httpclient.execute(httpGet);
            // Any status other than 200 skips parsing and falls through to the final return null.
            if (httpRes.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                InputStream objStream = httpRes.getEntity().getContent();
                InputStreamReader objReader = new InputStreamReader(objStream);
                BufferedReader objBuf = new BufferedReader(objReader);
                StringBuilder strBuilder = new StringBuilder();
                String sLine = null;

                // readLine drops line breaks, so the lines are joined directly; JSON parsing does
                // not depend on them.
                while ((sLine = objBuf.readLine()) != null) {
                    strBuilder.append(sLine);
                }

                String entity = strBuilder.toString();
                objStream.close();

                return new JSONObject(entity);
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
        // Reached on a non-200 status or after any caught exception, so the listener gets null in
        // every failure case.
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onCancelled() {
        Log.d("", "onCancel");
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(JSONObject output) {
        super.onPostExecute(output);
        delegate.NotificationDelivered(output);
    }

}
