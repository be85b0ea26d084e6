/*
 * Plain data holder that pairs one item ID with a list of other item IDs under a uid, exposing
 * each field through a getter and setter.
 */
package com.prirelor.entity;

import java.util.ArrayList;

public class EbayItemIDSet {
	private String uid;
	private String MyItemID;
	/**
	 * The setter stores the caller's list itself, so later changes made through either reference
	 * are seen by both.
	 */
	private ArrayList<String> OtherItemIDs;
	
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getMyItemID() {
		return MyItemID;
	}
	public void setMyItemID(String myItemID) {
		MyItemID = myItemID;
	}
	public ArrayList<String> getOtherItemIDs() {
		return OtherItemIDs;
	}
	public void setOtherItemIDs(ArrayList<String> otherItemIDs) {
		OtherItemIDs = otherItemIDs;
	}
	
	
}
