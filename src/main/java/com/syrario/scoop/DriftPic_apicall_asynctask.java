/*
 * Runs one search request against an HTTP image API and turns its JSON reply into list items. The
 * task takes a query and a start index, and it shows an indeterminate progress dialog while it
 * runs. The request is built from the query, the index and the safe-search preference. A 200 reply
 * is parsed into a fixed array of up to 80 items, and resCount records how many slots were filled.
 * On the UI thread the dialog is dismissed and the delegate receives the array and the count;
 * cancelling only dismisses the dialog.
 */
package com.syrario.scoop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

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

public class DriftPic_apicall_asynctask extends AsyncTask<String, Void, ListItem[]> {

	String ErrorCount = "0";
	/**
	 * Set by parseResult to the number of filled slots and passed to the delegate along with the
	 * array.
	 */
	int resCount = 0;

	/**
	 * Set to null once dismissed, so the cancel and post-execute hooks act on it at most once.
	 */
	private ProgressDialog mDialog;

	List<ListItem> list;

	private Activity mActivity;

	public interface DriftPicAsyncResponse {
		void driftPicProcessFinish(ListItem[] returnValue, int resCount);
	}

	/**
	 * onPostExecute calls it without a null check, so it must be set before the task finishes.
	 */
	public DriftPicAsyncResponse delegate = null;

	public DriftPic_apicall_asynctask(Activity activity) {
		mActivity = activity;

		// Built once per task and shown in onPreExecute.
		mDialog = new ProgressDialog(activity);
		mDialog.setIndeterminate(true);

		// プログレスダイアログのタイトルを設定
		mDialog.setTitle(mActivity.getText(R.string.message_connecting)
				.toString());
		mDialog.setMessage(mActivity.getText(R.string.message_please_wait)
				.toString());

		list = new ArrayList<ListItem>();
	}

	@Override
	protected ListItem[] doInBackground(String... params) {
		ListItem[] returnValue = null;

		// params[0] is the search text and params[1] the start index; the array must hold both.
		String query = params[0];
		String StartIndex = params[1];

		// A null or empty query returns null without any request.
		if (query == null || "".equals(query)) {
			return (returnValue);
		}

		// A null or empty start index defaults to "1".
		if (StartIndex == null || "".equals(StartIndex)) {
			StartIndex = "1";
		}

        String api_url = "http://driftpic-api.example:8087/driftpic?";
		// The one-argument URLEncoder.encode uses the platform default encoding; the start index
		// is appended as given.
		api_url += "a=" + URLEncoder.encode(query) + "&b=" + StartIndex;
		String driftpic_safesearch =
		    brnchr_Util.getPreferenceString(mActivity,
		            "driftpic_safesearch",
		            "on");
        // Only the exact value "off" sends s=0; any other value sends s=1.
        if ("off".equals(driftpic_safesearch)) {
            api_url += "&s=0";
        } else {
            api_url += "&s=1";
        }

		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet();
		try {
			httpGet.setURI(new URI(api_url));
			HttpResponse httpRes = httpclient.execute(httpGet);
			// Only a 200 reply is parsed; any other status or a caught exception leaves the result
			// null.
			if (httpRes.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				String entity = EntityUtils.toString(httpRes.getEntity());
				JSONObject ResJsonObj = new JSONObject(entity);
				returnValue = parseResult(ResJsonObj);
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return returnValue;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		mDialog.show();
	}

	@Override
	protected void onCancelled() {
		Log.d("", "onCancel");

		// Dismisses the dialog and drops it, so a later onPostExecute finds it null.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}

		super.onCancelled();
	}

	@Override
	protected void onPostExecute(ListItem[] result) {
		super.onPostExecute(result);

		// The delegate is called only while the dialog is still showing, so a task whose dialog
		// was already dismissed never reports its result.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;

			delegate.driftPicProcessFinish(result, resCount);
		}
	}

	/**
	 * Fills a new 80-slot array from the reply's "d" array. Slots after resCount stay null, so
	 * callers must go by resCount rather than by the array length.
	 */
	public ListItem[] parseResult(JSONObject ResJsonObj) {
		int ListNum = 0;
		String tmpDate = "";
		JSONObject jsonObjResult;
		ListItem[] list_item = new ListItem[80];

		// optJSONArray yields either a JSONArray or null, so this test works as a null check; a
		// missing or non-array "d" gives an all-null array and resCount 0.
		if (ResJsonObj.optJSONArray("d") instanceof JSONArray) {
			JSONArray jsonObjResultArray = ResJsonObj.optJSONArray("d");
			if (jsonObjResultArray != null) {
				for (int ct = 0; ct < jsonObjResultArray.length(); ct++) {
					jsonObjResult = jsonObjResultArray.optJSONObject(ct);
					JSONObject userTmp;
					// When all 80 slots are filled, the loop breaks, so a reply with 100 results
					// keeps the first 80.
					if (ListNum < list_item.length) {
						list_item[ListNum] = new ListItem();
						list_item[ListNum].recordRawJsonStr = jsonObjResult
								.toString();
						// isNull is true for a missing key or a JSON null; the text waits in Title
						// until the combined title below is built.
						if (jsonObjResult.isNull("text") != true) {
							list_item[ListNum].Title = jsonObjResult
									.optString("text");
						}

						if (jsonObjResult.isNull("user") != true) {
							userTmp = jsonObjResult.optJSONObject("user");
							if (userTmp != null) {
								list_item[ListNum].Summary = userTmp
										.optString("name");
							}
						}
						// Reset for each item so a date from the previous item is not carried
						// over.
						tmpDate = "";
						if (jsonObjResult.isNull("created_at") != true) {
							tmpDate = "\r\n"
									+ jsonObjResult.optString("created_at");
						}
						// The title joins "@" and the name, the date line if present, and the
						// text. For example, name "a", date "d" and text "t" give "@a\r\nd\r\nt". A
						// missing name or text is left empty.
						list_item[ListNum].Title = "@"
								+ (list_item[ListNum].Summary == null ? "" : list_item[ListNum].Summary) + tmpDate + "\r\n"
								+ (list_item[ListNum].Title == null ? "" : list_item[ListNum].Title);

						if (jsonObjResult.isNull("expanded_url") != true) {
							list_item[ListNum].RefererUrl = jsonObjResult
									.optString("expanded_url");
						}

						// The media URL is both the download and the click target; the thumbnail
						// URL is the same URL with ":thumb" appended.
						if (jsonObjResult.isNull("media_url") != true) {
							list_item[ListNum].Url = jsonObjResult
									.optString("media_url");
							list_item[ListNum].ClickUrl = list_item[ListNum].Url;
							list_item[ListNum].Thumbnail_Url = list_item[ListNum].Url
									+ ":thumb";

						}

						// Width and height come from the "large" size and the thumbnail dimensions
						// from "thumb"; optInt gives 0 for a missing value, which is stored as
						// "0".
						if (jsonObjResult.isNull("sizes") != true) {
							JSONObject sizesTmp = jsonObjResult
									.optJSONObject("sizes");
							if (sizesTmp != null) {
								JSONObject largeTmp = sizesTmp
										.optJSONObject("large");
								if (largeTmp != null) {
									list_item[ListNum].Width = String
											.valueOf(largeTmp.optInt("w"));
									list_item[ListNum].Height = String
											.valueOf(largeTmp.optInt("h"));
								}
								JSONObject thumbTmp = sizesTmp
										.optJSONObject("thumb");
								if (thumbTmp != null) {
									list_item[ListNum].Thumbnail_Width = String
											.valueOf(thumbTmp.optInt("w"));
									list_item[ListNum].Thumbnail_Height = String
											.valueOf(thumbTmp.optInt("h"));
								}
							}
						}

						list_item[ListNum].Thumbnail_image = null;
					} else {
						break;
					}
					ListNum++;
				}
			}
		}

		// resCount counts filled slots: 12 results give 12, and 100 give 80.
		resCount = ListNum;

		return (list_item);

	}
}
