/*
 * Downloads one eBay site's category list into the staging table B_EbayCategoriesupdate and, as a
 * separate step, copies the whole staging table into the live B_EbayCategories. DownCategories
 * gets the response from EbayProductAbout.GetEbayCategories, requires an Ack of Success and
 * inserts one row per CategoryArray child; on any failure it logs and returns false instead of
 * throwing. UpdateNewCategoryToOld replaces the live table with whatever is staged, so
 * EbayAutoGetCategoriesThread calls it only after every site has downloaded.
 */
package com.prirelor.ebayitem;

import com.prirelor.Dao.EbayProductAbout;
import com.prirelor.db.ConnDB;
import com.prirelor.tool.Log;
import com.prirelor.tool.MyHttpRequest;
import com.prirelor.tool.Tools;

import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class EbayAutoGetCategories {
    /**
     * Returns true only when the request succeeded, Ack is Success and every insert affected a
     * row; on false, rows inserted before the failure stay in staging.
     */
    public Boolean DownCategories(String siteid,String EbayTOKEN) {
        String sql = null;
        String CategoryID = null;
        String CategoryLevel = null;
        String CategoryParentID = null;
        String CategoryName = null;
        String LeafCategory = null;
        String logs="";
        int num=0;
        int excint = 0;

        try{
            MyHttpRequest request=null;
            request=EbayProductAbout.GetEbayCategories(siteid, EbayTOKEN);
            if (request==null) {
                logs= "同步ebay"+siteid+"站点类目失败";
                Log.errLog(logs);
                Log.printLog(logs);
                return false;
            }
            if (request.getSuccessFlag()) {
                String response=request.getResponse();
                // This text check runs before XML parsing, so a response with no Ack at all, such
                // as an error page, is rejected and logged in full.
                if (response.indexOf("Ack")==-1) {
                    logs= "同步ebay"+siteid+"站点类目失败,"+response;
                    Log.errLog(logs);
                    Log.printLog(logs);
                    return false;
                }
                Document document = DocumentHelper.parseText(response);
                Element root=document.getRootElement();
                // If the root has no Ack or CategoryArray child, dom4j returns null and the
                // resulting exception is caught below as a plain failure.
                String Ack=root.element("Ack").getStringValue();
                if (Ack.equals("Success")) {
                    Element CategoryArray = root.element("CategoryArray");
                    Iterator<Element> iterator = CategoryArray.elementIterator();
                    logs= "同步ebay"+siteid+"站点类目共"+ CategoryArray.elements().size()+"条";
                    Log.printLog(logs);
                    while (iterator.hasNext()) {
                        num++;
                        Element e = iterator.next();
                        CategoryID=e.elementText("CategoryID");
                        CategoryLevel=e.elementText("CategoryLevel");
                        CategoryName=e.elementText("CategoryName");
                        logs= "同步ebay"+siteid+"站点类目第"+num+"条,"+CategoryName+",共"+ CategoryArray.elements().size()+"条";
                        Log.printLog(logs);
                        CategoryParentID=e.elementText("CategoryParentID");
                        // Only a LeafCategory of true, in any letter case, is stored as 1; any
                        // other text is stored as 0.
                        LeafCategory = Tools.toString(e.elementText("LeafCategory"));
                        if (LeafCategory.equalsIgnoreCase("true")) {
                            LeafCategory = "1";
                        } else {
                            LeafCategory = "0";
                        }
                        // Every value passes through Tools.SetDBValue before quoting; the N prefix
                        // makes CategoryName a Unicode literal, so non-Latin names are kept.
                        sql = "insert into B_EbayCategoriesupdate(CategoryID,CategoryLevel,CategoryParentID,CategoryName,LeafCategory,SiteID) "+
                                " select '"+Tools.SetDBValue(CategoryID)+"'"
                                +",'"+Tools.SetDBValue(CategoryLevel)+"'"
                                +",'"+Tools.SetDBValue(CategoryParentID)+"'"
                                +",N'"+Tools.SetDBValue(CategoryName)+"'"
                                +",'"+Tools.SetDBValue(LeafCategory)+"'"
                                +",'"+Tools.SetDBValue(siteid)+"'";
                        excint= ConnDB.DBExcuteSQL(sql);
                        // Stops at the first insert that affects no rows. The caller removes the
                        // site's rows already inserted in this attempt before it tries again.
                        if (excint<=0) {
                            return false;
                        }
                    }
                    return true;
                } else {
                    logs= "同步ebay"+siteid+"站点类目失败,"+response;
                    Log.errLog(logs);
                    Log.printLog(logs);
                    return false;
                }
            } else {
                logs= "同步ebay"+siteid+"站点类目失败,"+request.getErrorStr();
                Log.errLog(logs);
                Log.printLog(logs);
                return false;
            }
        } catch (Exception e){
            e.printStackTrace();
            logs= "同步ebay"+siteid+"站点类目失败,"+ e.getMessage();
            Log.errLog(logs);
            Log.printLog(logs);
            return false;
        }
    }

    /**
     * Returns the batch's single row: result 0 after commit, or result 1 with msg after rollback.
     * Returns null if the call itself throws, which the caller treats as a failed transfer.
     */
    public static HashMap<String, Object> UpdateNewCategoryToOld() {
        HashMap<String, Object> map = null;
        String Sql = "";
        // In one transaction the batch stamps SynCateThreadTime with the current time, empties
        // B_EbayCategories and copies in every staged row. Any error rolls back all three steps,
        // leaving the live table and the timestamp as they were.
        Sql=" begin try "
                + " BEGIN TRAN crSave "
                + " update at_sysconfig set value=GETDATE() where id='SynCateThreadTime' "
                + " truncate table B_EbayCategories "
                + " insert into B_EbayCategories(CategoryID,CategoryLevel,CategoryParentID,CategoryName,LeafCategory,SiteID) "
                + " select CategoryID,CategoryLevel,CategoryParentID,CategoryName,LeafCategory,SiteID from B_EbayCategoriesUpdate "
                + " Select 0 as 'result' "
                + " Commit tran crSave "
                + " end try "
                + " Begin catch "
                + " If (@@TRANCOUNT<>0) "
                + " Begin "
                + " rollback tran crSave "
                + " Select 1 as 'result',ERROR_MESSAGE() as 'msg' "
                + " End "
                + " Else  "
                + " Commit tran crSave  "
                + " End catch "
                + " ";
        try {
            map = ConnDB.getRSValue(Sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }
}
