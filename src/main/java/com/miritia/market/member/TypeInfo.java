/*
 * Builds a category entry from a JSON object with serverid, title and thumb keys.
 */
package com.miritia.market.member;

import com.google.gson.JsonObject;

public class TypeInfo {
	public long serverId;
    /**app标题*/  
    public String titleString; 
    /**type thumb icon*/
    public String thumbString;
	/**
	 * All three keys are required; a missing key makes obj.get return null and throws
	 * NullPointerException.
	 */
	public static TypeInfo getTypeInfoByJson(JsonObject obj) {
		TypeInfo type = new TypeInfo();
		type.serverId = obj.get("serverid").getAsLong();
		type.titleString = obj.get("title").getAsString();
		type.thumbString = obj.get("thumb").getAsString();
		return type;
	}
}
