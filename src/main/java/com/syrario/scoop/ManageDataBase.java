/*
 * Stores app records in one SQLite file through three store classes: one keeps encrypted text, one
 * keeps tagged JSON strings, and one keeps reserved JSON strings. Each store gets the shared
 * DBOpenHelper singleton in its constructor and opens a writable database from it. Callers must
 * call close() on each store they open, because the helper counts open handles and closes the
 * database only when the last one is released. Text rows are encrypted on write and decrypted on
 * read using dbPassword, and the JSON tables carry an MD5 hex hash so that callers can find
 * duplicate content by hash.
 */
package com.syrario.scoop;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store classes are non-static inner classes, so they are created through a ManageDataBase
 * instance, and that instance supplies the password used by RecordStore's encryption.
 */
public class ManageDataBase {
	
	/**
	 * This is the raw password; encodeAES and decodeAES MD5-hash it again on every call and never
	 * store the hashed form.
	 */
	private String dbPassword;
	
	ManageDataBase(String passWord){
		dbPassword = passWord;
	}
	
	/**
	 * A process-wide helper with a reference count of writable handles, so that several stores can
	 * share one open SQLiteDatabase without closing it under each other.
	 */
	public static class DBOpenHelper extends SQLiteOpenHelper {
		// データベース名とバージョン
		private static final String DB_NAME = "com_syrario_scoop_0.db";
		/**
		 * onUpgrade does nothing, so if this number is raised, existing installs keep their old
		 * tables and onCreate is not run again.
		 */
		private static final int DB_VERSION = 1;
		// 唯一のインスタンス
		private static DBOpenHelper m_instance = null; 
	    // SQLiteDatabaseインスタンスのオープン数
	    private int m_writableDatabaseCount = 0;
 
	    // 本クラスのインスタンスを返す。
	    public static synchronized DBOpenHelper getInstance(Context context) {
	        // Using the application context means the singleton does not hold a reference to the
	        // Activity or Service that first called it.
	        if (m_instance == null) {
	        	// 本クラスの唯一のインスタンス生成
	            m_instance = new DBOpenHelper(context.getApplicationContext());
	        }
	        return m_instance;
	    }

	    // WritableのSQLiteDatabaseインスタンスの取得
	    @Override
	    public synchronized SQLiteDatabase getWritableDatabase() {
	        // SQLiteDatabaseインスタンスの生成
	        SQLiteDatabase db = super.getWritableDatabase();
	        // Each successful open counts as one holder; closeWritableDatabase must be called the
	        // same number of times before the database is really closed.
	        if (db != null ) {
	            // SQLiteDatabaseインスタンスが生成できたら、カウンタを1つ増やす。
	            m_writableDatabaseCount++;
	        }
	        return db;
	    }
	    
	    // WritableのSQLiteDatabaseインスタンスのクローズ
	    public synchronized void closeWritableDatabase(SQLiteDatabase db) {
	        // SQLiteDatabaseインスタンスが1つ以上生成されていた場合、
	        // カウンタを1つ減らす。
	        if ( m_writableDatabaseCount > 0 && db != null) {
	            // The count only goes down for a non-null db and never below zero, so extra close
	            // calls do nothing.
	            m_writableDatabaseCount--;
	            // Example: two stores are open, so the count is 2; the first close drops it to 1
	            // and the database stays open; the second close drops it to 0 and db.close() runs.
	            if (m_writableDatabaseCount == 0) {
	                // オープン中のSQLiteDatabaseインスタンスが無くなった場合、
	                // 実際にクローズする。
	                db.close();
	            }
	        }
	    }
		
		// 本クラスのコンストラクタ
		public DBOpenHelper(Context context) {			
			super(context, DB_NAME, null, DB_VERSION);
		}
		// デ－タベースが生成された時に呼び出される。
		// テーブルの作成を行う。
		@Override
		public void onCreate(SQLiteDatabase db) {
			// 暗号化したテキスト
			// cipher BLOB                     テキストの暗号
			db.execSQL("CREATE TABLE IF NOT EXISTS T_Record1("
					+ " id INTEGER PRIMARY KEY AUTOINCREMENT"
					+ ", fieldName TEXT"
					+ ", cipher BLOB"
					+ " );"
					);
			// タグ画像
			// fieldName TEXT タグ
			// hash TEXT        fieldNameとjsonStrのMD5値
			db.execSQL("CREATE TABLE IF NOT EXISTS T_Record2("
					+ " id INTEGER PRIMARY KEY AUTOINCREMENT"
					+ ", fieldName TEXT"
					+ ", jsonStr TEXT"
					+ ", hash TEXT"
					+ " );"
					);
			// 再利用BOX
			db.execSQL("CREATE TABLE IF NOT EXISTS T_Record3("
					+ " id INTEGER PRIMARY KEY AUTOINCREMENT"
					+ ", fieldName TEXT"
					+ ", jsonStr TEXT"
					+ ", hash TEXT"    // ここにそのjsonのMD5値
					+ " );"
					);
			// T_Record4 and T_Record5 use the same layout as T_Record3: a name, a JSON string and
			// a hash.
			db.execSQL("CREATE TABLE IF NOT EXISTS T_Record4("
					+ " id INTEGER PRIMARY KEY AUTOINCREMENT"
					+ ", fieldName TEXT"
					+ ", jsonStr TEXT"
					+ ", hash TEXT"
					+ " );"
					);
			db.execSQL("CREATE TABLE IF NOT EXISTS T_Record5("
					+ " id INTEGER PRIMARY KEY AUTOINCREMENT"
					+ ", fieldName TEXT"
					+ ", jsonStr TEXT"
					+ ", hash TEXT"
					+ " );"
					);
			// T_Record6 uses the same encrypted-BLOB layout as T_Record1.
			db.execSQL("CREATE TABLE IF NOT EXISTS T_Record6("
					+ " id INTEGER PRIMARY KEY AUTOINCREMENT"
					+ ", fieldName TEXT"
					+ ", cipher BLOB"
					+ " );"
					);
		}
		// バージョンアップ時の処理を行う。
		// ここでは処理を行っていない。
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// do nothing
		}
	}
	
	/**
	 * Reads and writes T_Record1, where the text is kept only as ciphertext and a plain fieldName
	 * is stored beside it.
	 */
	public class RecordStore {
		private static final String TBL_NAME_items = "T_Record1"; 
		private DBOpenHelper m_helper;
		private SQLiteDatabase m_db;
		
		public RecordStore(Context context) {
		    m_helper = DBOpenHelper.getInstance(context);
		    // m_db stays null only when no helper was returned; the select methods check for this
		    // and return null.
		    if(m_helper != null){
		    	m_db = m_helper.getWritableDatabase();
		    }else{
		    	m_db = null;
		    }
		}
		/**
		 * Releases this store's share of the helper's reference count, so it must be called
		 * exactly once for each store instance.
		 */
		public void close() {
			m_helper.closeWritableDatabase(m_db);
		}
		
		public long add(String fieldName, String bigString) {
			// Encryption happens before the insert, so the database never receives bigString in
			// plain form; if encodeAES fails, cipher is null and a NULL BLOB is stored.
			byte[] cipher = encodeAES(bigString, dbPassword);
			
			ContentValues val = new ContentValues();
			val.put("fieldName", fieldName);
			val.put("cipher", cipher);
			long rowId = m_db.insert(TBL_NAME_items, null, val);
			return rowId;
		}
		
		public void update(long id, String fieldName, String bigString) {
			byte[] cipher = encodeAES(bigString, dbPassword);
			ContentValues val = new ContentValues();
			val.put("fieldName", fieldName);
			val.put("cipher", cipher);
			// Both columns are overwritten, and the row is matched by its primary key; an id that
			// does not exist changes nothing.
			m_db.update(TBL_NAME_items, val, "id=?", new String[] {String.valueOf(id)});
		}
		
		public void delete(int deleteId) {
			m_db.delete(TBL_NAME_items, "id=?", new String[] {String.valueOf(deleteId)});
		}
		
		public void deleteAll() {
			m_db.delete(TBL_NAME_items, null, null);
		}
		
		/**
		 * Returns every row oldest-first as objects with id, fieldName and decrypted text; an
		 * empty table yields a zero-length array, and a missing database yields null.
		 */
		public JSONObject[] selectAllRecords() {
			if(m_db != null){
				Cursor cursor = m_db.query(TBL_NAME_items, 
						new String[] {"id", "fieldName", "cipher"}, 
						null, null, null, null, "id asc"); 
	
				int i = 0;
				long retId = 0;
				String retFieldName = "";
				byte[] retCipher = null;
	
				// When numRows is 0, moveToFirst fails harmlessly and the loop body never runs.
				int numRows = cursor.getCount();
				cursor.moveToFirst();
				JSONObject entries[] = new JSONObject[numRows];
				for(i = 0;i < numRows; i++) {
					int col = 0;
					retId = cursor.getLong(col++);
					retFieldName = cursor.getString(col++);
					retCipher = cursor.getBlob(col++);
	
					// Each row is decrypted with the current dbPassword; if decodeAES catches an
					// error, "text" becomes an empty string.
					String plainText = decodeAES(retCipher, dbPassword);
					
					try {
						entries[i] = new JSONObject();
						entries[i].put("id", retId);
						entries[i].put("fieldName", retFieldName);
						entries[i].put("text", plainText);				
					} catch (JSONException e) {
						e.printStackTrace();
					}
	
					cursor.moveToNext();
					
				}
				cursor.close();
				return entries;
			}else{
				return null;
			}
			
		}
	}
	
	/**
	 * Stores JSON strings under a tag name in T_Record2, each with an MD5 hash of tag name plus
	 * JSON, so the same pair can be detected before it is inserted again.
	 */
	public class TagImageStore {
		private static final String TBL_NAME_items = "T_Record2"; 
		private DBOpenHelper m_helper;
		private SQLiteDatabase m_db;

		public TagImageStore(Context context) {
			m_helper = DBOpenHelper.getInstance(context);
			if(m_helper != null){
				m_db = m_helper.getWritableDatabase();
			}else{
				m_db = null;
			}
		}

		public void close() {
			m_helper.closeWritableDatabase(m_db);
		}

		public long add(String tagName, String bigString) {
			ContentValues val = new ContentValues();
			val.put("fieldName", tagName);
			val.put("jsonStr", bigString);
			String md5hash = "";
			try {
				// The hash covers the concatenation, so for tag "a" and JSON "{}" it is the MD5 of
				// "a{}"; if both are empty, digestMd5 returns null and NULL is stored.
				md5hash = digestMd5(tagName + bigString);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			val.put("hash", md5hash);
			long rowId = m_db.insert(TBL_NAME_items, null, val);
			return rowId;
		}

		public void delete(int deleteId) {
			m_db.delete(TBL_NAME_items, "id=?", new String[] {String.valueOf(deleteId)});
		}

		public void deleteByTag(String tagname) {
			m_db.delete(TBL_NAME_items, "fieldName=?", new String[] {String.valueOf(tagname)});
		}

		public void deleteAll() {
			m_db.delete(TBL_NAME_items, null, null);
		}

		/**
		 * Recomputes the same tag-plus-JSON hash that add stores and matches on it, so a non-empty
		 * result means this exact pair is already saved.
		 */
		public JSONObject[] selectByTagAndRecord(String tagName, String bigString){
			if(m_db != null){
				String targetHash = "";
				try {
					targetHash = digestMd5(tagName + bigString);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				Cursor cursor = m_db.query(TBL_NAME_items, 
						new String[] {"id", "fieldName", "jsonStr"}, 
						"hash=?",  
						new String[] {targetHash}, 
						null, null, "id asc");

				int i = 0;
				long retId = 0;
				String retFieldName = "";
				String retJsonStr = "";

				int numRows = cursor.getCount();
				cursor.moveToFirst();
				JSONObject entries[] = new JSONObject[numRows];
				for(i = 0;i < numRows; i++) {
					int col = 0;
					retId = cursor.getLong(col++);
					retFieldName = cursor.getString(col++);
					retJsonStr = cursor.getString(col++);

					try {
						entries[i] = new JSONObject();
						entries[i].put("id", retId);
						entries[i].put("fieldName", retFieldName);
						entries[i].put("text", retJsonStr);				
					} catch (JSONException e) {
						e.printStackTrace();
					}
					cursor.moveToNext();
				}
				cursor.close();
				return entries;
			}else{
				return null;
			}
		}

		/**
		 * Pages through one tag's rows newest-first; start is an offset used in SQLite's "LIMIT
		 * offset,count" form, so "0" gives the newest 80 rows and "80" gives the next 80.
		 */
		public JSONObject[] selectByTag(String tagName, String start){

			if(m_db != null){
				Cursor cursor = m_db.query(TBL_NAME_items, 
						new String[] {"id", "fieldName", "jsonStr", "hash"}, 
						"fieldName=?",  
						new String[] {tagName}, 
						null, null, "id desc", start+",80");

				int i = 0;
				long retId = 0;
				String retFieldName = "";
				String retJsonStr = "";
				String retHash = "";

				int numRows = cursor.getCount();
				cursor.moveToFirst();
				JSONObject entries[] = new JSONObject[numRows];
				for(i = 0;i < numRows; i++) {
					int col = 0;
					retId = cursor.getLong(col++);
					retFieldName = cursor.getString(col++);
					retJsonStr = cursor.getString(col++);
					retHash = cursor.getString(col++);
					try {
						// The stored string is parsed back into a JSONObject under "entry"; if it
						// is not valid JSON, the exception is caught and that array slot stays
						// null.
						JSONObject tmpItem = new JSONObject(retJsonStr);
						JSONObject retObj = new JSONObject();
						retObj.put("id", retId);
						retObj.put("entry", tmpItem);
						retObj.put("hash", retHash);
						entries[i] = retObj;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					cursor.moveToNext();
				}
				cursor.close();
				return entries;
			}else{
				return null;
			}
		}
	}
	
	/**
	 * Stores reserved JSON strings in T_Record3, with a hash of the JSON alone, so duplicate
	 * content is found regardless of tag.
	 */
	public class ReserveBoxStore {
		private static final String TBL_NAME_items = "T_Record3"; 
		private DBOpenHelper m_helper;
		private SQLiteDatabase m_db;

		public ReserveBoxStore(Context context) {
			m_helper = DBOpenHelper.getInstance(context);
			if(m_helper != null){
				m_db = m_helper.getWritableDatabase();
			}else{
				m_db = null;
			}
		}

		public void close() {
			m_helper.closeWritableDatabase(m_db);
		}

		public long add(String bigString) {
			ContentValues val = new ContentValues();
			// Every row gets the fixed name "reserve", so deleteByTag("reserve") clears every row
			// this method adds.
			val.put("fieldName", "reserve");
			val.put("jsonStr", bigString);
			String md5hash = "";
			try {
				// Unlike TagImageStore, only the JSON text is hashed, which is why selectByRecord
				// takes just the string.
				md5hash = digestMd5(bigString);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			val.put("hash", md5hash);
			long rowId = m_db.insert(TBL_NAME_items, null, val);
			return rowId;
		}

		public void delete(int deleteId) {
			m_db.delete(TBL_NAME_items, "id=?", new String[] {String.valueOf(deleteId)});
		}

		public void deleteByTag(String tagname) {
			m_db.delete(TBL_NAME_items, "fieldName=?", new String[] {String.valueOf(tagname)});
		}

		public void deleteAll() {
			m_db.delete(TBL_NAME_items, null, null);
		}

		/**
		 * Returns rows whose stored hash equals the MD5 of bigString, oldest-first; the JSON is
		 * returned unparsed under "text".
		 */
		public JSONObject[] selectByRecord(String bigString){

			if(m_db != null){
				String targetHash = "";
				try {
					targetHash = digestMd5(bigString);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}

				Cursor cursor = m_db.query(TBL_NAME_items, 
						new String[] {"id", "fieldName", "jsonStr"}, 
						"hash=?",  
						new String[] {targetHash}, 
						null, null, "id asc");

				int i = 0;
				long retId = 0;
				String retFieldName = "";
				String retJsonStr = "";

				int numRows = cursor.getCount();
				cursor.moveToFirst();
				JSONObject entries[] = new JSONObject[numRows];
				for(i = 0;i < numRows; i++) {
					int col = 0;
					retId = cursor.getLong(col++);
					retFieldName = cursor.getString(col++);
					retJsonStr = cursor.getString(col++);
					try {
						entries[i] = new JSONObject();
						entries[i].put("id", retId);
						entries[i].put("fieldName", retFieldName);
						entries[i].put("text", retJsonStr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					cursor.moveToNext();
				}
				cursor.close();
				return entries;
			}else{
				return null;
			}
		}
		
		/**
		 * Same paging as TagImageStore.selectByTag, but across all rows in the table, newest id
		 * first, up to 80 per call starting at offset start.
		 */
		public JSONObject[] selectAll(String start){
			if(m_db != null){
				Cursor cursor = m_db.query(TBL_NAME_items, 
						new String[] {"id", "fieldName", "jsonStr", "hash"}, 
						null, null, null, null, 
						"id desc", start+",80");

				int i = 0;
				long retId = 0;
				String retFieldName = "";
				String retJsonStr = "";
				String retHash = "";

				int numRows = cursor.getCount();
				cursor.moveToFirst();
				JSONObject entries[] = new JSONObject[numRows];
				for(i = 0;i < numRows; i++) {
					int col = 0;
					retId = cursor.getLong(col++);
					retFieldName = cursor.getString(col++);
					retJsonStr = cursor.getString(col++);
					retHash = cursor.getString(col++);
					try {
						JSONObject tmpItem = new JSONObject(retJsonStr);
						JSONObject retObj = new JSONObject();
						retObj.put("id", retId);
						retObj.put("entry", tmpItem);
						retObj.put("hash", retHash);
						entries[i] = retObj;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					cursor.moveToNext();
				}
				cursor.close();
				return entries;
			}else{
				return null;
			}
		}
	}
	
	/**
	 * Converts bytes to lowercase hex, two characters per byte: masking with 0xff turns a negative
	 * byte such as -1 into 255, giving "ff", and values below 0x10 get a leading zero, so 0x0a
	 * becomes "0a" and not "a".
	 */
	public static String bytesToHexString(byte[] byte_array) {
		StringBuilder tmp_str_builder = new StringBuilder();
		for (int i = 0; i < byte_array.length; i++) {
			if ((byte_array[i] & 0xff) < 0x10) {
				tmp_str_builder.append("0");
			}
			tmp_str_builder.append(Integer.toHexString(byte_array[i] & 0xff));
		}
		return tmp_str_builder.toString();
	}

	public static String digestMd5(String message) throws NoSuchAlgorithmException {

		// Null or empty input returns null and not a digest, so callers that store the result may
		// write NULL.
		if (message == null || message.length() == 0 ) return null;

		String digest_string = null;
		MessageDigest message_digest = MessageDigest.getInstance("MD5");

		// getBytes() uses the platform default charset, so the hash of non-ASCII text depends on
		// that charset.
		message_digest.update(message.getBytes());
		byte digest_bytes[] = message_digest.digest();

		digest_string = bytesToHexString(digest_bytes);
		return digest_string;
	}
 
	/**
	 * Encodes the text as UTF-8, then passes it to brnchr_Util.encodeAES with the MD5 hex of pass
	 * as the key argument; on a caught exception, it returns null.
	 */
	private static byte[] encodeAES(String plainText, String pass) {
		byte[] cipher = null;
		try {
			String hashedPass = brnchr_Util.digestMd5(pass);
			cipher = brnchr_Util.encodeAES(plainText.getBytes("UTF8"), hashedPass);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return cipher;
	}

 
	/**
	 * Does the reverse of encodeAES, with the same MD5 hex of pass; the caught exceptions leave
	 * the result as an empty string.
	 */
	private static String decodeAES(byte[] cipher, String pass) {
		String plainTextString = "";
		try {
			String hashedPass = brnchr_Util.digestMd5(pass);
			byte[] plain = brnchr_Util.decodeAES(cipher, hashedPass);
			plainTextString = new String(plain,"UTF-8");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return plainTextString;
	}

}
