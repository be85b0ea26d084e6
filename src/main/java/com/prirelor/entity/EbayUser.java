/*
 * Holds one account's user ID, its eBay user ID and token, and a separate market token with its
 * refresh token. Either construct empty and fill through setters, or construct with the eBay ID
 * and token.
 */
package com.prirelor.entity;

public class EbayUser {
	private String userid;
	private String EbayUserID;
	private String EbayTOKEN;
	private String Markettoken;
	private String Marketrefresh_token;

	public String getMarketrefresh_token() {
		return Marketrefresh_token;
	}

	public void setMarketrefresh_token(String marketrefresh_token) {
		Marketrefresh_token = marketrefresh_token;
	}

	public String getMarkettoken() {
		return Markettoken;
	}

	public void setMarkettoken(String markettoken) {
		Markettoken = markettoken;
	}

	public EbayUser() {
	}

	/**
	 * Sets only the eBay ID and token, leaving userid and both market tokens null until their
	 * setters are called.
	 */
	public EbayUser(String ebayUserID, String ebayTOKEN) {
		EbayUserID = ebayUserID;
		EbayTOKEN = ebayTOKEN;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getEbayUserID() {
		return EbayUserID;
	}

	public void setEbayUserID(String ebayUserID) {
		EbayUserID = ebayUserID;
	}

	public String getEbayTOKEN() {
		return EbayTOKEN;
	}

	public void setEbayTOKEN(String ebayTOKEN) {
		EbayTOKEN = ebayTOKEN;
	}

}
