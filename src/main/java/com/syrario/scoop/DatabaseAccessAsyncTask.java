/*
 * Runs one storage operation off the UI thread, chosen by the first string parameter, against
 * three ManageDataBase stores: tagged inbox images, the reserve box and saved tags. The remaining
 * parameters are that operation's arguments, read by position. The paged reads build a JSONObject
 * with "count", "query", "start" and "entries", and "getTags" returns "count" and "entries".
 * Writes, empty reads and unknown operation names return null. The AsyncTask lifecycle hooks
 * forward to the optional callback on the UI thread, and postExecute receives the result.
 */
package com.syrario.scoop;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseAccessAsyncTask extends AsyncTask<String, Integer, JSONObject> {

	ManageDataBase dataBase;
	ManageDataBase.TagImageStore tagImageStore;
	ManageDataBase.ReserveBoxStore reserveBoxStore;
	ManageDataBase.RecordStore recordStore;
    /**
     * May be null; each lifecycle hook checks it before forwarding.
     */
    private DatabaseAccessAsyncTaskCallback callback = null;
	Context mContext;
	
	public interface DatabaseAccessAsyncTaskCallback {  
        // メソッド名、引数は自由に設定可能
		void preExecute();
        void postExecute(JSONObject result);
        void progressUpdate(int progress);
        void cancel();
    }
	
	public DatabaseAccessAsyncTask(Context context, DatabaseAccessAsyncTaskCallback databaseAccessAsyncTaskCallback) {
		this.callback = databaseAccessAsyncTaskCallback; 
		this.mContext = context;
	}
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(callback != null )callback.preExecute();
    }
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
        if(callback != null )callback.cancel();
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
        if(callback != null )callback.postExecute(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
        // Only the first progress value is forwarded to the callback.
        if(callback != null )callback.progressUpdate(values[0]);
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		// params must hold at least the operation name, plus any arguments that operation reads by
		// position.
		String operation = params[0];
		JSONObject retJSON = null;
      	dataBase = new ManageDataBase("password");
		
      	//自動収集service文脈の時は、受け取ったJSONだけデータベースに追加する
      	if("addImageAutoCollectService".equals(operation)) {
      		tagImageStore = dataBase.new TagImageStore(mContext);
      		String argTag = params[1];
      		String argEntries = params[2];
      		// Adds the entry only when no row already has this tag and entry, so repeated
      		// collection runs do not store the same image twice.
      		JSONObject[] recordExists = tagImageStore.selectByTagAndRecord(argTag, argEntries);
      		if( recordExists == null || recordExists.length == 0 ) {
      			tagImageStore.add(argTag, argEntries);
      		}
      	}
      	// The inbox, reserve-box and tag groups are separate if chains, but the operation names
      	// are distinct, so at most one branch runs.
      	if("getInBox".equals(operation)) {
      		tagImageStore = dataBase.new TagImageStore(mContext);
      		String argTag = params[1];
      		String argStartIndex = params[2];
      		// A null or empty start index skips the query, and an empty result also leaves null.
      		// Example: tag "cat", start "20" and 5 rows give count 5, query "cat", start "20" and
      		// five entries.
      		if( argStartIndex != null && !"".equals(argStartIndex) ) {
      			JSONObject[] recordInBox = tagImageStore.selectByTag(argTag, argStartIndex);
      			if( recordInBox.length > 0 ) {
      				try {
      					retJSON = new JSONObject();
      					retJSON.put("count", recordInBox.length);
      					retJSON.put("query", argTag);
      					retJSON.put("start", argStartIndex);
      					JSONArray tmpJsonArray = new JSONArray();
						for(int i = 0; i < recordInBox.length; i++) {
							tmpJsonArray.put(recordInBox[i]);
						}
						retJSON.put("entries", tmpJsonArray);
				    } catch(JSONException e) {
				        e.printStackTrace();  
				    }
      			}
      		}
      	} else if("deleteInBox".equals(operation)) {
      		String argTag = params[1];
      		tagImageStore = dataBase.new TagImageStore(mContext);
      		tagImageStore.deleteByTag(argTag);
      	} else if("delInboxImage".equals(operation)) {
      		String argId = params[1];
      		tagImageStore = dataBase.new TagImageStore(mContext);
      		// A non-numeric id makes Integer.valueOf throw NumberFormatException out of
      		// doInBackground.
      		tagImageStore.delete(Integer.valueOf(argId));
      	}
      	
      	
      	if("getReserveBox".equals(operation)) {
      		reserveBoxStore = dataBase.new ReserveBoxStore(mContext);
      		String argStartIndex = params[1];
      		if( argStartIndex != null && !"".equals(argStartIndex)) {
      			JSONObject[] recordInBox = reserveBoxStore.selectAll(argStartIndex);
      			if( recordInBox.length > 0 ) {
      				try {
      					retJSON = new JSONObject();
      					retJSON.put("count", recordInBox.length);
      					// The reserve box has no tag, so the fixed query "reserve" fills that
      					// field.
      					retJSON.put("query", "reserve");
      					retJSON.put("start", argStartIndex);
      					JSONArray tmpJsonArray = new JSONArray();
						for(int i = 0; i < recordInBox.length; i++) {
							tmpJsonArray.put(recordInBox[i]);
						}
						retJSON.put("entries", tmpJsonArray);
				    } catch(JSONException e) {
				        e.printStackTrace();  
				    }
      			}
      		}
      	} else if("deleteReserveBox".equals(operation)) {
      		reserveBoxStore = dataBase.new ReserveBoxStore(mContext);
      		reserveBoxStore.deleteAll();
      	} else if("delReserveBoxImage".equals(operation)) {
      		String argId = params[1];
      		reserveBoxStore = dataBase.new ReserveBoxStore(mContext);
      		reserveBoxStore.delete(Integer.valueOf(argId));
      	} else if("addReserveBoxImage".equals(operation)) {
      		reserveBoxStore = dataBase.new ReserveBoxStore(mContext);
      		String argEntries = params[1];
      		// Same duplicate guard as the inbox: an entry already present is not added again.
      		JSONObject[] recordExists = reserveBoxStore.selectByRecord(argEntries);
      		if( recordExists == null || recordExists.length == 0 ) {
      			reserveBoxStore.add(argEntries);
      		}
      	}
      	      	
      	if("addTag".equals(operation)) {
      		recordStore = dataBase.new RecordStore(mContext);
      		String argTag = params[1];
      		// A tag is stored as the JSON text {"tag": value} under field name "tag"; getTags
      		// parses that text back into an object.
      		JSONObject tmpJson = new JSONObject();
      		try {
      			tmpJson.put("tag", argTag);
      		} catch(JSONException e) {
      			e.printStackTrace();
      		}
      		String jsonString = tmpJson.toString();
      		recordStore.add("tag", jsonString);
      	} else if("deleteTag".equals(operation))  {
      		recordStore = dataBase.new RecordStore(mContext);
      		String argId = params[1];
      		// A null or empty id deletes nothing.
      		if( argId != null && !"".equals(argId)) {
      			recordStore.delete(Integer.valueOf(argId));
      		}
      	} else if("getTags".equals(operation)) {
      		
      		recordStore = dataBase.new RecordStore(mContext);
      		retJSON = new JSONObject();
      		JSONObject[] records = recordStore.selectAllRecords();
      		JSONArray tmpJsonArray = new JSONArray();
      		
      		try {
      		// "count" is the number of all records read, including rows whose field is not "tag",
      		// so it can be larger than the length of "entries".
      		retJSON.put("count", records.length);
				for(int i = 0; i < records.length; i++) {
					String fieldName = records[i].optString("fieldName");
					// Keeps only "tag" rows, so each entry looks like {"id": n, "fieldName":
					// "tag", "text": {"tag": value}}.
					if( "tag".equals(fieldName) && records[i] != null ) {
						JSONObject addObj = new JSONObject();
						if( records[i].optString("text") != null ) {
							// Text that is not valid JSON throws JSONException, caught below; that
							// ends the loop and leaves "entries" unset, with only "count" in the
							// result.
							JSONObject tmpTextObj = new JSONObject(records[i].optString("text"));
							addObj.put("id", records[i].optInt("id"));
							addObj.put("fieldName", records[i].optString("fieldName"));
							addObj.put("text", tmpTextObj);
							tmpJsonArray.put(addObj);
						}
					}
				}
				retJSON.put("entries", tmpJsonArray);
	
      		} catch(JSONException e) {  
      			e.printStackTrace();  
      		}  
      	}
		return retJSON;
	}

}
