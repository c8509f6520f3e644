/*
 * Shows the saved images as a pull-to-refresh list and loads them page by page through
 * DatabaseAccessAsyncTask, using the "getReserveBox" command and the running offset
 * driftpicStartIndex. callbackToSelectReserveBox turns each JSON page it gets back into ListItem
 * rows. Tapping a row offers to download it, open its source page or delete it. The options menu
 * can clear every row, or pass all image URLs to DownloadAllReservedItemsService.
 * driftpicStartIndex is the shared state: onCreate resets it to 0, each loaded page adds its
 * count, and each single delete takes away one. A second path, asynctask_driftPicSearch and then
 * driftPicProcessFinish, merges search results into the same adapter and skips URLs already
 * listed.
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

public class ReserveBoxActivity extends ActionBarActivity implements DriftPic_apicall_asynctask.DriftPicAsyncResponse,
		DownloadThumbnailAsyncTask.DownloadTumbnailAsyncResponse   {


	String currentQuery="";

	ImageButton imageButton_AddTag;
	PullToRefreshListView listView;
	EasyTracker easyTracker;

	SearchView mSearchView;
	SearchView.OnQueryTextListener mOnQueryTextListener;

	private ListItemAdapterClass current_adapter;
	private TagListItemAdapter tagAdapter;
	private ListView tagListView;

	private DownloadThumbnailAsyncTask[] mDownloadThumbnailAsyncTask = new DownloadThumbnailAsyncTask[80];


	DriftPic_apicall_asynctask mDriftPicApiCallAsynctask;

	/**
	 * Sent as the argument of the "deleteReserveBox" command; nothing in this class assigns it
	 * after its declaration.
	 */
	private String mTag = "";

	DatabaseAccessAsyncTask.DatabaseAccessAsyncTaskCallback callbackToDeleteTag = new DatabaseAccessAsyncTask
			.DatabaseAccessAsyncTaskCallback() {
		@Override
		public void preExecute() {
			;
		}
		@Override
		public void postExecute(JSONObject result) {
			Log.d("DatabaseAccessAsyncTaskCallback", "callbackToDeleteTag:onPostExecute ");
		}

		@Override
		public void progressUpdate(int progress) {
		}

		@Override
		public void cancel() {
		}
	};
	/**
	 * Shared by the first load in onCreate and every pull-to-refresh: it shows a progress dialog
	 * while a page loads, then merges the page into current_adapter.
	 */
	DatabaseAccessAsyncTask.DatabaseAccessAsyncTaskCallback callbackToSelectReserveBox = new DatabaseAccessAsyncTask
			.DatabaseAccessAsyncTaskCallback() {

		// Created in preExecute and set back to null by whichever of postExecute or cancel
		// dismisses it first, so a second dismiss is skipped.
		ProgressDialog mDialog = null;

		@Override
		public void preExecute() {
			mDialog = new ProgressDialog(ReserveBoxActivity.this);
			mDialog.setIndeterminate(true);
			mDialog.setTitle(getText(R.string.message_loading_images).toString());
			mDialog.setMessage("");
			mDialog.show();
		}

		@Override
		public void postExecute(JSONObject result) {
			Log.d("DatabaseAccessAsyncTaskCallback", "callbackToSelectReserveBox:onPostExecute ");

			// Stop the pull indicator before any early return, so a failed load does not leave it
			// spinning. A result that comes after onDestroy is dropped.
			listView.onRefreshComplete();

			if(result==null || current_adapter==null) {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
					mDialog = null;
				}
				return;
			}

			// count is the number of entries the server reports for this page; it advances the
			// offset and also caps the loop below, so any entries past count are not read.
			int count = result.optInt("count");
			String query = result.optString("query");
			String startStr = result.optString("start");
			// start echoes the offset that was requested; 0 marks the first page, whose rows
			// replace the ones on screen instead of being added to them.
			int start = Integer.valueOf(startStr);

			if(start==0) {
				current_adapter.clear();
			}
			// Advances by the server's count, not by the rows actually added, so records without
			// an "entry" still move the next request forward. For example, with offset 0 and count
			// 20, where 2 records lack an entry, 18 rows appear and the next pull asks from 20.
			driftpicStartIndex += count;

			JSONArray resArray = result.optJSONArray("entries");
			if(resArray!=null  && resArray.length()>=0){
				// Sized to the whole array, but only the first activeItemCount slots get filled,
				// because records without an entry object are skipped and the rest are packed to
				// the front.
				ListItem[] itemArray = new ListItem[resArray.length()];
				int activeItemCount=0;

				for(int i=0; (i<count) && (i<resArray.length()); i++)
				{
					JSONObject record = resArray.optJSONObject(i);
					int id = record.optInt("id");
					String hash = record.optString("hash");
					JSONObject entry = record.optJSONObject("entry");
					if (entry != null) {
						itemArray[activeItemCount] = new ListItem();
						itemArray[activeItemCount].id = id;
						itemArray[activeItemCount].inboxRecordHash = hash;
						itemArray[activeItemCount].recordRawJsonStr = entry.toString();
						if(!entry.isNull("text")){
							itemArray[activeItemCount].Title = entry.optString("text");
						}
						if(!entry.isNull("user")) {
							JSONObject userTmp = entry.optJSONObject("user");
							if (userTmp != null) {
								itemArray[activeItemCount].Summary = userTmp.optString("name");
							}
						}
						// tmpDate stays empty when created_at is missing, so the title then has
						// only a name line and a text line, as in "@name\r\ntext".
						String tmpDate="";
						if(!entry.isNull("created_at")) {
							tmpDate = "\r\n"+entry.optString("created_at");
						}
						// Must run after the text and user are read, because it folds the name,
						// the date and the text into one multi-line title. A missing name or text is
						// left empty.
						itemArray[activeItemCount].Title = "@"+(itemArray[activeItemCount].Summary == null ? "" : itemArray[activeItemCount].Summary)
								+tmpDate+"\r\n"+(itemArray[activeItemCount].Title == null ? "" : itemArray[activeItemCount].Title);

						if(!entry.isNull("expanded_url")){
							itemArray[activeItemCount].RefererUrl = entry.optString("expanded_url");
						}
						// The media URL also serves as the click target, and the thumbnail address
						// is the same URL with ":thumb" appended; without media_url all three stay
						// unset.
						if(!entry.isNull("media_url")){
							itemArray[activeItemCount].Url = entry.optString("media_url");
							itemArray[activeItemCount].ClickUrl = itemArray[activeItemCount].Url;
							itemArray[activeItemCount].Thumbnail_Url = itemArray[activeItemCount].Url
									+ ":thumb";
						}

						// Dimensions are stored as strings; a missing w or h inside large or thumb
						// becomes "0", because optInt falls back to 0.
						if(!entry.isNull("sizes")){
							JSONObject sizesTmp = entry.optJSONObject("sizes");
							if(sizesTmp!=null){
								JSONObject largeTmp = sizesTmp.optJSONObject("large");
								if(largeTmp !=null) {
									itemArray[activeItemCount].Width = String.valueOf(largeTmp.optInt("w"));
									itemArray[activeItemCount].Height = String.valueOf(largeTmp.optInt("h"));
								}
								JSONObject thumbTmp = sizesTmp.optJSONObject("thumb");
								if(thumbTmp !=null) {
									itemArray[activeItemCount].Thumbnail_Width = String.valueOf(thumbTmp.optInt("w"));
									itemArray[activeItemCount].Thumbnail_Height = String.valueOf(thumbTmp.optInt("h"));
								}
							}
						}
						// Thumbnails start empty; images that arrive through
						// DownloadTumbnailProcessFinish are kept in ImageCache under
						// Thumbnail_Url.
						itemArray[activeItemCount].Thumbnail_image=null;

						activeItemCount++;
					}
				}

				// Each row is inserted at position 0, so a page ends up reversed and above the
				// older rows: rows parsed as A, B, C appear at the top as C, B, A.
				for(int k=0; k<activeItemCount; k++) {
					current_adapter.insert(itemArray[k], 0);
				}
				current_adapter.notifyDataSetChanged();
				if(activeItemCount>0) {
					// Selects position activeItemCount, the index just after the newly inserted
					// rows.
					listView.setSelection(activeItemCount);
				}
			}

			// Dismissed only after the rows are built, so the dialog stays up for the whole merge.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
				mDialog = null;
			}
		}

		@Override
		public void progressUpdate(int progress) {
		}

		// Also called from onDestroy, so the dialog is not left over a screen that is gone.
		@Override
		public void cancel() {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
				mDialog = null;
			}
		}
	};

	/**
	 * Pairs with activityStop in onStop, so the tracker sees each period in which this screen is
	 * visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		easyTracker.activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		easyTracker.activityStop(this);
	}

	/**
	 * Listeners are cleared so that no pull or tap can start new work after the screen is
	 * destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		listView.setOnRefreshListener(null);
		listView.setOnItemClickListener(null);
		listView.setAdapter(null);
		current_adapter = null;
		// A page still loading loses its dialog with this screen, and its late result is dropped.
		callbackToSelectReserveBox.cancel();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so that the inflated layout uses it.
		setTheme(R.style.AppBaseTheme);
        setContentView(R.layout.activity_reservebox);

		easyTracker = EasyTracker.getInstance(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		getSupportActionBar().setLogo(R.drawable.ic_action_content_attachment);
		getSupportActionBar().setTitle(getText(R.string.action_reserved));
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		getSupportActionBar().show();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		listView = (PullToRefreshListView) findViewById(R.id.ListView_pulltorefresh);

		// Starts empty; rows come only from callbackToSelectReserveBox and driftPicSetResult.
		current_adapter = new ListItemAdapterClass(this, 0, new ArrayList<ListItem>());
		listView.setAdapter(current_adapter);

		listView.setDividerHeight(10);

		// Each pull asks from the current offset, so after the first load it fetches the records
		// that follow the ones already counted instead of reloading from the start.
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				DatabaseAccessAsyncTask asyncGetReserveBox = new DatabaseAccessAsyncTask(ReserveBoxActivity.this, callbackToSelectReserveBox);
				asyncGetReserveBox.execute("getReserveBox", String.valueOf(driftpicStartIndex));
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
									View view,
									int position,
									long id){
				// クリックされたアイテムを取得
				final ListItem item = (ListItem)parent.getItemAtPosition(position);

				// The order of this string array must match the cases below: 0 downloads, 1 opens
				// the source page, 2 deletes.
				final String[] itemStrArray = getResources().getStringArray(R.array.list_reserved_image_operation_menu);

				if (itemStrArray != null) {
					new AlertDialog.Builder(ReserveBoxActivity.this)
							.setTitle(item.Url)
							.setItems(itemStrArray, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case 0:
											// The download callback ignores every event, so how
											// the download ends is not shown on this screen.
											DownloadImageAsyncTask asyncDownload = new DownloadImageAsyncTask(ReserveBoxActivity.this, new DownloadImageAsyncTask.DownloadImageAsyncTaskCallback() {
												@Override
												public void preExecute() {}

												@Override
												public void postExecute(int result) {}

												@Override
												public void progressUpdate(int progress) {}

												@Override
												public void cancel() {}
											} );
											asyncDownload.execute(item.Url);
											break;

										case 1:
											// Rows without an expanded_url have no source page, so
											// for them this choice does nothing.
											if(item.RefererUrl!=null && !"".equals(item.RefererUrl)) {
												Intent intent_gotoSite = new Intent(Intent.ACTION_VIEW, Uri.parse(item.RefererUrl));
												startActivity(intent_gotoSite);
											}
											break;

										case 2:
											// The delete runs without a callback. The row is
											// removed at once, without waiting for the database
											// result; the next page starts one row earlier.
											DatabaseAccessAsyncTask asyncDelImageById = new DatabaseAccessAsyncTask(ReserveBoxActivity.this, null);
											asyncDelImageById.execute("delReserveBoxImage", String.valueOf(item.id));
											current_adapter.remove(item);
											current_adapter.notifyDataSetChanged();
											driftpicStartIndex--;
											break;
									}
								}
							})
							.create()
							.show();
				}
			}
		});

		// The field's initializer of 1 is overwritten here, so the first request always asks from
		// 0, and postExecute sees start==0 and clears the list.
		driftpicStartIndex = 0;
		DatabaseAccessAsyncTask asyncGetReserveBox = new DatabaseAccessAsyncTask(this, callbackToSelectReserveBox);
		asyncGetReserveBox.execute("getReserveBox", String.valueOf(driftpicStartIndex));
	}

	/**
	 * Offset of the next page to request, shared by the database path and the search path; it
	 * grows by each page's count and shrinks by one for each deleted row.
	 */
	private int driftpicStartIndex = 1;
	/**
	 * Result count reported by the last search; driftPicSetResult uses it both as the loop limit
	 * and as the step for the offset.
	 */
	private int driftPicResCount = 0;
	/**
	 * The delegate is set before execute so the task can report to driftPicProcessFinish; the
	 * current offset goes along as the second argument.
	 */
	void asynctask_driftPicSearch(String query){
		mDriftPicApiCallAsynctask = new DriftPic_apicall_asynctask(this);
		mDriftPicApiCallAsynctask.delegate = this;
		mDriftPicApiCallAsynctask.execute(query,String.valueOf(driftpicStartIndex));
	}

	//for ASYNC_DRIFTPIC_SEARCH_TASK
	@Override
	public void driftPicProcessFinish(ListItem[] output, int Rescount) {
		// An offset of 1 marks a first search page, whose results replace the current rows.
		if (driftpicStartIndex == 1) {
			current_adapter.clear();
		}
		driftPicResCount = Rescount;
		driftPicSetResult(output);
	}

	/**
	 * Stops the pull indicator first, then adds items at the top, skipping any whose Url equals a
	 * listed row's Url or ends with the previous item's Url; a count of zero or less, or a null
	 * array, leaves the list as it is.
	 */
	public void driftPicSetResult(ListItem[] item) {
		listView.onRefreshComplete();

		if(driftPicResCount==0 || driftPicResCount<0 || item==null)
			return;

		// The offset moves by the reported count even when some items are then skipped as
		// duplicates.
		driftpicStartIndex += driftPicResCount;

		int i=0;
		for(i=0; (i<item.length && i<driftPicResCount); i++) {
			boolean dupulicate=false;
			// Checks only the item just before it in this batch; the loop below checks the rows
			// already in the adapter, including rows inserted earlier in this same loop.
			if(i>0 && item[i].Url.endsWith(item[i-1].Url))
				dupulicate=true;
			for(int k=0; k<current_adapter.getCount(); k++) {
				ListItem tmpItem = current_adapter.getItem(k);
				if(tmpItem!=null) {
					if(tmpItem.Url.equals(item[i].Url)) {
						dupulicate = true;
						break;
					}
				}
			}
			if(dupulicate==false) {
				current_adapter.insert(item[i], 0);
			}
		}

		current_adapter.notifyDataSetChanged();
		if(driftPicResCount>0) {
			listView.setSelection(driftPicResCount);
		}
	}
	@Override
	public void DownloadTumbnailProcessFinish(ListItem item) {
		// Stores the downloaded thumbnail keyed by Thumbnail_Url, which for rows built in
		// postExecute is the media URL plus ":thumb".
		ImageCache.setImage(item.Thumbnail_Url, item.Thumbnail_image);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.reservebox, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is returned for every item, including the ones handled here.
		boolean ret = super.onOptionsItemSelected(item);
		switch (item.getItemId()){
			case android.R.id.home: {
			   	finish();
				break;
			}
			// Rows are cleared at once, without waiting for the delete; that task runs with no
			// callback, so its result is never seen here.
			case R.id.menu_clear_all: {
				new AlertDialog.Builder(ReserveBoxActivity.this)
						.setTitle("Clear all images?")
						.setPositiveButton("clear", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								current_adapter.clear();
								current_adapter.notifyDataSetChanged();
								DatabaseAccessAsyncTask asyncDelReserveBox = new DatabaseAccessAsyncTask(ReserveBoxActivity.this, null);
								asyncDelReserveBox.execute("deleteReserveBox", mTag);
							}
						})
						.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						})
						.create()
						.show();
				break;

			}
			case R.id.menu_setting: {
				Intent intent_preference = new Intent(this, PreferenceSettingActivity.class);
				startActivity(intent_preference);
				break;
			}
			case R.id.menu_more_apps:{
				Intent intent_more_app = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=ExampleDeveloper"));
				startActivity(intent_more_app);
				break;
			}
			case R.id.menu_tell_a_friend:{
				// Any exception from starting the share intent, such as no app to handle it, is
				// swallowed, so the tap then does nothing.
				try {
					Intent intent_tell_a_friend_this_app = new Intent();
					intent_tell_a_friend_this_app.setAction(android.content.Intent.ACTION_SEND);
					intent_tell_a_friend_this_app.setType("text/plain");
					intent_tell_a_friend_this_app.putExtra(android.content.Intent.EXTRA_TEXT, getText(R.string.text_recommend));
					startActivity(intent_tell_a_friend_this_app);
				}catch (Exception e){
					;
				}
				break;
			}
			case R.id.menu_review:{
				Intent intent_review = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.syrario.scoop"));
				startActivity(intent_review);
				break;
			}
			case R.id.menu_twitter:{
				Intent intent_twitter = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/exampleaccount"));
				startActivity(intent_twitter);
				break;
			}
			case R.id.menu_credit:{
				Intent intent_credit = new Intent(this, CreditActivity.class);
				startActivity(intent_credit);
				break;
			}
			case R.id.menu_download_all:{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

				alertDialogBuilder.setTitle(getText(R.string.action_downloadAll));

				alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Gathers the Url of every row in adapter order, hands them to the service
						// as URL_LIST and closes the screen; with no rows nothing happens and the
						// screen stays open.
						if(current_adapter.getCount()>0) {
							Intent intent = new Intent(ReserveBoxActivity.this, DownloadAllReservedItemsService.class);
							String[] Str_Url_List = new String[current_adapter.getCount()];
							for(int i=0; i<current_adapter.getCount(); i++) { Str_Url_List[i] = (current_adapter.getItem(i)).Url; }
							intent.putExtra("URL_LIST", Str_Url_List);
							startService(intent);
							finish();
						}
					}
				});
				alertDialogBuilder.setNegativeButton(getText(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				});
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.show();
			}
				break;

		}
		return ret;
	}

}
