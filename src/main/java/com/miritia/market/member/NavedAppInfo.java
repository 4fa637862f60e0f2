/*
 * Describes an app record with its package, title, version, size, status and icon, and can be
 * passed as a Parcelable. Only packageString, titleString and versionString are written to the
 * parcel, so totalsize, status and iconDrawable come back as null or 0 after the trip.
 */
package com.miritia.market.member;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class NavedAppInfo implements Parcelable {
	
	public  String packageString;
	public String titleString;
	public String versionString;
	public String totalsize;//占用内存
	public int status;//状态
	public Drawable iconDrawable;//图标
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) { 
		dest.writeString(packageString);  
		dest.writeString(titleString);  
		dest.writeString(versionString);  
	}
	
	public static final Parcelable.Creator<NavedAppInfo> CREATOR  
    = new Creator<NavedAppInfo>() {  

		   // Reads the three strings in the order writeToParcel writes them; the two methods must
		   // change together.
		   public NavedAppInfo createFromParcel(Parcel source) {  
				NavedAppInfo mNavedAppInfo = new NavedAppInfo();  
				mNavedAppInfo.packageString = source.readString();  
				mNavedAppInfo.titleString = source.readString();  
				mNavedAppInfo.versionString = source.readString();
				return mNavedAppInfo;  
		}  

		   public NavedAppInfo[] newArray(int size) {  
				return new NavedAppInfo[size];  
		}  

};   
}
