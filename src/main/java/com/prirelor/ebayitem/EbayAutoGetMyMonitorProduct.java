/*
 * Refreshes a user's monitored eBay listings by fetching item XML for each of the user's own items
 * and their linked competitor items, parsing it with dom4j, and storing each as rows built into
 * one SQL insert text. DownProduct drives the work: for each item set it fetches the user's own
 * item and saves it through SaveItemByResponse with IsMy true, then fetches each competitor ID and
 * saves it with IsMy false and the own item ID as MyItemID. It then calls two named database
 * routines for that set. Every failure is logged to the console and error log and written through
 * WriteItemLogs. SaveItemByResponse reports its outcome through a MyErrors object instead of
 * throwing.
 */
package com.prirelor.ebayitem;

import com.prirelor.Dao.EbayProductAbout;
import com.prirelor.db.ConnDB;
import com.prirelor.entity.EbayItemIDSet;
import com.prirelor.tool.Log;
import com.prirelor.tool.MyErrors;
import com.prirelor.tool.MyHttpRequest;
import com.prirelor.tool.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

//自动更新自己监听的产品
public class EbayAutoGetMyMonitorProduct {
	/**
	 * Returns "" for null, otherwise the value's text with each single quote doubled, so it can
	 * sit inside a quoted SQL literal; for example O'Neil becomes O''Neil.
	 */
	public String SetDBValue(Object Avalue) {
		if (Avalue == null) {
			return "";
		} else {
			return Avalue.toString().replaceAll("'", "''");
		}
	}

	/**
	 * Parses one GetItem-style XML response and saves it as one row, or one row per variation,
	 * through EbayProductAbout.SaveMyOtherItem. DocumentException and NullPointerException are
	 * logged and turned into a failed MyErrors; any other exception propagates to the caller.
	 */
	public MyErrors SaveItemByResponse(String uid, String Response,
			String MyItemID, Boolean IsMy) {
		MyErrors err = new MyErrors();
		// The flag starts true because the variation path only ever sets it to false, so success
		// there relies on this initial value.
		err.setSuccessFlag(true);
		try {
			// 解析返回的xml
			Document document = DocumentHelper.parseText(Response);
			Element root = document.getRootElement();
			// A missing Ack element makes element() return null, and the resulting
			// NullPointerException is handled by the catch below.
			String Ack = root.element("Ack").getStringValue();
			int errorCount = 0;
			// Any Ack other than Success or Warning, such as Failure, goes to the else branch,
			// which reads the error text from the XML.
			if (Ack.equals("Success") || Ack.equals("Warning")) {// Warning时Item同样完整
				Element rootitem = root.element("Item");
				String ItemID = rootitem.elementText("ItemID");
				String Site = rootitem.elementText("Site");
				String Title = rootitem.elementText("Title");
				String MainSKU = rootitem.elementText("SKU");
				String Location = rootitem.elementText("Location");
				String Country = rootitem.elementText("Country");
				// Itemlocation is an SQL expression, not a literal, and is appended unquoted as
				// the last select column. For Location "Shenzhen" and Country "CN" it yields
				// 'Shenzhen,'+isnull((select TOP 1 Description from B_eBayCountry where
				// Country='CN'),''), so an unknown country adds nothing after the comma.
				String Itemlocation = "'" + Tools.SetDBValue(Location) + ","
				+ "'" + "+isnull((select TOP 1 Description from B_eBayCountry where Country='"
				+ Tools.SetDBValue(Country) + "'),'')";
				String QuantitySold = rootitem.element("SellingStatus")
						.elementText("QuantitySold");
				String StartPrice = rootitem.elementText("StartPrice");
				String ListingType = rootitem.elementText("ListingType");
				// For listing type Chinese (auction), the stored SalePrice is
				// SellingStatus/CurrentPrice when present. Otherwise StartPrice is kept. A missing
				// ListingType throws NullPointerException here.
				if (ListingType.equals("Chinese") && rootitem.element("SellingStatus").element("CurrentPrice")!=null){//拍卖
					StartPrice = rootitem.element("SellingStatus").elementText("CurrentPrice");
				}
				// HitCount is passed through Tools.toInt and back to text, so the stored value is
				// whatever toInt yields rather than the raw element text.
				String HitCount = String.valueOf(Tools.toInt(rootitem
						.elementText("HitCount")));
				String Currency = rootitem.elementText("Currency");

				String eBayUserID = rootitem.element("Seller").elementText(
						"UserID");
				String SKU = "";
				String BmpFileUrl = "";
				String DomTransport = "";
				String InterTransport = "";
				HashMap<String, Object> map = null;
				// ShippingDetails
				Element ShippingDetails = rootitem.element("ShippingDetails");
				// ShippingDetails is required; if it is absent, the call on null throws and is
				// caught as a NullPointerException.
				Iterator<Element> Shippingiterator = ShippingDetails
						.elementIterator();
				while (Shippingiterator.hasNext()) {
					Element Shippinge = Shippingiterator.next();
					if (Shippinge.getName().equals("ShippingServiceOptions")) {
						// Each domestic option appends "service:cost" plus a newline; two options
						// give, for example, "A:1.0\nB:2.5\n". International options are matched
						// by the element name InternationalShippingServiceOption.
						DomTransport += Shippinge
								.elementText("ShippingService")
								+ ":"
								+ Shippinge
										.elementText("ShippingServiceCost")
								+ "\n";
					} else if (Shippinge.getName().equals(
							"InternationalShippingServiceOption")) {
						InterTransport += Shippinge
								.elementText("ShippingService")
								+ ":"
								+ Shippinge
										.elementText("ShippingServiceCost")
								+ "\n";
					}
				}
				// PictureURL
				StringBuffer sbuf = new StringBuffer();
				Element PictureDetails = rootitem.element("PictureDetails");
				// PictureDetails is optional; with none, the empty iterator leaves BmpFileUrl as
				// "". Otherwise the URLs are joined, each followed by ";".
				Iterator<Element> Pictureiterator = PictureDetails == null ? Collections.<Element>emptyIterator()
						: PictureDetails.elementIterator();// 没有图片时不取
				while (Pictureiterator.hasNext()) {
					Element Picturee = Pictureiterator.next();
					if (Picturee.getName().equals("PictureURL")) {
						BmpFileUrl += Picturee.getStringValue() + ";";
					}
				}
				// SKU
				String SKUSql = "";
				Element Variations = rootitem.element("Variations");
				// Without Variations the listing becomes a single row: the SKU column repeats
				// MainSKU and VariationSpecifics is empty.
				if (Variations == null) {
					if(IsMy){
						// 监听自己的Item，0表示自己的监听
						SKUSql = "insert into B_ItemMy(MainSKU,uid,ItemID,Site,Title,SKU,"
								+ "QuantitySold,ListingType,HitCount,Currency,SalePrice,BmpFileUrl,eBayUserID,"
								+ "DomTransport,InterTransport,VariationSpecifics,Itemlocation)"+ " select '"
								+ Tools.SetDBValue(MainSKU) + "'"
								+ ",'"
								+ Tools.SetDBValue(uid) + "'"
								+ ",'"
								+ Tools.SetDBValue(ItemID) + "'"
								+ ",'"
								+ Tools.SetDBValue(Site) + "'"
								+ ",N'"
								+ Tools.SetDBValue(Title) + "'"// 这里用N
								+ ",'"
								+ Tools.SetDBValue(MainSKU) + "'"
								+ ",'"
								+ Tools.SetDBValue(QuantitySold) + "'"
								+ ",'"
								+ Tools.SetDBValue(ListingType) + "'"
								+ ",'"
								+ Tools.SetDBValue(HitCount) + "'"
								+ ",'"
								+ Tools.SetDBValue(Currency) 
								+ "'"
								+ ",'"
								+ Tools.SetDBValue(StartPrice) + "'"
								+ ",'"
								+ Tools.SetDBValue(BmpFileUrl) + "'"
								+ ",'"
								+ Tools.SetDBValue(eBayUserID) + "'"
								+ ",'"
								+ Tools.SetDBValue(DomTransport) + "'"
								+ ",'"
								+ Tools.SetDBValue(InterTransport) + "'"
								+ ",'"
								+ Tools.SetDBValue("") + "',"// 这里可以不要对应属性
								+ Itemlocation
								;
								// The leading 0 marks the user's own listing. It is followed by
								// uid, the item's own ID, an empty slot and the insert text.
								map = EbayProductAbout.SaveMyOtherItem(new Object[]{0,uid,ItemID,"",SKUSql});
					}
					else{
						// 监听Other
						SKUSql = "insert into B_ItemOther(MyItemID,uid,ItemID,Site,Title,SKU,"
								+ "QuantitySold,ListingType,HitCount,Currency,SalePrice,BmpFileUrl,eBayUserID,"
								+ "DomTransport,InterTransport,VariationSpecifics,Itemlocation)"+ " select '"
								+ Tools.SetDBValue(MyItemID) + "'"
								+ ",'"
								+ Tools.SetDBValue(uid) + "'"
								+ ",'"
								+ Tools.SetDBValue(ItemID) + "'"
								+ ",'"
								+ Tools.SetDBValue(Site) + "'"
								+ ",N'"
								+ Tools.SetDBValue(Title) + "'"// 这里用N
								+ ",'"
								+ Tools.SetDBValue(MainSKU) + "'"
								+ ",'"
								+ Tools.SetDBValue(QuantitySold) + "'"
								+ ",'"
								+ Tools.SetDBValue(ListingType) + "'"
								+ ",'"
								+ Tools.SetDBValue(HitCount) + "'"
								+ ",'"
								+ Tools.SetDBValue(Currency) 
								+ "'"
								+ ",'"
								+ Tools.SetDBValue(StartPrice) + "'"
								+ ",'"
								+ Tools.SetDBValue(BmpFileUrl) + "'"
								+ ",'"
								+ Tools.SetDBValue(eBayUserID) + "'"
								+ ",'"
								+ Tools.SetDBValue(DomTransport) + "'"
								+ ",'"
								+ Tools.SetDBValue(InterTransport) + "'"
								+ ",'"
								+ Tools.SetDBValue("") + "',"// 这里可以不要对应属性
								+ Itemlocation
								;
						// The leading 1 marks a competitor item. It is followed by uid, the linked
						// own item ID, the competitor ItemID and the insert text.
						map = EbayProductAbout.SaveMyOtherItem(new Object[]{1,uid,MyItemID,ItemID,SKUSql});
					}
					// The returned map is expected to carry Errorcount and msg. A nonzero count
					// turns msg into the error text.
					errorCount = Tools.toInt(map.get("Errorcount"));
					if (errorCount == 0) {
						err.setSuccessFlag(true);
					} else {
						err.setSuccessFlag(false);
						err.setErrorStr(Tools.toString(map.get("msg")));
					}
					return err;
				} 
				else{
					// SpecificName is the attribute that variation pictures are keyed by. colormap
					// maps each value of that attribute to the first PictureURL in its set,
					// skipping empty URLs. A repeated value keeps the last URL.
					String SpecificName="";
					Element Variationse = rootitem.element("Variations");
					HashMap<String,String> colormap = new HashMap<String,String>();
					if (Variationse.element("Pictures")!=null)
					{
						Element Picturese=Variationse.element("Pictures");
						SpecificName=Picturese.elementText("VariationSpecificName");
						Iterator<Element> PictureSetiterator = Picturese
								.elementIterator();
						while (PictureSetiterator.hasNext()) {
							Element Pictureurle = PictureSetiterator.next();
							if (Pictureurle.getName().equals(
									"VariationSpecificPictureSet")) {
								String PictureURL=Tools.toString(Pictureurle.elementText("PictureURL"));
								if(!PictureURL.equals(""))
								{
									colormap.put(Pictureurle.elementText("VariationSpecificValue"), PictureURL);
								}
							}
						}
					}
					Iterator<Element> Variationiterator = Variationse
							.elementIterator();
					// Only children named Variation add rows. Each adds a " select ..." clause
					// ending in " union all ", so all variations form one multi-row insert ...
					// select statement.
					while (Variationiterator.hasNext()) {
						sbuf.setLength(0);
						Element Variation = Variationiterator.next();
						if (Variation.getName().equals("Variation")) {
							// A variation's image defaults to the listing-level URLs and is
							// replaced only when one of its specifics matches SpecificName and
							// colormap has a URL for that value.
							String SKUBmpFileUrl=BmpFileUrl;
							String VariationSpecifics="";
							SKU = Variation.elementText("SKU");
							// StartPrice and QuantitySold are overwritten per variation, so in
							// this path the auction CurrentPrice chosen earlier is not used.
							StartPrice = Variation.elementText("StartPrice");
							QuantitySold = Variation.element("SellingStatus")
							.elementText("QuantitySold");
							Element Specificse = Variation.element("VariationSpecifics");
							Iterator<Element> Specificseiterator = Specificse
							.elementIterator();
							while (Specificseiterator.hasNext()) {
								Element Specifics = Specificseiterator.next();
								// Builds "Name:Value;" pairs; Color=Red and Size=M give
								// "Color:Red;Size:M;". Only the first Value under each specific is
								// read.
								VariationSpecifics += Specifics.elementText("Name")+":"+Specifics.elementText("Value")+";";
								if(Specifics.elementText("Name").equals(SpecificName))
								{
									SKUBmpFileUrl=Tools.toString(colormap.get(Specifics.elementText("Value")));
									if(SKUBmpFileUrl.equals("")) SKUBmpFileUrl = BmpFileUrl;
								}
							}
							if(IsMy){
								// The insert header is written only once, while SKUSql is still
								// empty; later variations append only their select clauses.
								if(SKUSql.equals("")){
									SKUSql = "insert into B_ItemMy(MainSKU,uid,ItemID,Site,Title,SKU,"
										+ "QuantitySold,ListingType,HitCount,Currency,SalePrice,BmpFileUrl,eBayUserID,"
										+ "DomTransport,InterTransport,VariationSpecifics,Itemlocation)";
								}
								SKUSql = SKUSql
								+ " select "
								+ "'"
								+ Tools.SetDBValue(MainSKU) + "'"
								+ ",'"
								+ Tools.SetDBValue(uid) + "'"
								+ ",'"
								+ Tools.SetDBValue(ItemID) + "'"
								+ ",'"
								+ Tools.SetDBValue(Site) + "'"
								+ ",N'"// 这里用N
								+ Tools.SetDBValue(Title) + "'"
								+ ",'"
								+ Tools.SetDBValue(SKU) + "'"
								+ ",'"
								+ Tools.SetDBValue(QuantitySold) + "'"
								+ ",'"
								+ Tools.SetDBValue(ListingType) + "'"
								+ ",'"
								+ Tools.SetDBValue(HitCount) + "'"
								+ ",'"
								+ Tools.SetDBValue(Currency) 
								+ "'"
								+ ",'"
								+ Tools.SetDBValue(StartPrice) + "'"
								+ ",'"
								+ Tools.SetDBValue(SKUBmpFileUrl) + "'"
								+ ",'"
								+ Tools.SetDBValue(eBayUserID) + "'"
								+ ",'"
								+ Tools.SetDBValue(DomTransport) + "'"
								+ ",'"
								+ Tools.SetDBValue(InterTransport) + "'"
								+ ",'"
								+ Tools.SetDBValue(VariationSpecifics) + "',"// 这里可以不要对应属性
								+ Itemlocation
								+ " union all ";
							}
							else{
								if(SKUSql.equals("")){
									SKUSql = "insert into B_ItemOther(MyItemID,uid,ItemID,Site,Title,SKU,"
										+ "QuantitySold,ListingType,HitCount,Currency,SalePrice,BmpFileUrl,eBayUserID,"
										+ "DomTransport,InterTransport,VariationSpecifics,Itemlocation)";
								}
								SKUSql = SKUSql
								+ " select "
								+ "'"
								+ Tools.SetDBValue(MyItemID) + "'"
								+ ",'"
								+ Tools.SetDBValue(uid) + "'"
								+ ",'"
								+ Tools.SetDBValue(ItemID) + "'"
								+ ",'"
								+ Tools.SetDBValue(Site) + "'"
								+ ",N'"// 这里用N
								+ Tools.SetDBValue(Title) + "'"
								+ ",'"
								+ Tools.SetDBValue(SKU) + "'"
								+ ",'"
								+ Tools.SetDBValue(QuantitySold) + "'"
								+ ",'"
								+ Tools.SetDBValue(ListingType) + "'"
								+ ",'"
								+ Tools.SetDBValue(HitCount) + "'"
								+ ",'"
								+ Tools.SetDBValue(Currency) 
								+ "'"
								+ ",'"
								+ Tools.SetDBValue(StartPrice) + "'"
								+ ",'"
								+ Tools.SetDBValue(SKUBmpFileUrl) + "'"
								+ ",'"
								+ Tools.SetDBValue(eBayUserID) + "'"
								+ ",'"
								+ Tools.SetDBValue(DomTransport) + "'"
								+ ",'"
								+ Tools.SetDBValue(InterTransport) + "'"
								+ ",'"
								+ Tools.SetDBValue(VariationSpecifics) + "',"// 这里可以不要对应属性
								+ Itemlocation
								+ " union all ";
							}
						}
					}
					// 去掉末尾的 " union all "
					SKUSql = SKUSql.substring(0, SKUSql.length() - 11);
					// The preceding trim removes the 11-character " union all " left by the last
					// clause. If Variations contains no Variation child, SKUSql is empty, the trim
					// throws StringIndexOutOfBoundsException, and this method does not catch it.
					if(IsMy){
						map = EbayProductAbout.SaveMyOtherItem(new Object[]{0,uid,ItemID,"",SKUSql});
					}
					else{
						map = EbayProductAbout.SaveMyOtherItem(new Object[]{1,uid,MyItemID,ItemID,SKUSql});
					}
					// On a zero error count the flag keeps its initial true value.
					errorCount = Tools.toInt(map.get("Errorcount"));
					if (errorCount != 0) {
						err.setSuccessFlag(false);
						err.setErrorStr(Tools.toString(map.get("msg")));
					}
					return err;
				}
			} 
			else {
				err.setSuccessFlag(false);
				// The error text is extracted from the same response by
				// EbayProductAbout.GetErrorStrByebayXML.
				err.setErrorStr(EbayProductAbout.GetErrorStrByebayXML(Response));
			}
		} catch (DocumentException e) {
			e.printStackTrace();
			// The log entry includes the full raw response so the unparsable text can be
			// inspected.
			String logs = "用户[" + uid + "],解析XML失败," + e.getMessage() + "\n"
					+ "原返回:" + Response;
			Log.printLog(logs);
			Log.errLog(logs);
			err.setSuccessFlag(false);
			err.setErrorStr(e.getMessage());
		} catch (NullPointerException e1) {
			// Missing required elements such as Item, Seller, SellingStatus or ShippingDetails
			// surface here through chained element() calls on null.
			e1.printStackTrace();
			String logs = "用户[" + uid + "],解析XML失败," + e1.getMessage() + "\n"
					+ "原返回:" + Response;
			Log.printLog(logs);
			Log.errLog(logs);
			err.setSuccessFlag(false);
			err.setErrorStr(e1.getMessage());
		}
		// Reached only for a non-success Ack or a caught exception; both save paths return
		// earlier.
		return err;
	}

	
	//更新Ebay sync UpdataSync 同步数据

	public void DownProduct(String uid,
			String EbayTOKEN){
		// req and error are reused for the own item and then for each competitor item of every
		// set.
		MyHttpRequest req = null;
		MyErrors error=new MyErrors();
		String logs ="";
		// With no active item sets for the uid, the method logs this and returns without any
		// request.
		ArrayList<EbayItemIDSet> itemsets = EbayProductAbout.GetAllActiveItemIDByuid(uid);
		if(itemsets.size()==0)
		{
			logs = "用户[" + uid + "],"+"没有需要同步的Item";
			Log.printLog(logs);
			return;
		}

		for (EbayItemIDSet itemset:itemsets)
		{
			logs = "用户[" + uid + "],开始更新MyItemID:"+itemset.getMyItemID();
			Log.printLog(logs);
			try{
				// The same fetch call serves both own and competitor IDs. An exception is logged,
				// written with level 1, and skips the whole set, including its competitors and the
				// database routines.
				req = EbayProductAbout.GetEbayOtherItem(itemset.getMyItemID(), EbayTOKEN);
			}catch(Exception e){
				logs = "用户[" + uid + "],更新MyItemID:"+itemset.getMyItemID()+"失败,"+e.getMessage();
				Log.errLog(logs);
				Log.printLog(logs);
				//写数据库
				EbayProductAbout.WriteItemLogs(uid, logs, 1);
				continue;
			}
			// A failed request also skips the rest of this set.
			if (!req.getSuccessFlag()) {
				logs = "用户[" + uid + "],更新MyItemID:"+itemset.getMyItemID()+"失败,"+req.getErrorStr();
				Log.errLog(logs);
				Log.printLog(logs);
				//写数据库
				EbayProductAbout.WriteItemLogs(uid, logs, 1);
				continue;
			}
			else if (req.getResponse().indexOf("Ack") == -1) {
				// A response lacking "Ack" is logged raw to the console and error log. The
				// database log instead receives the text extracted by GetErrorStrByebayXML.
				logs = "用户[" + uid + "],更新MyItemID:"+itemset.getMyItemID()+"失败,"+req.getResponse();
				Log.errLog(logs);
				Log.printLog(logs);
				logs = "用户[" + uid + "],更新MyItemID:"+itemset.getMyItemID()+"失败,"+EbayProductAbout.GetErrorStrByebayXML(req.getResponse());
				//写数据库
				EbayProductAbout.WriteItemLogs(uid, logs, 1);
				continue;
			} 
			else
			{
				// MyItemID is passed as "" because the own-item path does not use it.
				error =	SaveItemByResponse(uid,req.getResponse(),"",true);
				if(error.getSuccessFlag())
				{
					logs = "用户[" + uid + "],更新MyItemID:"+itemset.getMyItemID()+"成功";
					Log.printLog(logs);
				}
				else{
					// If the own item cannot be saved, its competitor items and the database
					// routines are skipped for this set, as the message states.
					logs = "用户[" + uid + "],更新MyItemID:"+itemset.getMyItemID()+"失败,对手Item不再下载,"+error.getErrorStr();
					Log.errLog(logs);
					Log.printLog(logs);
					//写数据库
					EbayProductAbout.WriteItemLogs(uid, logs, 1);
					continue;
				}
			}
			// Competitor responses are not checked for Ack here; SaveItemByResponse reports a
			// non-XML body through its DocumentException handling.
			ArrayList<String> otheritems=itemset.getOtherItemIDs();
			for (String otheritem:otheritems)
			{
				logs = "用户[" + uid + "],开始更新MyItemID:"+itemset.getMyItemID()+"对手ItemID:"+otheritem;
				Log.printLog(logs);
				try{
					req = EbayProductAbout.GetEbayOtherItem(otheritem, EbayTOKEN);
				}catch(Exception e){
					logs = "用户[" + uid + "],更新MyItemID:"+itemset.getMyItemID()+"对手ItemID:"+otheritem+"失败,"+e.getMessage();
					Log.errLog(logs);
					Log.printLog(logs);
					//写数据库
					EbayProductAbout.WriteItemLogs(uid, logs, 1);
					continue;
				}
				if (!req.getSuccessFlag()) {
					logs = "用户[" + uid + "],更新MyItemID:"+itemset.getMyItemID()+"对手ItemID:"+otheritem+"失败,"+req.getErrorStr();
					Log.errLog(logs);
					Log.printLog(logs);
					//写数据库
					EbayProductAbout.WriteItemLogs(uid, logs, 1);
					continue;
				}
				else{
					// The own item ID is passed as MyItemID, so each competitor's rows are linked
					// to the item it is compared with.
					error = SaveItemByResponse(uid,req.getResponse(),itemset.getMyItemID(),false);
					if(error.getSuccessFlag())
					{
						logs = "用户[" + uid + "],更新MyItemID:"+itemset.getMyItemID()+"对手ItemID:"+otheritem+"成功";
						Log.printLog(logs);
					}
					else{
						logs = "用户[" + uid + "],更新MyItemID:"+itemset.getMyItemID()+"对手ItemID:"+otheritem+"失败,"+error.getErrorStr();
						Log.errLog(logs);
						Log.printLog(logs);
						//写数据库
						EbayProductAbout.WriteItemLogs(uid, logs, 1);
						// This continue advances only the competitor loop, so the database
						// routines below still run after individual competitor failures.
						continue;
					}
				}
			}
			// After all competitors, two named routines are run through ConnDB.DBSelect with the
			// own item ID and uid. A failure is logged and written with level 1.
			try {
				ConnDB.DBSelect("ATP_EbayMyMonitorCalc", new Object[] {itemset.getMyItemID(),uid},true);
				ConnDB.DBSelect("ATP_EbayMy_SyncMonitorCalc", new Object[] {itemset.getMyItemID(),uid},true);
			} catch (Exception e) {
				e.printStackTrace();
				logs = "用户[" + uid + "],更新MyItemID:"+itemset.getMyItemID()+"监控计算失败,"+e.getMessage();
				Log.errLog(logs);
				Log.printLog(logs);
				EbayProductAbout.WriteItemLogs(uid, logs, 1);
				continue;
			}
		}
	
	}
	
}
