/*
 * Stores and reads app records for a market client in SQLite through DBOpenHelper, across the
 * tables downloadtable, updata_app, nav_app, fav and collection. Callers usually get one shared
 * instance through instance(Context). Each method that opens the database first locks the static
 * key, then opens a readable or writable database from the helper, runs one query, insert, update
 * or delete, and closes the cursor and database in a finally block through close. Rows become
 * AppInfo or NavedAppInfo objects through getAppInfoByCursor or getNavAppInfo. Exceptions are
 * caught inside each method, so callers see null, an empty or partial list, or an unchanged table
 * instead of an error.
 */
package com.miritia.market.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.Toast;

import com.miritia.market.PackageBroadcastReceiver;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.member.AppInfo;
import com.miritia.market.member.NavedAppInfo;

import java.util.ArrayList;

public class DbFun {

    /**
     * Instance returned by instance(Context). It is created on the first call and reused after
     * that.
     */
    static DbFun mDbFun;
    /**
     * Hands out a fresh readable or writable database for each operation. close shuts it again at
     * the end of every method, so no connection stays open between calls.
     */
    DBOpenHelper mDbOpenHelper;
    /**
     * Used to look up installed-package data in getNavAppInfos, to show the toasts, and to send
     * the refresh broadcast in removeDownload.
     */
    Context mContext;
    /**
     * Static, so every DbFun instance shares this one lock. Java monitors are reentrant, so
     * methods such as addFavoriteAppInfoAutoChecked and removeDownload can call other locked
     * methods while they already hold it.
     */
    static Object key = new Object();

    /**
     * Creates the instance lazily. The Context from the first call is kept for the instance's
     * lifetime, and Contexts passed on later calls are ignored.
     */
    public static DbFun instance(Context context) {
        if(mDbFun == null) {
            mDbFun = new DbFun(context);
        }
        return mDbFun;
    }

    /**
     * The constructor is public, so separate instances can exist beside the shared one. They still
     * serialize on the same static key.
     */
    public DbFun(Context context) {
        mContext = context;
        mDbOpenHelper = new DBOpenHelper(context);
    }

    /**
     * Looks up downloadtable by serverid and returns the first match as a new AppInfo. It returns
     * null when item is null, when no row matches, or when the query or mapping throws. The id is
     * written into the where clause as a quoted literal, so serverId 42 gives serverid='42'.
     */
    public AppInfo isExistAppInfo(final AppInfo item) {
        synchronized (key) {
            AppInfo hmResult = null;
            Cursor cursor = null;
            SQLiteDatabase database = null;
            if (item != null) {
                try {
                    database = mDbOpenHelper.getReadableDatabase();
                    cursor = database
                            .query("downloadtable", null, "serverid='"
                                    + item.serverId + "'", null, null, null, null);
                    // A new cursor sits before the first row, so moveToFirst is needed before
                    // reading. Only the first matching row is mapped, even if several share the
                    // same serverid.
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        hmResult = getAppInfoByCursor(cursor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    close(cursor, database);
                }
            }
            return hmResult;
        }
    }
    /**
     * Same lookup pattern on nav_app, keyed by package name and bound as a selection argument.
     * String.valueOf turns a null packageString into the text "null", so a null package is matched
     * against that literal text and not against SQL NULL.
     */
    public NavedAppInfo isExistNavlAppInfo(final NavedAppInfo item) {
        synchronized (key) {
            NavedAppInfo hmResult = null;
            Cursor cursor = null;
            SQLiteDatabase database = null;
            if (item != null) {
                try {
                    database = mDbOpenHelper.getReadableDatabase();
                    cursor = database
                            .query("nav_app", null, "pkg=?",
                                    new String[]{String.valueOf(item.packageString)}, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        hmResult = getNavAppInfo(cursor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    close(cursor, database);
                }
            }
            return hmResult;
        }
    }

    /**
     * Same lookup on the fav table. It maps through getAppInfoByCursor, which asks for every
     * download column by name. So it needs each of those columns to exist in fav; if one is
     * missing, getColumnIndexOrThrow throws, the exception is caught, and null is returned.
     */
    public AppInfo isExistFavAppInfo(final AppInfo item) {
        synchronized (key) {
            AppInfo hmResult = null;
            Cursor cursor = null;
            SQLiteDatabase database = null;
            if (item != null) {
                try {
                    database = mDbOpenHelper.getReadableDatabase();
                    cursor = database
                            .query("fav", null, "serverid='"
                                    + item.serverId + "'", null, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        hmResult = getAppInfoByCursor(cursor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    close(cursor, database);
                }
            }
            return hmResult;
        }
    }

    /**
     * Maps only pkg, title and version from the cursor's current row. The caller must already have
     * positioned the cursor. iconDrawable is left unset here; getNavAppInfos fills it afterwards.
     */
    private NavedAppInfo getNavAppInfo(Cursor cursor) {
        final NavedAppInfo resultContentInfo = new NavedAppInfo();
        resultContentInfo.packageString = cursor.getString(cursor
                .getColumnIndexOrThrow("pkg"));
        resultContentInfo.titleString = cursor.getString(cursor
                .getColumnIndexOrThrow("title"));
        resultContentInfo.versionString = cursor.getString(cursor
                .getColumnIndexOrThrow("version"));
        return resultContentInfo;
    }

    /**
     * Maps the cursor's current row into a new AppInfo by column name. If any named column is
     * absent from the result set, getColumnIndexOrThrow throws IllegalArgumentException, and the
     * calling method catches it.
     */
    private AppInfo getAppInfoByCursor(Cursor cursor) {
        final AppInfo resultContentInfo = new AppInfo();
        resultContentInfo.apkurlString = cursor.getString(cursor
                .getColumnIndexOrThrow("apkurl"));
        resultContentInfo.nRate = cursor.getFloat(cursor
                .getColumnIndexOrThrow("rate"));
        resultContentInfo.packageString = cursor.getString(cursor
                .getColumnIndexOrThrow("pkg"));
        resultContentInfo.serverId = cursor.getLong(cursor
                .getColumnIndexOrThrow("serverid"));
        resultContentInfo.thumbUrlString = cursor.getString(cursor
                .getColumnIndexOrThrow("thumb"));
        resultContentInfo.titleString = cursor.getString(cursor
                .getColumnIndexOrThrow("title"));
        resultContentInfo.nDownloadStatus = cursor.getInt(cursor
                .getColumnIndexOrThrow("downloadstatus"));
        resultContentInfo.loadedSize = cursor.getLong(cursor
                .getColumnIndexOrThrow("loadsize"));
        resultContentInfo.size = cursor.getLong(cursor
                .getColumnIndexOrThrow("totalsize"));
        resultContentInfo.sizeString = cursor.getString(cursor
                .getColumnIndexOrThrow("size"));
        // The writers store bFavorite through ContentValues.put(Boolean), which SQLite keeps as 1
        // or 0. Any non-zero value reads back as true.
        resultContentInfo.bFavorite = cursor.getInt(cursor
                .getColumnIndexOrThrow("favorite")) != 0;
        resultContentInfo.versionString = cursor.getString(cursor
                .getColumnIndexOrThrow("version"));
        resultContentInfo.hotCount = cursor.getInt(cursor
                .getColumnIndexOrThrow("hot"));
        resultContentInfo.typeString = cursor.getString(cursor
                .getColumnIndexOrThrow("stype"));
        resultContentInfo.typeId = cursor.getInt(cursor
                .getColumnIndexOrThrow("stypeid"));
        return resultContentInfo;
    }

    /**
     * Acts as an upsert keyed on serverId: it updates when isExistAppInfo finds a row and inserts
     * otherwise. The stored favorite flag is copied onto the caller's item, so the in-memory
     * object keeps it. updateDownloadData itself never writes the favorite column.
     */
    public void addAppDownloadDataAutoCheckExist(final AppInfo item) {
        final AppInfo tempInfo = isExistAppInfo(item);
        if (tempInfo != null) {
            item.bFavorite = tempInfo.bFavorite;
            updateDownloadData(item);
        } else {
            addAppDownloadData(item);
        }
    }

    /**
     * Inserts one nav_app row with no duplicate check. isExistNavlAppInfo is the lookup that lets
     * a caller avoid a second row for the same package.
     */
    public void addNavAppData(final NavedAppInfo item) {
        synchronized (key) {
            SQLiteDatabase database = null;
            try {
                database = mDbOpenHelper.getWritableDatabase();
                final ContentValues values = new ContentValues();
                values.put("pkg", item.packageString);
                values.put("title", item.titleString);
                values.put("version", item.versionString);
                // SQLiteDatabase.insert signals a failed insert by returning -1 instead of
                // throwing. That return value is not used, so such a failure leaves no trace.
                database.insert("nav_app", null, values);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close(null, database);
            }
        }
    }

    /**
     * Writes the same columns as addAppDownloadData, but into updata_app. pkg is not among the
     * values written.
     */
    public void addUpdataAppData(final AppInfo item) {
        synchronized (key) {
            SQLiteDatabase database = null;
            try {
                database = mDbOpenHelper.getWritableDatabase();
                final ContentValues values = new ContentValues();
                values.put("serverid", item.serverId);
                values.put("apkurl", item.apkurlString);
                values.put("rate", item.nRate);
                values.put("thumb", item.thumbUrlString);
                values.put("title", item.titleString);
                values.put("downloadstatus", item.nDownloadStatus);
                values.put("favorite", item.bFavorite);
                values.put("loadsize", item.loadedSize);
                values.put("totalsize", item.size);
                values.put("size", item.sizeString);
                values.put("version", item.versionString);
                values.put("hot", item.hotCount);
                values.put("stype", item.typeString);
                values.put("stypeid", item.typeId);
                database.insert("updata_app", null, values);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close(null, database);
            }
        }
    }

    /**
     * Returns every updata_app row as an AppInfo, in whatever order SQLite yields, because no
     * ORDER BY is given. The list is never null: it is empty when the table is empty and partial
     * if mapping fails midway.
     */
    public ArrayList<AppInfo> getUpdataAppInfos() {
        synchronized (key) {
            SQLiteDatabase database = null;
            ArrayList<AppInfo> result = new ArrayList<AppInfo>();
            Cursor cursor = null;
            try {
                database = mDbOpenHelper.getReadableDatabase();
                cursor = database.query("updata_app", null, null,
                        null, null, null, null);
                if (cursor != null && cursor.getCount() != 0) {
                    AppInfo app = null;
                    // Starting from before the first row, moveToNext visits each row once and
                    // returns false after the last.
                    while (cursor.moveToNext()) {
                        app = getAppInfoByCursor(cursor);
                        result.add(app);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close(cursor, database);
            }
            return result;
        }
    }

    /**
     * Inserts a new downloadtable row without checking for an existing serverid.
     * addAppDownloadDataAutoCheckExist is the entry point that chooses between this and
     * updateDownloadData.
     */
    public void addAppDownloadData(final AppInfo item) {
        synchronized (key) {
            SQLiteDatabase database = null;
            try {
                database = mDbOpenHelper.getWritableDatabase();
                final ContentValues values = new ContentValues();
                values.put("serverid", item.serverId);
                values.put("apkurl", item.apkurlString);
                values.put("rate", item.nRate);
                values.put("thumb", item.thumbUrlString);
                values.put("title", item.titleString);
                values.put("downloadstatus", item.nDownloadStatus);
                values.put("favorite", item.bFavorite);
                values.put("loadsize", item.loadedSize);
                values.put("totalsize", item.size);
                values.put("size", item.sizeString);
                values.put("version", item.versionString);
                values.put("hot", item.hotCount);
                values.put("stype", item.typeString);
                values.put("stypeid", item.typeId);
                database.insert("downloadtable", null, values);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close(null, database);
            }
        }
    }

    /**
     * Inserts into fav only serverid, apkurl, rate, thumb, title, downloadstatus and favorite. The
     * other columns that getAppInfoByCursor reads are not supplied by this method.
     */
    public void addFavAppDownloadData(final AppInfo item) {
        synchronized (key) {
            SQLiteDatabase database = null;
            try {
                database = mDbOpenHelper.getWritableDatabase();
                final ContentValues values = new ContentValues();
                values.put("serverid", item.serverId);
                values.put("apkurl", item.apkurlString);
                values.put("rate", item.nRate);
                values.put("thumb", item.thumbUrlString);
                values.put("title", item.titleString);
                values.put("downloadstatus", item.nDownloadStatus);
                values.put("favorite", item.bFavorite);
                database.insert("fav", null, values);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close(null, database);
            }
        }
    }

    /**
     * Reads every nav_app row and attaches the icon that PackageBroadcastReceiver.getNavAppData
     * returns for that row's package. Only iconDrawable is copied from the looked-up object; title
     * and version come from the table.
     */
    public ArrayList<NavedAppInfo> getNavAppInfos() {
        synchronized (key) {
            SQLiteDatabase database = null;
            ArrayList<NavedAppInfo> result = new ArrayList<NavedAppInfo>();
            Cursor cursor = null;
            try {
                database = mDbOpenHelper.getReadableDatabase();
                cursor = database.query("nav_app", null, null,
                        null, null, null, null);
                if (cursor != null && cursor.getCount() != 0) {
                    NavedAppInfo app = null;
                    while (cursor.moveToNext()) {
                        app = getNavAppInfo(cursor);
                        // If this lookup returns null, reading iconDrawable throws. The catch
                        // below then ends the loop, and the rows gathered so far are returned.
                        NavedAppInfo navedAppInfo = PackageBroadcastReceiver.getNavAppData(mContext, app.packageString);
                        app.iconDrawable = navedAppInfo.iconDrawable;
                        result.add(app);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close(cursor, database);
            }
            return result;
        }
    }

    /**
     * Returns fav rows whose favorite column equals 1, with the highest id first.
     */
    public ArrayList<AppInfo> getFavoriteAppInfos() {
        synchronized (key) {
            SQLiteDatabase database = null;
            ArrayList<AppInfo> result = new ArrayList<AppInfo>();
            Cursor cursor = null;
            try {
                database = mDbOpenHelper.getReadableDatabase();
                cursor = database
                        .query("fav", null,
                                "favorite='1'",
                                null, null, null, "id desc");
                if (cursor != null && cursor.getCount() != 0) {
                    AppInfo app = null;
                    while (cursor.moveToNext()) {
                        app = getAppInfoByCursor(cursor);
                        result.add(app);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close(cursor, database);
            }
            return result;
        }
    }

    /**
     * A null info returns at once, with no toast. On first favorite, bFavorite is set to true on
     * the caller's object and a row is inserted. If a row already exists, only its flag is set
     * through updateFavoriteData.
     */
    public void addFavoriteAppInfoAutoChecked(final AppInfo info) {
        synchronized (key) {
            if (info == null) {
                return;
            }
            final AppInfo dbAppInfo = isExistFavAppInfo(info);
            if (dbAppInfo == null) {
                info.bFavorite = true;
                addFavAppDownloadData(info);
            } else {
                dbAppInfo.bFavorite = true;
                updateFavoriteData(dbAppInfo);
            }
        }
        // Runs after the lock is released, and after either branch, even if the write failed
        // inside the called method. Toast.makeText needs a thread with a Looper, so callers are
        // expected to call this from the main thread.
        Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * Delegates to deleteFavAppinfo, which also shows the confirmation toast. Holding key here as
     * well is allowed because the lock is reentrant.
     */
    public void removeFavorite(final AppInfo info) {
        synchronized (key) {
            deleteFavAppinfo(info);
        }
    }


    /**
     * Changes only the favorite column of fav rows matching serverId, which is bound as a string
     * argument. Every row with that serverId is updated, and none if no row matches.
     */
    public void updateFavoriteData(final AppInfo item) {
        synchronized (key) {
            SQLiteDatabase database = null;
            try {
                database = mDbOpenHelper.getWritableDatabase();
                final ContentValues values = new ContentValues();
                values.put("favorite", item.bFavorite);
                database.update("fav", values, "serverid=?",
                        new String[]{String.valueOf(item.serverId)});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close(null, database);
            }
        }
    }

    /**
     * Refreshes download progress fields for the row with this serverId. Title, rate, thumb and
     * favorite are left as stored.
     */
    public void updateDownloadData(final AppInfo item) {
        synchronized (key) {
            SQLiteDatabase database = null;
            try {
                database = mDbOpenHelper.getWritableDatabase();
                final ContentValues values = new ContentValues();
                values.put("apkurl", item.apkurlString);
                values.put("downloadstatus", item.nDownloadStatus);
                values.put("loadsize", item.loadedSize);
                values.put("totalsize", item.size);
                values.put("version", item.versionString);
                // The package name is written only when it is non-empty, so an item without one
                // cannot blank out a package already stored for the row.
                if (!TextUtils.isEmpty(item.packageString)) {
                    values.put("pkg", item.packageString);
                }
                database.update("downloadtable", values, "serverid=?",
                        new String[]{String.valueOf(item.serverId)});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close(null, database);
            }
        }
    }

    // Moves every active download (status 100, 98 or 99) to status 103.
    public void updateStatusToPause() {
        synchronized (key) {
            SQLiteDatabase database = null;
            try {
                database = mDbOpenHelper.getWritableDatabase();
                final ContentValues values = new ContentValues();
                // Rows whose status is not in the where clause below, such as finished or failed
                // ones, keep their current value.
                values.put("downloadstatus", DBOpenHelper.DOWNLOAD_STATUS_PAUSE);
                database.update("downloadtable", values,
                        "downloadstatus='100' or downloadstatus='98' or downloadstatus='99'",
                        null);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close(null, database);
            }
        }
    }

    /**
     * Reads all downloadtable rows with the highest status first, then groups them through
     * createSectionArrayList. Within each group, rows keep this status order.
     */
    public ArrayList<AppInfo> getAppInfosSection() {
        synchronized (key) {
            SQLiteDatabase database = null;
            ArrayList<AppInfo> result = new ArrayList<AppInfo>();
            Cursor cursor = null;
            try {
                database = mDbOpenHelper.getReadableDatabase();
                cursor = database.query("downloadtable", null, null,
                        null, null, null, "downloadstatus desc");
                if (cursor != null && cursor.getCount() != 0) {
                    AppInfo app = null;
                    while (cursor.moveToNext()) {
                        app = getAppInfoByCursor(cursor);
                        result.add(app);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close(cursor, database);
            }
            // Grouping runs while key is still held. If the query failed partway, it groups only
            // the rows read so far.
            return createSectionArrayList(result);
        }
    }

    /**
     * Returns all downloadtable rows, ungrouped and sorted by status ascending.
     */
    public ArrayList<AppInfo> getAllAppInfos() {
        synchronized (key) {
            SQLiteDatabase database = null;
            ArrayList<AppInfo> result = new ArrayList<AppInfo>();
            Cursor cursor = null;
            try {
                database = mDbOpenHelper.getReadableDatabase();
                cursor = database.query("downloadtable", null, null,
                        null, null, null, "downloadstatus");
                if (cursor != null && cursor.getCount() != 0) {
                    AppInfo app = null;
                    while (cursor.moveToNext()) {
                        app = getAppInfoByCursor(cursor);
                        result.add(app);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close(cursor, database);
            }
            return result;
        }
    }

    /**
     * Selects rows whose status is 100, 98 or 0, in ascending status order. Compared with the set
     * that updateStatusToPause changes, this set includes 0 and leaves out 99.
     */
    public ArrayList<AppInfo> getDownloadingWithOutFailAppInfos() {
        synchronized (key) {
            SQLiteDatabase database = null;
            ArrayList<AppInfo> result = new ArrayList<AppInfo>();
            Cursor cursor = null;
            try {
                database = mDbOpenHelper.getReadableDatabase();
                cursor = database
                        .query("downloadtable",
                                null,
                                "downloadstatus='100' or downloadstatus='98' or downloadstatus='0'",
                                null, null, null,
                                "downloadstatus");
                if (cursor != null && cursor.getCount() != 0) {
                    AppInfo app = null;
                    while (cursor.moveToNext()) {
                        app = getAppInfoByCursor(cursor);
                        result.add(app);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close(cursor, database);
            }
            return result;
        }
    }

    // Splits into a "downloading" and a "downloaded" group, each headed by a section item whose desc holds the group size.
    public ArrayList<AppInfo> createSectionArrayList(
            ArrayList<AppInfo> oldAppInfos) {
        // A null input yields an empty list. Otherwise each row is sorted into one of two lists by
        // its status, and the lists are joined with the downloading group first.
        ArrayList<AppInfo> resultAppInfos = new ArrayList<AppInfo>();
        if (oldAppInfos != null) {
            int count = oldAppInfos.size();
            ArrayList<AppInfo> downloadingAppInfos = new ArrayList<AppInfo>();
            ArrayList<AppInfo> downloadedAppInfos = new ArrayList<AppInfo>();
            for (int i = 0; i < count; i++) {
                AppInfo info = oldAppInfos.get(i);
                // Example: statuses [DOWNLOADED A, DOWNLOADING B, FAILED C] give [header(desc
                // "2"), B, C, header(desc "1"), A]. A row whose status matches none of the four
                // constants checked here is dropped from the result.
                if (info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADED) {
                    // A header is added only when the first member of its group arrives, so an
                    // empty group gets no header at all. Headers are new AppInfo objects marked
                    // isSection, and they carry no database data.
                    if(downloadedAppInfos.size() == 0) {
                        AppInfo tempAppInfo = new AppInfo();
                        tempAppInfo.isSection = true;
                        tempAppInfo.titleString ="已下载";
                        downloadedAppInfos.add(0,tempAppInfo);
                    }
                    downloadedAppInfos.add(info);
                } else if (info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_DOWNLOADING
                        || info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_WAIT
                        || info.nDownloadStatus == DBOpenHelper.DOWNLOAD_STATUS_FAILED) {
                    if(downloadingAppInfos.size() == 0) {
                        AppInfo tempAppInfo = new AppInfo();
                        tempAppInfo.isSection = true;
                        tempAppInfo.titleString ="下载中";
                        downloadingAppInfos.add(0,tempAppInfo);
                    }
                    downloadingAppInfos.add(info);
                }
            }
            // The count excludes the header itself: a header plus three apps gives size 4 and desc
            // "3".
            if (downloadingAppInfos.size() > 0) {
                downloadingAppInfos.get(0).desc = (downloadingAppInfos.size() - 1) + "";
            }
            if (downloadedAppInfos.size() > 0) {
                downloadedAppInfos.get(0).desc = (downloadedAppInfos.size() - 1) + "";
            }
            // The downloading group is always placed before the downloaded group, whatever order
            // the input had.
            resultAppInfos.addAll(downloadingAppInfos);
            resultAppInfos.addAll(downloadedAppInfos);
            return resultAppInfos;
        } else {
            return resultAppInfos;
        }
    }

    /**
     * Deletes the download row and then broadcasts a refresh for the same info with the flag
     * false. deleteAppinfo catches its own exceptions, so the broadcast is sent even when the
     * delete fails.
     */
    public void removeDownload(final AppInfo info) {
        synchronized (key) {
            deleteAppinfo(info);
            DownloadService.sendRefreshBroadCast(mContext, info, false);
        }
    }

    /**
     * Removes every downloadtable row with this serverId. Exceptions are caught and not printed,
     * so a failed delete cannot be told apart from a successful one.
     */
    public void deleteAppinfo(final AppInfo item) {
        synchronized (key) {
            SQLiteDatabase database = null;
            try {
                database = mDbOpenHelper.getWritableDatabase();
                database.delete("downloadtable", "serverid"
                        + "=?", new String[]{String.valueOf(item.serverId)});
            } catch (Exception e) {
            } finally {
                close(null, database);
            }
        }
    }

    /**
     * Removes every updata_app row with this serverId. Errors are swallowed just as in
     * deleteAppinfo.
     */
    public void deleteUpdataAppinfo(final AppInfo item) {
        synchronized (key) {
            SQLiteDatabase database = null;
            try {
                database = mDbOpenHelper.getWritableDatabase();
                database.delete("updata_app", "serverid"
                        + "=?", new String[]{String.valueOf(item.serverId)});
            } catch (Exception e) {
            } finally {
                close(null, database);
            }
        }
    }

    /**
     * Deletes rows whose pkg is not the empty string. Rows with an empty pkg stay, and so do rows
     * with a NULL pkg, because in SQL NULL != '' is NULL rather than true.
     */
    public void deleteAllNavAppinfo() {
        synchronized (key) {
            SQLiteDatabase database = null;
            try {
                database = mDbOpenHelper.getWritableDatabase();
                database.delete("nav_app", "pkg"
                        + "!=''", null);
            } catch (Exception e) {
            } finally {
                close(null, database);
            }
        }
    }

    /**
     * Clears updata_app with the condition serverid != ''. Rows with a NULL serverid are not
     * matched and remain.
     */
    public void deleteAllUpdataAppinfo() {
        synchronized (key) {
            SQLiteDatabase database = null;
            try {
                database = mDbOpenHelper.getWritableDatabase();
                database.delete("updata_app", "serverid"
                        + "!=''", null);
            } catch (Exception e) {
            } finally {
                close(null, database);
            }
        }
    }

    /**
     * Deletes nav_app rows for one package. A null packageString becomes the text "null" through
     * String.valueOf, so it matches only rows holding that literal.
     */
    public void deleteNavAppinfo(final String packageString) {
        synchronized (key) {
            SQLiteDatabase database = null;
            try {
                database = mDbOpenHelper.getWritableDatabase();
                database.delete("nav_app", "pkg"
                        + "=?", new String[]{String.valueOf(packageString)});
            } catch (Exception e) {
            } finally {
                close(null, database);
            }
        }
    }

    /**
     * Deletes fav rows by serverId and then shows a confirmation toast, which must run on a thread
     * with a Looper. delete returns 0 instead of throwing when nothing matches, so the toast
     * appears even if no row was removed. It is skipped only when an exception is thrown first.
     */
    public void deleteFavAppinfo(final AppInfo item) {
        synchronized (key) {
            SQLiteDatabase database = null;
            try {
                database = mDbOpenHelper.getWritableDatabase();
                database.delete("fav", "serverid"
                        + "=?", new String[]{String.valueOf(item.serverId)});
                Toast.makeText(mContext, "取消成功", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            } finally {
                close(null, database);
            }
        }
    }


    // ----------------------------收藏------------------------------------------------------

    public AppInfo isExistCollectAppInfo(final AppInfo item) {
        // Reads collection rows directly instead of through getAppInfoByCursor. It takes the
        // columns that collectAppDownloadData stores, except apkurl and rate. It returns null for
        // a null item, for no match, or on error.
        synchronized (key) {
            AppInfo hmResult = null;
            Cursor cursor = null;
            SQLiteDatabase database = null;
            if (item != null) {
                try {
                    database = mDbOpenHelper.getReadableDatabase();
                    cursor = database
                            .query("collection",
                                    null,
                                    "serverid='"
                                            + item.serverId + "'", null, null,
                                    null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        hmResult = new AppInfo();
                        hmResult.packageString = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
                        hmResult.serverId = cursor.getLong(cursor.getColumnIndexOrThrow("serverid"));
                        hmResult.thumbUrlString = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
                        hmResult.titleString = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                        hmResult.sizeString = cursor.getString(cursor.getColumnIndexOrThrow("size"));
                        hmResult.versionString = cursor.getString(cursor.getColumnIndexOrThrow("version"));
                        hmResult.hotCount = cursor.getInt(cursor.getColumnIndexOrThrow("hot"));
                        hmResult.typeString = cursor.getString(cursor.getColumnIndexOrThrow("stype"));
                        hmResult.description = cursor.getString(cursor.getColumnIndexOrThrow("Description"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    close(cursor, database);
                }
            }
            return hmResult;
        }
    }

    /**
     * Inserts a collection row with no existence check. isExistCollectAppInfo is the lookup for
     * avoiding a duplicate serverId.
     */
    public void collectAppDownloadData(final AppInfo item) {
        synchronized (key) {
            SQLiteDatabase database = null;
            try {
                database = mDbOpenHelper.getWritableDatabase();
                final ContentValues values = new ContentValues();
                values.put("serverid", item.serverId);
                values.put("version", item.versionString);
                values.put("size", item.sizeString);
                values.put("thumb", item.thumbUrlString);
                values.put("title", item.titleString);
                values.put("pkg", item.packageString);
                values.put("Description", item.description);
                values.put("stype", item.typeString);
                values.put("hot", item.hotCount);
                values.put("apkurl", item.apkurlString);
                values.put("rate", item.nRate);
                database.insert("collection", null, values);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close(null, database);
            }
        }
    }

    /**
     * Maps all eleven columns that collectAppDownloadData stores, with no ORDER BY applied. The
     * result is empty on an empty table or an early error.
     */
    public ArrayList<AppInfo> getCollectionAppInfos() {
        synchronized (key) {
            SQLiteDatabase database = null;
            ArrayList<AppInfo> result = new ArrayList<AppInfo>();
            Cursor cursor = null;
            try {
                database = mDbOpenHelper.getReadableDatabase();
                cursor = database.query("collection", null,
                        null, null, null, null, null);
                if (cursor != null && cursor.getCount() != 0) {
                    AppInfo app = null;
                    while (cursor.moveToNext()) {
                        app = new AppInfo();
                        app.packageString = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
                        app.serverId = cursor.getLong(cursor.getColumnIndexOrThrow("serverid"));
                        app.thumbUrlString = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
                        app.titleString = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                        app.sizeString = cursor.getString(cursor.getColumnIndexOrThrow("size"));
                        app.versionString = cursor.getString(cursor.getColumnIndexOrThrow("version"));
                        app.hotCount = cursor.getInt(cursor.getColumnIndexOrThrow("hot"));
                        app.typeString = cursor.getString(cursor.getColumnIndexOrThrow("stype"));
                        app.description = cursor.getString(cursor.getColumnIndexOrThrow("Description"));
                        app.apkurlString = cursor.getString(cursor.getColumnIndexOrThrow("apkurl"));
                        app.nRate = cursor.getFloat(cursor.getColumnIndexOrThrow("rate"));
                        result.add(app);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close(cursor, database);
            }
            return result;
        }
    }

    /**
     * Deletes collection rows by serverId, with the id written as a quoted literal. Like
     * deleteFavAppinfo, it shows its toast after the delete call whether or not any row matched.
     */
    public void deleteCollectAppinfo(final AppInfo item) {
        synchronized (key) {
            SQLiteDatabase database = null;
            try {
                database = mDbOpenHelper.getWritableDatabase();
                database.delete("collection",
                        "serverid='"
                                + item.serverId + "'", null);
                Toast.makeText(mContext, "已取消收藏", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            } finally {
                close(null, database);
            }
        }
    }

    /**
     * Closes the cursor before its database, and skips either one when it is null. Methods that
     * never open a cursor pass null for it.
     */
    private void close(Cursor cursor, SQLiteDatabase database) {
        if (cursor != null) {
            cursor.close();
        }
        if (database != null) {
            database.close();
        }
    }
}
