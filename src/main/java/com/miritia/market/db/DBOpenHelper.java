/*
 * Creates and opens the local SQLite database, which has four tables: in-progress downloads, app
 * records in nav_app, apps awaiting update, and collected apps. Column names and download status
 * codes are constants shared with the code that reads and writes these tables. The CREATE
 * statements are instance strings that only onCreate runs, and each uses IF NOT EXISTS so that
 * running it again leaves an existing table alone.
 */
package com.miritia.market.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
	static final String DBNAME = "nixiba";
	public static final String TABLE_NAV_APP = "nav_app";
	public static final String TABLE_UPDATA_APP = "updata_app";
	static final String CT_ID = "id";
	static final String CT_TITLE = "title";
	static final String CT_PACKAGE = "pkg";
	static final String CT_VERSION = "version";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, and
	 * onCreate runs only when the database file is first created.
	 */
	static final int VERSION = 2;
	String navtempString = "CREATE TABLE IF NOT EXISTS "+ TABLE_NAV_APP + "("
			+ CT_ID +" integer primary key autoincrement,"+ CT_TITLE + " TEXT," + CT_PACKAGE + " TEXT," + CT_VERSION + " TEXT)";
	static final String TB_APP_TABLE = "downloadtable";
	static final String TB_FAV_TABLE = "fav";
	/**
	 * 下载
	 */
	static final String CT_SERVERID = "serverid";

	static final String CT_SERVER_SIZE = "size";

	static final String CT_RATE = "rate";
	/**
	 * 下载状态
	 */
	static final String CT_DOWNLOAD_STATUS = "downloadstatus";
	/**
	 * 下载 已下载
	 */
	static final String CT_DOWNLOAD_LOAD = "loadsize";
	/**
	 * 下载 总大小
	 */
	static final String CT_DOWNLOAD_TOTAL = "totalsize";
	/**
	 * 是否收藏
	 */
	static final String CT_FAVORITE = "favorite";
	/**
	 * 类型名称
	 */
	static final String CT_SOFT_TYPE = "stype";

	static final String CT_HOT = "hot";

	/**
	 * 类型ID
	 */
	static final String CT_SOFT_TYPE_ID = "stypeid";

	/**
	 * The status codes below are stored in the downloadstatus column. The in-progress states are
	 * numbered from 98 up to 103, and 0 is the normal state.
	 */
	public static final int DOWNLOAD_STATUS_NORMAL = 0;

	public static final int DOWNLOAD_STATUS_FAILED = 99;

	public static final int DOWNLOAD_STATUS_WAIT = 98;

	public static final int DOWNLOAD_STATUS_DOWNLOADING = 100;

	public static final int DOWNLOAD_STATUS_DOWNLOADED = 101;

	public static final int DOWNLOAD_STATUS_INSTALLED = 102;
	public static final int DOWNLOAD_STATUS_PAUSE = 103;

	static final String CT_APK = "apkurl";
	static final String CT_THUMB = "thumb";
	String downloadtempString = "CREATE TABLE IF NOT EXISTS "
			+ TB_APP_TABLE
			+ "("
			+ CT_ID
			+ " integer primary key autoincrement,"
			+ CT_SERVERID
			+ " INTEGER,"
			+ CT_VERSION
			+ " TEXT,"
			+ CT_SERVER_SIZE
			+ " TEXT,"
			+ CT_PACKAGE
			+ " TEXT,"
			+ CT_TITLE
			+ " TEXT,"
			+ CT_RATE
			+ " TEXT,"
			+ CT_DOWNLOAD_STATUS
			+ " INTEGER,"
			+ CT_DOWNLOAD_LOAD
			+ " INTEGER,"
			+ CT_DOWNLOAD_TOTAL
			+ " INTEGER,"

			+ CT_FAVORITE + " INTEGER," +

			CT_SOFT_TYPE + " TEXT," +

			CT_HOT + " INTEGER," + CT_SOFT_TYPE_ID + " INTEGER," + CT_APK
			+ " TEXT," + CT_THUMB + " TEXT)";

	/**
	 * This statement has the same column list as downloadtable, so a row can be copied from one
	 * table to the other column for column.
	 */
	String updatatempString = "CREATE TABLE IF NOT EXISTS "
		+ TABLE_UPDATA_APP
		+ "("
		+ CT_ID
		+ " integer primary key autoincrement,"
		+ CT_SERVERID
		+ " INTEGER,"
		+ CT_VERSION
		+ " TEXT,"
		+ CT_SERVER_SIZE
		+ " TEXT,"
		+ CT_PACKAGE
		+ " TEXT,"
		+ CT_TITLE
		+ " TEXT,"
		+ CT_RATE
		+ " TEXT,"
		+ CT_DOWNLOAD_STATUS
		+ " INTEGER,"
		+ CT_DOWNLOAD_LOAD
		+ " INTEGER,"
		+ CT_DOWNLOAD_TOTAL
		+ " INTEGER,"
		+ CT_FAVORITE + " INTEGER," +
		CT_SOFT_TYPE + " TEXT," +
		CT_HOT + " INTEGER," + CT_SOFT_TYPE_ID + " INTEGER," + CT_APK
		+ " TEXT," + CT_THUMB + " TEXT)";
	/**
	 * 收藏应用
	 */
	public final static String TB_COLLECT_TABLE = "collection";
	public final static String  CT_DESC = "Description";
	/**
	 * Unlike the other tables, this one has no id column and uses serverid as its autoincrement
	 * primary key. Inserting a serverid that is already present fails with a constraint error.
	 */
	String collectionString = "CREATE TABLE IF NOT EXISTS "
		+ TB_COLLECT_TABLE
		+ "("
		+ CT_SERVERID
		+ " integer primary key autoincrement,"
		+ CT_VERSION
		+ " TEXT,"
		+ CT_RATE
		+ " TEXT,"
		+ CT_SERVER_SIZE
		+ " TEXT,"
		+ CT_PACKAGE
		+ " TEXT,"
		+ CT_TITLE
		+ " TEXT,"
		+ CT_DESC
		+ " TEXT,"
		+ CT_SOFT_TYPE
		+ " TEXT,"
		+ CT_HOT
		+ " INTEGER,"
		+ CT_APK
		+ " TEXT,"
		+ CT_THUMB + " TEXT)";
	/**
	 * These hold the same text as CT_TITLE, CT_PACKAGE and CT_VERSION, and are public so that code
	 * outside the package can name the nav_app columns.
	 */
	public final static String NAV_TITLE ="title";
	public final static String NAV_PACKAGE ="pkg";
	public final static String NAV_VERSION ="version";
	Context mContext;

	public DBOpenHelper(Context context) {
		super(context, DBNAME, null, VERSION);
		this.mContext = context;

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The tables are created in this order on the first open, and none of them refers to
		// another, so the order does not affect the result.
		db.execSQL(downloadtempString);
		db.execSQL(navtempString);
		db.execSQL(updatatempString);
		db.execSQL(collectionString);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The only switch branch is default, so no version leads to any schema change, and tables
		// already on disk keep the columns they have.
		if (oldVersion < newVersion) {
			switch (oldVersion) {
			default:
				break;
			}
		}
	}
}
