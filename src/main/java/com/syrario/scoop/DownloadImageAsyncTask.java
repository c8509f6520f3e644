/*
 * Downloads one image from a URL on a background thread and saves it in an external-storage folder
 * named by the download_directory preference lookup, then registers the saved file with the media
 * store. The file name is the URL's last path segment with a set of punctuation characters
 * removed. A numeric prefix is added until the name is free. Each AsyncTask hook forwards to the
 * optional callback on the UI thread. postExecute receives 1 on success, or -1 when the URL is
 * empty or the download fails.
 */
package com.syrario.scoop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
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

public class DownloadImageAsyncTask extends AsyncTask<String, Integer, Integer> {
    /**
     * Read from doInBackground for the application context and the content resolver, so it must be
     * non-null when the task runs.
     */
    Activity mActivity;
    /**
     * May be null; every hook checks it before forwarding.
     */
    private DownloadImageAsyncTaskCallback callback = null;

    /**
     * The hooks mirror the AsyncTask lifecycle and run on the UI thread; when the task is
     * cancelled, cancel is called instead of postExecute.
     */
    public static interface DownloadImageAsyncTaskCallback {
        public void preExecute();

        public void progressUpdate(int progress);

        public void cancel();

        public void postExecute(int result);
    }

    public DownloadImageAsyncTask(Activity activity, DownloadImageAsyncTaskCallback callback) {
        super();
        this.callback = callback;
        mActivity = activity;
    }

    // Returns the text after the last dot, or the name itself if it has none.
    public static String getSuffix(String fileName) {
        String ret = fileName;

        if (fileName == null) {
            ret = null;
        } else {
            // The final dot decides the suffix, so "a.b.jpg" gives "jpg".
            int point = fileName.lastIndexOf(".");
            if (point != -1) {
                ret = fileName.substring(point + 1);
            }
        }
        return ret;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (callback != null) {
            callback.preExecute();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (callback != null) {
            callback.cancel();
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        if (callback != null) {
            callback.postExecute(result);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (callback != null) {
            // Only the first value of the varargs array is forwarded.
            callback.progressUpdate(progress[0]);
        }
    }

    @Override
    protected Integer doInBackground(String... url) {
        // Starts as success (1); each failure path overwrites it with -1.
        Integer retInt = 1;

        // Only the first argument is used, and it must be non-null: a null passes the empty check
        // and reaches the matcher.
        String Url = url[0];
        if ("".equals(Url)) {
            retInt = -1;
        } else {
            String APPDIR_PATH =
                brnchr_Util.getPreferenceString(mActivity.getApplicationContext(),
                    "download_directory", "Scoop");

            File file_to_basedir = new File(Environment.getExternalStorageDirectory(), APPDIR_PATH);
            // mkdirs creates any missing parent folders; its result is not checked, so a failure
            // shows up later as an IOException when the file is opened.
            file_to_basedir.mkdirs();

            // The greedy ".+/" strips everything through the last slash of an http URL, so a path
            // ending in dir/a.jpg leaves "a.jpg"; a URL with another scheme does not match and
            // keeps its full text for the removals below.
            Pattern pattern = Pattern.compile("^http://.+/");
            Matcher matcher = pattern.matcher(Url);
            String fileName = matcher.replaceAll("");

            // (/)(')(:)(<)(>)(")(*)(\)(|)(?)
            fileName = fileName.trim().replace("/", "").trim().replace("(", "").trim().replace(")", "").trim()
                .replace("?", "").trim().replace("'", "").trim().replace(":", "").trim().replace("<", "").trim()
                .replace(">", "").trim().replace("\"", "").trim().replace("*", "").trim().replace("\\", "").trim()
                .replace("|", "").trim().replace("?", "").trim().replace("%", "").trim().replace("-", "").trim();

            String filePath = file_to_basedir.getPath() + "/" + fileName;

            File imageFile = new File(filePath);
            // If "a.jpg" and "1_a.jpg" exist, the loop tries 1_a.jpg, then 2_a.jpg, and stops
            // there. The prefix always goes before the original name, and imageFile and filePath
            // end on the free name.
            int filename_tail = 1;
            if (imageFile.exists()) {
                while (imageFile.exists()) {
                    filePath = file_to_basedir.getPath() + "/" + String.valueOf(filename_tail) + "_" + fileName;
                    imageFile = new File(filePath);
                    filename_tail++;
                }
            }
            try {
                // If openStream throws, nothing is open yet, so the outer catches handle it
                // without reaching the finally block.
                InputStream imageIs = new URL(Url).openStream();
                OutputStream imageOs = null;
                try {
                    imageOs = new FileOutputStream(filePath);
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((len = imageIs.read(buf)) > 0) {
                        imageOs.write(buf, 0, len);
                    }
                    imageOs.flush();

                    // The suffix comes from the final saved path, so "2_a.jpg" gives the MIME type
                    // "image/jpg".
                    String ExtensionName = DownloadImageAsyncTask.getSuffix(imageFile.getPath());

                    ContentValues values = new ContentValues();
                    final ContentResolver contentResolver = mActivity.getContentResolver();

                    // Registers the saved file in the media store's external images table, with
                    // the full path as both title and _data.
                    values.put("mime_type", "image/" + ExtensionName);
                    values.put("title", imageFile.getPath());
                    values.put("_data", imageFile.getPath());
                    contentResolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                } finally {
                    // The output is closed only if it was opened; an IOException from either close
                    // is caught below like a download failure.
                    imageIs.close();
                    if (imageOs != null) {
                        imageOs.close();
                    }

                }
            } catch (MalformedURLException e1) {
                // Caught before IOException, which it extends; both paths report -1.
                e1.printStackTrace();
                retInt = -1;
            } catch (IOException e) {
                e.printStackTrace();
                retInt = -1;
            }
        }

        return retInt;
    }

}
