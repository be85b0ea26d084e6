/*
 * Downloads the eBay listings found for each of a user's stored search keywords and saves each
 * listing's details through a database procedure. DownProduct drives the flow. For every keyword
 * it deletes that keyword's earlier rows, pages through findItemsByKeywords or findItemsAdvanced
 * results, and collects up to 200 distinct item IDs with GetItemIDBykeyword. It then fetches and
 * saves each ID with SaveItemByitemid. Failures come back as MyErrors results or are logged, not
 * thrown to the caller, and ATP_ClearkeywordData runs for the user after the keyword loop.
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

public class EbayAutokeywordProduct {
	
	
	/**
	 * Fetches one listing with the user's token, parses the XML reply and stores its fields linked
	 * to the keyword's NID. The returned MyErrors has its success flag false, with a message, when
	 * the request, the Ack check, parsing or the database step fails.
	 */
	public  MyErrors  SaveItemByitemid(String uid,String itemId,String EbayTOKEN,EbayKeyWord ebaykeyword)
	{
		String logs = "";
		MyErrors err = new MyErrors();
		err.setSuccessFlag(true);
		MyHttpRequest  req = null;
		try 
		{
			req = EbayProductAbout.GetEbayOtherItem(itemId, EbayTOKEN);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			logs = "用户["+uid+"],下载ItemID:"+itemId+"失败,"+e.getMessage();
			err.setErrorStr(logs);
			err.setSuccessFlag(false);
			return err;
		}
		// Request failures here and in the catch above are returned without writing to the item
		// log, unlike the later failures.
		if (!req.getSuccessFlag())
		{
			logs = "用户["+uid+"],下载ItemID:"+itemId+"失败,"+req.getErrorStr();
			err.setErrorStr(logs);
			err.setSuccessFlag(false);
			return err;
		}
		
		String Response = req.getResponse();
		
		// A reply without the text "Ack" fails before parsing is tried. The error in err carries
		// the raw reply, while the item log gets the text extracted by GetErrorStrByebayXML.
		if (Response.indexOf("Ack")==-1)
		{
			logs = "用户["+uid+"],下载ItemID:"+itemId+"失败,"+Response;
			err.setErrorStr(logs);
			err.setSuccessFlag(false);
			
			logs = "用户["+uid+"],下载ItemID:"+itemId+"失败,"+EbayProductAbout.GetErrorStrByebayXML(Response);		
			EbayProductAbout.WriteItemLogs(uid, logs, 3);
			return err;
		}
		try 
		{
			Document document = DocumentHelper.parseText(Response);
			Element root = document.getRootElement();
			String Ack = root.element("Ack").getStringValue();
			
			// "Success" and "Warning" count; any other Ack value fails the item and its eBay
			// error text is written to the item log.
			if (!Ack.equals("Success") && !Ack.equals("Warning"))
			{
				logs = "用户["+uid+"],下载ItemID:"+itemId+"失败,"+EbayProductAbout.GetErrorStrByebayXML(Response);
				err.setErrorStr(logs);
				err.setSuccessFlag(false);
				
				EbayProductAbout.WriteItemLogs(uid, logs, 3);
				return err;
			
			}
			
			Element rootitem = root.element("Item");
			String Site = rootitem.elementText("Site");
			String SKU = rootitem.elementText("SKU");
			String Title = rootitem.elementText("Title");
			String Location = rootitem.elementText("Location");
			String Country = rootitem.elementText("Country");
			// MinMaxPrice starts as the item's StartPrice and is replaced below when the item has
			// variations.
			String MinMaxPrice = rootitem.elementText("StartPrice");
			String CategoryName = rootitem.element("PrimaryCategory").elementText("CategoryName");
			String QuantitySold = rootitem.element("SellingStatus").elementText("QuantitySold");
			String Currency = rootitem.elementText("Currency");
			String HitCount = String.valueOf(Tools.toInt(rootitem.elementText("HitCount")));
			String StartTime = rootitem.element("ListingDetails").elementText("StartTime");
			String eBayUserID = rootitem.element("Seller").elementText("UserID");

			// For variation listings the price becomes a range over each Variation child's
			// StartPrice; "0" in both bounds means nothing seen yet, so the first variation sets
			// both. Example: prices 5.00, 3.50 and 7.25 give MinPrice "3.50", MaxPrice "7.25" and
			// MinMaxPrice "3.50-7.25"; if every price is 4.00 the result stays "4.00".
			if (rootitem.element("Variations")!=null)
			{
				String StartPrice = "";
				String MinPrice = "0";
				String MaxPrice = "0";
				Element Variation = rootitem.element("Variations");
				Iterator<Element> Variationiterator = Variation.elementIterator();
				while (Variationiterator.hasNext())
				{
					Element v = Variationiterator.next();
					if (v.getName().equals("Variation"))
					{
						StartPrice = v.element("StartPrice").getStringValue();
						if (MinPrice.equals("0") && MaxPrice.equals("0"))
						{
							MinPrice = StartPrice;
							MaxPrice = StartPrice;
						}
						else
						{
							if (Float.parseFloat(StartPrice)<=Float.parseFloat(MinPrice))
								MinPrice = StartPrice;
							if (Float.parseFloat(StartPrice)>=Float.parseFloat(MaxPrice))
								MaxPrice = StartPrice;
						}
					}
				}
				if (MinPrice.equals(MaxPrice))
					MinMaxPrice = MinPrice;
				else
					MinMaxPrice = MinPrice+"-"+ MaxPrice;
			}

			try 
			{
				// Argument order must match the parameters of ATP_SaveKeyWordItem. The procedure's
				// first row reports Errorcount, where 1 means saved and any other value fails the
				// item with the row's msg text; an empty or null result also fails.
				ArrayList<HashMap<String,Object>> maplist = ConnDB.DBSelect("ATP_SaveKeyWordItem", new Object[]{uid,StartTime,itemId,Title,MinMaxPrice,QuantitySold,Site,SKU,
						eBayUserID,HitCount,Currency,Location,Country,CategoryName,ebaykeyword.getNID()}, false);
				if (maplist == null || maplist.size() == 0)
				{
					err.setSuccessFlag(false);
					logs = "用户["+uid+"],下载ItemID:"+itemId+"失败,数据库执行失败";
					err.setErrorStr(logs);
				}
				else
				{
					int Errorcount = Tools.toInt(maplist.get(0).get("Errorcount"));
					if (Errorcount == 1)
						err.setSuccessFlag(true);
					else
					{
						err.setSuccessFlag(false);
						logs = "用户["+uid+"],下载ItemID:"+itemId+"失败,数据库执行失败,"+Tools.toString(maplist.get(0).get("msg"));
						err.setErrorStr(logs);
						EbayProductAbout.WriteItemLogs(uid, logs, 3);
					}
				}
			}
			catch (Exception e) 
			{
				logs = "用户["+uid+"],下载ItemID:"+itemId+"失败,"+e.getMessage();
				err.setErrorStr(logs);
				err.setSuccessFlag(false);
				EbayProductAbout.WriteItemLogs(uid, logs, 3);
				return err;
			}
		}
		catch (DocumentException e1)
		{
			e1.printStackTrace();
			logs = "用户["+uid+"],下载ItemID:"+itemId+"失败,"+e1.getMessage();
			err.setErrorStr(logs);
			err.setSuccessFlag(false);
			EbayProductAbout.WriteItemLogs(uid, logs, 3);
			return err;
			
		}
		return err;
		
	}
	
	/**
	 * Reads a finding-API reply, whose element names are lower-case ("ack", "searchResult",
	 * "item", "itemId"), and appends to itemlist in place the IDs it does not yet hold. It stops
	 * once the list reaches 200; a non-"Success" ack or a parse failure adds nothing.
	 */
	public void GetItemIDBykeyword(String Response,ArrayList<String> itemlist)
	{
		try
		{
			Document document = DocumentHelper.parseText(Response);
			Element root = document.getRootElement();
			String Ack = root.element("ack").getStringValue();
			
			if (Ack.equals("Success"))
			{
				Element rootitem = root.element("searchResult");
				Iterator<Element> itemiterator = rootitem.elementIterator();
				while(itemiterator.hasNext())
				{
					Element iteme = itemiterator.next();
					if (iteme.getName().equals("item"))
					{
						String itemId = iteme.elementText("itemId");
						// The indexOf check keeps IDs distinct across pages, so a listing returned
						// on two pages is saved once.
						if (itemlist.indexOf(itemId)==-1)
							itemlist.add(itemId);
						if(itemlist.size()>=200)
							return ;
					}
				}
			}
		}
		catch (DocumentException e)
		{
			e.printStackTrace();
		}
		
	}
	
	public void  DownProduct(String uid,String EbayTOKEN)
	{//下载每个关键词的前200个商品
		
		String logs ="";
		
		
		ArrayList<EbayKeyWord> EbayKeyWords = EbayProductAbout.GetAlreadykeywordByuid(uid);
		
		// With no keywords the method returns here, so ATP_ClearkeywordData is not run.
		if (EbayKeyWords.size()==0)
		{
			logs = "用户["+uid+"],没有需要同步的关键词";
			Log.printLog(logs);
			return ;
		}
		
		MyHttpRequest req = null;
		
		for (EbayKeyWord ebaykeyword:EbayKeyWords)
		{
			String CategoryID = ebaykeyword.getCategoryID();
			if (CategoryID.equals(""))
				logs = "用户["+uid+"],开始下载站点:"+ebaykeyword.getGlobalID()+",关键词:"+ebaykeyword.getKeyWord()+"的商品";
			else
				logs = "用户["+uid+"],开始下载站点:"+ebaykeyword.getGlobalID()+",类目ID:"+CategoryID+"的商品";
			Log.printLog(logs);
			// Earlier results for this keyword, category and site are removed before new ones are
			// gathered, with each value passed through Tools.SetDBValue before it goes into the
			// SQL text. If the delete throws, the whole keyword is skipped.
			String SqlStr = "delete from B_ItemKeyWordItem "+
							" where keywordnid in (select NID from B_ItemEbayKeyWord "+
							" where uid='"+Tools.SetDBValue(uid)+"' "+
							" and keyword='"+Tools.SetDBValue(ebaykeyword.getKeyWord())+"' "+
							" and CategoryID='"+Tools.SetDBValue(CategoryID)+"' "+
							" and GlobalID='"+Tools.SetDBValue(ebaykeyword.getGlobalID())+"')";
			
			try 
			{
				ConnDB.DBExcuteSQL(SqlStr);
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
				logs = "用户["+uid+"],下载站点:"+ebaykeyword.getGlobalID()+",关键词:"+ebaykeyword.getKeyWord()+",删除原数据失败,"+e1.getMessage();
				Log.errLog(logs);
				Log.printLog(logs);
				
				continue;
				
			}
			
			Boolean SuccessFlag  = true;
			int seq = 0;
			
			ArrayList<String> itemlist = new ArrayList<String>();
			int pageNumber = 0 ;
			Boolean totalbreak = false;
			int totalPages = 0;
			
			// Page 1 is always requested, and later pages only while pageNumber is within
			// totalPages, which the first successful reply sets. The loop also ends once 200 IDs
			// are held. Example: totalPages 3 with 100 IDs per page gives 100 after page 1 and 200
			// after page 2, so page 3 is never requested.
			while(1>0)
			{
				
				if (itemlist.size()>=200)
					break;
				
				pageNumber++;
				if (pageNumber<=totalPages || pageNumber == 1)
				{
					logs = "用户["+uid+"],下载站点:"+ebaykeyword.getGlobalID()+",关键词:"+ebaykeyword.getKeyWord()+",第"+pageNumber+"页的Item列表，当前"+itemlist.size()+"个";
					Log.printLog(logs);
				}

				else
				{
					break;
				}

				// Each page gets up to three attempts, and an exception, a failed request or a
				// reply without "ack" moves on to the next attempt. If page 1 fails all three
				// times, totalPages stays 0 and the next pass ends the loop.
				for (int failuretime = 0;failuretime < 3;failuretime ++)
				{
					try
					{
						
						if (CategoryID.equals(""))
							req = EbayProductAbout.findItemsByKeywords(ebaykeyword.getKeyWord(), ebaykeyword.getGlobalID(), pageNumber);
						else
							req = EbayProductAbout.findItemsAdvanced(CategoryID, ebaykeyword.getKeyWord(), ebaykeyword.getGlobalID(), pageNumber);

					}
					catch(Exception e)
					{
						e.printStackTrace();
						logs = "用户["+uid+"],下载站点:"+ebaykeyword.getGlobalID()+",关键词:"+ebaykeyword.getKeyWord()+",第"+pageNumber+"页的Item列表失败,"+e.getMessage();
						Log.errLog(logs);
						Log.printLog(logs);
						continue;
					}
					if (!req.getSuccessFlag())
					{
						logs = "用户["+uid+"],下载站点:"+ebaykeyword.getGlobalID()+",关键词:"+ebaykeyword.getKeyWord()+",第"+pageNumber+"页的Item列表失败,"+req.getErrorStr();
						Log.errLog(logs);
						Log.printLog(logs);
						continue;
					}
					else
					{
						String Response = req.getResponse();
						if (Response.indexOf("ack")==-1)
						{//连接ebay失败
							logs = "用户["+uid+"],下载站点:"+ebaykeyword.getGlobalID()+",关键词:"+ebaykeyword.getKeyWord()+",第"+pageNumber+"页的Item列表失败,"+Response;
							Log.errLog(logs);
							Log.printLog(logs);
							
							logs = "用户["+uid+"],下载站点:"+ebaykeyword.getGlobalID()+",关键词:"+ebaykeyword.getKeyWord()+",第"+pageNumber+"页的Item列表失败,"+EbayProductAbout.GetErrorStrByebayXML(Response);		
							EbayProductAbout.WriteItemLogs(uid, logs, 3);
							continue;
						}
						else
						{
							// totalPages is read only from a reply that parses with ack "Success".
							// If it is still 0 (no results, a non-success ack or unparsable XML),
							// totalbreak ends this keyword's paging with no IDs added.
							if (totalPages == 0)
							{
								try
								{
									Document document = DocumentHelper.parseText(Response);
									Element root = document.getRootElement();
									String Ack = root.element("ack").getStringValue();
									
									if (Ack.equals("Success"))
									{
										totalPages =Tools.toInt(root.element("paginationOutput").elementText("totalPages"));
									}
									
								}
								catch (DocumentException e)
								{
									e.printStackTrace();
								}
							}
							if (totalPages == 0)
							{
								totalbreak = true;
								break;
							}
							GetItemIDBykeyword(Response,itemlist);
							break;
						}//连接ebay成功
					}
				}
				if (totalbreak)
				{
					logs = "用户["+uid+"],下载站点:"+ebaykeyword.getGlobalID()+",关键词:"+ebaykeyword.getKeyWord()+",第"+pageNumber+"页的Item列表,共0条";
					Log.printLog(logs);
					break;
				}
				
			}

			// Each collected ID is fetched and saved in list order. A failed item is logged to
			// both logs and the remaining items still run.
			for (int i = 0;i < itemlist.size();i++)
			{
				String itemId = itemlist.get(i);
				MyErrors itemerr = SaveItemByitemid(uid,itemId,EbayTOKEN,ebaykeyword);
				if (!itemerr.getSuccessFlag())
				{
					SuccessFlag = false;
					Log.printLog(itemerr.getErrorStr());
					Log.errLog(itemerr.getErrorStr());
				}
				else
				{
					logs = "用户["+uid+"],下载站点:"+ebaykeyword.getGlobalID()+",关键词:"+ebaykeyword.getKeyWord()+"第"+String.valueOf(i+1)+"个商品:"+itemId+"成功";
					Log.printLog(logs);
				}
			}

			

		}
		
		try//删除原数据
		{
			// Runs once after every keyword has been handled, even if some keywords failed; an
			// exception from it is only printed.
			ConnDB.executeProcedure("ATP_ClearkeywordData", new Object[]{uid}, false);
		}
		catch (Exception e) 
		{
			
			e.printStackTrace();
			
		}
	}


}
