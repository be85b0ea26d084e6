/*
 * Collects eBay listings that match a user's stored keywords or categories and saves each
 * listing's details to the database. DownProduct drives the flow. For each keyword record it
 * deletes the items stored earlier, then pages through search results with up to three attempts
 * per page. Each response goes to GetItemIDBykeyword, which fills a shared list with up to 200
 * distinct item IDs. SaveItemByitemid then fetches each ID's XML, reduces variation prices to one
 * price or a range, and passes the fields to the ATP_SaveKeyWordItem procedure. A keyword is
 * marked state 1 only when every page and item succeeded, and a per-user cleanup procedure ends
 * the run.
 */
package com.prirelor.ebayitem;

import com.prirelor.Dao.EbayProductAbout;
import com.prirelor.db.ConnDB;
import com.prirelor.entity.EbayKeyWord;
import com.prirelor.tool.Log;
import com.prirelor.tool.MyErrors;
import com.prirelor.tool.MyHttpRequest;
import com.prirelor.tool.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class EbayAutokeyword {


	/**
	 * 通过ItemID 下载Item详情
	 * @param uid 用户编号
	 * @param itemId 商品编号
	 * @param EbayTOKEN eBay认证用编号
	 * @param ebaykeyword 关键词信息
	 * @return 下载结果
	 */
	public MyErrors SaveItemByitemid(String uid,String itemId,String EbayTOKEN,EbayKeyWord ebaykeyword){
		String logs="";
		// The result starts as success, so the early return for an item already stored counts as a
		// successful download.
		MyErrors err = new MyErrors();
		err.setSuccessFlag(true);

		/*判断如果是全新下载则判断是否已经存在商品信息*/
		if(ebaykeyword.getState()==0){
			Boolean isexists=EbayProductAbout.IsExistsItemKeyWord(uid, itemId);
			if(isexists){
				logs="用户["+uid+"],下载ItemID:"+itemId+"已经存在,不再下载";
				Log.printLog(logs);
				return err;
			}
		}
		MyHttpRequest req=null;
		try {
			req=EbayProductAbout.GetEbayOtherItem(itemId, EbayTOKEN);
		} catch (Exception e) {
			e.printStackTrace();
			logs="用户["+uid+"],下载ItemID:"+itemId+"失败,"+e.getMessage();
			err.setErrorStr(logs);
			err.setSuccessFlag(false);
			return err;
		}
		// req cannot be null here, because any exception from the request has already returned.
		if(!req.getSuccessFlag()){
			logs="用户["+uid+"],下载ItemID:"+itemId+"失败,"+req.getErrorStr();
			err.setErrorStr(logs);
			err.setSuccessFlag(false);
			return err;
		}
		String Response=req.getResponse();
		// A response that lacks the text "Ack" is not parsed. The caller gets the raw response in
		// the error, while the item log gets the message that GetErrorStrByebayXML extracts.
		if(Response.indexOf("Ack")==-1){
			logs="用户["+uid+"],下载ItemID:"+itemId+"失败,"+Response;
			err.setErrorStr(logs);
			err.setSuccessFlag(false);

			logs="用户["+uid+"],下载ItemID:"+itemId+"失败,"+EbayProductAbout.GetErrorStrByebayXML(Response);
			EbayProductAbout.WriteItemLogs(uid, logs, 3);
			return err;
		}
		try{
			Document document=DocumentHelper.parseText(Response);
			Element root=document.getRootElement();
			String Ack=root.element("Ack").getStringValue();
			if(!Ack.equals("Success") && !Ack.equals("Warning")){//Warning时Item同样完整
				logs="用户["+uid+"],下载ItemID:"+itemId+"失败,"+EbayProductAbout.GetErrorStrByebayXML(Response);
				err.setErrorStr(logs);
				err.setSuccessFlag(false);

				EbayProductAbout.WriteItemLogs(uid, logs, 3);
				return err;
			}
			Element rootitem=root.element("Item");

			/*1）取得站点*/
			String Site=rootitem.elementText("Site");
			String SKU=rootitem.elementText("SKU");
			String Title =rootitem.elementText("Title");
			String Location=rootitem.elementText("Location");
			String Country=rootitem.elementText("Country");
			String MinMaxPrice=rootitem.elementText("StartPrice");
			String CategoryName=rootitem.element("PrimaryCategory").elementText("CategoryName");
			String QuantitySold=rootitem.element("SellingStatus").elementText("QuantitySold");
			String Currency=rootitem.elementText("Currency");
			String HitCount=String.valueOf(Tools.toInt(rootitem.elementText("HitCount")));
			String StartTime=rootitem.element("ListingDetails").elementText("StartTime");
			String eBayUserID=rootitem.element("Seller").elementText("UserID");

			// For a multi-variation listing, the listing StartPrice is replaced by the lowest and
			// highest variation StartPrice. For example, prices 5.00, 3.50 and 7.25 seed min and
			// max at 5.00, then give "3.50-7.25". Variations that all cost 4.00 give just "4.00".
			if(rootitem.element("Variations")!=null){
				String StartPrice="";
				String MinPrice="0";
				String MaxPrice="0";
				Element Variation=rootitem.element("Variations");
				Iterator<Element> Variationiterator= Variation.elementIterator();
				while(Variationiterator.hasNext()){
					Element v=Variationiterator.next();
					if(v.getName().equals("Variation")){
						StartPrice=v.element("StartPrice").getStringValue();
						// Both values still being "0" marks that no variation has been seen yet,
						// so the first one seeds min and max and skips the comparisons.
						if(MinPrice.equals("0")&&MaxPrice.equals("0")){
							MinPrice=StartPrice;
							MaxPrice=StartPrice;
							continue;
						}
						// Prices are compared as floats, but the original strings are kept, so the
						// saved text keeps the response's formatting.
						if(Float.parseFloat(StartPrice)<=Float.parseFloat(MinPrice)){
							MinPrice=StartPrice;
						}
						if(Float.parseFloat(StartPrice)>=Float.parseFloat(MaxPrice)){
							MaxPrice=StartPrice;
						}
					}
				}
				// If a Variations element has no Variation children, both values stay "0" and the
				// saved price becomes "0".
				if(MinPrice.equals(MaxPrice)){
					MinMaxPrice=MinPrice;
				} else {
					MinMaxPrice=MinPrice+"-"+MaxPrice;
				}
			}
			try {
				// The argument order must match the procedure's parameters. The trailing keyword
				// NID ties the saved item to its keyword record.
				ArrayList<HashMap<String,Object>> maplist = ConnDB.DBSelect("ATP_SaveKeyWordItem",
						new Object[]{uid,StartTime,itemId,Title,MinMaxPrice,QuantitySold,
						Site,SKU,eBayUserID,HitCount,Currency,Location,Country,CategoryName,ebaykeyword.getNID()}, false);
				if(maplist!=null&&maplist.size()!=0){
					// Only an Errorcount of 1 in the first row means the row was saved; any other
					// value reports the procedure's msg column.
					int Errorcount=Tools.toInt(maplist.get(0).get("Errorcount"));
					if(Errorcount==1){
						err.setSuccessFlag(true);
					} else {
						err.setSuccessFlag(false);
						logs="用户["+uid+"],下载ItemID:"+itemId+"失败,数据库执行失败,"+Tools.toString(maplist.get(0).get("msg"));
						err.setErrorStr(logs);
						EbayProductAbout.WriteItemLogs(uid, logs, 3);
					}
				} else {
					// An empty or null result is returned as a failure but, unlike the other
					// database failures, is not written to the item log.
					err.setSuccessFlag(false);
					logs="用户["+uid+"],下载ItemID:"+itemId+"失败,数据库执行失败";
					err.setErrorStr(logs);
				}
			} catch (Exception e) {
				logs="用户["+uid+"],下载ItemID:"+itemId+"失败,"+e.getMessage();
				err.setErrorStr(logs);
				err.setSuccessFlag(false);
				EbayProductAbout.WriteItemLogs(uid, logs, 3);
			}
		} catch (DocumentException e) {
			e.printStackTrace();
			logs="用户["+uid+"],下载ItemID:"+itemId+"失败,"+e.getMessage();
			err.setErrorStr(logs);
			err.setSuccessFlag(false);
			EbayProductAbout.WriteItemLogs(uid, logs, 3);
		}
		return err;
	}


	/**
	 * Parses a search response, which uses lowercase "ack" and "searchResult", and appends each
	 * item's itemId to the caller's list. A response that fails to parse, or whose ack is not
	 * Success, leaves the list unchanged.
	 */
	public void GetItemIDBykeyword(String Response,ArrayList<String> itemlist){
		try{
			Document document=DocumentHelper.parseText(Response);
			Element root=document.getRootElement();
			String Ack=root.element("ack").getStringValue();
			if(Ack.equals("Success")){
				Element rootitem=root.element("searchResult");
				Iterator<Element> itemiterator= rootitem.elementIterator();
				while(itemiterator.hasNext()){
					Element iteme=itemiterator.next();
					if(iteme.getName().equals("item")){
						/*1）取得ItemID*/
						String itemId=iteme.elementText("itemId");
						/*加入列表*/
						if(itemlist.indexOf(itemId)==-1){
							itemlist.add(itemId);
						}
						if(itemlist.size()>=200)
							return;
					}
				}
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}

	public void DownProduct(String uid,String EbayTOKEN) {
		String logs="";
		/*取得用户的所有关键词*/
		ArrayList<EbayKeyWord> EbayKeyWords = EbayProductAbout.GetkeywordByuid(uid);
		if(EbayKeyWords.size()==0){
			logs="用户["+uid+"],没有需要同步的关键词";
			Log.printLog(logs);
			return ;
		}
		/*再根据关键词下载商品列表*/
		MyHttpRequest req=null;
		for(EbayKeyWord ebaykeyword:EbayKeyWords){
			String CategoryID=ebaykeyword.getCategoryID();
			// An empty CategoryID selects the keyword search; otherwise the category search runs,
			// still passing the keyword.
			if(CategoryID.equals("")){
				logs="用户["+uid+"],开始下载站点:"+ebaykeyword.getGlobalID()+",关键词:"+ebaykeyword.getKeyWord()+"的商品";
			} else {
				logs="用户["+uid+"],开始下载站点:"+ebaykeyword.getGlobalID()+",类目ID:"+CategoryID+"的商品";
			}
			Log.printLog(logs);
			/*先删除原来的KeyWordNID */
			String SqlStr="delete from B_ItemKeyWordItem "+
					" where keywordnid in (select NID from B_ItemEbayKeyWord "+
					" where uid='"+Tools.SetDBValue(uid)+"' "+
					" and keyword='"+Tools.SetDBValue(ebaykeyword.getKeyWord())+"' "+
					" and CategoryID='"+Tools.SetDBValue(CategoryID)+"' "+
					" and GlobalID='"+Tools.SetDBValue(ebaykeyword.getGlobalID())+"')";
			try {
				ConnDB.DBExcuteSQL(SqlStr);
			} catch (Exception e1) {
				e1.printStackTrace();
				logs="用户["+uid+"],下载站点:"+ebaykeyword.getGlobalID()+",关键词:"+ebaykeyword.getKeyWord()+",删除原数据失败,"+e1.getMessage();
				Log.errLog(logs);
				Log.printLog(logs);
				continue;
			}
			Boolean SuccessFlag = true;
			/*先下载所有的itemID*/
			int seq=0;
			ArrayList<String> itemlist = new ArrayList<String>();
			int pageNumber=0;
			int failuretime=0;	//失败次数
			Boolean totalbreak=false;
			int totalPages=0;
			// pageNumber is incremented before the comparison, and totalPages is 0 until a
			// response is parsed, so the pageNumber==1 clause lets page 1 run. With totalPages 3,
			// pages 1 to 3 run and 4 stops the loop. If page 1 fails all attempts, page 2 fails
			// both clauses and paging ends.
			while(itemlist.size()<200 && (++pageNumber<=totalPages || pageNumber==1)){
				logs="用户["+uid+"],下载站点:"+ebaykeyword.getGlobalID()+",关键词:"+ebaykeyword.getKeyWord()+",第"+pageNumber+"页的Item列表,当前"+itemlist.size()+"个";
				Log.printLog(logs);
				failuretime=0;	//设置失败次数为0
				Boolean pageok=false;
				// Each page gets up to three attempts; every failure path continues to the next
				// attempt, and any parsed response breaks out. After three failures the page is
				// skipped and the keyword is not marked done.
				while(failuretime<3){
					failuretime++;
					try {
						if(CategoryID.equals("")){
							req=EbayProductAbout.findItemsByKeywords(ebaykeyword.getKeyWord(), ebaykeyword.getGlobalID(), pageNumber);
						} else {
							req=EbayProductAbout.findItemsAdvanced(CategoryID,ebaykeyword.getKeyWord(), ebaykeyword.getGlobalID(), pageNumber);
						}
					} catch (Exception e) {
						e.printStackTrace();
						logs="用户["+uid+"],下载站点:"+ebaykeyword.getGlobalID()+",关键词:"+ebaykeyword.getKeyWord()+",第"+pageNumber+"页的Item列表失败,"+e.getMessage();
						Log.errLog(logs);
						Log.printLog(logs);
						continue;
					}
					if(!req.getSuccessFlag()){
						logs="用户["+uid+"],下载站点:"+ebaykeyword.getGlobalID()+",关键词:"+ebaykeyword.getKeyWord()+",第"+pageNumber+"页的Item列表失败,"+req.getErrorStr();
						Log.errLog(logs);
						Log.printLog(logs);
						continue;
					}
					String Response= req.getResponse();
					if(Response.indexOf("ack")==-1){
						logs="用户["+uid+"],下载站点:"+ebaykeyword.getGlobalID()+",关键词:"+ebaykeyword.getKeyWord()+",第"+pageNumber+"页的Item列表失败,"+Response;
						Log.errLog(logs);
						Log.printLog(logs);
						logs="用户["+uid+"],下载站点:"+ebaykeyword.getGlobalID()+",关键词:"+ebaykeyword.getKeyWord()+",第"+pageNumber+"页的Item列表失败,"+EbayProductAbout.GetErrorStrByebayXML(Response);
						EbayProductAbout.WriteItemLogs(uid, logs, 3);
						continue;
					}
					/*首次执行的话需要取得TotalPages*/
					if(totalPages==0){
						try {
							Document document=DocumentHelper.parseText(Response);
							Element root=document.getRootElement();
							String Ack=root.element("ack").getStringValue();
							if(Ack.equals("Success")){
								totalPages=Tools.toInt(root.element("paginationOutput").elementText("totalPages"));
							}
						} catch (DocumentException e) {
							e.printStackTrace();
						}
					}	/*总页数不能为0*/
					// Zero pages is treated as no results. The page still counts as answered, so
					// the keyword can reach state 1 with no items saved.
					if(totalPages==0){
						totalbreak=true;
					} else {
						GetItemIDBykeyword(Response,itemlist);
					}
					pageok=true;
					break;
				}
				if(!pageok){//3次都失败,关键词不算完成
					SuccessFlag=false;
				}
				if(totalbreak){
					logs="用户["+uid+"],下载站点:"+ebaykeyword.getGlobalID()+",关键词:"+ebaykeyword.getKeyWord()+",第"+pageNumber+"页的Item列表,共0条";
					Log.printLog(logs);
					break;
				}
			}

			/*插入数据库*/
			for(int i=0;i<itemlist.size();i++){
				String itemId=itemlist.get(i);
				MyErrors itemerr=SaveItemByitemid(uid,itemId,EbayTOKEN,ebaykeyword);
				if(!itemerr.getSuccessFlag()){
					SuccessFlag=false;
					Log.printLog(itemerr.getErrorStr());
					Log.errLog(itemerr.getErrorStr());
				} else {
					logs="用户["+uid+"],下载站点:"+ebaykeyword.getGlobalID()+",关键词:"+ebaykeyword.getKeyWord()+
							"第"+String.valueOf(i+1)+"个商品:"+itemId+"成功";
					Log.printLog(logs);
				}
			}
			// State becomes 1 only when every page answered and every item saved. Because the
			// existence check runs only for state 0, later runs re-save items without checking.
			if(SuccessFlag){
				SqlStr="update B_ItemEbayKeyWord set state=1 where NID="+ebaykeyword.getNID();
				try {
					// A failed update is only printed, so the keyword keeps its earlier state and
					// is processed the same way on the next run.
					ConnDB.DBExcuteSQL(SqlStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		try {
			// The cleanup runs once per call, after all keywords, whatever their results. It does
			// not run when the user has no keywords, because of the early return above.
			ConnDB.executeProcedure("ATP_ClearkeywordData", new Object[]{uid},false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
