/*
 * A full-screen, untitled directory-picker dialog. On creation it reads the saved
 * "download_directory" preference, shows it as the current selection and lists its contents
 * through get_directory_list_asynctask. The listing comes back through directoryListFetched into
 * the adapter. Tapping a row moves into that path and the up button moves to its parent, each time
 * starting a new listing task; getSelectedDirectory returns whatever path is shown. The OK
 * listener must be set before the dialog is first shown, since onCreate attaches it once, while
 * the cancel listener is read at tap time.
 */
package com.syrario.scoop;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CustomDialog extends Dialog implements get_directory_list_asynctask.getDirectoryListAsyncResponse {
 
	private RelativeLayout rltWarning;
    private ImageView image;
    private TextView textViewNowSelected;
    private String warningText;
    private Button okButton;
    private Button cancelButton;
    private Button directoryUpButton;
    ListView listView;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    private View.OnClickListener directoryUpListener;

    Context thisContext;

    get_directory_list_asynctask mAsyncTask;
    private DirectoryListItemAdapter current_adapter;
    
    /**
     * Delegate callback of the listing task: replaces the adapter contents with the new listing in
     * order, then refreshes the list.
     */
    public void directoryListFetched(List<DirectoryListItem> result) {
    	current_adapter.clear();
    	for(int i = 0; i < result.size(); i++) {
    		current_adapter.add(result.get(i));
    	}
        current_adapter.notifyDataSetChanged();
    }
    
   public CustomDialog(Context context) {
        super(context);
        thisContext = context;
    }
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature is requested before setContentView, as Android requires window
        // features to be set before content is added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN); 
        setContentView(R.layout.dialog_custom);
        // A transparent window background, so only the layout itself is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(positiveListener);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        // Hands the tap on to negativeListener, or only dismisses when none was given.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (negativeListener != null) {
                    negativeListener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
        directoryUpButton = (Button) findViewById(R.id.directoryUp_button);
        directoryUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ignores taps that arrive before the selection text view has been found.
                if( textViewNowSelected != null ) {
                String tmpStr = textViewNowSelected.getText().toString();
                
                mAsyncTask = new get_directory_list_asynctask();
                mAsyncTask.delegate = CustomDialog.this;
              
                String upperDirectory = tmpStr;
                // Example: "/sdcard/Pictures" has its last slash at index 7, giving "/sdcard"; for
                // "/sdcard" the only slash is at index 0, which is not greater than 0, so the path
                // becomes "" and the top-level listing is requested.
                int indexOfSlash = tmpStr.lastIndexOf("/");
                if( indexOfSlash > 0 ) {
                	upperDirectory = upperDirectory.substring(0, indexOfSlash);
                	textViewNowSelected.setText(upperDirectory);
                } else {
                	upperDirectory = "";
                }
               
                // The task runs with the same path that is shown, so the displayed selection and
                // the listed contents stay in step.
                textViewNowSelected.setText(upperDirectory);
                mAsyncTask.execute(upperDirectory);
                }
            }
        });

        
        listView = (ListView)findViewById(R.id.ListView_directory);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                  DirectoryListItem item = (DirectoryListItem) parent.getItemAtPosition(position);
          
                textViewNowSelected.setText(item.directory_path);
                // A new task object is created for each listing because an AsyncTask instance can
                // execute only once.
                mAsyncTask = new get_directory_list_asynctask();
                mAsyncTask.delegate = CustomDialog.this;
                mAsyncTask.execute(item.directory_path);
            }
          
        });
        // The adapter is created before the first task starts, so the first result has a list to
        // fill.
        current_adapter = new DirectoryListItemAdapter(thisContext,0, new ArrayList<DirectoryListItem>());
        listView.setAdapter(current_adapter);
        
        mAsyncTask = new get_directory_list_asynctask();
        mAsyncTask.delegate = this;
        String selectedDirectory = brnchr_Util.getPreferenceString(thisContext, "download_directory", "");
        mAsyncTask.execute(selectedDirectory);
        
        textViewNowSelected = (TextView) findViewById(R.id.now_selected);
        textViewNowSelected.setText(selectedDirectory);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
      // Both branches set the height to the width, so the list is made square each time window
      // focus changes.
      ViewGroup.LayoutParams lvParams = listView.getLayoutParams();
      if( lvParams.height < lvParams.width) {
           lvParams.height=lvParams.width;
        }
        else
            lvParams.height=lvParams.width;
        listView.setLayoutParams(lvParams);

    }
    
    /**
     * Returns "" if onCreate has not run yet.
     */
    public String getSelectedDirectory() {
    	String retStr = "";
    	if( textViewNowSelected != null ) {
    		retStr = textViewNowSelected.getText().toString();
    	}
    	return retStr;
    }
    
    public void setWarningText(String warningText) {
    	this.warningText = warningText;
    }
    
    public void setOnClickPositiveButtonCallbackListener(android.view.View.OnClickListener listener){
        this.positiveListener = listener;
    }
    public void setOnClickNegativeButtonCallbackListener(android.view.View.OnClickListener listener){
    	this.negativeListener = listener;
    }
    public void setOnClickDirectoryUpButtonCallbackListener(android.view.View.OnClickListener listener){
    	this.directoryUpListener = listener;
    }
	
}
