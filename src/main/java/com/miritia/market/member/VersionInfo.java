/*
 * Holds a version name, a download URL and a force flag that is false unless set.
 */
package com.miritia.market.member;

public class VersionInfo {
	
	public String versionnameString;
	public String urlString;
	public boolean forceUpdate =false;
	public VersionInfo(){
		
	}
	
}
