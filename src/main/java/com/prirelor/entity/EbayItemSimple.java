/*
 * Mutable record of one listing's sale figures: item ID, sale price, quantity sold, hit count,
 * site, SKU, user, currency, minimum quantity and two timestamps. It only stores and returns
 * values, with no checks or derived fields.
 */
package com.prirelor.entity;

import java.util.Date;

public class EbayItemSimple {
	private Date gmtCreate;
	private String ItemID;
	private Date SynTIME;
	/**
	 * Boxed, so the price can be null when unset, unlike the int counters below, which default to
	 * 0.
	 */
	private Double SalePrice;
	/**
	 * A primitive int, so an unset count reads as 0 and cannot be told apart from a real zero.
	 */
	private int QuantitySold;
	private int HitCount;
	private String Site;
	private String SKU;
	private String eBayUserID;
	private String Currency;
	private int  MinQuantity;
	
	public Date getGmtCreate() {
		return gmtCreate;
	}
	public void setGmtCreate(Date gmtCreate) {
		this.gmtCreate = gmtCreate;
	}
	
	public String getItemID() {
		return ItemID;
	}
	public void setItemID(String itemID) {
		ItemID = itemID;
	}
	public Date getSynTIME() {
		return SynTIME;
	}
	public void setSynTIME(Date synTIME) {
		SynTIME = synTIME;
	}
	public Double getSalePrice() {
		return SalePrice;
	}
	public void setSalePrice(Double salePrice) {
		SalePrice = salePrice;
	}
	public int getQuantitySold() {
		return QuantitySold;
	}
	public void setQuantitySold(int quantitySold) {
		QuantitySold = quantitySold;
	}
	public int getHitCount() {
		return HitCount;
	}
	public void setHitCount(int hitCount) {
		HitCount = hitCount;
	}
	public String getSite() {
		return Site;
	}
	public void setSite(String site) {
		Site = site;
	}
	public String getSKU() {
		return SKU;
	}
	public void setSKU(String sKU) {
		SKU = sKU;
	}
	public String geteBayUserID() {
		return eBayUserID;
	}
	public void seteBayUserID(String eBayUserID) {
		this.eBayUserID = eBayUserID;
	}
	public String getCurrency() {
		return Currency;
	}
	public void setCurrency(String currency) {
		Currency = currency;
	}
	public int getMinQuantity() {
		return MinQuantity;
	}
	public void setMinQuantity(int minQuantity) {
		MinQuantity = minQuantity;
	}
	
	
}
