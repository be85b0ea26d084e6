/*
 * Holds the database lookups and eBay request builders for a listing-sync job, all as static
 * methods with no instance state. The SQL readers go through ConnDB.DBSelect to pick users,
 * tokens, keyword rows and my-item/other-item links by state, and turn the rows into EbayUser,
 * EbayKeyWord and EbayItemIDSet objects or plain ID lists. The request builders assemble Trading
 * API XML, Finding API XML or a Sell Marketing query URL and send it through
 * MyHttpRequest.httpRequest; the EbayUserID and token they take are the kinds of values the user
 * readers return. The readers log or swallow exceptions and return null, false or a possibly empty
 * list, while the builders declare throws Exception and leave failures to the caller.
 * GetErrorStrByebayXML turns a Trading API error response into readable text.
 */
package com.prirelor.Dao;

import com.prirelor.db.ConnDB;
import com.prirelor.entity.EbayItemIDSet;
import com.prirelor.entity.EbayKeyWord;
import com.prirelor.entity.EbayUser;
import com.prirelor.tool.Log;
import com.prirelor.tool.MyHttpRequest;
import com.prirelor.tool.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * All members are static, so the two public strings below are the only state shared between calls
 * and threads.
 */
public class EbayProductAbout {

    /**
     * Sent as the X-EBAY-API-SITEID header by GetItem and both GetSellerList builders;
     * GetEbayCategories takes its site from its aSiteID argument instead. The field is public and
     * not final, so an assignment anywhere changes the site of every later request from those
     * builders.
     */
    public static String SITEID = "0";
    /**
     * Sent as the X-EBAY-API-COMPATIBILITY-LEVEL header and as the Version in the GetItem and
     * GetSellerList bodies.
     */
    public static String VERSION = "827";

    /**
     * Runs the stored procedure ATP_SaveMyOtherGoods with objs as its parameters and hands back
     * only the first result row. When the call returns no rows, or throws, the stack trace is
     * printed and null comes back, so a caller must check for null before reading the map.
     */
    public static HashMap<String, Object> SaveMyOtherItem(Object[] objs) {
        HashMap<String, Object> map = null;
        try {
            ArrayList<HashMap<String, Object>> list = ConnDB
                    .DBSelect("ATP_SaveMyOtherGoods", objs, false);
            if (list != null && list.size() > 0) {
                map = list.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Answers true when at least one B_ItemKeyWordSync row matches both ItemID and uid. A query
     * that throws leaves list null, so a database error gives the same false as a missing row.
     */
    public static Boolean IsExistsItemKeyWord(String uid, String ItemID) {
        ArrayList<HashMap<String, Object>> list = null;
        String SqlStr = "select NID from B_ItemKeyWordSync  where ItemID='" + Tools.SetDBValue(ItemID)
                + "' and uid='" + Tools.SetDBValue(uid) + "'";
        try {
            list = ConnDB.DBSelect(SqlStr, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (list != null && list.size() != 0) {
            return true;
        }
        return false;
    }

    /**
     * atype picks which expiry column of at_user is compared with the database clock: 1 uses
     * myitemtime, 2 otheritemtime, 3 keywordtime. For example, atype 2 returns true only while
     * that user's otheritemtime is now or later. Any other atype leaves SqlStr empty, and the
     * result is then true only if DBSelect returns rows for that text; an exception gives false.
     */
    public static Boolean IsNotExpire(String uid, int atype) {
        ArrayList<HashMap<String, Object>> list = null;
        String SqlStr = "";
        if (atype == 1) {
            SqlStr = "select * from at_user where uid='" + Tools.SetDBValue(uid)
                    + "' and myitemtime>=GETDATE()";
        } else if (atype == 2) {
            SqlStr = "select * from at_user where uid='" + Tools.SetDBValue(uid)
                    + "' and otheritemtime>=GETDATE()";
        } else if (atype == 3) {
            SqlStr = "select * from at_user where uid='" + Tools.SetDBValue(uid)
                    + "' and keywordtime>=GETDATE()";
        }
        try {
            list = ConnDB.DBSelect(SqlStr, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (list != null && list.size() != 0) {
            return true;
        }
        return false;
    }

    /**
     * With IsMy true, only B_ItemMy is checked, by uid and MyItemID, and OtherItemID is ignored.
     * With IsMy false, B_ItemOther is checked by OtherItemID and MyItemID, and uid plays no part.
     * A null IsMy throws NullPointerException on unboxing, and so does a null OtherItemID when
     * IsMy is false.
     */
    public static Boolean IsExistsItem(String uid, String MyItemID,
                                       String OtherItemID, Boolean IsMy) {
        ArrayList<HashMap<String, Object>> list = null;
        if (IsMy) {
            String SqlStr = "select NID from B_ItemMy where uid='" + Tools.SetDBValue(uid)
                    + "' and ItemID='" + Tools.SetDBValue(MyItemID) + "'";
            try {
                list = ConnDB.DBSelect(SqlStr, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // An empty OtherItemID skips the query, so list stays null and the method returns
            // false.
            if (!OtherItemID.equals("")) {
                String SqlStr = "select NID from B_ItemOther where ItemID='" + Tools.SetDBValue(OtherItemID)
                        + "' and MyItemID='" + Tools.SetDBValue(MyItemID) + "'";
                try {
                    list = ConnDB.DBSelect(SqlStr, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (list != null && list.size() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Lists the uids that have at least one B_ItemEbayKeyWord row in state 0 or 2, the same states
     * that GetkeywordByuid reads per user. Any exception, including a null list failing at
     * list.size(), is logged with the SQL text, and the list gathered so far is returned, which is
     * empty when the query itself failed.
     */
    public static ArrayList<String> Getwaitsynkeyworduid() {
        ArrayList<String> users = new ArrayList<String>();
        String SqlStr = "select uid from at_user at  where exists(select top 1 nid from B_ItemEbayKeyWord b  where b.uid=at.uid and b.state in (0,2)) ";
        ArrayList<HashMap<String, Object>> list = null;
        try {
            list = ConnDB.DBSelect(SqlStr, true);
            String uid = "";
            for (int i = 0; i < list.size(); i++) {
                uid = (String) list.get(i).get("uid");
                users.add(uid);
            }
            return users;
        } catch (Exception e) {
            Log.errLog("[Getwaitsynkeyworduid[" + SqlStr + "] 出错:"
                    + Tools.toString(e.getMessage()));
            Log.printLog("[Getwaitsynkeyworduid]执行数据库出错: "
                    + Tools.toString(e.getMessage()));
        }
        return users;
    }

    /**
     * State-1 counterpart of Getwaitsynkeyworduid, selecting the users whose rows
     * GetAlreadykeywordByuid reads. Errors are logged and give back the list gathered so far.
     */
    public static ArrayList<String> GetAlreadysynkeyworduid() {
        ArrayList<String> users = new ArrayList<String>();
        String SqlStr = "select uid from at_user at  where exists(select top 1 nid from B_ItemEbayKeyWord b  where b.uid=at.uid and b.state=1) ";
        ArrayList<HashMap<String, Object>> list = null;
        try {
            list = ConnDB.DBSelect(SqlStr, true);
            String uid = "";
            for (int i = 0; i < list.size(); i++) {
                uid = (String) list.get(i).get("uid");
                users.add(uid);
            }
            return users;
        } catch (Exception e) {
            Log.errLog("[GetAlreadysynkeyworduid[" + SqlStr + "] 出错:"
                    + Tools.toString(e.getMessage()));
            Log.printLog("[GetAlreadysynkeyworduid]执行数据库出错: "
                    + Tools.toString(e.getMessage()));
        }
        return users;
    }

    /**
     * Lists the uids with at least one B_ItemEabyMyWithOther row in state 0, the state that
     * GetAllItemIDSetByuid groups for each such user. Errors are logged and give back the list
     * gathered so far.
     */
    public static ArrayList<String> GetAllNotactiveuid() {
        ArrayList<String> users = new ArrayList<String>();
        String SqlStr = "select uid from at_user at  where exists(select top 1 nid from B_ItemEabyMyWithOther b  where b.uid=at.uid and b.state=0) ";
        ArrayList<HashMap<String, Object>> list = null;
        try {
            list = ConnDB.DBSelect(SqlStr, true);
            String uid = "";
            for (int i = 0; i < list.size(); i++) {
                uid = (String) list.get(i).get("uid");
                users.add(uid);
            }
            return users;
        } catch (Exception e) {
            Log.errLog("[GetAllNotactiveuid[" + SqlStr + "] 出错:"
                    + Tools.toString(e.getMessage()));
            Log.printLog("[GetAllNotactiveuid]执行数据库出错: "
                    + Tools.toString(e.getMessage()));
        }
        return users;
    }

    /**
     * Each EbayUser built here carries only uid, ebayid and Marketrefresh_token; its token and
     * Markettoken fields are left unset. Rows also need a refresh expiry that has not passed and a
     * non-empty refresh token.
     */
    public static ArrayList<EbayUser> Getrefreshuser() {
        ArrayList<EbayUser> users = new ArrayList<EbayUser>();
        // The last sync must lie more than 90 minutes back. A NULL LastSyncTime makes the
        // comparison unknown, so that row is never selected.
        String SqlStr = "select * from at_usershop  where refreshexpirationtime>=GETDATE()  and Marketrefresh_token<>''  and DATEDIFF(MINUTE,LastSyncTime,GETDATE())>90 ";
        ArrayList<HashMap<String, Object>> list = null;
        try {
            list = ConnDB.DBSelect(SqlStr, true);
            for (int i = 0; i < list.size(); i++) {
                String uid = (String) list.get(i).get("uid");
                String ebayid = (String) list.get(i).get("ebayid");
                String Marketrefresh_token = (String) list.get(i).get("Marketrefresh_token");
                // The three values are read by String cast, so a non-string column type would
                // raise ClassCastException, which the catch below logs.
                EbayUser user = new EbayUser();
                user.setUserid(uid);
                user.setEbayUserID(ebayid);
                user.setMarketrefresh_token(Marketrefresh_token);
                users.add(user);
            }
            return users;
        } catch (Exception e) {
            Log.errLog("[Getrefreshuser[" + SqlStr + "] 出错:"
                    + Tools.toString(e.getMessage()));
            Log.printLog("[Getrefreshuser]执行数据库出错: "
                    + Tools.toString(e.getMessage()));
        }
        return users;
    }

    /**
     * Lists the uids with at least one B_ItemEabyMyWithOther row in state 1, the state that
     * GetAllActiveItemIDByuid groups. Errors are logged and give back the list gathered so far.
     */
    public static ArrayList<String> GetAllactiveuid() {
        ArrayList<String> users = new ArrayList<String>();
        String SqlStr = "select uid from at_user at  where exists(select top 1 nid from B_ItemEabyMyWithOther b  where b.uid=at.uid and b.state=1) ";
        ArrayList<HashMap<String, Object>> list = null;
        try {
            list = ConnDB.DBSelect(SqlStr, true);
            String uid = "";
            for (int i = 0; i < list.size(); i++) {
                uid = (String) list.get(i).get("uid");
                users.add(uid);
            }
            return users;
        } catch (Exception e) {
            Log.errLog("[GetAllactiveuid[" + SqlStr + "] 出错:"
                    + Tools.toString(e.getMessage()));
            Log.printLog("[GetAllactiveuid]执行数据库出错: "
                    + Tools.toString(e.getMessage()));
        }
        return users;
    }

    /**
     * Returns every eBaySiteID in B_EabySiteGlobalID, in the order the query yields, with no
     * filter. Values go through Tools.toString instead of a String cast, so a numeric column does
     * not fail the cast.
     */
    public static ArrayList<String> GetAllEbaySite() {
        ArrayList<String> users = new ArrayList<String>();
        String SqlStr = "select eBaySiteID from B_EabySiteGlobalID ";
        ArrayList<HashMap<String, Object>> list = null;
        try {
            list = ConnDB.DBSelect(SqlStr, true);
            String eBaySiteID = "";
            for (int i = 0; i < list.size(); i++) {
                eBaySiteID = Tools.toString(list.get(i).get("eBaySiteID"));
                users.add(eBaySiteID);
            }
            return users;
        } catch (Exception e) {
            Log.errLog("[GetAllEbaySite[" + SqlStr + "] 出错:"
                    + Tools.toString(e.getMessage()));
            Log.printLog("[GetAllEbaySite]执行数据库出错: "
                    + Tools.toString(e.getMessage()));
        }
        return users;
    }

    /**
     * The join keeps only followed sellers whose owning at_user still has an unexpired
     * otheritemtime and whose S_PalSyncOtherInfo row has IsStop=0. DISTINCT makes one EbayUser per
     * eBayUserID even when several uids follow the same seller; only EbayUserID is set on each.
     */
    public static ArrayList<EbayUser> GetAllOtherEbayUser() {
        ArrayList<EbayUser> users = new ArrayList<EbayUser>();
        String SqlStr = "select distinct eBayUserID  from S_PalSyncOtherInfo m  inner join at_user at on at.uid=m.uid  where at.otheritemtime>=GETDATE()  and m.IsStop=0 ";
        ArrayList<HashMap<String, Object>> list = null;
        try {
            list = ConnDB.DBSelect(SqlStr, true);
            String eBayUserID = "";
            for (int i = 0; i < list.size(); i++) {
                eBayUserID = (String) list.get(i).get("eBayUserID");
                EbayUser user = new EbayUser();
                user.setEbayUserID(eBayUserID);
                users.add(user);
            }
            return users;
        } catch (Exception e) {
            Log.errLog("[GetAllOtherEbayUser[" + SqlStr + "] 出错:"
                    + Tools.toString(e.getMessage()));
            Log.printLog("[GetAllOtherEbayUser]执行数据库出错: "
                    + Tools.toString(e.getMessage()));
        }
        return users;
    }

    public static ArrayList<EbayItemIDSet> GetAllItemIDSetByuid(String uid) {
        ArrayList<EbayItemIDSet> itemset = new ArrayList<EbayItemIDSet>();
        // FOR XML PATH('') joins OtherItemID+',' for every row into one string, for example
        // "111,222,". The inner select keeps to the rows of the same MyItemID, uid and state.
        String SqlStr = "select MyItemID,OtherItemIDs=(select OtherItemID+','  from B_ItemEabyMyWithOther dt where dt.MyItemID=m.MyItemID and dt.uid=m.uid and dt.state=m.state FOR XML PATH(''))  from B_ItemEabyMyWithOther m where uid='"
                + Tools.SetDBValue(uid) + "' and state=0 group by MyItemID,uid,state";
        ArrayList<HashMap<String, Object>> list = null;
        try {
            list = ConnDB.DBSelect(SqlStr, true);
        } catch (Exception e) {
            Log.errLog("[GetAllItemIDSetByuid[" + SqlStr + "] 出错:"
                    + Tools.toString(e.getMessage()));
            Log.printLog("[GetAllItemIDSetByuid]执行数据库出错: "
                    + Tools.toString(e.getMessage()));
            return itemset;
        }
        String MyItemID = "";
        String OtherItemIDs = "";
        // This loop runs after the try block, so an exception thrown while reading a row is not
        // caught here.
        for (int i = 0; i < list.size(); i++) {
            MyItemID = (String) list.get(i).get("MyItemID");
            OtherItemIDs = (String) list.get(i).get("OtherItemIDs");
            // drop the trailing comma left by the concatenated item IDs
            OtherItemIDs = OtherItemIDs.substring(0, OtherItemIDs.length() - 1);
            EbayItemIDSet set = new EbayItemIDSet();
            set.setMyItemID(MyItemID);
            // Arrays.asList returns a fixed-size view, so it is copied into an ArrayList to give
            // callers a list they can add to or remove from.
            ArrayList<String> otherlist = new ArrayList<String>(Arrays.asList(OtherItemIDs.split(",")));
            set.setOtherItemIDs(otherlist);
            itemset.add(set);
        }
        return itemset;
    }

    /**
     * Reads the user's keyword rows in state 0 or 2, the same states that Getwaitsynkeyworduid
     * looks for. A query error is logged and an empty list is returned.
     */
    public static ArrayList<EbayKeyWord> GetkeywordByuid(String uid) {
        ArrayList<EbayKeyWord> keyword = new ArrayList<EbayKeyWord>();
        String SqlStr = "select NID,state,uid,KeyWord,GlobalID,CategoryID  from [B_ItemEbayKeyWord]  where uid='"
                + Tools.SetDBValue(uid) + "' and state in (0,2)";
        ArrayList<HashMap<String, Object>> list = null;
        try {
            list = ConnDB.DBSelect(SqlStr, true);
        } catch (Exception e) {
            Log.errLog("[GetkeywordByuid[" + SqlStr + "] 出错:"
                    + Tools.toString(e.getMessage()));
            Log.printLog("[GetkeywordByuid]执行数据库出错: "
                    + Tools.toString(e.getMessage()));
            return keyword;
        }

        String KeyWord = "";
        String GlobalID = "";
        String CategoryID = "";
        int state = 0;
        int NID = 0;
        for (int i = 0; i < list.size(); i++) {
            KeyWord = (String) list.get(i).get("KeyWord");
            GlobalID = (String) list.get(i).get("GlobalID");
            CategoryID = (String) list.get(i).get("CategoryID");
            // The (int) casts unbox an Integer, so state and NID must come back as Integer
            // objects; a null value throws NullPointerException and another type throws
            // ClassCastException, neither caught because the loop is outside the try.
            state = (int) list.get(i).get("state");
            NID = (int) list.get(i).get("NID");
            EbayKeyWord set = new EbayKeyWord();
            set.setGlobalID(GlobalID);
            set.setKeyWord(KeyWord);
            // uid is taken from the argument and not from the row, which the WHERE clause already
            // restricts to that uid.
            set.setUid(uid);
            set.setState(state);
            set.setNID(NID);
            set.setCategoryID(CategoryID);
            keyword.add(set);
        }
        return keyword;
    }

    /**
     * Same mapping as GetkeywordByuid but for state-1 rows, the users listed by
     * GetAlreadysynkeyworduid. A query error is logged and an empty list is returned.
     */
    public static ArrayList<EbayKeyWord> GetAlreadykeywordByuid(String uid) {
        ArrayList<EbayKeyWord> keyword = new ArrayList<EbayKeyWord>();
        String SqlStr = "select NID,state,uid,KeyWord,GlobalID,CategoryID  from [B_ItemEbayKeyWord]  where uid='"
                + Tools.SetDBValue(uid) + "' and state=1";
        ArrayList<HashMap<String, Object>> list = null;
        try {
            list = ConnDB.DBSelect(SqlStr, true);
        } catch (Exception e) {
            Log.errLog("[GetAlreadykeywordByuid[" + SqlStr + "] 出错:"
                    + Tools.toString(e.getMessage()));
            Log.printLog("[GetAlreadykeywordByuid]执行数据库出错: "
                    + Tools.toString(e.getMessage()));
            return keyword;
        }

        String KeyWord = "";
        String GlobalID = "";
        String CategoryID = "";
        int state = 0;
        int NID = 0;
        for (int i = 0; i < list.size(); i++) {
            KeyWord = (String) list.get(i).get("KeyWord");
            GlobalID = (String) list.get(i).get("GlobalID");
            CategoryID = (String) list.get(i).get("CategoryID");
            // Same unboxing rule as in GetkeywordByuid: state and NID must be non-null Integer
            // values.
            state = (int) list.get(i).get("state");
            NID = (int) list.get(i).get("NID");
            EbayKeyWord set = new EbayKeyWord();
            set.setGlobalID(GlobalID);
            set.setKeyWord(KeyWord);
            set.setUid(uid);
            set.setState(state);
            set.setNID(NID);
            set.setCategoryID(CategoryID);
            keyword.add(set);
        }
        return keyword;
    }

    /**
     * Same as GetAllItemIDSetByuid, but it groups rows in state 1. The inner concatenation is
     * filtered in the same way, by MyItemID, uid and state.
     */
    public static ArrayList<EbayItemIDSet> GetAllActiveItemIDByuid(String uid) {
        ArrayList<EbayItemIDSet> itemset = new ArrayList<EbayItemIDSet>();
        String SqlStr = "select MyItemID,OtherItemIDs=(select OtherItemID+','  from B_ItemEabyMyWithOther dt where dt.MyItemID=m.MyItemID and dt.uid=m.uid and dt.state=m.state FOR XML PATH(''))  from B_ItemEabyMyWithOther m where uid='"
                + Tools.SetDBValue(uid) + "' and state=1 group by MyItemID,uid,state";
        ArrayList<HashMap<String, Object>> list = null;
        try {
            list = ConnDB.DBSelect(SqlStr, true);
        } catch (Exception e) {
            Log.errLog("[GetAllActiveItemIDByuid[" + SqlStr + "] 出错:"
                    + Tools.toString(e.getMessage()));
            Log.printLog("[GetAllActiveItemIDByuid]执行数据库出错: "
                    + Tools.toString(e.getMessage()));
            return itemset;
        }
        String MyItemID = "";
        String OtherItemIDs = "";
        for (int i = 0; i < list.size(); i++) {
            MyItemID = (String) list.get(i).get("MyItemID");
            OtherItemIDs = (String) list.get(i).get("OtherItemIDs");
            // drop the trailing comma left by the concatenated item IDs
            OtherItemIDs = OtherItemIDs.substring(0, OtherItemIDs.length() - 1);
            EbayItemIDSet set = new EbayItemIDSet();
            set.setMyItemID(MyItemID);
            ArrayList<String> otherlist = new ArrayList<String>(Arrays.asList(OtherItemIDs.split(",")));
            set.setOtherItemIDs(otherlist);
            itemset.add(set);
        }
        return itemset;
    }

    /**
     * Reads the at_usershop row whose ebayid is 'allroot' and uses only the first row. It returns
     * null when there is no row or on any error, and the error is logged.
     */
    public static EbayUser getallrootUser() {
        EbayUser user = null;
        try {
            String SqlStr = "select ebayid,token,uid from at_usershop where ebayid='allroot'";
            ArrayList<HashMap<String, Object>> list = ConnDB.DBSelect(SqlStr,
                    false);
            if (list != null && list.size() > 0) {
                user = new EbayUser();
                user.setEbayTOKEN(Tools.toString(list.get(0).get("token")));
                user.setEbayUserID(Tools.toString(list.get(0).get("ebayid")));
                user.setUserid(Tools.toString(list.get(0).get("uid")));
            }
            return user;
        } catch (Exception e) {
            Log.errLog("[getallrootUser] 出错:"
                    + Tools.toString(e.getMessage()));
            Log.printLog("[getallrootUser]执行数据库出错: "
                    + Tools.toString(e.getMessage()));
        }
        return user;
    }

    /**
     * Returns the token, ebayid and uid of the first at_usershop row for uid, or null when there
     * is no row or the query throws. With several shops for one uid the query has no ORDER BY, so
     * which row comes first is up to the database.
     */
    public static EbayUser gettokenbyUserid(String uid) {
        EbayUser user = null;
        try {
            String SqlStr = "select ebayid,token,uid from at_usershop where uid='"
                    + Tools.SetDBValue(uid) + "'";
            ArrayList<HashMap<String, Object>> list = ConnDB.DBSelect(SqlStr,
                    false);
            if (list != null && list.size() > 0) {
                user = new EbayUser();
                user.setEbayTOKEN(Tools.toString(list.get(0).get("token")));
                user.setEbayUserID(Tools.toString(list.get(0).get("ebayid")));
                user.setUserid(Tools.toString(list.get(0).get("uid")));
            }
            return user;
        } catch (Exception e) {
            Log.errLog("[gettokenbyUserid[" + uid + "]] 出错:"
                    + Tools.toString(e.getMessage()));
            Log.printLog("[gettokenbyUserid]执行数据库出错: "
                    + Tools.toString(e.getMessage()));
        }
        return user;
    }

    /**
     * Builds a Trading API GetItem request for one item and posts it. DetailLevel ReturnAll is
     * narrowed by the OutputSelector elements to title, price, site, shipping, variations,
     * pictures and the other listed fields. ItemID and EbayTOKEN are placed into the XML as given,
     * so they must not contain XML markup characters.
     */
    public static MyHttpRequest GetEbayOtherItem(String ItemID, String EbayTOKEN)
            throws Exception {
        StringBuffer buff = new StringBuffer();
        buff.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        buff.append("<GetItemRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
        buff.append("<Version>" + VERSION + "</Version>");
        buff.append("<ItemID>" + ItemID + "</ItemID>");
        buff.append("<DetailLevel>ReturnAll</DetailLevel>");
        buff.append("<OutputSelector>Item.TimeLeft</OutputSelector>");
        buff.append("<OutputSelector>Item.ItemID</OutputSelector>");
        buff.append("<OutputSelector>Item.ListingDetails.StartTime</OutputSelector>");
        buff.append("<OutputSelector>Item.Site</OutputSelector>");
        buff.append("<OutputSelector>Item.SKU</OutputSelector>");
        buff.append("<OutputSelector>Item.Location</OutputSelector>");
        buff.append("<OutputSelector>Item.Country</OutputSelector>");
        buff.append("<OutputSelector>Item.ListingType</OutputSelector>");
        buff.append("<OutputSelector>Item.Title</OutputSelector>");
        buff.append("<OutputSelector>Item.HitCount</OutputSelector>");
        buff.append("<OutputSelector>Item.Currency</OutputSelector>");
        buff.append("<OutputSelector>Item.StartPrice</OutputSelector>");
        buff.append("<OutputSelector>Item.PrimaryCategory</OutputSelector>");
        buff.append("<OutputSelector>Item.PictureDetails</OutputSelector>");
        buff.append("<OutputSelector>Item.SellingStatus.QuantitySold</OutputSelector>");
        buff.append("<OutputSelector>Item.Seller.UserID</OutputSelector>");
        buff.append("<OutputSelector>Item.ShippingDetails.ShippingServiceOptions</OutputSelector>");
        buff.append("<OutputSelector>Item.ShippingDetails.InternationalShippingServiceOption</OutputSelector>");
        buff.append("<OutputSelector>Item.Variations.Variation</OutputSelector>");
        buff.append("<OutputSelector>Item.Variations.Pictures</OutputSelector>");
        buff.append("<RequesterCredentials>");
        buff.append("<eBayAuthToken>" + EbayTOKEN + "</eBayAuthToken>");
        buff.append("</RequesterCredentials>");
        buff.append("</GetItemRequest>");
        HashMap<String, String> map = new HashMap<String, String>();
        // All Trading API calls post to the same api.dll endpoint, so X-EBAY-API-CALL-NAME is what
        // selects the operation. The developer, application and certificate names come from
        // EBayApi's getters.
        map.put("X-EBAY-API-COMPATIBILITY-LEVEL", VERSION);
        map.put("X-EBAY-API-DEV-NAME", EBayApi.getDevID());
        map.put("X-EBAY-API-APP-NAME", EBayApi.getAppID());
        map.put("X-EBAY-API-CERT-NAME", EBayApi.getCertID());
        map.put("X-EBAY-API-SITEID", SITEID);
        map.put("X-EBAY-API-CALL-NAME", "GetItem");
        String requestUrl = "https://api.ebay.com/ws/api.dll";
        MyHttpRequest req = MyHttpRequest.httpRequest(requestUrl, map, "POST",
                buff.toString(), "UTF-8");
        return req;
    }

    /**
     * Requests one page of a seller's listings through GetSellerList, 200 per page, with
     * variations and only the listed item fields. PageNumber is inserted as text and is expected
     * to fall within the page count that GetEbayItemTotalNumber reports for the same seller.
     */
    public static MyHttpRequest GetEbaySellerList(String PageNumber, String EbayUserID,
                                                  String EbayTOKEN) throws Exception {
        // The pattern writes the time as the literal 00:00:00Z, so only the calendar date from the
        // local time zone is used and no conversion to UTC takes place.
        SimpleDateFormat dateTimeFormate = new SimpleDateFormat(
                "yyyy-MM-dd'T'00:00:00'Z'");
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DATE, -1);
        String EndTimeFrom = dateTimeFormate.format(c.getTime());
        // The calendar already stands at yesterday, so adding 32 lands on today plus 31. On day D
        // the window runs from D-1 to D+31, both at midnight.
        c.add(Calendar.DATE, 32);
        String EndTimeTo = dateTimeFormate.format(c.getTime());
        StringBuffer buff = new StringBuffer();
        buff.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        buff.append("<GetSellerListRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
        buff.append("<WarningLevel>High</WarningLevel>");
        buff.append("<Version>" + VERSION + "</Version>");
        buff.append("<DetailLevel>ReturnAll</DetailLevel>");
        buff.append("<IncludeVariations>True</IncludeVariations>");
        buff.append("<OutputSelector>ItemArray.Item.ItemID</OutputSelector>");
        buff.append("<OutputSelector>ItemArray.Item.TimeLeft</OutputSelector>");
        buff.append("<OutputSelector>ItemArray.Item.ListingDetails.StartTime</OutputSelector>");
        buff.append("<OutputSelector>ItemArray.Item.Site</OutputSelector>");
        buff.append("<OutputSelector>ItemArray.Item.SKU</OutputSelector>");
        buff.append("<OutputSelector>ItemArray.Item.Title</OutputSelector>");
        buff.append("<OutputSelector>ItemArray.Item.Location</OutputSelector>");
        buff.append("<OutputSelector>ItemArray.Item.Country</OutputSelector>");
        buff.append("<OutputSelector>ItemArray.Item.HitCount</OutputSelector>");
        buff.append("<OutputSelector>ItemArray.Item.Currency</OutputSelector>");
        buff.append("<OutputSelector>ItemArray.Item.StartPrice</OutputSelector>");
        buff.append("<OutputSelector>ItemArray.Item.SellingStatus.QuantitySold</OutputSelector>");
        buff.append("<OutputSelector>ItemArray.Item.Variations.Variation.StartPrice</OutputSelector>");
        // The pagination totals are requested along with the items, so a caller can read how many
        // pages exist from any page.
        buff.append("<OutputSelector>PaginationResult.TotalNumberOfEntries</OutputSelector>");
        buff.append("<OutputSelector>PaginationResult.TotalNumberOfPages</OutputSelector>");
        buff.append("<EndTimeFrom>" + EndTimeFrom + "</EndTimeFrom>");
        buff.append("<EndTimeTo>" + EndTimeTo + "</EndTimeTo>");
        buff.append("<Sort>1</Sort>");
        buff.append("<Pagination>");
        buff.append("<EntriesPerPage>200</EntriesPerPage>");
        buff.append("<PageNumber>" + PageNumber + "</PageNumber>");
        buff.append("</Pagination>");
        buff.append("<UserID>" + EbayUserID + "</UserID>");
        buff.append("<RequesterCredentials>");
        buff.append("<eBayAuthToken>" + EbayTOKEN + "</eBayAuthToken>");
        buff.append("</RequesterCredentials>");
        buff.append("</GetSellerListRequest>");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("X-EBAY-API-COMPATIBILITY-LEVEL", VERSION);
        map.put("X-EBAY-API-DEV-NAME", EBayApi.getDevID());
        map.put("X-EBAY-API-APP-NAME", EBayApi.getAppID());
        map.put("X-EBAY-API-CERT-NAME", EBayApi.getCertID());
        map.put("X-EBAY-API-SITEID", SITEID);
        map.put("X-EBAY-API-CALL-NAME", "GetSellerList");
        String requestUrl = "https://api.ebay.com/ws/api.dll";
        MyHttpRequest req = MyHttpRequest.httpRequest(requestUrl, map, "POST",
                buff.toString(), "UTF-8");
        return req;
    }

    /**
     * Asks GetSellerList only for the pagination totals of a seller, with GranularityLevel Coarse
     * and no item selectors. It uses the same 32-day EndTime window and the same 200 entries per
     * page as GetEbaySellerList, so the page count it returns matches the pages that method can
     * fetch; the two must be changed together.
     */
    public static MyHttpRequest GetEbayItemTotalNumber(String EbayUserID,
                                                       String EbayTOKEN) throws Exception {
        SimpleDateFormat dateTimeFormate = new SimpleDateFormat(
                "yyyy-MM-dd'T'00:00:00'Z'");
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DATE, -1);
        String EndTimeFrom = dateTimeFormate.format(c.getTime());
        c.add(Calendar.DATE, 32);
        String EndTimeTo = dateTimeFormate.format(c.getTime());
        StringBuffer buff = new StringBuffer();
        buff.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        buff.append("<GetSellerListRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
        buff.append("<WarningLevel>High</WarningLevel>");
        buff.append("<Version>" + VERSION + "</Version>");
        buff.append("<GranularityLevel>Coarse</GranularityLevel>");
        buff.append("<OutputSelector>PaginationResult.TotalNumberOfEntries</OutputSelector>");
        buff.append("<OutputSelector>PaginationResult.TotalNumberOfPages</OutputSelector>");
        buff.append("<EndTimeFrom>" + EndTimeFrom + "</EndTimeFrom>");
        buff.append("<EndTimeTo>" + EndTimeTo + "</EndTimeTo>");
        // No PageNumber is sent, so the totals come from the default first page.
        buff.append("<Pagination>");
        buff.append("<EntriesPerPage>200</EntriesPerPage>");
        buff.append("</Pagination>");
        buff.append("<UserID>" + EbayUserID + "</UserID>");
        buff.append("<RequesterCredentials>");
        buff.append("<eBayAuthToken>" + EbayTOKEN + "</eBayAuthToken>");
        buff.append("</RequesterCredentials>");
        buff.append("</GetSellerListRequest>");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("X-EBAY-API-COMPATIBILITY-LEVEL", VERSION);
        map.put("X-EBAY-API-DEV-NAME", EBayApi.getDevID());
        map.put("X-EBAY-API-APP-NAME", EBayApi.getAppID());
        map.put("X-EBAY-API-CERT-NAME", EBayApi.getCertID());
        map.put("X-EBAY-API-SITEID", SITEID);
        map.put("X-EBAY-API-CALL-NAME", "GetSellerList");
        String requestUrl = "https://api.ebay.com/ws/api.dll";
        MyHttpRequest req = MyHttpRequest.httpRequest(requestUrl, map, "POST",
                buff.toString(), "UTF-8");
        return req;
    }

    /**
     * Finding API keyword recommendation, always for EBAY-US. Like the two find methods, it passes
     * the keywords through Tools.XMLEscape. The request body is also printed to standard output.
     */
    public static MyHttpRequest getSearchKeywordsRecommendation(String keywords)
            throws Exception {
        StringBuffer buff = new StringBuffer();
        buff.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        buff.append("<getSearchKeywordsRecommendationRequest xmlns=\"http://www.ebay.com/marketplace/search/v1/services\">");
        buff.append("<keywords>" + Tools.XMLEscape(keywords) + "</keywords>");
        buff.append("</getSearchKeywordsRecommendationRequest>");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("X-EBAY-SOA-SECURITY-APPNAME", EBayApi.getAppID());
        map.put("X-EBAY-SOA-GLOBAL-ID", "EBAY-US");
        map.put("X-EBAY-SOA-OPERATION-NAME",
                "getSearchKeywordsRecommendation");
        String requestUrl = "http://svcs.ebay.com/services/search/FindingService/v1";
        System.out.println(buff.toString());
        MyHttpRequest req = MyHttpRequest.httpRequest(requestUrl, map, "POST",
                buff.toString(), "UTF-8");
        return req;
    }

    /**
     * Finding API keyword search returning 100 results per page in BestMatch order. GlobalID is
     * sent as X-EBAY-SOA-GLOBAL-ID and picks the marketplace searched; pageNumber starts the
     * paging the caller steps through.
     */
    public static MyHttpRequest findItemsByKeywords(String keywords,
                                                    String GlobalID, int pageNumber) throws Exception {
        // Keywords are escaped before insertion so that characters such as & or < do not break the
        // XML body.
        keywords = Tools.XMLEscape(keywords);
        StringBuffer buff = new StringBuffer();
        buff.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        buff.append("<findItemsByKeywordsRequest xmlns=\"http://www.ebay.com/marketplace/search/v1/services\">");
        buff.append("<keywords>" + keywords + "</keywords>");
        buff.append("<paginationInput>");
        buff.append("<entriesPerPage>100</entriesPerPage>");
        buff.append("<pageNumber>" + pageNumber + "</pageNumber>");
        buff.append("</paginationInput>");
        buff.append("<sortOrder>BestMatch</sortOrder>");
        buff.append("</findItemsByKeywordsRequest>");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("X-EBAY-SOA-SECURITY-APPNAME", EBayApi.getAppID());
        map.put("X-EBAY-SOA-GLOBAL-ID", GlobalID);
        map.put("X-EBAY-SOA-OPERATION-NAME", "findItemsByKeywords");
        String requestUrl = "http://svcs.ebay.com/services/search/FindingService/v1";
        MyHttpRequest req = MyHttpRequest.httpRequest(requestUrl, map, "POST",
                buff.toString(), "UTF-8");
        return req;
    }

    /**
     * Finding API search by category and optional keywords, 100 results per page in BestMatch
     * order on the marketplace named by GlobalID. Keywords are escaped; categoryId is inserted as
     * given.
     */
    public static MyHttpRequest findItemsAdvanced(String categoryId,
                                                  String keywords, String GlobalID, int pageNumber) throws Exception {
        keywords = Tools.XMLEscape(keywords);
        StringBuffer buff = new StringBuffer();
        buff.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        buff.append("<findItemsAdvancedRequest xmlns=\"http://www.ebay.com/marketplace/search/v1/services\">");
        // When the escaped keywords are empty the keywords element is left out, and the search
        // runs on categoryId alone.
        if (!keywords.equals("")) {
            buff.append("<keywords>" + keywords + "</keywords>");
        }
        buff.append("<categoryId>" + categoryId + "</categoryId>");
        buff.append("<paginationInput>");
        buff.append("<entriesPerPage>100</entriesPerPage>");
        buff.append("<pageNumber>" + pageNumber + "</pageNumber>");
        buff.append("</paginationInput>");
        buff.append("<sortOrder>BestMatch</sortOrder>");
        buff.append("</findItemsAdvancedRequest>");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("X-EBAY-SOA-SECURITY-APPNAME", EBayApi.getAppID());
        map.put("X-EBAY-SOA-GLOBAL-ID", GlobalID);
        map.put("X-EBAY-SOA-OPERATION-NAME", "findItemsAdvanced");
        String requestUrl = "http://svcs.ebay.com/services/search/FindingService/v1";
        MyHttpRequest req = MyHttpRequest.httpRequest(requestUrl, map, "POST",
                buff.toString(), "UTF-8");
        return req;
    }

    /**
     * Writes a log line for a followed seller through the stored procedure ATP_WriteOtherItemLogs.
     * Any Exception is discarded, so a failed log write never reaches the caller and leaves no
     * trace.
     */
    public static void WriteOtherLogs(String ebayuserid, String logs) {
        try {
            ConnDB.DBSelect("ATP_WriteOtherItemLogs", new Object[]{ebayuserid,
                    logs}, false);
        } catch (Exception e) {
        }
    }

    /**
     * Writes a log line for uid through ATP_WriteItemLogs, with functionid passed as the third
     * parameter. As in WriteOtherLogs, any Exception is discarded.
     */
    public static void WriteItemLogs(String uid, String logs, int functionid) {
        try {
            ConnDB.DBSelect("ATP_WriteItemLogs", new Object[]{uid, logs,
                    functionid}, false);
        } catch (Exception e) {
        }
    }

    /**
     * Turns a Trading API response into error text. When "Errors" does not appear anywhere in the
     * text, the input is returned unchanged. Otherwise each direct child of the root named Errors
     * adds its LongMessage followed by a newline, so two errors with messages A and B give
     * "A\nB\n". If parsing fails the raw input comes back. A response whose text merely contains
     * the word Errors, with no such child element, yields an empty string.
     */
    public static String GetErrorStrByebayXML(String xml) {
        if (xml.indexOf("Errors") == -1) {
            return xml;
        }
        String errors = "";
        try {
            Document document = DocumentHelper.parseText(xml);
            Element root = document.getRootElement();
            // Only the root's direct children are walked, so Errors elements nested deeper are not
            // collected.
            for (Iterator<Element> iterator = root.elementIterator(); iterator
                    .hasNext(); ) {
                Element e = iterator.next();
                if (e.getName().equals("Errors")) {
                    // elementText returns null when LongMessage is absent, and string
                    // concatenation then appends the word null for that error.
                    errors = errors + e.elementText("LongMessage") + "\n";
                }
            }
            return errors;
        } catch (DocumentException e) {
            return xml;
        }
    }

    /**
     * Lists up to five DRAFT promotions on the EBAY-US marketplace, sorted by start date, through
     * the Sell Marketing REST API. All parameters travel in the URL query string, and the body
     * passed to httpRequest is empty.
     */
    public static MyHttpRequest GetPromotions(String EbayUserID,
                                              String EbayTOKEN) throws Exception {
        StringBuffer buff = new StringBuffer();
        buff.append("limit=5");
        buff.append("&promotion_status=DRAFT");
        buff.append("&sort=START_DATE");
        HashMap<String, String> map = new HashMap<String, String>();
        // This REST API takes an OAuth bearer token in the Authorization header, whereas the
        // Trading calls carry their token inside the XML body.
        map.put("Authorization", "Bearer " + EbayTOKEN);
        String requestUrl = "https://api.ebay.com/sell/marketing/v1/promotion";
        requestUrl = requestUrl
                + "?limit=5&promotion_status=DRAFT&sort=START_DATE&marketplace_id=EBAY-US";
        MyHttpRequest req = MyHttpRequest.httpRequest(requestUrl, map, "Get", "",
                "UTF-8");
        return req;
    }

    /**
     * Looks up an at_usershop row by ebayid and, unlike the other user readers, also fills
     * Markettoken. Any exception is discarded without logging and null is returned, the same
     * result as a missing row.
     */
    public static EbayUser gettestUser(String ebayuserid) {
        EbayUser user = null;
        try {
            String SqlStr = "select ebayid,token,uid,Markettoken from at_usershop where ebayid='"
                    + Tools.SetDBValue(ebayuserid) + "'";
            ArrayList<HashMap<String, Object>> list = ConnDB.DBSelect(SqlStr,
                    false);
            if (list != null && list.size() > 0) {
                user = new EbayUser();
                user.setEbayTOKEN(Tools.toString(list.get(0).get("token")));
                user.setEbayUserID(Tools.toString(list.get(0).get("ebayid")));
                user.setUserid(Tools.toString(list.get(0).get("uid")));
                user.setMarkettoken(Tools.toString(list.get(0).get("Markettoken")));
            }
            return user;
        } catch (Exception e) {
        }
        return user;
    }

    /**
     * Builds a Trading API GetCategories request that returns each category's ID, level, parent
     * ID, name and leaf flag. The site comes from aSiteID rather than SITEID, so categories can be
     * fetched for any marketplace, and no Version element is sent in the body, only the
     * compatibility header.
     */
    public static MyHttpRequest GetEbayCategories(String aSiteID,
                                                  String EbayTOKEN) throws Exception {
        StringBuffer buff = new StringBuffer();
        buff.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        buff.append("<GetCategoriesRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
        buff.append("<DetailLevel>ReturnAll</DetailLevel>");
        buff.append("<OutputSelector>CategoryArray.Category.CategoryID</OutputSelector>");
        buff.append("<OutputSelector>CategoryArray.Category.CategoryLevel</OutputSelector>");
        buff.append("<OutputSelector>CategoryArray.Category.CategoryParentID</OutputSelector>");
        buff.append("<OutputSelector>CategoryArray.Category.CategoryName</OutputSelector>");
        buff.append("<OutputSelector>CategoryArray.Category.LeafCategory</OutputSelector>");
        buff.append("<RequesterCredentials>");
        buff.append("<eBayAuthToken>" + EbayTOKEN + "</eBayAuthToken>");
        buff.append("</RequesterCredentials>");
        buff.append("</GetCategoriesRequest>");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("X-EBAY-API-COMPATIBILITY-LEVEL", VERSION);
        map.put("X-EBAY-API-DEV-NAME", EBayApi.getDevID());
        map.put("X-EBAY-API-APP-NAME", EBayApi.getAppID());
        map.put("X-EBAY-API-CERT-NAME", EBayApi.getCertID());
        map.put("X-EBAY-API-SITEID", aSiteID);
        map.put("X-EBAY-API-CALL-NAME", "GetCategories");
        String requestUrl = "https://api.ebay.com/ws/api.dll";
        MyHttpRequest req = MyHttpRequest.httpRequest(requestUrl, map, "POST",
                buff.toString(), "UTF-8");
        return req;
    }
}
