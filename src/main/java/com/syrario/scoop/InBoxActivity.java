/*
 * Shows the inbox of images saved under one tag, read page by page from the local database through
 * DatabaseAccessAsyncTask, in a pull-to-refresh list backed by ListItemAdapterClass. onCreate
 * reads the tag from the intent, wires the list and asks for the first page. Each later pull asks
 * for the page at driftpicStartIndex, and callbackToSelectByTag turns the returned JSON into
 * ListItem rows placed at the top and advances that offset by the returned count. Tapping a row
 * offers add to reserve box, download, open the referer page or delete. A separate search path
 * (asynctask_driftPicSearch, driftPicProcessFinish, driftPicSetResult) fills the same adapter and
 * shares the same offset.
 */
package com.syrario.scoop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  
 *	In Box Main Activity
 *
 */
public class InBoxActivity extends ActionBarActivity 
implements 
DriftPic_apicall_asynctask.DriftPicAsyncResponse,
DownloadThumbnailAsyncTask.DownloadTumbnailAsyncResponse
{

	/**
	 * Set in onCreate and used in onStart and onStop; onStart always runs after onCreate, so it is
	 * set by then.
	 */
	EasyTracker easyTracker;
	PullToRefreshListView listView;
	private ListItemAdapterClass current_adapter;
	ImageButton imageButton_AddTag;
	/**
	 * Replaced by a new task on each asynctask_driftPicSearch call.
	 */
	DriftPic_apicall_asynctask mDriftPicApiCallAsynctask;
	SearchView mSearchView;
	SearchView.OnQueryTextListener mOnQueryTextListener;


	private ListView tagListView;
	private TagListItemAdapter tagAdapter;


	/**
	 * Download Thumbnail Async Task
	 */
	private DownloadThumbnailAsyncTask [] mDownloadThumbnailAsyncTask = 
		new DownloadThumbnailAsyncTask[MAX_SEARCH_RESULT];

	/**
	 * Replaced in onCreate by the intent's "tag" extra, then used as the action bar title and as
	 * the tag argument of the getInBox and deleteInBox requests.
	 */
	private String mTag = "";

	@Override
	protected void onStart()
	{
		super.onStart();
		// EasyTracker
		easyTracker.activityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// EasyTracker
		easyTracker.activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (listView != null)
		{
			listView.setOnRefreshListener(null);
			listView.setOnItemClickListener  (null);
			listView.setAdapter(null);
		}
		// Setting the adapter to null here is what makes callbackToSelectByTag.postExecute return
		// early for a page that completes after this screen is gone.
		if ( current_adapter != null )
		{
			current_adapter.clear();
			current_adapter = null;
		}
		// Clear image cache
		ImageCache.clear();
		// A page still loading loses its dialog with this screen, and its late result is dropped.
		callbackToSelectByTag.cancel();
	}

	/**
	 * The callback fields are initialised before onCreate runs, so callbackToSelectByTag can
	 * already be passed to the refresh listener and to the first load below.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setTheme(R.style.AppBaseTheme);
		setContentView(R.layout.activity_inbox);
		Intent intent  = getIntent();
		// getExtras() returns null for an intent with no extras, so this screen must be started
		// with a "tag" extra; the tag has to be read before it is used as the title and query.
		mTag = intent.getExtras().getString("tag");
		
		easyTracker = EasyTracker.getInstance(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setLogo(R.drawable.ic_action_collections_collection);
		getSupportActionBar().setTitle(mTag);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().show();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		listView = (PullToRefreshListView) findViewById(R.id.ListView_pulltorefresh);

		// The adapter starts empty; rows are only ever added by insert in the result handlers.
		current_adapter = new ListItemAdapterClass(
				this,              // context
				0,                          // no need
				new ArrayList<ListItem>()         // no need
				);

		listView.setAdapter(current_adapter);
		listView.setDividerHeight(10);

		// Each pull sends the current offset rather than 0, so it loads the next page instead of
		// reloading. For example, a first load with count 20 leaves the offset at 20, and the next
		// pull asks for "getInBox", tag, "20".
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Do work to refresh the list here.
				DatabaseAccessAsyncTask asyncGetDbSelectImagesByTags = new DatabaseAccessAsyncTask(InBoxActivity.this, callbackToSelectByTag);
				asyncGetDbSelectImagesByTags.execute(
						new String [] {"getInBox", mTag, String.valueOf(driftpicStartIndex)});
			}

		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
					AdapterView<?> parent, View view, int position, long id
					)
			{
				final ListItem item = (ListItem) parent.getItemAtPosition(position);
				String[] itemStrArray = getResources().getStringArray(R.array.list_image_operation_menu);

				// The order of the entries in list_image_operation_menu must match the cases
				// below: 0 reserve box, 1 download, 2 go to site, 3 delete.
				if( itemStrArray != null )
				{
					new AlertDialog.Builder(InBoxActivity.this)
					.setTitle(item.Url)
					.setItems(itemStrArray, 
							new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
							case 0:
								// Add to ReserveBox
								DatabaseAccessAsyncTask asyncReserveBoxAddImage = 
								new DatabaseAccessAsyncTask(InBoxActivity.this, null);
								// The whole stored entry JSON is passed, so the reserve box gets
								// the full record and not just the URL; the null callback means
								// the result is not looked at.
								asyncReserveBoxAddImage.execute(
										new String [] {"addReserveBoxImage", item.recordRawJsonStr});
								break;
							case 1:
								// Donwload
								DownloadImageAsyncTask asyncDownload = new DownloadImageAsyncTask(
										InBoxActivity.this, 
										new DownloadImageAsyncTask.DownloadImageAsyncTaskCallback()
								{

									@Override
									public void preExecute()
									{
									}

									@Override
									public void postExecute(int result)
									{
									}

									@Override
									public void progressUpdate(int progress)
									{
									}

									@Override
									public void cancel()
									{
									}
								});
								// Every callback of the download task is empty, so this screen
								// shows no progress or result for a download.
								asyncDownload.execute(new String[] {item.Url});
								break;
							// A row with no referer URL does nothing for this choice.
							case 2:
								// Go to Site
								if (item.RefererUrl != null && !"".equals(item.RefererUrl))
								{
									Intent intent_gotoSite = 
											new Intent(Intent.ACTION_VIEW, 
													Uri.parse(item.RefererUrl));
									startActivity(intent_gotoSite);
								}
								break;
							case 3:
								// Delete
								DatabaseAccessAsyncTask asyncDelImageById =
								new DatabaseAccessAsyncTask(InBoxActivity.this, null);
								// The delete is keyed by the inbox record id that postExecute
								// copied from the "id" field.
								asyncDelImageById.execute(
										new String [] {"delInboxImage", String.valueOf(item.id) });
								
								// The row leaves the list at once, without waiting for the
								// database delete to finish; the next page starts one row earlier.
								current_adapter.remove(item);
								current_adapter.notifyDataSetChanged();
								driftpicStartIndex--;

								break;
							default:
								break;
							}
						}
					}
							).create().show();
				}
			}
		});

		// Database paging counts from 0, and postExecute clears the list only when the returned
		// start is 0, so the first page replaces whatever is in the adapter.
		driftpicStartIndex = 0;
		DatabaseAccessAsyncTask asyncGetDbSelectImagesByTags = 
			new DatabaseAccessAsyncTask(this, callbackToSelectByTag);
		asyncGetDbSelectImagesByTags.execute(
				new String [] {"getInBox", mTag, String.valueOf(driftpicStartIndex)});
	}

	String currentQuery = "";

	/**
	 * DriftPic search 
	 */
	void asynctask_driftPicSearch(String query)
	{

		mDriftPicApiCallAsynctask = new DriftPic_apicall_asynctask(this);
		// this is set to make a link to fire back to driftPicProcessFinish()
		mDriftPicApiCallAsynctask.delegate = this;
		// The offset sent is the same driftpicStartIndex that the database paging uses, so both
		// paths advance one shared position.
		mDriftPicApiCallAsynctask.execute(new String [] { query, String.valueOf(driftpicStartIndex) });
	}

	/**
	 * Database Access Callback to delete Tag
	 */
	DatabaseAccessAsyncTask.DatabaseAccessAsyncTaskCallback callbackToDeleteTag = 
		new DatabaseAccessAsyncTask.DatabaseAccessAsyncTaskCallback() {

		@Override
		public void preExecute() {
		}

		// Only logs; the list is not changed when this callback fires.
		@Override
		public void postExecute( JSONObject result )
		{
			Log.d("DatabaseAccessAsyncTaskCallback", "callbackToDeleteTag:onPostExecute ");
		}

		@Override
		public void progressUpdate(int progress) {

		}

		@Override
		public void cancel(){
		}
	};

	/**
	 * Database Access Callback to select image by tag
	 */
	DatabaseAccessAsyncTask.DatabaseAccessAsyncTaskCallback callbackToSelectByTag = 
		new DatabaseAccessAsyncTask.DatabaseAccessAsyncTaskCallback() {

		// The same callback object is handed to every getInBox task started here, so this field
		// holds the dialog of the latest load; postExecute and cancel dismiss it and set it back
		// to null.
		ProgressDialog mDialog = null;

		@Override
		public void preExecute()
		{
			mDialog = new ProgressDialog(InBoxActivity.this);
			mDialog.setIndeterminate(true);
			mDialog.setTitle(getText(R.string.message_loading_images).toString());
			mDialog.setMessage("");
			mDialog.show();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void postExecute( JSONObject result )
		{
			Log.d("DatabaseAccessAsyncTaskCallback", "callbackToSelectByTag:onPostExecute ");

			// The refresh indicator is stopped before the null check, so it stops even when the
			// query returns nothing. A result that comes after onDestroy is dropped.
			listView.onRefreshComplete();

			// A null result and a destroyed screen are handled the same way: only the dialog is
			// closed.
			if( result == null || current_adapter == null )
			{
				if( mDialog != null && mDialog.isShowing() )
				{
					mDialog.dismiss();
					mDialog = null;
				}
				return;
			}

			// The result carries the number of entries to use ("count"), the page start as a
			// string ("start") and the records in "entries".
			int count = result.optInt("count");
			String query = result.optString("query");
			String startStr = result.optString("start");
			int start = Integer.valueOf(startStr);

			// Only a page that starts at 0 (the first load, or the first pull after clear-all)
			// drops the old rows; later pages add to them.
			if( start == 0 )
			{
				current_adapter.clear();
			}


			// The offset moves by the count the result reports, even if some records are skipped
			// below for having no "entry". For example, start 20 with count 15 gives an offset of
			// 35.
			driftpicStartIndex += count;

			ListItem output[] = null;
			JSONArray resArray = result.optJSONArray("entries");

			if( resArray != null && resArray.length() >= 0 )
			{
				// The array is sized to all records, but k counts only the filled slots, so slots
				// left null for skipped records are never inserted.
				output = new ListItem[resArray.length()];
				int k = 0;
				// Reads no more than the smaller of the reported count and the real array length.
				for(int i = 0; i<count && i<resArray.length();i++)
				{
					JSONObject record = resArray.optJSONObject(i);

					int id = record.optInt("id");
					String hash = record.optString("hash");
					JSONObject entry = record.optJSONObject("entry");

					if( entry != null )
					{
						output[k] = new ListItem();
						output[k].id = id;
						output[k].inboxRecordHash = hash;
						output[k].recordRawJsonStr = entry.toString();

						// Title holds the raw text only until the title is rebuilt a few lines
						// below.
						if(!entry.isNull("text"))
							output[k].Title = entry.optString("text");

						if(!entry.isNull("user"))
						{
							JSONObject userTmp = entry.optJSONObject("user");
							if( userTmp != null )
							{
								output[k].Summary= userTmp.optString("name");
							}
						}

						String tmpDate = "";
						if (!entry.isNull("created_at")) {
	                        tmpDate += "\r\n" + entry.optString("created_at");
	                    }
						// The title becomes "@" + user name, then the created date on its own
						// line, then the text. For example, name "bob", date "D" and text "hi"
						// give "@bob\r\nD\r\nhi". A missing name or text is left empty.
						output[k].Title = "@" + (output[k].Summary == null ? "" : output[k].Summary) + tmpDate 
								+ "\r\n" + (output[k].Title == null ? "" : output[k].Title);

						if (!entry.isNull("expanded_url"))
	                    {
	                        output[k].RefererUrl = entry.optString("expanded_url");
	                    }

	                    if (!entry.isNull("media_url")) {
	                    	output[k].Url = entry.optString("media_url");
	                    	output[k].ClickUrl = output[k].Url;
	                    	// The thumbnail URL is the media URL with ":thumb" appended, for
	                    	// example "…/a.jpg" gives "…/a.jpg:thumb"; the adapter uses it both as
	                    	// the ImageCache key and as the download target.
	                    	output[k].Thumbnail_Url = output[k].Url+":thumb";
	                    }

	                    // extract media dimensions
	                    if (!entry.isNull("sizes")) {
	                        JSONObject sizesTmp = entry.optJSONObject("sizes");
	                        if( sizesTmp != null )
	                        {
	                            JSONObject largeTmp = sizesTmp.optJSONObject("large");
	                            if( largeTmp != null )
	                            {
	                            	// optInt gives 0 for a missing "w" or "h", so such a size is
	                            	// shown as "0".
	                            	output[k].Width = String.valueOf(largeTmp.optInt("w"));
	                            	output[k].Height = String.valueOf(largeTmp.optInt("h"));
	                            }

		                        JSONObject thumbTmp = sizesTmp.optJSONObject("thumb");
	                            if( thumbTmp != null )
	                            {
	                            	output[k].Thumbnail_Width = String.valueOf(thumbTmp.optInt("w"));
	                            	output[k].Thumbnail_Height = String.valueOf(thumbTmp.optInt("h"));
	                            }
	                        }
	                    }
	                    // A null image makes the adapter look the thumbnail up in ImageCache or
	                    // download it the first time the row is shown.
	                    output[k].Thumbnail_image = null;
						k++;
					}
				}
				// Inserting each item at position 0 reverses the page: records a, b, c end up as
				// c, b, a above the older rows.
				for (int i=0;i<k;i++)
				{
					current_adapter.insert(output[i], 0);
				}
				current_adapter.notifyDataSetChanged();

				// After k rows are inserted at the top, position k is where the previously first
				// row now sits, so the view stays on the old rows with the new ones above it.
				if (k>0)
					listView.setSelection(k);
			}

			if( mDialog != null && mDialog.isShowing() )
			{
				mDialog.dismiss();
				mDialog = null;
			}
		}

		@Override
		public void progressUpdate(int progress)
		{
		}

		@Override
		public void cancel()
		{
			// Closes the dialog when the task is cancelled, the same way postExecute does.
			if( mDialog != null && mDialog.isShowing() )
			{
				mDialog.dismiss();
				mDialog = null;
			}
		}
	};

	/**
	 * Offset of the next page, shared by database paging and search: set to 0 in onCreate and by
	 * clear-all, lowered by one for each delete, raised by each result's count.
	 */
	private int driftpicStartIndex = 1;

	/**
	 * Count from the latest search result, saved by driftPicProcessFinish for driftPicSetResult to
	 * read.
	 */
	private int driftPicResCount = 0;

	/**
	 * Process result from DriftPic 
	 */
	@Override
	public void driftPicProcessFinish(ListItem [] output, int count)
	{
		// The search path clears the list only when the offset is exactly 1.
		if (driftpicStartIndex == 1)
			current_adapter.clear();
		driftPicResCount = count;
		driftPicSetResult( output );
	}

	/**
	 * Method to set the DriftPic  result 
	 */
	public void driftPicSetResult(ListItem [] item)
	{
		listView.onRefreshComplete();
		// The refresh indicator is stopped first, so it stops even when there is nothing to add.
		if (driftPicResCount == 0)
		{
			return;
		}

		// Together with the zero check above, only a positive count adds rows.
		if ( driftPicResCount >= 0 )
		{
			if (item != null)
			{
				// The offset advances by the full count before duplicates are filtered out.
				driftpicStartIndex += driftPicResCount;
				for (int i = 0; i < item.length && i < driftPicResCount; i++) {
					// Eliminate duplication by Url
					boolean dupulicate = false;
					// An item is skipped when its Url ends with the previous item's Url, or in the
					// loop below when it equals the Url of any row already listed. For example, a
					// new "x/a.jpg" is skipped if "x/a.jpg" is already in the list.
					if (i > 0 && item[i].Url.endsWith(item[i-1].Url))
					{
						dupulicate = true;
					}
					for (int k = 0; k < current_adapter.getCount(); k++ )
					{
						ListItem tmpItem = current_adapter.getItem(k);
						if( tmpItem!= null )
						{
							if (tmpItem.Url.equals(item[i].Url) )
							{
								dupulicate = true;
								break;
							}
						}
					}
					if (!dupulicate)
					{
						// Each kept item goes to the top, so the kept items appear in reverse
						// order above the older rows.
						current_adapter.insert(item[i], 0);
					}
				}

				current_adapter.notifyDataSetChanged();

				if (driftPicResCount > 0)
					listView.setSelection(driftPicResCount);
			}
		}
	}

	/**
	 * Download Async Task Callback 
	 */
	@Override
	public void DownloadTumbnailProcessFinish(ListItem output) {
		// Stores the bitmap in the shared ImageCache under its thumbnail URL, where the adapter's
		// getView finds it the next time that row is drawn.
		ImageCache.setImage(output.Thumbnail_Url, output.Thumbnail_image);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.inbox, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);


		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// The superclass is called first, and its result is returned whichever case below runs.
		boolean ret = super.onOptionsItemSelected(item);
		switch (item.getItemId()){


		// Home closes this screen and returns to the one below it in the back stack.
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_reserved:
			Intent intent_reserve = new Intent(InBoxActivity.this, ReserveBoxActivity.class);
			startActivity(intent_reserve);
			break;
		case R.id.menu_clear_all:
			new AlertDialog.Builder(InBoxActivity.this)
			.setTitle("Clear all images?")
			.setPositiveButton("clear", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 

					// The rows are cleared locally first, then the inbox records for mTag are
					// deleted in the background; the next pull starts from the first record.
					current_adapter.clear();
					current_adapter.notifyDataSetChanged();
					driftpicStartIndex = 0;

					// delete InBOX record
	                DatabaseAccessAsyncTask asyncDelInBox =
	                    new DatabaseAccessAsyncTask(InBoxActivity.this, null);
	                asyncDelInBox.execute(new String[] {"deleteInBox", mTag });

				}
			})
			.setNegativeButton("cancel",  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
				}
			})
			.create()
			.show();
			break;
		case R.id.menu_setting:
			Intent intent_preference = new Intent(this, PreferenceSettingActivity.class);
			startActivity(intent_preference);
			break;
		case R.id.menu_more_apps:
			Intent intent_more_app =
				new Intent(Intent.ACTION_VIEW, 
						Uri.parse("http://play.google.com/store/apps/developer?id=ExampleDeveloper"));
			startActivity(intent_more_app);
			break;
		case R.id.menu_tell_a_friend:
			// startActivity throws when no app can handle the share intent, and the exception is
			// swallowed so the menu does nothing in that case.
			try {
				Intent intent_tell_a_friend_this_app = new Intent();
				intent_tell_a_friend_this_app.setAction(Intent.ACTION_SEND);
				intent_tell_a_friend_this_app.setType("text/plain");
				intent_tell_a_friend_this_app.putExtra(Intent.EXTRA_TEXT,
						this.getText(R.string.text_recommend));
				startActivity(intent_tell_a_friend_this_app);
			} catch(Exception e){
			}
			break;
		case R.id.menu_review:
			Intent intent_review =
				new Intent(Intent.ACTION_VIEW, 
						Uri.parse("https://play.google.com/store/apps/details?id=com.example.scoop"));
			startActivity(intent_review);
			break;
		case R.id.menu_twitter:
			Intent intent_twitter =
				new Intent(Intent.ACTION_VIEW, 
						Uri.parse("https://twitter.com/exampledeveloper"));
			startActivity(intent_twitter);
			break;
		case R.id.menu_credit:
			Intent intent_credit = new Intent(this, CreditActivity.class);
			startActivity(intent_credit);
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * Sets the size of the thumbnail task array declared near the top of the class.
	 */
	private static final int MAX_SEARCH_RESULT = 80;

}
