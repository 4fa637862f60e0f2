/*
 * String cache stored as one file per key under the app's cache directory. get() creates the
 * folder, put writes the UTF-8 text, getAsString reads it back whole, and remove deletes it.
 * Failures are swallowed: put drops the value and getAsString returns null.
 */
package com.miritia.market.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.DataInputStream;

/**
 * 以文件保存的字符串缓存，每个key一个文件
 */
public class MyACache {
	private File mCacheDir;

	public static MyACache get(Context ctx) {
		return get(ctx, "ACache");
	}

	public static MyACache get(Context ctx, String cacheName) {
		return new MyACache(new File(ctx.getCacheDir(), cacheName));
	}

	private MyACache(File cacheDir) {
		mCacheDir = cacheDir;
		mCacheDir.mkdirs();
	}

	private File newFile(String key) {
		// Files are named by the key's hashCode in decimal, which can be negative; the key text
		// itself is never stored.
		return new File(mCacheDir, key.hashCode() + "");
	}

	public void put(String key, String value) {
		try {
			// The folder is created again on every write in case the cache directory was cleared
			// after construction.
			mCacheDir.mkdirs();
			FileOutputStream out = new FileOutputStream(newFile(key));
			out.write(value.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
		}
	}

	public String getAsString(String key) {
		File file = newFile(key);
		if (!file.exists())
			return null;
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			// The buffer is sized from the file length, so one readFully call reads the whole
			// file.
			byte[] data = new byte[(int) file.length()];
			in.readFully(data);
			in.close();
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public boolean remove(String key) {
		return newFile(key).delete();
	}
}
