/*
 * Takes a JSON object holding a count and an entries array, queries the image search API for each
 * entry's text tag, and hands every result to a database task. The returned object echoes the
 * input count and entries, whatever the requests did. Entries are visited up to the smaller of
 * count and the array length. An entry is skipped when it is not an object, has no "text" object
 * or has an empty "tag". Each tag gets at least one request, and a non-OK reply is retried up to
 * five requests in total.
 */
package com.syrario.scoop;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriftpicApiCallAsyncTaskForService extends AsyncTask<JSONObject, Integer, JSONObject> {

    /**
     * Every hook calls it without a null check, so it must be set.
     */
    private DriftpicApiCallAsyncTaskForServiceCallback callback = null;
    Context mContext;

    public static interface DriftpicApiCallAsyncTaskForServiceCallback {
        public void preExecute();

        public void progressUpdate(int progress);

        public void cancel();

        public void postExecute(JSONObject result);
    }

    public DriftpicApiCallAsyncTaskForService(Context context, DriftpicApiCallAsyncTaskForServiceCallback callback) {
        super();
        this.callback = callback;
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.preExecute();

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        callback.cancel();
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        callback.postExecute(result);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        callback.progressUpdate(progress[0]);
    }

    @Override
    protected JSONObject doInBackground(JSONObject... params) {
        // params[0] must be non-null; optInt gives 0 for a missing count, and then no entry is
        // visited.
        JSONObject param = params[0];
        int count = param.optInt("count");
        JSONArray entries = param.optJSONArray("entries");
        // The echo is built before any request, so every return path hands back the same count and
        // entries.
        JSONObject retJSONObject = new JSONObject();
        try {
            retJSONObject.put("count", count);
            retJSONObject.put("entries", entries);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Without an entries array, the echo is returned and no request is made.
        if (entries == null || entries.length() < 0) {
            return retJSONObject;
        }

        // Visits indices below both count and the array length; for example, count 5 with 3
        // entries visits 0 to 2.
        for (int i = 0; i < count; i++) {
            if (i < entries.length()) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry == null) {
                    continue;
                }

                JSONObject objText = entry.optJSONObject("text");
                if (objText == null) {
                    continue;
                }

                String tag = objText.optString("tag");
                if (tag == null || "".equals(tag)) {
                    continue;
                }

                // resCount is 0 on every pass, so each request asks for start index 0, and the
                // check at the end of the pass ends the loop. Only the non-OK continue skips that
                // check, which gives at most five requests for each tag.
                for (int page = 0; page < 5; page++) {
                    int resCount = 0;
                    int StartIndex = resCount;

                    String api_url = "http://driftpic-api.example:8087/driftpic?";
                    api_url += "a=" + URLEncoder.encode(tag) + "&b=" + String.valueOf(StartIndex);
                    // The preference is read again on every attempt; only "off" sends s=0.
                    String driftpic_safesearch =
                        brnchr_Util.getPreferenceString(mContext,
                                "driftpic_safesearch",
                                "on");
                    if ("off".equals(driftpic_safesearch)) {
                        api_url += "&s=0";
                    } else {
                        api_url += "&s=1";
                    }
                    Log.d("url", api_url);

                    // Each attempt makes a fresh client, and the finally block shuts down its
                    // connection manager.
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet();
                    try {
                        httpGet.setURI(new URI(api_url));
                        HttpResponse httpRes = httpclient.execute(httpGet);

                        // Retry on a non-OK response, up to the page limit
                        if (httpRes.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                            continue;
                        }

                        // //////////////////////////////////////
                        // APIから返却されてきた結果をParse
                        // //////////////////////////////////////
                        String entity = EntityUtils.toString(httpRes.getEntity());
                        JSONObject ResJsonObj = new JSONObject(entity);
                        // A reply without a "d" array adds nothing, but it still counts as a
                        // completed attempt and ends the page loop.
                        JSONArray jsonObjResultArray = ResJsonObj.optJSONArray("d");
                        if (jsonObjResultArray != null) {

                            Log.d("test", "res(" + tag + ")count=" + String.valueOf(jsonObjResultArray.length()));

                            for (int r = 0; r < jsonObjResultArray.length(); r++) {
                                if (jsonObjResultArray.opt(r) == null) {
                                    continue;
                                }

                                // Each result starts its own DatabaseAccessAsyncTask with the
                                // command "addImageAutoCollectService", the tag and the result's
                                // JSON text. execute returns at once, so these tasks are not
                                // awaited here.
                                DatabaseAccessAsyncTask asyncAddTagImages = new DatabaseAccessAsyncTask(mContext, null);
                                asyncAddTagImages.execute(new String[]{"addImageAutoCollectService", tag, jsonObjResultArray.get(r).toString()});
                            }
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
                        httpclient.getConnectionManager().shutdown();
                    }
                    if (resCount < 80) {
                        break;
                    }
                }
            }
        }

        return retJSONObject;
    }
}
