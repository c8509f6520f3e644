/*
 * Fetches one thumbnail over HTTP on a background thread and decodes it into a bitmap. The result
 * item carries the requested URL and the bitmap. The bitmap is null when the request fails, when
 * the status is 400 or above, or when the data cannot be decoded. On the UI thread the delegate
 * receives the item, and the image view is updated only while its tag still equals the requested
 * URL.
 */
package com.syrario.scoop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadThumbnailAsyncTask extends AsyncTask<String, Void, ListItem> {
    public interface DownloadTumbnailAsyncResponse {
        void DownloadTumbnailProcessFinish(ListItem returnValue);
    }

    /**
     * Set by the constructor; onPostExecute calls it without a null check.
     */
    public DownloadTumbnailAsyncResponse delegate = null;
    ImageView img_view = null;
    /**
     * Stays null unless a response decodes; the finally block copies it into the result.
     */
    Bitmap ThumbnailBitmap = null;
    /**
     * Set from the first argument in doInBackground and read again in onPostExecute for the tag
     * comparison.
     */
    String Thumbnail_Url = "";

    public DownloadThumbnailAsyncTask(DownloadTumbnailAsyncResponse asyncResponse, ImageView imgView) {
        delegate = asyncResponse;
        img_view = imgView;
    }

    @Override
    protected ListItem doInBackground(String... params) {
        Thumbnail_Url = params[0];
        ListItem returnValue = new ListItem();
        // Each task makes its own client, and the finally block shuts down its connection manager.
        HttpClient mClient = new DefaultHttpClient();
        try {
            HttpGet mGetMethod = new HttpGet();
            mGetMethod.setURI(new URI(Thumbnail_Url));
            HttpResponse resp;
            resp = mClient.execute(mGetMethod);
            // Any status below 400 is read, so 2xx and 3xx replies are decoded, while 4xx and 5xx
            // leave the bitmap null.
            if (resp.getStatusLine().getStatusCode() < 400) {
                InputStream is = resp.getEntity().getContent();
                // decodeStream returns null for data it cannot decode.
                ThumbnailBitmap = BitmapFactory.decodeStream(is);

                is.close();
            }

        } catch (URISyntaxException e1) {
            e1.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs after success and after each caught exception, so the returned item always
            // carries the URL, with a null bitmap on failure.
            mClient.getConnectionManager().shutdown();
            returnValue.Thumbnail_Url = Thumbnail_Url;
            returnValue.Thumbnail_image = ThumbnailBitmap;
        }
        return returnValue;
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
    protected void onPostExecute(ListItem result) {
        Log.d("", "onPostExecute");
        super.onPostExecute(result);

        // Runs on the UI thread. The delegate must be set, and a null bitmap clears the view. The
        // view is written only while it is still tagged with this URL, so a recycled row keeps its own.
        delegate.DownloadTumbnailProcessFinish(result);

        if (Thumbnail_Url.equals(img_view.getTag())) {
            img_view.setImageBitmap(result.Thumbnail_image);
        }
    }
}
