/*
 * Holds the server endpoint URLs that the app requests, as static strings built once when the
 * class is initialized. Each one has the value of UrlGet.getMd5() spliced in as the apimd
 * parameter, so that value is fixed for as long as the class stays loaded. Some URLs carry
 * String.format placeholders (%s, or %1$s and %2$s), and callers must format them before use.
 * Others end in an open parameter such as id= or commentid=, to which the caller appends a value.
 */
package com.miritia.market.ctrl;

public class UrlNewGet {
	// 应用软件和游戏分类
	public static String URL_NEW_DATA_TYPE = "http://www.appstore.example/index.php?m=catlist&c=port&a=anwtype&apimd="+UrlGet.getMd5()+"&fltype=1";
	public static String URL_NEW_DATA_GAMETYPE = "http://www.appstore.example/index.php?m=catlist&c=port&a=anwtype&apimd="+UrlGet.getMd5()+"&fltype=2";
	/**
	 * The single %s fills the word parameter; nothing here encodes the search text.
	 */
	public static String URL_DATA_SEARCH = "http://www.appstore.example/index.php?m=catlist&c=port&a=anwsearch&apimd="+UrlGet.getMd5()+"&word=%s";
	/**
	 * The id value is appended straight onto the end of this string, so id must stay the last
	 * parameter.
	 */
	public static String URL_DATA_DETAIL = "http://www.appstore.example/index.php?m=catlist&apimd="+UrlGet.getMd5()+"&c=port&a=anwshow&id=";
	/**
	 * %1$s fills lbfl and %2$s fills serverid, so calls pass the two arguments in that order.
	 */
	public static String URL_NEW_DATA_TYPE_HOT = "http://www.appstore.example/index.php?m=catlist&c=port&a=anwtop&apimd="+UrlGet.getMd5()+"&lbfl=%1$s&serverid=%2$s";
	/**
	 * The apimd value comes last here, but the placeholders are positional, so its place in the
	 * query does not change how the string is formatted.
	 */
	public static String URL_NEW_DATA_TYPE_NEW = "http://www.appstore.example/index.php?m=catlist&c=port&a=anwday&lbfl=%1$s&serverid=%2$s&apimd="+UrlGet.getMd5();
	public static String URL_DATA_COMMENT = "http://www.appstore.example/index.php?m=catlist&c=port&a=commentlist&apimd="+UrlGet.getMd5()+"&commentid=";
	public static String URL_SEND_COMMENT = "http://www.appstore.example/index.php?m=catlist&c=port&a=comment&apimd="+UrlGet.getMd5(); 
	public static String URL_NEW_DATA_NEWEST_APP = "http://www.appstore.example/index.php?m=catlist&c=port&a=anwday&lbfl=2&apimd="+UrlGet.getMd5();
	public static String URL_NEW_DATA_HOT_APP = "http://www.appstore.example/index.php?m=catlist&c=port&a=anwtop&lbfl=2&apimd="+UrlGet.getMd5();
	public static String URL_NEW_DATA_NEWEST_WEB = "http://www.appstore.example/index.php?m=catlist&c=port&a=anwday&lbfl=1&apimd="+UrlGet.getMd5();
	public static String URL_NEW_DATA_HOT_WEB = "http://www.appstore.example/index.php?m=catlist&c=port&a=anwtop&lbfl=1&apimd="+UrlGet.getMd5();
	public static String URL_NEW_DATA_JINXUAN  = "http://www.appstore.example/index.php?m=catlist&c=port&a=anwlists&lbfl=1&serverid=1&pagesize=20&page=1&apimd="+UrlGet.getMd5();

	
	public static String URL_DETAIL_SUGGEST="http://www.appstore.example/index.php?m=catlist&c=port&a=anwpost&apimd="+UrlGet.getMd5();
	public static String URL_HOT_KEY="http://www.appstore.example/index.php?m=catlist&c=port&a=search_hot&apimd="+UrlGet.getMd5();
	/**
	 * The second argument fills the parameter spelled severid, as written here.
	 */
	public static String URL_GUESSS="http://www.appstore.example/index.php?m=catlist&c=port&a=guess&apimd="+UrlGet.getMd5()+"&lbfl=%1$s&severid=%2$s";
	public static final String URL_UPDATE="http://www.appstore.example/index.php?m=catlist&c=port&a=upgrade&apimd="+UrlGet.getMd5();
	public static final String URL_DOWNLOAD_COUNT = "http://www.appstore.example/index.php?m=catlist&c=port&a=downhits&apimd="+UrlGet.getMd5();//下载统计
	
}
