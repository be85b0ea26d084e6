/*
 * Downloads another seller's listings from eBay page by page and stores one row per live listing.
 * DownProduct first asks for the total page count. It then requests each page with up to three
 * attempts, parses the XML with dom4j and hands every Item element to DownProductByItemElement.
 * That method builds the price range, hit count and location, inserts a row into
 * B_ItemEabyOtherSync with a literal SQL string, and then runs the ATP_EbayOtherMonitorCalc
 * procedure for the item. Errors are printed, written to the error log and recorded with
 * WriteOtherLogs. A failure on one page or one item does not stop the remaining pages or items.
 */
package com.prirelor.ebayitem;

import com.prirelor.Dao.EbayProductAbout;
import com.prirelor.db.ConnDB;
import com.prirelor.entity.EbayUser;
import com.prirelor.tool.Log;
import com.prirelor.tool.MyHttpRequest;
import com.prirelor.tool.Tools;

import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 类名：EbayAutoGetOtherProduct<br>
 * 功能：下载其它卖家商品信息 函数：<br>
 * 1.public String SetDBValue(Object Avalue)<br>
 * 2.public Boolean DownProductByItemElement(Element e,EbayUser user)<br>
 * 3.DownProduct(EbayUser user);
 * 
 */
public class EbayAutoGetOtherProduct {



    /**
     * 把传入的值变成数据库中合法的数据,直接显示
     * 
     * @param Avalue
     */
    public String SetDBValue(Object Avalue) {
        // Null becomes an empty string, and single quotes are doubled so the text can sit inside
        // an SQL string literal; for example, it's becomes it''s.
        if (Avalue == null) {
            return "";
        }
        else {
            return Avalue.toString().replaceAll("'", "''");
        }
    }

    /**
     * 根据商品节点解析商品信息，并写入B_ItemEabyOtherSync数据库
     * 
     * @param e
     * @param user
     */
    public Boolean DownProductByItemElement(Element e, EbayUser user) {
        String logs = "";
        Element rootitem = e;
        String ItemID = rootitem.elementText("ItemID");
        String Timestamp=rootitem.elementText("TimeLeft");
        // A TimeLeft of PTOS or PT0S marks an ended listing: it is logged and reported as success
        // without writing anything. TimeLeft must be present, since equals is called on its value.
        if (Timestamp.equals("PTOS")||Timestamp.equals("PT0S")){
        	logs = "下载店铺[" + user.getEbayUserID() + "]商品ItemID:" + ItemID+",商品已经下架,没有下载";
            Log.printLog(logs);  
            return true;
        }
        
        String Site = rootitem.elementText("Site");
        String SKU = rootitem.elementText("SKU");
        String Title = rootitem.elementText("Title");
        String Location = rootitem.elementText("Location");
        String Country=rootitem.elementText("Country");        
        // Country is replaced by an SQL fragment that looks up its description in B_eBayCountry,
        // or yields an empty string when no row matches.
        Country="+isnull((select TOP 1 Description from B_eBayCountry where Country='"+Tools.SetDBValue(Country)+"'),'')";
        // Builds an SQL expression rather than a value; for Location London and Country GB it
        // reads 'London,'+isnull((select TOP 1 Description from B_eBayCountry where
        // Country='GB'),'').
        String Itemlocation ="'" + Tools.SetDBValue(Location) + ",'" + Country;
        // Without variations, the item's single StartPrice text is stored as the price.
        String MinMaxPrice = rootitem.elementText("StartPrice");//默认格式
        String QuantitySold = rootitem.element("SellingStatus").elementText(
                "QuantitySold");
        ItemID = rootitem.elementText("ItemID");
        String Currency = rootitem.elementText("Currency");
        // HitCount is normalized to an integer string because it is also spliced unquoted into the
        // conversion-rate expression below.
        String HitCount=String.valueOf(Tools.toInt(rootitem.elementText("HitCount")));        
        String StartTime = rootitem.element("ListingDetails").elementText(
                "StartTime");// 上架时间
        String StartPrice = "";
        String MinPrice = "0";
        String MaxPrice = "0";
        // With variations, the stored price becomes the lowest and highest variation StartPrice;
        // for example, prices 9.99, 12.50 and 9.99 give "9.99-12.50".
        if (rootitem.element("Variations") != null) {
            // 类别信息,有变种
            Element Variation = rootitem.element("Variations");
            Iterator<Element> Variationiterator = Variation.elementIterator("Variation");// 只取Variation,不取VariationSpecificsSet和Pictures
            while (Variationiterator.hasNext()) {
                Element v = Variationiterator.next();
                StartPrice = v.element("StartPrice").getStringValue();
                // The string "0" in both bounds means no variation has been read yet, so the first
                // price sets both.
                if (MinPrice.equals("0") && MaxPrice.equals("0")) {
                    MinPrice = StartPrice;
                    MaxPrice = StartPrice;
                }
                else {
                    if (Float.parseFloat(StartPrice) <= Float
                            .parseFloat(MinPrice)) {
                        MinPrice = StartPrice;
                    }
                    if (Float.parseFloat(StartPrice) >= Float
                            .parseFloat(MaxPrice)) {
                        MaxPrice = StartPrice;
                    }
                }
            }
            // When every variation has the same price text, a single value is stored instead of a
            // range.
            if (MinPrice.equals(MaxPrice)) {
                MinMaxPrice = MinPrice;
            }
            else {
                MinMaxPrice = MinPrice + "-" + MaxPrice;
            }
        }
        // 写入数据库
        StringBuffer sbuf = new StringBuffer();
        // Uses INSERT ... SELECT with literal values, one row per listing; text values go through
        // SetDBValue for quote escaping, and Title uses an N'' literal to keep Unicode.
        sbuf.append("insert into B_ItemEabyOtherSync(gmtCreate,ItemID,Title,SynTIME,SalePrice,");
        sbuf.append("QuantitySold,Site,SKU,eBayUserID,HitCount,Conversionrate,Currency,Itemlocation)");
        sbuf.append(" select ");
        sbuf.append("'" + SetDBValue(StartTime) + "'");// 上架时间
        sbuf.append(",'" + SetDBValue(ItemID) + "'");// ItemID
        sbuf.append(",N'" + SetDBValue(Title) + "'");// title
        sbuf.append(",GETDATE()");// synTime
        sbuf.append(",'" + SetDBValue(MinMaxPrice) + "'");
        sbuf.append(",'" + SetDBValue(QuantitySold) + "'");
        sbuf.append(",'" + SetDBValue(Site) + "'");
        sbuf.append(",'" + SetDBValue(SKU) + "'");
        sbuf.append(",'" + SetDBValue(user.getEbayUserID()) + "'");
        sbuf.append(",'" + SetDBValue(HitCount) + "'");//浏览次数
        // The conversion rate is sold / hits * 100, computed in SQL as float and stored as
        // numeric(20,4); for example, 3 sold and 150 hits give 2.0000, and zero hits give 0
        // instead of dividing.
        sbuf.append(",case when " + HitCount + "=0 then 0 else CONVERT(numeric(20,4), cast("
                + Tools.toInt(QuantitySold) + " as float)/" + HitCount + "*100) end ");
        sbuf.append(",'" + SetDBValue(Currency) + "'");
        // Appended without quotes because Itemlocation is already a complete SQL expression.
        sbuf.append("," + Itemlocation);
        try {
            // The procedure runs only after the insert succeeds; an exception from either is
            // logged and returns false, and DownProduct does not check that result.
            ConnDB.DBExcuteSQL(sbuf.toString());
            ConnDB.executeProcedure("ATP_EbayOtherMonitorCalc", new Object[] {
                ItemID
            }, false);
            logs = "下载店铺[" + user.getEbayUserID() + "]商品ItemID:" + ItemID+"成功";
            Log.printLog(logs);
            return true;
        }
        catch (Exception e1) {
            logs = "下载店铺[" + user.getEbayUserID() + "]商品ItemID:" + ItemID+"数据库执行语句失败,"+e1.getMessage();
            Log.printLog(logs);
            Log.errLog(logs);
            return false;
        }
    }

    /**
     * 根据传入的店铺用户，分页下载商品,解析并写入数据库
     * 
     * @param user
     */
    public void DownProduct(EbayUser user) {
        MyHttpRequest req = null;
        try {
            // This first request is used only to learn how many pages the seller's listing spans.
            req = EbayProductAbout.GetEbayItemTotalNumber(user
                    .getEbayUserID(), user.getEbayTOKEN());
        }
        catch (Exception e) {
            String logs = "下载店铺[" + user.getEbayUserID() + "]商品失败";
            Log.printLog(logs);
            Log.errLog(logs);
            EbayProductAbout.WriteOtherLogs(user.getEbayUserID(), logs);
            return;
        }
        if (!req.getSuccessFlag()){
            String logs = "下载店铺[" + user.getEbayUserID() + "]商品失败,"+req.getErrorStr();   
            Log.printLog(logs);
            Log.errLog(logs);
            EbayProductAbout.WriteOtherLogs(user.getEbayUserID(), logs);
            return;
        }
        String Response = req.getResponse();
        // A body without the text Ack is not treated as an eBay reply; the raw body goes to the
        // console and error log, while the stored log gets the message from GetErrorStrByebayXML.
        if (Response.indexOf("Ack") == -1) {
            String logs = "下载店铺[" + user.getEbayUserID() + "]商品失败,"+Response;   
            Log.printLog(logs);
            Log.errLog(logs);
            logs = "下载店铺[" + user.getEbayUserID() + "]商品失败,"+EbayProductAbout.GetErrorStrByebayXML(Response);   
            EbayProductAbout.WriteOtherLogs(user.getEbayUserID(), logs);
            return;}
        Document document;
        String logs = "";
        try {
            document = DocumentHelper.parseText(Response);
            Element root = document.getRootElement();
            String Ack = root.element("Ack").getStringValue();

            // Only an Ack of exactly Success continues; any other value, such as Warning or
            // Failure, takes the failure branch at the end.
            if (Ack.equals("Success")) {
                // 成功,解析获取
                // 分页显示商品信息
                Integer TotalNumberOfPages = Tools.toInt(root.element(
                        "PaginationResult").element("TotalNumberOfPages")
                        .getStringValue());
                // Zero pages ends the download with a success message and no requests for pages.
                if (TotalNumberOfPages == 0) {
                    logs = "下载店铺[" + user.getEbayUserID() + "]商品成功,共0条";
                    Log.printLog(logs);
                    return;
                }
                else {
                    logs = "下载店铺[" + user.getEbayUserID() + "]商品共"
                            + TotalNumberOfPages + "页";
                    Log.printLog(logs);
                }
                String ItemID = "";
                Element ItemArray = null;
                int downnum = 0;
                Boolean downsuccess = false;
                int downindex = 0;
                // Pages are numbered from 1 up to and including TotalNumberOfPages.
                for (int i = 1; i <= TotalNumberOfPages; i++) {
                    try {
                        logs = "开始下载店铺[" + user.getEbayUserID() + "]商品第" + i
                                + "页ItemID";
                        Log.printLog(logs);
                        downnum = 1;
                        downsuccess = false;
                        // Example: if page 2 fails twice and then succeeds, two failure lines are
                        // logged and the third response is parsed.
                        while (downnum <= 3) {// 最多获取三次
                            req = EbayProductAbout.GetEbaySellerList(String.valueOf(i),
                                user.getEbayUserID(), user.getEbayTOKEN());
                            if (req.getSuccessFlag()) {
                                downsuccess = true;
                                break;
                            }
                            logs = "下载店铺[" + user.getEbayUserID() + "]商品第" + i
                                    + "页第" + downnum + "次失败," + req.getErrorStr();
                            Log.printLog(logs);
                            Log.errLog(logs);
                            downnum++;
                        }// while 1-3
                        // After three failed attempts the page is recorded in the other logs and
                        // skipped, and the loop moves on to the next page.
                        if (!downsuccess) {// 获取失败
                            logs = "下载店铺[" + user.getEbayUserID() + "]商品第" + i
                                    + "页3次都下载失败";
                            Log.printLog(logs);
                            Log.errLog(logs);
                            EbayProductAbout.WriteOtherLogs(user
                                    .getEbayUserID(), logs);
                            continue;
                        }
                        else {
                            // 下载成功
                            Response = req.getResponse();
                            if (Response.indexOf("Ack") == -1) {
                                logs = "下载店铺[" + user.getEbayUserID() + "]商品第" + i
                                        + "页3次都下载失败," + Response;
                                Log.printLog(logs);
                                Log.errLog(logs);
                                logs = "下载店铺[" + user.getEbayUserID() + "]商品第" + i
                                        + "页3次都下载失败," + EbayProductAbout.GetErrorStrByebayXML(Response);
                                EbayProductAbout.WriteOtherLogs(user.getEbayUserID(), logs);
                                continue;
                            }
                            // The page reply reuses the document, root and Ack variables of the
                            // first response.
                            document = DocumentHelper.parseText(Response);
                            root = document.getRootElement();
                            Ack = root.element("Ack").getStringValue();
                            if (Ack.equals("Success")) {// 有效
                                ItemArray = root.element("ItemArray");
                                downindex = 0;
                                // Every child of ItemArray is passed on in order; the counter only
                                // numbers the log lines.
                                for (Iterator<Element> iterator = ItemArray
                                        .elementIterator(); iterator.hasNext();) {
                                    Element e = iterator.next();
                                    downindex++;
                                    logs = "下载店铺[" + user.getEbayUserID() + "]商品第"
                                            + String.valueOf(i) + "页第"+downindex+
                                            "个商品";
                                    Log.printLog(logs);
                                    DownProductByItemElement(e, user);
                                }
                            }
                            else {// error string
                                logs = "下载店铺[" + user.getEbayUserID() + "]商品第"
                                        + String.valueOf(i) + "页失败," + Response;
                                Log.printLog(logs);
                                Log.errLog(logs);
                                logs = "下载店铺[" + user.getEbayUserID() + "]商品第"
                                        + String.valueOf(i) + "页失败," + EbayProductAbout.GetErrorStrByebayXML(Response);
                                EbayProductAbout.WriteOtherLogs(user.getEbayUserID(), logs);
                                continue;
                            }
                        }
                    }
                    catch (Exception e) {
                        logs = "下载店铺[" + user.getEbayUserID() + "]商品第"
                                + String.valueOf(i) + "页失败," + e.getMessage();
                        Log.printLog(logs);
                        Log.errLog(logs);
                        EbayProductAbout.WriteOtherLogs(user.getEbayUserID(),logs);
                        continue;
                    }
                }
            }// IF ACK
            else {
                // The first response did not report Success, so no pages are requested.
                logs = "下载店铺[" + user.getEbayUserID() + "]商品失败," + Response;
                Log.printLog(logs);
                Log.errLog(logs);
                logs = "下载店铺[" + user.getEbayUserID() + "]商品失败," + 
                    EbayProductAbout.GetErrorStrByebayXML(Response);
                EbayProductAbout.WriteOtherLogs(user.getEbayUserID(), logs);
                return;
            }
        }
        catch (DocumentException e) {
            // Only a parse failure of the first response reaches here, because parse failures of
            // page replies are caught inside the page loop.
            logs = "下载店铺[" + user.getEbayUserID() + "]商品解析json失败,"
                    + e.getMessage() + "," + Response;
            Log.printLog(logs);
            Log.errLog(logs);
            EbayProductAbout.WriteOtherLogs(user.getEbayUserID(),logs);
            return;
        }
    }
}
