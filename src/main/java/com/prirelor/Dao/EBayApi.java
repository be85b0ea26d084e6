/*
 * Reads the eBay API credentials from system configuration once, when the class initializes. It
 * exposes them through getters that return an empty string instead of null, while the SOAP
 * endpoint stays a fixed constant.
 */
package com.prirelor.Dao;

import com.prirelor.tool.SysConfig;

public class EBayApi {
	public static final String soap = "https://api.ebay.com/wsapi";
	/**
	 * Each lookup passes an empty-string default, and the getters below also turn a null field
	 * into an empty string.
	 */
	private static String devID = SysConfig.getSysConfig("API_DEVID","");
	private static String appID = SysConfig.getSysConfig("API_APPID","");
	private static String certID = SysConfig.getSysConfig("API_CERTID","");
	private static String ruName = SysConfig.getSysConfig("API_RUNAME","");
	
	public static String getDevID(){
		return devID == null ? "" : devID;
	}
	public static String getAppID(){
		return appID == null ? "" : appID;
	}
	public static String getCertID(){
		return certID == null ? "" : certID;
	}
	public static String getRuName(){
		return ruName == null ? "" : ruName;
	}
}
