/*
 * Lists the directories directly inside a path under external storage on a worker thread and hands
 * them to a listener on the UI thread. doInBackground fills the list field with DirectoryListItem
 * entries whose paths are relative to the storage root. onPostExecute then passes that list to
 * delegate, which the caller must set before the task finishes.
 */
package com.syrario.scoop;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class get_directory_list_asynctask extends AsyncTask<String, Void, List<DirectoryListItem>> {
    public getDirectoryListAsyncResponse delegate = null;

    public interface getDirectoryListAsyncResponse {
        void directoryListFetched(List<DirectoryListItem> output);
    }

    private ProgressDialog mDialog;

    String ErrorCount = "0";
    String APPDIR_PATH = "";

    /**
     * Only the starting path is ever added here, so the outer loop below runs once and does not
     * descend into subdirectories.
     */
    List<String> dirList = new ArrayList<String>();
    List<DirectoryListItem> list = new ArrayList<DirectoryListItem>();
    

    @Override 
    protected List<DirectoryListItem> doInBackground(String... uri) {
    	
    	String target_path = uri[0];
    	if(target_path == null) {
    		target_path = "";
    	}
    	
    	File sd_card_base = Environment.getExternalStorageDirectory();
    	String BaseDirectory = sd_card_base.getPath();
    	
		// A null or empty argument resolves to the storage root itself.
		File file = new File(Environment.getExternalStorageDirectory(),target_path);
		dirList.add(file.getPath());

		for(int m=0; dirList.size()>m; m++) {
			File subDir = new File(dirList.get(m));
			
			// list returns null when the path is missing, is not a directory or cannot be read;
			// that path is then skipped and the result is empty.
			String subFileName[] = subDir.list();
			if(subFileName == null) {
				continue;
			}
			
			for( int n=0; subFileName.length>n; n++) {

				File subFile = new File(subDir.getPath()+"/"+subFileName[n]);
        		if (subFile.isDirectory()) {
        			DirectoryListItem tmp_directory_list_item = new DirectoryListItem();        		

        			tmp_directory_list_item.directory_path = subDir.getPath()+"/"+subFileName[n];
        			// Strips the storage root and then the leading slash, so with root
        			// /storage/emulated/0 the path /storage/emulated/0/Music/Rock becomes
        			// /Music/Rock and then Music/Rock.
        			tmp_directory_list_item.directory_path = tmp_directory_list_item.directory_path.replaceFirst(BaseDirectory, "");
        			tmp_directory_list_item.directory_path = tmp_directory_list_item.directory_path.replaceFirst("/", "");

        			list.add(tmp_directory_list_item);
        		}
			}
		}
		
		return list;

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
    protected void onPostExecute(List<DirectoryListItem> output) {
        super.onPostExecute(output);
        delegate.directoryListFetched(output);
    }

}
