/*
 * Holds one user comment, with every value, including the date and the support count, kept as a
 * string.
 */
package com.miritia.market.member;

public class CommentInfo {
	public String id;
	public String userimg;
	public String username;
	public String content;
	public String creat_at;
	public String support;
    public String adminreply;//管理员回复内容
	public CommentInfo(){
	}
	
}
