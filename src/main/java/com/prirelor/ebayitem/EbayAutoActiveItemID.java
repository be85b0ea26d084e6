/*
 * Downloads item listings for the item sets stored for a user and saves them to the database.
 * DownProduct loads each set, made of the user's own item ID and the competitor item IDs linked to
 * it. It fetches the XML for each item through EbayProductAbout.GetEbayOtherItem and passes the
 * response to SaveItemByResponse. SaveItemByResponse parses the XML with dom4j and builds one
 * INSERT ... SELECT statement as text: one row per item, or one row per variation joined with
 * UNION ALL. It hands that statement to EbayProductAbout.SaveMyOtherItem and reports the outcome
 * as a MyErrors. DownProduct then records state 1 or 2 per competitor pair in
 * B_ItemEabyMyWithOther and runs two monitor procedures for each set.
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

/**
 * Declares no fields, so every call works only through its arguments, the database and the logs.
 */
public class EbayAutoActiveItemID {
	
	/**
	 * 保存Item
	 * @param uid
	 * @param Response
	 * @param MyItemID
	 * @param IsMy
	 */
	public MyErrors SaveItemByResponse(String uid,String Response,String MyItemID,Boolean IsMy){
		// The flag starts as true and is only cleared on failure, so the variation branch, which
		// does not return early, reports success by falling through to the final return.
		MyErrors err=new MyErrors();
		err.setSuccessFlag(true);
		try {
			Document document = DocumentHelper.parseText(Response); 
	        Element root = document.getRootElement();
	        
	        // If Ack, Item, SellingStatus, Seller or ShippingDetails is missing, a
	        // NullPointerException is thrown here or below; the second catch block logs it and
	        // turns it into a failed MyErrors.
	        String Ack=root.element("Ack").getStringValue();
	        // Any other Ack value falls to the else branch at the bottom, which takes the error
	        // text from the response.
	        if(Ack.equals("Success") || Ack.equals("Warning")){//Warning时Item同样完整
	        	Element rootitem = root.element("Item");//仅有一个Item
	        	String ItemID=rootitem.elementText("ItemID");
	        	String Site=rootitem.elementText("Site");
	        	String Title=rootitem.elementText("Title");
	        	String Location=rootitem.elementText("Location");//地址
	        	String Country=rootitem.elementText("Country");
	        	// Location becomes a SQL expression, not a quoted value, and is appended unquoted
	        	// as the last select column. For example, if Location "Shenzhen" and Country "CN"
	        	// pass through SetDBValue unchanged, the result is 'Shenzhen,'+isnull((select TOP
	        	// 1 Description from B_eBayCountry where Country='CN'),''). The database then
	        	// stores "Shenzhen," followed by the country's description, or just "Shenzhen,"
	        	// when no country row matches.
	        	Location="'"+Tools.SetDBValue(Location)+","+"'+isnull((select TOP 1 Description from B_eBayCountry where Country='"+Tools.SetDBValue(Country)+"'),'')";
	        	String MainSKU=rootitem.elementText("SKU");
	        	String QuantitySold=rootitem.element("SellingStatus").elementText("QuantitySold");//交易数量
	        	String StartPrice=rootitem.elementText("StartPrice");//卖价
	        	String ListingType=rootitem.elementText("ListingType");//拍卖类型
	        	// For the "Chinese" listing type the current bid price replaces StartPrice, but
	        	// only when SellingStatus actually carries a CurrentPrice element.
	        	if(ListingType.equals("Chinese") && rootitem.element("SellingStatus").element("CurrentPrice")!=null){
	        		StartPrice=rootitem.element("SellingStatus").elementText("CurrentPrice");//卖价
	        	}
	        	// The raw HitCount is passed through Tools.toInt and back to text, so the column
	        	// receives a numeric string rather than the element text as given.
	        	String HitCount=String.valueOf(Tools.toInt(rootitem.elementText("HitCount")));//点击次数
	        	String Currency=rootitem.elementText("Currency");
	        	String eBayUserID=rootitem.element("Seller").elementText("UserID");
	        	String SKU="";
	        	String BmpFileUrl="";
	        	String DomTransport="";
	        	String InterTransport="";
	        	//国内外运输方式
	        	Element ShippingDetails = rootitem.element("ShippingDetails");
	        	// Each ShippingServiceOptions child adds "service:cost\n" to the domestic text and
	        	// each InternationalShippingServiceOption child adds the same to the international
	        	// text. For example, two domestic options give "A:1.0\nB:2.5\n".
	        	for(Iterator<Element> Shippingiterator = ShippingDetails.elementIterator();Shippingiterator.hasNext(); ){
	        		Element Shippinge = Shippingiterator.next();
	        		if(Shippinge.getName().equals("ShippingServiceOptions")){//国内
	        			DomTransport+=Shippinge.elementText("ShippingService")+":"+Shippinge.elementText("ShippingServiceCost")+"\n";
	        		}else if(Shippinge.getName().equals("InternationalShippingServiceOption")){
	        			InterTransport+=Shippinge.elementText("ShippingService")+":"+Shippinge.elementText("ShippingServiceCost")+"\n";
	        		}
	        	}
	        	
	        	StringBuffer sbuf=new StringBuffer();
	        	Element PictureDetails = rootitem.element("PictureDetails");
	        	// A missing PictureDetails yields an empty iterator, so BmpFileUrl stays "".
	        	// Otherwise each PictureURL is appended with a trailing ";", so two pictures give
	        	// "u1;u2;".
	        	for(Iterator<Element> Pictureiterator = PictureDetails==null ? Collections.<Element>emptyIterator() : PictureDetails.elementIterator();Pictureiterator.hasNext(); ){//没有图片时不取
	        		Element Picturee = Pictureiterator.next();
	        		if(Picturee.getName().equals("PictureURL")){
	        			BmpFileUrl+=Picturee.getStringValue()+";";//保存全部图片
	        		}
	        	}

	        	HashMap<String,Object> map=null;
	        	String SKUSql="";
	        	
	        	// Without Variations the item is saved as one row whose SKU column repeats MainSKU
	        	// for the own item. For a competitor item the first column holds MyItemID instead
	        	// of MainSKU.
	        	if(rootitem.element("Variations")==null){//无变体
	        		if(IsMy){//MY
	        			SKUSql="insert into B_ItemMy(MainSKU,uid,ItemID,Site,Title,SKU,QuantitySold,ListingType,HitCount,Currency,SalePrice,BmpFileUrl,eBayUserID,DomTransport,InterTransport,VariationSpecifics,Itemlocation) select '"
	        				+Tools.SetDBValue(MainSKU)+"'"+",'"+Tools.SetDBValue(uid)+"'"+",'"+Tools.SetDBValue(ItemID)+"'"+",'"+Tools.SetDBValue(Site)+"'"+",N'"+Tools.SetDBValue(Title)+"'"+",'"
		        				+Tools.SetDBValue(MainSKU)+"'"+",'"+Tools.SetDBValue(QuantitySold)+"'"+",'"+Tools.SetDBValue(ListingType)+"'"+",'"+Tools.SetDBValue(HitCount)+"'"
		        				+",'"+Tools.SetDBValue(Currency)+"'"+",'"+Tools.SetDBValue(StartPrice)+"'"+",'"+Tools.SetDBValue(BmpFileUrl)+"'"+",'"+Tools.SetDBValue(eBayUserID)+"'"
		        				+",'"+Tools.SetDBValue(DomTransport)+"'"+",'"+Tools.SetDBValue(InterTransport)+"'"+",'"+Tools.SetDBValue("")+"',"//VariationSpecifics为空
		        				+Location;
		        		
		        		//调用存储过程
		        		map = EbayProductAbout.SaveMyOtherItem(new Object[]{0,uid,ItemID,"",SKUSql});
	        		}else{//OTHER
	        			SKUSql="insert into B_ItemOther(MyItemID,uid,ItemID,Site,Title,SKU,QuantitySold,ListingType,HitCount,Currency,SalePrice,BmpFileUrl,eBayUserID,DomTransport,InterTransport,VariationSpecifics,Itemlocation) select '"
	        				+Tools.SetDBValue(MyItemID)+"'"+",'"+Tools.SetDBValue(uid)+"'"+",'"+Tools.SetDBValue(ItemID)+"'"+",'"+Tools.SetDBValue(Site)+"'"+",N'"+Tools.SetDBValue(Title)+"'"+",'"
		        				+Tools.SetDBValue(MainSKU)+"'"+",'"+Tools.SetDBValue(QuantitySold)+"'"+",'"+Tools.SetDBValue(ListingType)+"'"+",'"+Tools.SetDBValue(HitCount)+"'"
		        				+",'"+Tools.SetDBValue(Currency)+"'"+",'"+Tools.SetDBValue(StartPrice)+"'"+",'"+Tools.SetDBValue(BmpFileUrl)+"'"+",'"+Tools.SetDBValue(eBayUserID)+"'"
		        				+",'"+Tools.SetDBValue(DomTransport)+"'"+",'"+Tools.SetDBValue(InterTransport)+"'"+",'"+Tools.SetDBValue("")+"',"//VariationSpecifics为空
		        				+Location;
		        		
		        		//调用存储过程
		        		map = EbayProductAbout.SaveMyOtherItem(new Object[]{1,uid,MyItemID,ItemID,SKUSql});
	        		}
	        		
	        		// The procedure result map is read by key: an Errorcount of 0 means the insert
	        		// succeeded, and any other count returns the "msg" text as the error.
	        		Integer Errorcount=Tools.toInt(map.get("Errorcount"));
	        		//失败Message
	        		if(Errorcount==0){
		        		err.setSuccessFlag(true);
		        		return err;
		        	}else{
		        		err.setSuccessFlag(false);
		        		err.setErrorStr(Tools.toString(map.get("msg")));
		        		return err;
		        	}
	        	
	        	}else{//有变体
	        		// SpecificName stays "" when there is no Pictures block, so no variation picks
	        		// a per-value picture.
	        		String SpecificName="";
	        		Element Variationse = rootitem.element("Variations");
	        		// Maps a specific value, such as a colour, to the first PictureURL listed for
	        		// it. Sets with an empty URL are not stored, so lookups for them fall back to
	        		// the item-wide pictures.
	        		HashMap<String,String> colormap=new HashMap<String,String>();
					//Specifics BMP
	        		if(Variationse.element("Pictures")!=null){//存在Variationpicture的情况
	        			Element Picturese = Variationse.element("Pictures");//仅一个对象
	        			SpecificName=Picturese.elementText("VariationSpecificName");//只针对一条SpecificName
	        			for(Iterator<Element> PictureSetiterator = Picturese.elementIterator();PictureSetiterator.hasNext(); ){
	        				Element Pictureurle = PictureSetiterator.next();
	        				if(Pictureurle.getName().equals("VariationSpecificPictureSet")){
	        					String PictureURL=Tools.toString(Pictureurle.elementText("PictureURL"));
	        					if(!PictureURL.equals("")){
	        						colormap.put(Pictureurle.elementText("VariationSpecificValue"), PictureURL);
	        					}
	        				}
	        			}
	        		}
	        		// Only children named Variation produce rows; other children of Variations,
	        		// such as Pictures, are passed over.
	        		for(Iterator<Element> Variationiterator = Variationse.elementIterator();Variationiterator.hasNext(); ){
	        			sbuf.setLength(0);
		        		Element Variation = Variationiterator.next();
		        		if(Variation.getName().equals("Variation")){
		        			//重置图片
		        			String SKUBmpFileUrl=BmpFileUrl;
		        			//变体属性
		        			String VariationSpecifics="";
		        			SKU=Variation.elementText("SKU");
		        			StartPrice=Variation.elementText("StartPrice");
		        			QuantitySold=Variation.element("SellingStatus").elementText("QuantitySold");
		        			Element Specificse=Variation.element("VariationSpecifics");
		        			for(Iterator<Element> Specificseiterator = Specificse.elementIterator();Specificseiterator.hasNext(); ){
			        			Element Specifics = Specificseiterator.next();
			        			// Specifics accumulate as "Name:Value;", e.g. "Color:Red;Size:M;",
			        			// and are stored in the VariationSpecifics column.
			        			VariationSpecifics+=Specifics.elementText("Name")+":"+Specifics.elementText("Value")+";";
			        			if(Specifics.elementText("Name").equals(SpecificName)){//带图片的Specific取对应图
			        				// When the specific's name matches the one the pictures are
			        				// keyed on, its value selects that picture. If colormap has no
			        				// entry for the value, the item-wide list is used instead.
			        				SKUBmpFileUrl=Tools.toString(colormap.get(Specifics.elementText("Value")));
			        				if(SKUBmpFileUrl.equals("")){
			        					SKUBmpFileUrl=BmpFileUrl;//没图的话，取总图
			        				}
			        			}
			        		}
		        			
		        			if(IsMy){//MY
		        				// The first variation writes the INSERT column list. Every
		        				// variation, including the first, then appends " select ...row...
		        				// union all ", so the text ends in one extra " union all ".
		        				if(SKUSql.equals("")){
		        					SKUSql="insert into B_ItemMy(MainSKU,uid,ItemID,Site,Title,SKU,QuantitySold,ListingType,HitCount,Currency,SalePrice,BmpFileUrl,eBayUserID,DomTransport,InterTransport,VariationSpecifics,Itemlocation)";
		        				}
		        				SKUSql+=" select "
			        				+"'"+Tools.SetDBValue(MainSKU)+"'"+",'"+Tools.SetDBValue(uid)+"'"+",'"+Tools.SetDBValue(ItemID)+"'"+",'"+Tools.SetDBValue(Site)+"'"+",N'"+Tools.SetDBValue(Title)+"'"+",'"
			        				+Tools.SetDBValue(SKU)+"'"+",'"+Tools.SetDBValue(QuantitySold)+"'"+",'"+Tools.SetDBValue(ListingType)+"'"+",'"+Tools.SetDBValue(HitCount)+"'"
			        				+",'"+Tools.SetDBValue(Currency)+"'"+",'"+Tools.SetDBValue(StartPrice)+"'"+",'"+Tools.SetDBValue(SKUBmpFileUrl)+"'"+",'"+Tools.SetDBValue(eBayUserID)+"'"
			        				+",'"+Tools.SetDBValue(DomTransport)+"'"+",'"+Tools.SetDBValue(InterTransport)+"'"+",'"+Tools.SetDBValue(VariationSpecifics)+"',"
			        				+Location
			        				+" union all ";
		        			}else{//OTHER
		        				if(SKUSql.equals("")){
		        					SKUSql="insert into B_ItemOther(MyItemID,uid,ItemID,Site,Title,SKU,QuantitySold,ListingType,HitCount,Currency,SalePrice,BmpFileUrl,eBayUserID,DomTransport,InterTransport,VariationSpecifics,Itemlocation)";
		        				}
		        				SKUSql+=" select "
			        				+"'"+Tools.SetDBValue(MyItemID)+"'"+",'"+Tools.SetDBValue(uid)+"'"+",'"+Tools.SetDBValue(ItemID)+"'"+",'"+Tools.SetDBValue(Site)+"'"+",N'"+Tools.SetDBValue(Title)+"'"+",'"
			        				+Tools.SetDBValue(SKU)+"'"+",'"+Tools.SetDBValue(QuantitySold)+"'"+",'"+Tools.SetDBValue(ListingType)+"'"+",'"+Tools.SetDBValue(HitCount)+"'"
			        				+",'"+Tools.SetDBValue(Currency)+"'"+",'"+Tools.SetDBValue(StartPrice)+"'"+",'"+Tools.SetDBValue(SKUBmpFileUrl)+"'"+",'"+Tools.SetDBValue(eBayUserID)+"'"
			        				+",'"+Tools.SetDBValue(DomTransport)+"'"+",'"+Tools.SetDBValue(InterTransport)+"'"+",'"+Tools.SetDBValue(VariationSpecifics)+"',"
			        				+Location
			        				+" union all ";
		        			}
		        		}
	        		}
	        		
	        		//去掉末尾的" union all "
	        		SKUSql=SKUSql.substring(0,SKUSql.length()-11);
        			
        			//调用存储过程
            		if(IsMy){//MyeBay
            			map = EbayProductAbout.SaveMyOtherItem(new Object[]{0,uid,ItemID,"",SKUSql});
            		}else{
            			map = EbayProductAbout.SaveMyOtherItem(new Object[]{1,uid,MyItemID,ItemID,SKUSql});
            		}
	        		// Only a nonzero Errorcount changes the result here; success keeps the flag
	        		// set at the start of the method.
	        		Integer Errorcount=Tools.toInt(map.get("Errorcount"));
	        		//失败Message
	        		if(Errorcount!=0){
		        		err.setSuccessFlag(false);
		        		err.setErrorStr(Tools.toString(map.get("msg")));
		        	}
	        	}
	        }else{
	        	//出错，返回错误信息
	        	err.setSuccessFlag(false);
        		// The failure text is taken from the XML by EbayProductAbout.GetErrorStrByebayXML
        		// rather than from this method's parsing.
        		err.setErrorStr(EbayProductAbout.GetErrorStrByebayXML(Response));
	        }
	        
		} catch (DocumentException e) {
			// Text that is not well-formed XML ends here. The log line includes the full raw
			// response so it can be inspected.
			e.printStackTrace();
			String logs="用户["+uid+"],解析XML失败,"+e.getMessage()+"\n"+"原返回:"+Response;
			Log.printLog(logs);//bs写日志
			Log.errLog(logs);//文件记录
			err.setSuccessFlag(false);
    		err.setErrorStr(e.getMessage());
		} catch (NullPointerException e) {
			// Missing elements that the code dereferences end here; the handling matches the parse
			// failure above.
			e.printStackTrace();
			String logs="用户["+uid+"],解析XML失败,"+e.getMessage()+"\n"+"原返回:"+Response;
			Log.printLog(logs);//bs写日志
			Log.errLog(logs);//文件记录
			err.setSuccessFlag(false);
    		err.setErrorStr(e.getMessage());
		}
		
        // Reached by both catch blocks, by a failed Ack, and by every outcome of the variation
        // branch.
        return err; 
	}
	
	/**
	 * 下载产品
	 * @param uid
	 * @param EbayTOKEN
	 */
	public void DownProduct(String uid,String EbayTOKEN){
		// DownProduct works through each item set in order. For the own item it downloads and
		// saves only when the item is not stored yet. It then saves every competitor item not yet
		// stored and finally runs the monitor calculations for the set.
		String logs="";
		ArrayList<EbayItemIDSet> itemsets=EbayProductAbout.GetAllItemIDSetByuid(uid);
		// An empty list ends the call after one log line, without any request.
		if(itemsets.size()==0){//无数据
			logs="用户["+uid+"],没有需要同步的Item设定";
			Log.printLog(logs);
			return;
		}
		
		MyHttpRequest req=null;
		MyErrors error=new MyErrors();
		for(EbayItemIDSet itemset:itemsets){
			Boolean isexists=EbayProductAbout.IsExistsItem(uid, itemset.getMyItemID(), "", true);//是否存在MY
			// Any failure while getting or saving the own item continues the outer loop. That
			// skips the set's competitor items and its monitor calculations until a later run.
			if(!isexists){//不存在，自己下载自己
				logs="用户["+uid+"],开始下载MyItemID:"+itemset.getMyItemID();
				Log.printLog(logs);
				try {
					req=EbayProductAbout.GetEbayOtherItem(itemset.getMyItemID(), EbayTOKEN);
				} catch (Exception e) {
					logs="用户["+uid+"],下载MyItemID:"+itemset.getMyItemID()+"失败,"+e.getMessage();
					Log.errLog(logs);
					Log.printLog(logs);
					continue;
				}
				if(!req.getSuccessFlag()){//出错，记录原因跳过
					logs="用户["+uid+"],下载MyItemID:"+itemset.getMyItemID()+"失败,"+req.getErrorStr();
					Log.errLog(logs);
					Log.printLog(logs);
					continue;
				}
				// A response with no "Ack" text at all is treated as a failed download and also
				// written to the item log with type 1.
				if(req.getResponse().indexOf("Ack")==-1){//对手不再下载
					logs="用户["+uid+"],下载MyItemID:"+itemset.getMyItemID()+"失败,对手Item不再下载,"+req.getResponse();
					Log.errLog(logs);
					Log.printLog(logs);
					logs="用户["+uid+"],下载MyItemID:"+itemset.getMyItemID()+"失败,对手Item不再下载,"+EbayProductAbout.GetErrorStrByebayXML(req.getResponse());
					EbayProductAbout.WriteItemLogs(uid, logs, 1);
					continue;
				}
				//处理返回数据
				error=SaveItemByResponse(uid,req.getResponse(),"",true);//保存自己的Item
				if(!error.getSuccessFlag()){//出错，记录原因跳过
					logs="用户["+uid+"],下载MyItemID:"+itemset.getMyItemID()+"失败,对手Item不再下载,"+error.getErrorStr();
					Log.errLog(logs);
					Log.printLog(logs);
					EbayProductAbout.WriteItemLogs(uid, logs,1);//写日志
					//主Item保存失败，修改状态为2
					String SqlStr="update B_ItemEabyMyWithOther set state=2  where uid='"+Tools.SetDBValue(uid)+"'"
							+" and MyItemID='"+Tools.SetDBValue(itemset.getMyItemID())+"'";
					try {
						// A failed status update is only printed; the loop continues.
						ConnDB.DBExcuteSQL(SqlStr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					continue;
				}else{
					logs="用户["+uid+"],下载MyItemID:"+itemset.getMyItemID()+"成功";
					Log.printLog(logs);
				}
			}
			//判断其它Item是否保存过
			ArrayList<String> otheritems=itemset.getOtherItemIDs();
			for(String otheritem:otheritems){
				// Pairs that already exist are skipped without a request, so a rerun downloads
				// only missing competitor items.
				isexists=EbayProductAbout.IsExistsItem(uid, itemset.getMyItemID(), otheritem, false);//是否存在OTHER
				if(isexists){//存在，跳过
					logs="用户["+uid+"],MyItemID:"+itemset.getMyItemID()+"对手ItemID:"+otheritem+"已经存在不下载";
					Log.printLog(logs);
					continue;
				}
				
				//开始下载
				logs="用户["+uid+"],开始下载MyItemID:"+itemset.getMyItemID()+"对手ItemID:"+otheritem;
				Log.printLog(logs);
				try {
					req=EbayProductAbout.GetEbayOtherItem(otheritem, EbayTOKEN);
				} catch (Exception e) {
					logs="用户["+uid+"],下载MyItemID:"+itemset.getMyItemID()+"对手ItemID:"+otheritem+"失败,"+e.getMessage();
					Log.errLog(logs);
					Log.printLog(logs);
					EbayProductAbout.WriteItemLogs(uid, logs,1);//写日志
					continue;
				}
				if(!req.getSuccessFlag()){//出错，记录原因跳过
					logs="用户["+uid+"],下载MyItemID:"+itemset.getMyItemID()+"对手ItemID:"+otheritem+"失败,"+req.getErrorStr();
					Log.errLog(logs);
					Log.printLog(logs);
					EbayProductAbout.WriteItemLogs(uid, logs,1);//写日志
					continue;
				}
				
				//处理返回数据
				error=SaveItemByResponse(uid,req.getResponse(),itemset.getMyItemID(),false);//保存对手Item
				if(error.getSuccessFlag()){
					logs="用户["+uid+"],下载MyItemID:"+itemset.getMyItemID()+"对手ItemID:"+otheritem+"成功";
					Log.printLog(logs);
					//保存成功后修改记录的状态为“成功”1
					String SqlStr="update B_ItemEabyMyWithOther set state=1  where uid='"+Tools.SetDBValue(uid)+"' and MyItemID='"+Tools.SetDBValue(itemset.getMyItemID())+"' and OtherItemID='"+Tools.SetDBValue(otheritem)+"'  ";
					try {
						ConnDB.DBExcuteSQL(SqlStr);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					logs="用户["+uid+"],下载MyItemID:"+itemset.getMyItemID()+"对手ItemID:"+otheritem+"失败,"+error.getErrorStr();
					Log.errLog(logs);
					Log.printLog(logs);
					EbayProductAbout.WriteItemLogs(uid, logs,1);//写日志
					
					//保存失败后修改记录的状态为“不成功”2
					String SqlStr="update B_ItemEabyMyWithOther set state=2  where uid='"+Tools.SetDBValue(uid)+"'"
							+" and MyItemID='"+Tools.SetDBValue(itemset.getMyItemID())+"'"
							+" and OtherItemID='"+Tools.SetDBValue(otheritem)+"'";
					try {
						ConnDB.DBExcuteSQL(SqlStr);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			try {
				// Both procedures receive the own item ID and uid. They run after the competitor
				// loop, even when some competitor downloads in the set failed.
				ConnDB.DBSelect("ATP_EbayMyMonitorCalc", new Object[]{itemset.getMyItemID(),uid}, true);
				ConnDB.DBSelect("ATP_EbayMy_SyncMonitorCalc", new Object[]{itemset.getMyItemID(),uid}, true);
			} catch (Exception e) {
				// An error in either procedure is logged and written to the item log with type 1,
				// and processing moves on to the next item set.
				e.printStackTrace();
				logs="用户["+uid+"],MyItemID:"+itemset.getMyItemID()+"监控计算失败,"+e.getMessage();
				Log.errLog(logs);
				Log.printLog(logs);
				EbayProductAbout.WriteItemLogs(uid, logs, 1);
			}
		}
	}
	
}
