/*
 * Holds the fixed eBay SOAP endpoint and credential strings as public static constants, readable
 * without creating an instance.
 */
package com.prirelor.Dao;

public class AllrootEbayApi {
	public static final String soap = "https://api.ebay.com/wsapi";
		public static final String devID = "YOUR_DEV_ID";
	public static final String appID = "YOUR_APP_ID";
	public static final String certID = "YOUR_CERT_ID";
	public static final String ruName = "YOUR_RU_NAME";
}
