/*
 * Describes one app listing from the store server. A list response is parsed into a new instance
 * by getAppInfoByJsonObject, and getAppDetailByJsonObject later fills in the detail-only fields on
 * that same instance. The class is a Parcelable, so it can be passed between Android components.
 * Only the fields that writeToParcel lists survive that trip; image lists, desc, share and the
 * flags such as official, hot, first, headType, isSection and bFavorite arrive with default
 * values.
 */
package com.miritia.market.member;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class AppInfo implements Parcelable{
	public boolean isSection;  
    /**catid，程序id*/  
    public int catid;
    public String desc;
    /**serverId，服务器端id*/  
    public long serverId;
    public String description;  
    /**app标题*/  
    public String titleString; 
    /**type thumb icon*/
    public String thumbUrlString;
    /**app大小*/  
    public String sizeString;
    public long size;
    /**版本号*/  
    public String versionString;
    /**分享*/  
    public String shareString;
    public long loadedSize;
    
    
    /**下载数目*/
    public int hotCount;
    /**apk地址*/  
    public String apkurlString;
    /**类型*/  
    public String ftypeString;

    
    /**大图*/  
    public String picString;
    /**类型*/  
    public String typeString;
    
    /**评分*/
    public float nRate;
    /*APP类型*/
    public int typeId;
    /*package*/
    public String packageString;
    /**小图list*/
    public ArrayList<String> smallArrayList;
    /**大图list*/
    public ArrayList<String> bigArrayList;
    /**下载状态*/  
    public int nDownloadStatus;

    public boolean bFavorite;

    /**是否有病毒*/  
    public String hasviruses;
    /**是否有广告*/  
    public String hasad;
    /**是否有用户数据*/  
    public String hasuserdata;
    /**权限*/  
    public String authority;
    /**分类的id*/  
    public int fltype;
	public int official;
	public int hot;
	public int headType;
	public int first;
    
    public AppInfo()  
    {
    	
    }
	/**
	 * Most keys are optional: if one is absent, its field keeps its default value. The keys rate,
	 * size and package are read without a check, so a missing one makes obj.get return null and
	 * throws NullPointerException. A key that is present with JSON null throws from Gson's
	 * getAsString or getAsInt, except for fltitle.
	 */
	public static AppInfo getAppInfoByJsonObject(JsonObject obj)
	{
		AppInfo app = new AppInfo();
		JsonElement idElement = obj.get("id");
		JsonElement titleElement = obj.get("title");
		JsonElement thumbElement = obj.get("thumb");
		JsonElement apkElement = obj.get("apk");
		JsonElement versionElement = obj.get("version");
		// The JSON id goes into serverId, and the JSON serverid goes into typeId.
		JsonElement serveridElement = obj.get("serverid");
		if (apkElement!=null  )
			app.apkurlString = apkElement.getAsString();
		if (idElement!=null  )
			app.serverId = idElement.getAsLong();
		if (titleElement!=null  )
			app.titleString = titleElement.getAsString();
		if (thumbElement!=null  )
			app.thumbUrlString = thumbElement.getAsString();
		if (versionElement!=null  )
			app.versionString = versionElement.getAsString();
		if (serveridElement!=null  )
			app.typeId = serveridElement.getAsInt();
		
		JsonElement officialElement = obj.get("official");
		JsonElement hotElement = obj.get("hot");
		JsonElement firstElement = obj.get("first");
		JsonElement descriptionElement = obj.get("description");
		if (officialElement !=null)
			app.official = officialElement.getAsInt();
		if (hotElement !=null)
			app.hot = hotElement.getAsInt();
		if (firstElement !=null)
			app.first = firstElement.getAsInt();
		if (descriptionElement !=null)
			app.description = descriptionElement.getAsString();
		
		JsonElement hotcount = obj.get("hotcount");
		if (hotcount!=null)
			app.hotCount = hotcount.getAsInt();
		JsonElement typElement = obj.get("fltitle");
		// This field alone also checks isJsonNull, so a fltitle of null leaves typeString null
		// rather than throwing.
		if (typElement!=null && !typElement.isJsonNull())
			app.typeString = typElement.getAsString();
		app.nRate = obj.get("rate").getAsFloat();
		JsonElement htypeElement = obj.get("htype");
		JsonElement picElement = obj.get("pic");
		if (htypeElement!=null)
			app.headType = htypeElement.getAsInt();
		if (picElement!=null)
			app.picString = picElement.getAsString();
		app.sizeString = obj.get("size").getAsString();
		app.packageString = obj.get("package").getAsString();
		return app;
	}
	/**
	 * Changes the app that is passed in and returns that same instance. Every key read here is
	 * required, so a missing one throws NullPointerException partway through, and any fields set
	 * before that point stay set.
	 */
	public static AppInfo getAppDetailByJsonObject(AppInfo app,JsonObject obj)
	{
		// smallArrayList is filled from big_images, the same array used for bigArrayList, so the
		// two lists hold equal contents in separate ArrayList objects.
		JsonArray array = obj.get("big_images").getAsJsonArray();
		ArrayList<String> smallImage = new ArrayList<String>();
		for (int i=0; i<array.size();i++)
		{
			String element = array.get(i).getAsString();
			smallImage.add(element);
		}
		app.smallArrayList = smallImage;
		
		JsonArray arrayS = obj.get("big_images").getAsJsonArray();
		ArrayList<String> bigImage = new ArrayList<String>();
		for (int i=0; i<arrayS.size();i++)
		{
			String element = arrayS.get(i).getAsString();
			bigImage.add(element);
		}
		app.bigArrayList = bigImage;
		app.desc = obj.get("desc").getAsString();
		app.catid = obj.get("catid").getAsInt();
		app.ftypeString = obj.get("ftype").getAsString(); 
		app.hotCount = obj.get("hotcount").getAsInt();
		app.hasviruses = obj.get("hasviruses").getAsString();
		app.hasad = obj.get("hasad").getAsString();
		app.hasuserdata = obj.get("hasuserdata").getAsString();
		app.authority = obj.get("authority").getAsString(); 
		
		app.fltype = obj.get("lbfl").getAsInt();
		app.shareString = obj.get("share").getAsString();
		return app;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * The order of writes is the wire format, and createFromParcel must read the same types in
	 * exactly this order. Adding, dropping or reordering a field on one side only shifts every
	 * later value.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(catid);  
		dest.writeInt(typeId);  
		dest.writeLong(serverId);  
		dest.writeString(titleString);  
		dest.writeFloat(nRate);  
		dest.writeString(thumbUrlString);  
		dest.writeString(sizeString);  
		dest.writeString(versionString);  
		dest.writeString(apkurlString);  
		dest.writeLong(loadedSize);  
		dest.writeLong(size);  
		dest.writeInt(nDownloadStatus);  
		dest.writeString(picString);  
		dest.writeString(packageString);  
		dest.writeString(typeString);  
		dest.writeString(ftypeString);  
		dest.writeInt(hotCount);  
		dest.writeString(hasviruses);  
		dest.writeString(hasad);  
		dest.writeString(hasuserdata);  
		dest.writeString(authority);  
		
		dest.writeInt(fltype); 
		dest.writeString(description);  
	}
	 public static final Parcelable.Creator<AppInfo> CREATOR  
     = new Creator<AppInfo>() {  
 
			// Reads the fields in the same order writeToParcel wrote them. Any field that
			// writeToParcel does not write keeps its default value in the new instance.
			public AppInfo createFromParcel(Parcel source) {  
				AppInfo mAppInfo = new AppInfo();  
				mAppInfo.catid = source.readInt();
				mAppInfo.typeId=source.readInt();
				mAppInfo.serverId=source.readLong();
				mAppInfo.titleString=source.readString();
				mAppInfo.nRate=source.readFloat();
				mAppInfo.thumbUrlString=source.readString();
				mAppInfo.sizeString=source.readString();
				mAppInfo.versionString=source.readString();
				mAppInfo.apkurlString=source.readString();
				mAppInfo.loadedSize=source.readLong();
				mAppInfo.size=source.readLong();
				mAppInfo.nDownloadStatus=source.readInt();
				mAppInfo.picString=source.readString();
				mAppInfo.packageString=source.readString();
				mAppInfo.typeString=source.readString();
				mAppInfo.ftypeString=source.readString();
				mAppInfo.hotCount=source.readInt();
				
				mAppInfo.hasviruses=source.readString();
				mAppInfo.hasad=source.readString();
				mAppInfo.hasuserdata=source.readString();
				mAppInfo.authority=source.readString();
				
				mAppInfo.fltype = source.readInt();
				mAppInfo.description = source.readString();
				return mAppInfo;  
		}  
 
		public AppInfo[] newArray(int size) {  
				return new AppInfo[size];  
		}  
 
	};  
}
