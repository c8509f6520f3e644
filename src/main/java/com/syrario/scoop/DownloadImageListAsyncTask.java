/*
 * Downloads a batch of images on a background thread, one for each element of a JSON array. Each
 * is saved into the external-storage folder named by the download_directory preference lookup and
 * registered with the media store. Each element's "url" goes through the same file-name cleanup
 * and numbered-prefix collision handling as the single-image task. After each element, whether
 * saved, skipped or failed, its index is published. The hooks forward progress, cancellation and
 * the result to the callback on the UI thread.
 */
package com.syrario.scoop;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadImageListAsyncTask extends AsyncTask<JSONArray, Integer, JSONObject> {

    /**
     * Every hook calls it without a null check, so it must be set for the task to run.
     */
    private DownloadImageListAsyncTaskCallback callback = null;
    /**
     * Used on the background thread for the preference lookup and the content resolver.
     */
    Context mContext;

    public static interface DownloadImageListAsyncTaskCallback {
        public void preExecute();

        public void progressUpdate(int progress);

        public void cancel();

        public void postExecute(JSONObject result);
    }

    public DownloadImageListAsyncTask(Context context, DownloadImageListAsyncTaskCallback callback) {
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
    protected JSONObject doInBackground(JSONArray... entries) {
        JSONObject retJSON = null;
        // A null varargs array or a null first array ends the task at once with a null result and
        // no progress.
        if (entries == null) {
            return retJSON;
        }

        JSONArray obj = entries[0];
        if (obj == null) {
            return retJSON;
        }

        String APPDIR_PATH =
            brnchr_Util.getPreferenceString(mContext, "download_directory",
                "Scoop");
        // The folder is created once before the loop, and every element is saved into it.
        File file_to_basedir = new File(Environment.getExternalStorageDirectory(), APPDIR_PATH);
        file_to_basedir.mkdirs();

        // Progress values run from 0 to length minus one in order; for example, a three-element
        // array publishes 0, 1 and 2.
        for (int count = 0; count < obj.length(); count++) {
            JSONObject tmpObj = obj.optJSONObject(count);
            // A non-object element is skipped, but its index is still published so progress stays
            // in step with the array.
            if (tmpObj == null) {
                publishProgress(count);
                continue;
            }

            // optString returns "" for a missing key, so elements without a url are skipped here
            // as well.
            String Url = tmpObj.optString("url");
            if (Url == null || "".equals(Url)) {
                publishProgress(count);
                continue;
            }

            // Drops everything through the last slash of an http URL, then strips the listed
            // characters plus parentheses, percent and hyphen.
            Pattern pattern = Pattern.compile("^http://.+/");
            Matcher matcher = pattern.matcher(Url);
            String fileName = matcher.replaceAll("");

            // (/)(')(:)(<)(>)(")(*)(\)(|)(?)
            fileName =
                fileName.trim().replace("/", "").trim().replace("(", "").trim().replace(")", "").trim()
                    .replace("?", "").trim().replace("'", "").trim().replace(":", "").trim().replace("<", "").trim()
                    .replace(">", "").trim().replace("\"", "").trim().replace("*", "").trim().replace("\\", "").trim()
                    .replace("|", "").trim().replace("?", "").trim().replace("%", "").trim().replace("-", "").trim();

            String filePath = file_to_basedir.getPath() + "/" + fileName;

            File imageFile = new File(filePath);
            // Tries 1_name, 2_name and so on until a path is free; the counter restarts at 1 for
            // each element.
            int filename_tail = 1;
            if (imageFile.exists()) {
                while (imageFile.exists()) {
                    filePath = file_to_basedir.getPath() + "/" + String.valueOf(filename_tail) + "_" + fileName;
                    imageFile = new File(filePath);
                    filename_tail++;
                }
            }
            try {
                // If opening the URL fails, nothing needs closing, and the catches below print the
                // error and let the loop go on to the next element.
                InputStream imageIs = new URL(Url).openStream();
                OutputStream imageOs = null;
                try {
                    imageOs = new FileOutputStream(filePath);
                    // Copies in 1024-byte chunks until read returns -1.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = imageIs.read(buf)) > 0) {
                        imageOs.write(buf, 0, len);
                    }
                    imageOs.flush();

                    // The suffix of the saved path gives the MIME subtype, so "1_b.png" gives
                    // "image/png".
                    String ExtensionName = DownloadImageListAsyncTask.getSuffix(imageFile.getPath());

                    ContentValues values = new ContentValues();
                    final ContentResolver contentResolver = mContext.getContentResolver();

                    values.put("mime_type", "image/" + ExtensionName);
                    values.put("title", imageFile.getPath());
                    values.put("_data", imageFile.getPath());
                    contentResolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                } finally {
                    // Both streams are closed before the next element; an IOException from a close
                    // is caught below like any other failure of this element.
                    imageIs.close();
                    if (imageOs != null) {
                        imageOs.close();
                    }

                }
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after a save and after a caught failure alike.
            publishProgress(count);
        }

        return retJSON;
    }

    // Returns the text after the last dot, or the name itself if it has none.
    public static String getSuffix(String fileName) {
        String ret = fileName;

        if (fileName == null) {
            ret = null;
        } else {
            // "x.tar.gz" gives "gz"; a null name returns null.
            int point = fileName.lastIndexOf(".");
            if (point != -1) {
                ret = fileName.substring(point + 1);
            }
        }
        return ret;
    }
}
