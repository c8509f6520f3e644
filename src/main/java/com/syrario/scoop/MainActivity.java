/*
 * Drives the app's main screen: a pull-to-refresh list of image results from the DriftPic search
 * task and a side drawer listing saved tags read from the local database. Searches start from the
 * action-bar search view, a tag's menu, or a pull gesture. All of them go through
 * asynctask_driftPicSearch, which sends the current query and a paging offset;
 * driftPicProcessFinish then merges the returned items into the list. Tag changes run through
 * DatabaseAccessAsyncTask, and each add or delete callback triggers a fresh "getTags" read that
 * rebuilds the drawer. At startup the screen fetches an active-ad flag, which decides between
 * loading an interstitial and fetching a localized notice dialog.
 */
package com.syrario.scoop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity implements DriftPic_apicall_asynctask.DriftPicAsyncResponse
               ,DownloadThumbnailAsyncTask.DownloadTumbnailAsyncResponse
               ,Syrario_GetActiveAd_Asynctask.syrarioGetActiveAdDeliveredAsyncResponse
               ,Syrario_GetNotification_Asynctask.syrarioGetNotificationDeliveredAsyncResponse
{
	/**
	 * Ad unit ID passed to the interstitial in onCreate; it is public, static and not final, so it
	 * can be reassigned before onCreate runs.
	 */
	public static String ADMOB_INTERSTITIALS_ID = "ca-app-pub-0000000000000000/0000000000";

	/**
	 * Holds the most recent search task; every search replaces this reference with a new task.
	 */
	DriftPic_apicall_asynctask mDriftPicApiCallAsynctask;

	/**
	 * Both startup network tasks are kept in fields so onDestroy can cancel them.
	 */
	private Syrario_GetActiveAd_Asynctask mSyrarioActiveAdAsyncTask;
    private Syrario_GetNotification_Asynctask mSyrarioNotificationAsyncTask;

	DownloadImageAsyncTask asyncDownload;

	/**
	 * Task that stores one result's raw JSON through the "addReserveBoxImage" command; it is
	 * started with a null callback, so nothing on screen reacts when it finishes.
	 */
	DatabaseAccessAsyncTask asyncReserveBoxAddImage;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private InterstitialAd admob_interstitial;

	private TagListItemAdapter tagAdapter;
	/**
	 * Adapter for the image results list; driftPicSetResult fills it and it is cleared again in
	 * onDestroy.
	 */
	private ListItemAdapterClass current_adapter;

	SearchView mSearchView;
	SearchView.OnQueryTextListener mOnQueryTextListener;
	/**
	 * Last submitted query; it starts empty, so a pull-to-refresh before any search sends an empty
	 * query string.
	 */
	String currentQuery = "";

	PullToRefreshListView listView;
	private ListView tagListView;

	ImageButton imageButton_AddTag;

	private DownloadThumbnailAsyncTask[] mDownloadThumbnailAsyncTask = new DownloadThumbnailAsyncTask[80];

	/**
	 * Time in milliseconds of the last accepted pull-to-refresh; a new query or tag search sets it
	 * back to 0 so the next pull is never throttled.
	 */
	long lastRefreshTime = 0L;

	/**
	 * Shows an indeterminate progress dialog while an image downloads; the dialog reference lives
	 * in this single shared callback object.
	 */
	DownloadImageAsyncTask.DownloadImageAsyncTaskCallback callbackToDownloadImage = new DownloadImageAsyncTask.DownloadImageAsyncTaskCallback(){
		ProgressDialog mDialog = null;

		@Override
		public void preExecute() {
		    // Runs before the download starts and builds a new dialog titled with the
		    // download-in-progress text.
		    mDialog = new ProgressDialog(MainActivity.this);
		    mDialog.setIndeterminate(true);
		    mDialog.setTitle(getText(R.string.message_download_in_progress).toString());
		    mDialog.setMessage("");
		    mDialog.show();
		}

		@Override
		public void postExecute(int result) {
		    // Dismisses the dialog only if it is still showing, then drops the reference so a
		    // later cancel does nothing.
		    if(mDialog != null && mDialog.isShowing())
			 {
			    mDialog.dismiss();
			    mDialog = null;
			 }
		}
		@Override
		public void progressUpdate(int progress) {

		}
		@Override
		public void cancel() {
		    // Cancel uses the same dismissal as a normal finish, so the dialog never outlives the
		    // task either way.
		    if(mDialog != null && mDialog.isShowing())
			 {
			    mDialog.dismiss();
			    mDialog = null;
			 }

		}
	};

	/**
	 * Ignores the insert result and re-reads every tag instead, so the drawer always mirrors the
	 * database rather than patching the list locally.
	 */
	DatabaseAccessAsyncTask.DatabaseAccessAsyncTaskCallback callbackToAddTag = new DatabaseAccessAsyncTask.DatabaseAccessAsyncTaskCallback(){

		@Override
		public void preExecute() {

		}

		@Override
		public void postExecute(JSONObject result) {
			 Log.d("DatabaseAccessAsyncTaskCallback","callbackToAddTag:onPostExecute ");
				//最新の状態を表示するために、タグをDBから取得
				DatabaseAccessAsyncTask asyncGetTags = new DatabaseAccessAsyncTask(MainActivity.this, callbackToSelectAllTag);
				asyncGetTags.execute("getTags");

		}

		@Override
		public void progressUpdate(int progress) {

		}

		@Override
		public void cancel() {

		}
	};

	/**
	 * Same reload-after-write pattern as the add callback, run after "deleteTag" completes.
	 */
	DatabaseAccessAsyncTask.DatabaseAccessAsyncTaskCallback callbackToDeleteTag = new DatabaseAccessAsyncTask.DatabaseAccessAsyncTaskCallback(){

		@Override
		public void preExecute() {

		}

		@Override
		public void postExecute(JSONObject result) {
			 Log.d("DatabaseAccessAsyncTaskCallback","callbackToDeleteTag:onPostExecute ");
				//最新の状態を表示するために、タグをDBから取得
				DatabaseAccessAsyncTask asyncGetTags = new DatabaseAccessAsyncTask(MainActivity.this, callbackToSelectAllTag);
				asyncGetTags.execute("getTags");
		}

		@Override
		public void progressUpdate(int progress) {

		}

		@Override
		public void cancel() {

		}
	};

	/**
	 * Rebuilds the drawer from a "getTags" result shaped as {count, entries:[{id, text:{tag}}]}.
	 */
	DatabaseAccessAsyncTask.DatabaseAccessAsyncTaskCallback callbackToSelectAllTag = new DatabaseAccessAsyncTask.DatabaseAccessAsyncTaskCallback(){

		@Override
		public void preExecute() {
		}

		@Override
		public void postExecute(JSONObject result) {
			 Log.d("DatabaseAccessAsyncTaskCallback","callbackToSelectAllTag:onPostExecute " + result.toString());
				int count = 0;
				JSONArray resArray;
				JSONObject entry, objText;
				TagListItem item;
				String tag;

				// "count" and the entries array length are read separately; the loop below stops
				// at whichever is smaller.
				count = result.optInt("count");
				resArray = result.optJSONArray("entries");

				// When "entries" is missing, the method returns early and the drawer keeps its
				// current items.
				if(resArray != null && resArray.length() >= 0) {
					tagAdapter.clear();
					// The array is sized to all entries but filled compactly, so only the first
					// activeItemCount slots are sorted and added. For example, with count 3 and
					// entries {id:1,tag:"b"}, {id:2, no tag}, {id:3,tag:"a"}, two items are kept
					// and sorted by TagListItem's comparator before the adapter is refilled.
					TagListItem itemArray[] = new TagListItem[resArray.length()];
					int activeItemCount = 0;
					// Passing a new TagListItem to Arrays.sort below means TagListItem also serves
					// as the Comparator that sets drawer order.
					for (int i =0; i<count && i<resArray.length(); i++){
						item = new TagListItem();
						entry = resArray.optJSONObject(i);
						if(entry != null){
							objText = entry.optJSONObject("text");
							if(objText !=null){
								tag = objText.optString("tag");
								// Entries with no "text" object or an empty tag string are skipped
								// and take no slot.
								if(tag != null && "".equals(tag) != true){
									item.id = entry.optInt("id");
									item.text = tag;
									itemArray[activeItemCount++] = item;
								}

							}
						}
					}
					//sort
					Arrays.sort(itemArray, 0, activeItemCount, new TagListItem());
					//add and refresh
					for (int i = 0; i< activeItemCount; i++){
						tagAdapter.add(itemArray[i]);
					}
					tagAdapter.notifyDataSetChanged();

				}else{
					return;
				}
		}

		@Override
		public void progressUpdate(int progress) {

		}

		@Override
		public void cancel() {

		}
	};

	/**
	 * Offset sent with the next search request. A new query resets it to 0, and each non-empty
	 * result advances it by the returned count, so repeated pulls page forward through the
	 * results.
	 */
	private int driftpicStartIndex = 0;
	/**
	 * Item count reported by the last search response; driftPicSetResult only adds items when it
	 * is positive.
	 */
	private int driftPicResCount = 0;
	/**
	 * Locale-specific block picked from the last notification response; it is overwritten on every
	 * delivery.
	 */
	private JSONObject notification = null;

    /**
     * Compares each signing certificate's hex form, from toCharsString, against two accepted
     * values. The nested ifs mean a signature matching either value is accepted. Any signature
     * matching neither opens a blocking dialog whose only button ends the activity.
     */
    void apkcheck(){
    	PackageManager pm=this.getPackageManager();
    	try {
	    	PackageInfo packageInfo = null;
				packageInfo = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
			 // An APK can carry several signatures; each mismatching one opens its own dialog.
			 Signature[] signatures=packageInfo.signatures;
			 for(int i=0;i<signatures.length;i++)
			 {
			  final Signature signature = signatures[i];
			  {
			    //署名が一致しない場合は終了を促す
			    if("308201d730820140a00302010202044d441015300d06092a864886f70d01010505003030310b3009060355040613023831310e300c06035504081305546f6b796f3111300f060355040313085761676163686174301e170d3131303132393133303331375a170d3336303132333133303331375a3030310b3009060355040613023831310e300c06035504081305546f6b796f3111300f06035504031308576167616368617430819f300d06092a864886f70d010101050003818d003081890281810083277feb2adbdc2861e5b44301ba2bb806352f3cb9d19e06802dcf9ed8c9138087ba0ba26a8f9198159522b85b463df25ab17b1e114ef57bda28e101419c28dd3f2ab45efb25dbb7dfb85f76a29912f0fb07127638e2946520cf3e12b246b97a45599705e47618f640563a0313ec49eca98fa9a7626398dff417cb59126b29850203010001300d06092a864886f70d01010505000381810065e80f31b6ea7394c93b1c6279dfdf6af20fd99e15b5cd8ddcd6b20d2706e62d05b6958c8386f2d383107320178e4d5c39e13c51c9353bc4cd725ed823f9b05c93ac0e1098ec5e5c6cfcde7fe21a8108e02fd5d2ddc3862d37cfef8a4d4597b3fee8c40519c431ca320cd6df80c095584b16d6650db133676e7f04eff66ef52e".equals(signature.toCharsString())!= true )
			    if("key_debug".equals(signature.toCharsString())!= true )
			    {
			    	{
	    		      // The dialog is built on this activity, so it must run after setContentView,
	    		      // and onCreate keeps running underneath it.
	    		      final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	                  alertDialog.setTitle("Alert!");
	                  alertDialog.setMessage("invalid apk");
	                  alertDialog.setPositiveButton("Finish", new DialogInterface.OnClickListener() {
	                      public void onClick(DialogInterface dialog, int whichButton) {
	                    	  MainActivity.super.finish();
	                      }
	                  });
	                  // Not cancelable, so back or an outside tap cannot dismiss it; the Finish
	                  // button is the only way out.
	                  alertDialog.setCancelable(false);
	                  alertDialog.create().show();
			        }
			    }
			  }
			 }
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the check is skipped after the stack trace is logged,
			// and the screen stays usable.
			e.printStackTrace();
		}
    }

    @Override
    protected void onStart() {
        super.onStart();
        // easyTracker is assigned in onCreate, which the lifecycle always runs before onStart, so
        // it is set by the time this is called.
        easyTracker.activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        easyTracker.activityStop(this);
    }
    /**
     * Analytics tracker bound to this activity; onStart and onStop report the screen's visible
     * span to it.
     */
    EasyTracker easyTracker ;

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Detaches listeners and the adapter so the list view stops holding references back to
        // this activity.
        if(listView != null){
    		listView.setOnRefreshListener(null);
    		listView.setOnItemClickListener(null);
        	listView.setAdapter(null);
        }
        if(current_adapter != null){
        	current_adapter.clear();
        	current_adapter = null;
        }

        // Empties the shared thumbnail cache that DownloadTumbnailProcessFinish fills.
        ImageCache.clear();
        // The active ad and the notice have no window to show in once this screen is gone.
        if(mSyrarioActiveAdAsyncTask != null) mSyrarioActiveAdAsyncTask.cancel(true);
        if(mSyrarioNotificationAsyncTask != null) mSyrarioNotificationAsyncTask.cancel(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated layout picks it up.
        this.setTheme(R.style.AppBaseTheme);
        setContentView(R.layout.activity_main);

        //AsyncTaskクラスをメインスレッドで読み込んでおく
        try {
			// Loading the class here runs its static setup on the UI thread, because the task
			// classes deliver their results through its main-thread handler. A missing class is
			// ignored.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
		}

        // Submit handler for the action-bar search view; onCreateOptionsMenu attaches it once the
        // menu exists.
        mOnQueryTextListener = new SearchView.OnQueryTextListener() {
        	/**
        	 * クエリテキストが送信された時
        	 */
        	public boolean onQueryTextSubmit(String query) {
        		if (query != null) {
        			// Whitespace is trimmed, so "  cat " searches "cat" and an all-blank query is
        			// swallowed without starting a search.
        			String queryStr = query.trim();
        			if ( "".equals(queryStr) ){
        				//入力を促す画面は作成しない

        			}else {
        				currentQuery = queryStr;
        				// Resetting the offset to 0 makes driftPicProcessFinish clear the old
        				// results before adding the new ones.
        				driftpicStartIndex = 0;
						//reflesh初期化
						lastRefreshTime = 0;
        				asynctask_driftPicSearch(currentQuery);

        				InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                		// Hides the soft keyboard using the window token of the focused view.
                		inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        			}

        			//イベント消費する：true
        			return true;
        		}
            	//イベント消費しない
                return false;
            }
            // Returning false leaves typing to the default handling; searches start only on
            // submit.
            public boolean onQueryTextChange(String newText) {
            	//イベント消費しない
                return false;
            }
        };
        // タイトルは不要
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Enabling the home button lets the drawer toggle receive home-icon taps in
        // onOptionsItemSelected.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setLogo(R.drawable.ic_launcher);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().show();

        // The signature check runs on every creation, before any network work starts.
        apkcheck();

        // Obtain the shared Tracker instance.
        // この activity に対する　easyTracker のインスタンスを取得
        easyTracker = EasyTracker.getInstance(this);

        // The interstitial is only created above API level FROYO; ActiveAdDelivered repeats the
        // same check and also tests for null before loading.
        if(brnchr_Util.getApiLevel() > Build.VERSION_CODES.FROYO){
			// interstitial ad
			admob_interstitial = new InterstitialAd(this);
			admob_interstitial.setAdUnitId(ADMOB_INTERSTITIALS_ID);

	  		AdRequest.Builder adr = new AdRequest.Builder();
	  	    // The ad only loads when ActiveAdDelivered calls loadAd; it is then shown as soon as
	  	    // loading finishes.
	  	    admob_interstitial.setAdListener(new AdListener() {
			      @Override
			      public void onAdLoaded() {
			        if (admob_interstitial.isLoaded()) {
			        	admob_interstitial.show();
			        }
			      }
			      @Override
			      public void onAdClosed() {
			      }
			    });
        }

        // Starts the startup chain: the active-ad answer decides between an interstitial and the
        // notice dialog.
        async_getActiveAd();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the home icon to the drawer; onOptionsItemSelected gives it first chance
        // at every menu tap.
        mDrawerToggle = new ActionBarDrawerToggle(
				this, /* host Activity */
				mDrawerLayout, /* DrawerLayout object */
				R.drawable.ic_navigation_drawer, /* nav drawer icon to replace 'Up' caret */
				R.string.label_drawer_open, /* "open drawer" description */
				R.string.label_drawer_close /* "close drawer" description */
		) {
			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view) {
			}

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View drawerView) {
			}
		};

		// Set the drawer toggle as the DrawerListener
		mDrawerToggle.syncState();
		// The drawer shadow is set for the right-hand edge.
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow9, Gravity.RIGHT);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        // layout
        listView = (PullToRefreshListView)findViewById(R.id.ListView_pulltorefresh);

        // Starts empty; the first search fills it.
        current_adapter = new ListItemAdapterClass(this, 0, new ArrayList<ListItem>());

        listView.setAdapter(current_adapter);
        listView.setDividerHeight(10);

        // Set a listener to be invoked when the list should be refreshed.
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            // At most one refresh per 10 seconds. If lastRefreshTime is 50,000 and a pull comes at
            // 56,000, the gap of 6,000 is under 10,000, so the spinner is closed and nothing is
            // sent. A pull at 61,000 passes and becomes the new lastRefreshTime.
            public void onRefresh() {
				//再読み込みは10secondsに一回まで
				long now = System.currentTimeMillis();
				// onRefreshComplete must still be called on the throttled path, or the list would
				// stay in its refreshing state.
				if(now - lastRefreshTime < 10000){
					listView.onRefreshComplete();
					return;
				}else{
					lastRefreshTime= now;
				}

                asynctask_driftPicSearch(currentQuery);
            }
         });
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
	    		// The item comes from the parent adapter view, which resolves the tapped position
	    		// to the ListItem.
	    		final ListItem item = (ListItem)parent.getItemAtPosition(position);
	    		// クリックされたアイテムを取得します

		        String[] itemStrArray = getResources().getStringArray(R.array.list_image_operation_menu);
	    		if(itemStrArray  != null){
		    		new AlertDialog.Builder(MainActivity.this)
		    			.setTitle(item.Url)
		    			.setItems(itemStrArray, new DialogInterface.OnClickListener() {
		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
		    					// Menu indexes follow the order of list_image_operation_menu: 0
		    					// reserve, 1 download, 2 open the source page, 3 remove.
		    					switch (which) {
			    					case 0:
		    							//add to Reserved
			    						asyncReserveBoxAddImage= new DatabaseAccessAsyncTask(MainActivity.this, null);
			    						// The raw JSON of the result record is what the reserve
			    						// box stores, not just the URL.
			    						asyncReserveBoxAddImage.execute("addReserveBoxImage", item.recordRawJsonStr);
			    						break;
				    				case 1:
				    					//download this image
					    		        DownloadImageAsyncTask asyncDownload = new DownloadImageAsyncTask(MainActivity.this, callbackToDownloadImage);
					    		        // A new task per tap, all sharing one progress callback.
					    		        asyncDownload.execute(item.Url);
				    					break;
				    				case 2:
	    								//goto to site
				    					if(item.RefererUrl != null && !"".equals(item.RefererUrl)){
				    		  		      // Opens the referring page in whatever app handles
				    		  		      // ACTION_VIEW; an empty or null RefererUrl makes this
				    		  		      // choice do nothing.
				    		  		      Intent intent_gotoSite =new Intent (Intent.ACTION_VIEW,Uri.parse(item.RefererUrl));
				    					  startActivity(intent_gotoSite);
				    					}
				    					break;
				    				case 3:
	    								//remove this image
				    					current_adapter.remove(item);
			    				    	// Removal only touches the in-memory list, so the image
			    				    	// can reappear on a later search.
			    				    	current_adapter.notifyDataSetChanged();
				    					break;
		    					}
		    				}
		    			}
		    			).create().show();

	    		}
	    	}
	    });

	    /**
	     * リストビューにオブジェクトを表示する
	     */
	    tagAdapter = new TagListItemAdapter(this, 0, new ArrayList<TagListItem>());
	    // Drawer list; taps open a per-tag menu drawn from list_tag_operation_menu.
	    tagListView = (ListView) findViewById(R.id.ListView_tag);
	    tagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
	    		final TagListItem item = (TagListItem)parent.getItemAtPosition(position);

		        String[] itemStrArray = getResources().getStringArray(R.array.list_tag_operation_menu);

	    		if(itemStrArray  != null){
		    		new AlertDialog.Builder(MainActivity.this)
		    			.setTitle(item.text)
		    			.setItems(itemStrArray, new DialogInterface.OnClickListener() {
		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
		    					// Tag menu indexes: 0 search this tag, 1 open its in-box screen, 2
		    					// delete after a confirm dialog.
		    					switch (which) {
			    					case 0:
		    							//search this tag
			    						driftpicStartIndex = 0;
			    						//reflesh初期化
			    						lastRefreshTime = 0;
			    						// Mirrors a typed search: offset and throttle are reset
			    						// first so the tag's results replace the list.
			    						currentQuery = item.text;
			    						asynctask_driftPicSearch(item.text);
			    						break;
				    				case 1:
				    		    		// In Boxの画面を表示
				    		    		Intent intentInBox = new Intent(MainActivity.this, InBoxActivity.class);
				    		    		// InBoxActivity receives the tag text under the "tag"
				    		    		// extra.
				    		    		intentInBox.putExtra("tag", item.text);
				    		    		startActivity(intentInBox);
				    					break;
				    				case 2:
	    								//remove this tag
				                    	  new AlertDialog.Builder(MainActivity.this)
		                                  .setTitle("Delete?")
		                                  .setMessage(item.text)
		                                  .setPositiveButton("delete", new DialogInterface.OnClickListener() {
		                                      public void onClick(DialogInterface dialog, int which) {

		                            				//delete tag from db
		                            				DatabaseAccessAsyncTask asyncDelTag = new DatabaseAccessAsyncTask(MainActivity.this, callbackToDeleteTag);
		                            				// Deletes the tag row by id; its callback then
		                            				// reloads the drawer.
		                            				asyncDelTag.execute("deleteTag", String.valueOf(item.id));

		                            				//delete in box
		                            				DatabaseAccessAsyncTask asyncDelInBox = new DatabaseAccessAsyncTask(MainActivity.this, null);
		                            				// Deletes the in-box entries by tag text in a
		                            				// separate task with no callback, so it runs
		                            				// independently of the drawer reload.
		                            				asyncDelInBox.execute("deleteInBox", item.text);
				    						  }
				    				      })
		                                  .create()
		                                  .show();
				    					break;
		    					}
		    				}
		    			}
		    			).create().show();
	    		}
	    	}
	    });
        // The adapter is attached after the click listener; the "getTags" read below fills it
        // asynchronously.
        tagListView.setAdapter(tagAdapter);

	    //select all tag from db
	    DatabaseAccessAsyncTask asyncGetTags = new DatabaseAccessAsyncTask(this, callbackToSelectAllTag);
	    // The initial drawer contents come from the same callback used after every add and delete.
	    asyncGetTags.execute("getTags");

		imageButton_AddTag = (ImageButton) findViewById(R.id.imageButton_AddTag);
		imageButton_AddTag.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
				//dialog表示とタイトル設定
		        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        // Inflated with a null parent because the AlertDialog hosts the view through
		        // setView.
		        View dialog_view = inflater.inflate(R.layout.dialog_add_tag, null);
		        final EditText editTextTag = (EditText)dialog_view.findViewById(R.id.EditText_tag);

	            // ダイアログのタイトルを設定
	            alertDialogBuilder.setTitle(
	                MainActivity.this.getText(R.string.dialog_title_add_tag));

	            //PositiveButton
	            alertDialogBuilder.setPositiveButton(
	                MainActivity.this.getText(R.string.dialog_button_add),
	    		    new DialogInterface.OnClickListener() {
	    		      public void onClick(DialogInterface dialog, int whichButton) {
			    		//add tag to db
			    		DatabaseAccessAsyncTask asyncGet = new DatabaseAccessAsyncTask(MainActivity.this, callbackToAddTag);

			    		String targetTag = editTextTag.getText().toString().trim();

			    		// Blank or whitespace-only input closes the dialog without touching the
			    		// database.
			    		if("".equals(editTextTag.getText().toString().trim()) != true){
			    			//not empty
			    			asyncGet.execute("addTag", targetTag);
			    		}
	    		      }
	    		    }
	    		);

	            //NegativeButton
	            alertDialogBuilder.setNegativeButton(
	                MainActivity.this.getText(R.string.dialog_button_cancel),
	    		  new DialogInterface.OnClickListener() {
	    		      public void onClick(DialogInterface dialog, int whichButton) {
	    		    	  //do nothing
	    		      }
	    		    }
	            );

	            // The custom layout holding the EditText becomes the dialog body under the title.
	            alertDialogBuilder.setView(dialog_view);

	            //キャンセル可能かどうかを設定
	            alertDialogBuilder.setCancelable(true);

	            //表示
	            alertDialogBuilder.show();
			}
		});
    }


    /**
     * Starts a search with the given query and the current driftpicStartIndex; results come back
     * through driftPicProcessFinish because this activity is set as the delegate.
     */
    void asynctask_driftPicSearch(String query) {
    	mDriftPicApiCallAsynctask = new DriftPic_apicall_asynctask(this);
        mDriftPicApiCallAsynctask.delegate = this;
        mDriftPicApiCallAsynctask.execute(query,String.valueOf(driftpicStartIndex));
    }

    /**
     * Search result entry point: an offset of 0 means a fresh query or tag search, so old rows are
     * cleared first, while later pages add to what is shown.
     */
    @Override
    public void driftPicProcessFinish(ListItem[] output,int count) {
		//reset
    	if (driftpicStartIndex == 0){
    		current_adapter.clear();
    	}
		// The count is stored before the merge because driftPicSetResult reads it from the field.
		driftPicResCount = count;
        driftPicSetResult(output);
    }

    /**
     * Merges a result page into the list, skipping duplicates, and advances the paging offset.
     */
    public void driftPicSetResult(ListItem[] item) {
        // 結果を表示
			listView.onRefreshComplete();

        	// Together the two tests mean the count must be positive. A zero count returns without
        	// adding rows or moving the offset, after the refresh spinner has been closed.
        	if(driftPicResCount != 0 && driftPicResCount >=0){
        		if(item != null){
        			// The offset moves by the reported count even when some items are later
        			// skipped as duplicates. For example, 20 results from offset 0 make the next
        			// request start at 20.
        			driftpicStartIndex += driftPicResCount;
        			// Bounded by both the array length and the reported count, so a count larger
        			// than the array never indexes past its end.
        			for(int i=0; i<item.length && i<driftPicResCount; i++){
								boolean dupulicate = false;
        				//filter duplicate
        				if(i>0){
        					// An item is also skipped when its Url ends with the previous item's
        					// Url, which drops back-to-back repeats inside one page.
        					if(item[i].Url.endsWith(item[i-1].Url) == true){
										dupulicate = true;
        					}
        				}
				         //同じアイテムは追加しない
				         for(int k=0; k<current_adapter.getCount(); k++){
				            // A linear scan of every row already shown; a Url that is equal to an
				            // existing row's Url is skipped.
				            final ListItem tmpItem = current_adapter.getItem(k);
				            if(tmpItem != null){
					            if (tmpItem.Url.equals(item[i].Url)){
					               //同じアイテムを発見、追加しない
								  dupulicate = true;
						    	  break;
					            }
				            }
				         }
						 if ( dupulicate != true){
        					// Each new item is inserted at the top, so a page A, B, C appears as
        					// C, B, A above the older rows.
        					current_adapter.insert(item[i], 0);
        				}
        			}

        		    current_adapter.notifyDataSetChanged();
					if(driftPicResCount>0){
		        		// Scrolls to position count, just past the newly inserted block.
		        		listView.setSelection(driftPicResCount);
					}
        	    }
        		return;
        	}
    }
    /**
     * Each finished thumbnail is stored in the shared ImageCache, keyed by its thumbnail URL.
     */
    @Override
	public void DownloadTumbnailProcessFinish(ListItem item) {
    	ImageCache.setImage(item.Thumbnail_Url, item.Thumbnail_image);
	}

    /**
     * Attaches the query listener built in onCreate to the search view inside the inflated menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.main, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        mSearchView.setOnQueryTextListener(mOnQueryTextListener);
        return super.onCreateOptionsMenu(menu);
    }

	/**
	 * Always returns true, so the menu is always shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	    return true;
	}

	/**
	 * Handles action-bar taps: the drawer toggle gets first chance, and the remaining ids each
	 * start another screen or an external intent.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
          return true;
        }
        // Handle your other action bar items...
        boolean retValue = super.onOptionsItemSelected(item);
        // retValue comes from the superclass and is returned for every case, including items
        // handled here.
        switch (item.getItemId()) {

        case R.id.menu_reserved:
	        {
	        	Intent intent_reserve = new Intent(this,ReserveBoxActivity.class);
		        startActivity(intent_reserve);
	            break;
	        }
		case R.id.menu_setting:
    	{
		        Intent intent_preference = new Intent(this,PreferenceSettingActivity.class);
		        startActivity(intent_preference);

	            break;
    	}
	    case R.id.menu_more_apps:
        {
	        Intent intent_more_app= new Intent (Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/developer?id=ExampleDeveloper"));
		    startActivity(intent_more_app);
	            break;
	    }
	    case R.id.menu_tell_a_friend:
	    {
	        // Sharing is wrapped in a try so a failure to start the share intent, such as no app
	        // handling ACTION_SEND, is swallowed; the other cases have no such guard.
	        try{
	          Intent intent_tell_a_friend_this_app = new Intent();
	          intent_tell_a_friend_this_app.setAction(Intent.ACTION_SEND);
	          intent_tell_a_friend_this_app.setType("text/plain");
	          intent_tell_a_friend_this_app.putExtra(Intent.EXTRA_TEXT, getText(R.string.text_recommend));
	          startActivity(intent_tell_a_friend_this_app);
	            break;
	        }catch (Exception e){
	          break;
	        }
	    }
	    case R.id.menu_review:
        {
	        Intent intent_review= new Intent (Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.syrario.scoop"));
		    startActivity(intent_review);
	            break;
	    }
	    case R.id.menu_twitter:
        {
	        Intent intent_twitter= new Intent (Intent.ACTION_VIEW,Uri.parse("https://twitter.com/example_account"));
		    startActivity(intent_twitter);
	            break;
	    }
	    case R.id.menu_credit:
        {
	        Intent intent_credit= new Intent( this,CreditActivity.class);
		    startActivity(intent_credit);
	            break;
	    }
	    default:
	            break;
        }
        return retValue;
    }


	/**
	 * Called only when ActiveAdDelivered receives "W"; the result returns through
	 * NotificationDelivered.
	 */
	public void async_getSyrarioNotification(){
	    String api_url = "http://server.example/app/notification";
	    {
	          mSyrarioNotificationAsyncTask = new Syrario_GetNotification_Asynctask(MainActivity.this);
	          mSyrarioNotificationAsyncTask.delegate = MainActivity.this;
	          mSyrarioNotificationAsyncTask.execute(api_url);
	    }
	}

	/**
	 * Builds a dialog from the response's block for the device language and offers to open its
	 * "url".
	 */
	@Override
	public void NotificationDelivered(JSONObject result) {
		if(result != null){
			// Language codes are matched in both cases. "ko" and "kr" both use the "kr" block, and
			// any unlisted language falls back to "en".
			String language = this.getResources().getConfiguration().locale.getLanguage();
			if ( "ja".equals(language) || "JA".equals(language)
					||"jp".equals(language) || "JP".equals(language)
			) {
				// 日本語環境
				notification = result.optJSONObject("ja");
			} else if (("de".equals(language) || "DE".equals(language)
					)		) {
				notification = result.optJSONObject("de");
			} else if (("kr".equals(language) || "KR".equals(language)
							|| "ko".equals(language) || "KO".equals(language)
					)		) {
				notification = result.optJSONObject("kr");
			} else if (("es".equals(language) || "ES".equals(language)
					)		) {
				notification = result.optJSONObject("es");
			} else if (("fr".equals(language) || "FR".equals(language)
					)		) {
				notification = result.optJSONObject("fr");
			} else {
				notification = result.optJSONObject("en");
			}
			// If the chosen block is missing, nothing is shown; there is no further fallback to
			// "en".
			if(this.notification != null){
				String title = notification.optString("title");
				String message = notification.optString("description");
				String labelPositive = notification.optString("labelPositive");
				String labelNegative = notification.optString("labelNegative");
				final String targetURL = notification.optString("url");

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(title);

				alertDialogBuilder.setMessage(message);

	            //PositiveButton
	            alertDialogBuilder.setPositiveButton(
	            	labelPositive,
    		    new DialogInterface.OnClickListener() {
    		      public void onClick(DialogInterface dialog, int whichButton) {
  		    	        // targetURL is final so the click listener can capture it; an empty "url"
  		    	        // is still parsed and passed to ACTION_VIEW.
  		    	        Intent intent_more_app= new Intent (Intent.ACTION_VIEW,Uri.parse(targetURL));
  	    		        startActivity(intent_more_app);
			        }
	            });
	            //NegativeButton
	            alertDialogBuilder.setNegativeButton(
	            		labelNegative,
	    		    new DialogInterface.OnClickListener() {
	    		      public void onClick(DialogInterface dialog, int whichButton) {
						//do nothing
	    		      }
	    		    }
	    		);

	            //キャンセル可能かどうかを設定
	            alertDialogBuilder.setCancelable(true);

	            //表示
	            AlertDialog alertDialog = alertDialogBuilder.create();
	            alertDialog.show();
			}
		}
	}


	/**
	 * Picks the active-ad endpoint by locale and starts the request.
	 */
	void async_getActiveAd() {
		String api_url = "http://server.example/app/actvads";
	    // Only a default locale exactly equal to Locale.JAPAN, language ja with country JP,
	    // selects the Japanese endpoint; ja without a country uses the default one.
	    if(Locale.JAPAN.equals(Locale.getDefault()) == true){
		       api_url = "http://server.example/app/actvads.ja";
	    }

		mSyrarioActiveAdAsyncTask = new Syrario_GetActiveAd_Asynctask(MainActivity.this);
		mSyrarioActiveAdAsyncTask.delegate = MainActivity.this;
		mSyrarioActiveAdAsyncTask.execute(api_url);
	}

	/**
	 * Uses the "a" field to choose the startup promotion: "A" loads an interstitial, "W" fetches
	 * the notice, and any other value or an empty one does nothing.
	 */
	@Override
	public void ActiveAdDelivered(JSONObject result) {
		if(result != null){
			String activeAd = result.optString("a");
			if(activeAd != null && "".equals(activeAd) != true){
				if("A".equals(activeAd)){
					//Admob
					if(brnchr_Util.getApiLevel() > Build.VERSION_CODES.FROYO){
						if(admob_interstitial!= null){
					        // The toast warns of the coming ad; the listener from onCreate shows
					        // it once loading completes.
					        Toast.makeText(MainActivity.this, getText(R.string.toast_loading_ad), Toast.LENGTH_LONG).show();

							AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

							admob_interstitial.loadAd(adRequestBuilder.build());
						}
					}

				}else
				if("W".equals(activeAd)){
					//Syrario
					async_getSyrarioNotification();
				}

			}
		}
	}

}
