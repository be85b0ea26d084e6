/*
 * Connects a SQL Server database with eBay's Trading, Finding and Sell Marketing APIs for listing
 * sync, keyword search and buyer messaging. Lookup methods either build SQL text, with values
 * passed through Tools.SetDBValue, or call stored procedures through ConnDB. They turn result rows
 * into uid lists or EbayUser, EbayKeyWord and EbayItemIDSet objects, and most of them catch
 * database errors so callers get an empty list, null or false instead of an exception. Request
 * methods build an XML or query-string body, attach credential and call-name headers, and send it
 * through MyHttpRequest.httpRequest, returning that request object for the caller to read. All
 * members are static and no mutable state is shared between calls.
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

public class EbayMessageAbout
{
	/**
	 * Sent as the X-EBAY-API-SITEID header by every Trading call in this class except
	 * GetEbayCategories, which takes its site from its argument instead.
	 */
	public static final String SITEID = "0";
	/**
	 * Used as the X-EBAY-API-COMPATIBILITY-LEVEL header on every Trading call here. It is also
	 * written as a <Version> element in the GetItem, GetSellerList and AddMemberMessageRTQ bodies,
	 * but not in the GetMyMessages, ReviseMyMessages or GetCategories bodies.
	 */
	public static final String VERSION = "827";

	/**
	 * One endpoint serves every Trading call; the X-EBAY-API-CALL-NAME header, not the URL, picks
	 * the operation. Finding and Marketing calls below use their own URLs.
	 */
	public static final String BasicUrl = "https://api.ebay.com/ws/api.dll";

	public static final String Runame = "YOUR_RUNAME";

	/**
	 * APPID, CERTID and DEVID are read only by the four messaging methods. GetItem, GetSellerList
	 * and GetCategories take their keys from EBayApi getters instead, so editing these constants
	 * does not change those calls.
	 */
	public static final String APPID = "YOUR_APP_ID";

	public static final String CERTID = "YOUR_CERT_ID";

	public static final String DEVID = "YOUR_DEV_ID";

	/**
	 * Runs the stored procedure ATP_SaveMyOtherGoods with objs as its parameters, so the array
	 * order must match the procedure's parameter order. Returns the first result row as a
	 * column-to-value map, or null when no row comes back or the call throws; the stack trace is
	 * printed and not rethrown.
	 */
	public static HashMap<String, Object> SaveMyOtherItem(Object[] objs)
	{
		HashMap<String, Object> map = null;
		try
		{
			ArrayList<HashMap<String, Object>> list = ConnDB.DBSelect("ATP_SaveMyOtherGoods", objs, false);
			if (list != null && list.size() > 0)
			{
				map = list.get(0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return map;
	}

	/***
	 * 判断ItemID 对应的 关键字源码Item 是否已经存在， 如果不存在开始添加到数据库里面，如果存在直接忽略
	 *
	 * @param uid
	 * @param ItemID
	 * @return
	 */
	public static Boolean IsExistsItemKeyWord(String uid, String ItemID)
	{
		ArrayList<HashMap<String, Object>> list = null;

		// A row counts only when both ItemID and uid match. Each value goes through
		// Tools.SetDBValue before being placed inside the single quotes.
		String SqlStr = "select NID from B_ItemKeyWordSync  where ItemID='" + Tools.SetDBValue(ItemID) + "'";
		SqlStr += " and uid='" + Tools.SetDBValue(uid) + "'";

		try
		{
			list = ConnDB.DBSelect(SqlStr, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// A database error leaves list null, so it gives the same false answer as "no matching
		// row".
		if (list == null || list.size() == 0)
		{
			return false;
		}
		return true;
	}

	/**
	 * atype chooses which expiry column of the user's at_user row is compared with the server's
	 * current time: 1 checks myitemtime, 2 otheritemtime and 3 keywordtime. The result is true
	 * only when a row comes back, meaning that date is at or after GETDATE(). An exception or an
	 * empty result gives false.
	 */
	public static Boolean IsNotExpire(String uid, int atype)
	{
		ArrayList<HashMap<String, Object>> list = null;

		String SqlStr = "";
		if (atype == 1)
		{
			SqlStr = "select * from at_user where uid='" + Tools.SetDBValue(uid) + "' and myitemtime>=GETDATE()";
		}
		else if (atype == 2)
		{
			SqlStr = "select * from at_user where uid='" + Tools.SetDBValue(uid) + "' and otheritemtime>=GETDATE()";
		}
		else if (atype == 3)
		{
			SqlStr = "select * from at_user where uid='" + Tools.SetDBValue(uid) + "' and keywordtime>=GETDATE()";
		}
		try
		{
			list = ConnDB.DBSelect(SqlStr, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (list == null || list.size() == 0)
		{
			return false;
		}
		return true;
	}

	/***
	 * 检查客户的自己的Item或者 源码ITEM是否存在
	 *
	 * @param uid
	 * @param MyItemID
	 * @param OtherItemID
	 * @return
	 */
	public static Boolean IsExistsItem(String uid, String MyItemID, String OtherItemID, Boolean IsMy)
	{
		ArrayList<HashMap<String, Object>> list = null;
		// The two branches query different tables. With IsMy, the uid and MyItemID pair is looked
		// up in B_ItemMy. Otherwise the OtherItemID and MyItemID pair is looked up in B_ItemOther,
		// and uid plays no part.
		if (IsMy)
		{
			String SqlStr = "select NID from B_ItemMy where uid='" + Tools.SetDBValue(uid) + "' and ItemID='" + Tools.SetDBValue(MyItemID) + "'";
			try
			{
				list = ConnDB.DBSelect(SqlStr, false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// An empty OtherItemID skips the query, so list stays null and the method returns
			// false without touching the database.
			if (!OtherItemID.equals("")) // 源码Itemid可能为空
			{
				String SqlStr = "select NID from B_ItemOther where ItemID='" + Tools.SetDBValue(OtherItemID) + "'";
				SqlStr += " and MyItemID='" + Tools.SetDBValue(MyItemID) + "'";
				try
				{
					list = ConnDB.DBSelect(SqlStr, false);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		if (list == null || list.size() == 0)
		{
			return false;
		}
		return true;
	}

	/***
	 * 获取等待同步关键字的uid
	 *
	 * @return
	 */
	public static ArrayList<String> Getwaitsynkeyworduid()
	{
		ArrayList<String> users = new ArrayList<String>();
		// Selects users with at least one B_ItemEbayKeyWord row in state 0 or 2, the same state
		// filter GetkeywordByuid applies. Each uid can then be passed there to fetch its pending
		// keywords. EXISTS yields at most one row per at_user row, however many keywords match.
		String SqlStr = "select uid from at_user at  where exists(select top 1 nid from B_ItemEbayKeyWord b  where b.uid=at.uid and b.state in (0,2)) ";

		ArrayList<HashMap<String, Object>> list = null;

		try
		{
			list = ConnDB.DBSelect(SqlStr, true);
			String uid = "";
			for (int i = 0; i < list.size(); i++)
			{
				uid = (String) list.get(i).get("uid");
				users.add(uid);
			}
		}
		catch (Exception e)
		{
			Log.errLog("[Getwaitsynkeyworduid[" + SqlStr + "] 出错:" + Tools.toString(e.getMessage()));
			Log.printLog("[Getwaitsynkeyworduid]执行数据库出错: " + Tools.toString(e.getMessage()));
		}
		return users;
	}

	/***
	 * 获取已经同步关键字的uid
	 *
	 * @return
	 */
	public static ArrayList<String> GetAlreadysynkeyworduid()
	{
		ArrayList<String> users = new ArrayList<String>();
		// Mirrors Getwaitsynkeyworduid but requires a keyword row in state 1, matching the filter
		// in GetAlreadykeywordByuid.
		String SqlStr = "select uid from at_user at  where exists(select top 1 nid from B_ItemEbayKeyWord b  where b.uid=at.uid and b.state=1) ";

		ArrayList<HashMap<String, Object>> list = null;

		try
		{
			list = ConnDB.DBSelect(SqlStr, true);
			String uid = "";
			for (int i = 0; i < list.size(); i++)
			{
				uid = (String) list.get(i).get("uid");
				users.add(uid);
			}
		}
		catch (Exception e)
		{
			Log.errLog("[GetAlreadysynkeyworduid[" + SqlStr + "] 出错:" + Tools.toString(e.getMessage()));
			Log.printLog("[GetAlreadysynkeyworduid]执行数据库出错: " + Tools.toString(e.getMessage()));
		}
		return users;
	}

	/***
	 * 获取所有没有开启活动京刷子的用户
	 *
	 * @return
	 */
	public static ArrayList<String> GetAllNotactiveuid()
	{
		ArrayList<String> users = new ArrayList<String>();
		// Picks users with at least one B_ItemEabyMyWithOther row in state 0. That is the same
		// state GetAllItemIDSetByuid reads, so the two are meant to be used together.
		String SqlStr = "select uid from at_user at  where exists(select top 1 nid from B_ItemEabyMyWithOther b  where b.uid=at.uid and b.state=0) ";

		ArrayList<HashMap<String, Object>> list = null;

		try
		{
			list = ConnDB.DBSelect(SqlStr, true);
			String uid = "";
			for (int i = 0; i < list.size(); i++)
			{
				uid = (String) list.get(i).get("uid");
				users.add(uid);
			}
		}
		catch (Exception e)
		{
			Log.errLog("[GetAllNotactiveuid[" + SqlStr + "] 出错:" + Tools.toString(e.getMessage()));
			Log.printLog("[GetAllNotactiveuid]执行数据库出错: " + Tools.toString(e.getMessage()));
		}
		return users;
	}

	/**
	 * 获取所有刷新用户
	 *
	 * @return
	 */
	public static ArrayList<EbayUser> Getrefreshuser()
	{
		ArrayList<EbayUser> users = new ArrayList<EbayUser>();
		// Three conditions must all hold: refreshexpirationtime not yet passed, a non-empty
		// Marketrefresh_token, and LastSyncTime more than 90 minute boundaries ago. For example, a
		// LastSyncTime of 10:00 is picked at 11:31 (DATEDIFF 91) but not at 11:30 (DATEDIFF 90). A
		// NULL LastSyncTime makes DATEDIFF NULL, so that row is never picked.
		String SqlStr = "select * from at_usershop  where refreshexpirationtime>=GETDATE()  and Marketrefresh_token<>''  and DATEDIFF(MINUTE,LastSyncTime,GETDATE())>90 ";

		ArrayList<HashMap<String, Object>> list = null;
		try
		{
			list = ConnDB.DBSelect(SqlStr, true);
			String uid = "";
			String ebayid = "";
			String Marketrefresh_token = "";
			for (int i = 0; i < list.size(); i++)
			{
				uid = (String) list.get(i).get("uid");
				ebayid = (String) list.get(i).get("ebayid");
				Marketrefresh_token = (String) list.get(i).get("Marketrefresh_token");
				// Only uid, ebay id and refresh token are copied into the EbayUser; its other
				// fields stay at whatever EbayUser sets by default.
				EbayUser user = new EbayUser();
				user.setUserid(uid);
				user.setEbayUserID(ebayid);
				user.setMarketrefresh_token(Marketrefresh_token);
				users.add(user);
			}
		}
		catch (Exception e)
		{
			Log.errLog("[Getrefreshuser[" + SqlStr + "] 出错:" + Tools.toString(e.getMessage()));
			Log.printLog("[Getrefreshuser]执行数据库出错: " + Tools.toString(e.getMessage()));
		}
		return users;
	}

	/***
	 * 获取所有开启活动京刷子的用户
	 *
	 * @return
	 */
	public static ArrayList<String> GetAllactiveuid()
	{
		ArrayList<String> users = new ArrayList<String>();
		// Counterpart of GetAllNotactiveuid for state 1, matching the filter in
		// GetAllActiveItemIDByuid.
		String SqlStr = "select uid from at_user at  where exists(select top 1 nid from B_ItemEabyMyWithOther b  where b.uid=at.uid and b.state=1) ";

		ArrayList<HashMap<String, Object>> list = null;

		try
		{
			list = ConnDB.DBSelect(SqlStr, true);
			String uid = "";
			for (int i = 0; i < list.size(); i++)
			{
				uid = (String) list.get(i).get("uid");
				users.add(uid);
			}
		}
		catch (Exception e)
		{
			Log.errLog("[GetAllactiveuid[" + SqlStr + "] 出错:" + Tools.toString(e.getMessage()));
			Log.printLog("[GetAllactiveuid]执行数据库出错: " + Tools.toString(e.getMessage()));
		}
		return users;
	}

	/***
	 * 获取所有的ebay site
	 *
	 * @return
	 */
	public static ArrayList<String> GetAllEbaySite()
	{
		ArrayList<String> users = new ArrayList<String>();
		String SqlStr = "select eBaySiteID from B_EabySiteGlobalID ";

		ArrayList<HashMap<String, Object>> list = null;

		try
		{
			list = ConnDB.DBSelect(SqlStr, true);
			String eBaySiteID = "";
			for (int i = 0; i < list.size(); i++)
			{
				// The column value goes through Tools.toString rather than a String cast, so the
				// result list holds the site ids in their text form.
				eBaySiteID = Tools.toString(list.get(i).get("eBaySiteID"));
				users.add(eBaySiteID);
			}
		}
		catch (Exception e)
		{
			Log.errLog("[GetAllEbaySite[" + SqlStr + "] 出错:" + Tools.toString(e.getMessage()));
			Log.printLog("[GetAllEbaySite]执行数据库出错: " + Tools.toString(e.getMessage()));
		}
		return users;
	}

	/***
	 * 获取所有不用的源eBayUserID
	 *
	 * @return
	 */
	public static ArrayList<EbayUser> GetAllOtherEbayUser()
	{
		ArrayList<EbayUser> users = new ArrayList<EbayUser>();
		// DISTINCT applies to the whole eBayUserID, UID and EbayTOKEN triple. One eBay user id can
		// still appear several times when it is linked to more than one uid or token.
		String SqlStr = "select distinct eBayUserID,UID,EbayTOKEN  from S_SyncInfoEbay m ";

		ArrayList<HashMap<String, Object>> list = null;

		try
		{
			list = ConnDB.DBSelect(SqlStr, true);
			String eBayUserID = "";
			String userid = "";
			String EbayTOKEN = "";
			for (int i = 0; i < list.size(); i++)
			{
				eBayUserID = (String) list.get(i).get("eBayUserID");
				userid = (String) list.get(i).get("UID");
				EbayTOKEN = (String) list.get(i).get("EbayTOKEN");
				EbayUser user = new EbayUser();
				user.setEbayUserID(eBayUserID);
				user.setUserid(userid);
				user.setEbayTOKEN(EbayTOKEN);
				users.add(user);
			}
		}
		catch (Exception e)
		{
			Log.errLog("[GetAllOtherEbayUser[" + SqlStr + "] 出错:" + Tools.toString(e.getMessage()));
			Log.printLog("[GetAllOtherEbayUser]执行数据库出错: " + Tools.toString(e.getMessage()));
		}

		return users;
	}

	/***
	 * 获取某个用户的所有的 自己的ItemID和其它源码ItemID
	 *
	 * @param uid
	 * @return
	 */
	public static ArrayList<EbayItemIDSet> GetAllItemIDSetByuid(String uid)
	{
		ArrayList<EbayItemIDSet> itemset = new ArrayList<EbayItemIDSet>();

		// The correlated subquery uses FOR XML PATH('') to join every OtherItemID that shares the
		// outer row's MyItemID, uid and state into one string, with a comma after each. GROUP BY
		// then leaves one row per MyItemID. For example, other ids 111 and 222 give "111,222,".
		String SqlStr = "select MyItemID,OtherItemIDs=(select OtherItemID+','  from B_ItemEabyMyWithOther dt where dt.MyItemID=m.MyItemID and dt.uid=m.uid and dt.state=m.state FOR XML PATH(''))  ";
		SqlStr += " from B_ItemEabyMyWithOther m where uid='" + Tools.SetDBValue(uid) + "'";
		SqlStr += " and state=0 group by MyItemID,uid,state";

		ArrayList<HashMap<String, Object>> list = null;
		try
		{
			list = ConnDB.DBSelect(SqlStr, true);
		}
		catch (Exception e)
		{
			Log.errLog("[GetAllItemIDSetByuid[" + SqlStr + "] 出错:" + Tools.toString(e.getMessage()));
			Log.printLog("[GetAllItemIDSetByuid]执行数据库出错: " + Tools.toString(e.getMessage()));
			// A failed query returns the empty list at once, so the row loop below never runs on a
			// null list.
			return itemset;
		}
		String MyItemID = "";
		String OtherItemIDs = "";
		for (int i = 0; i < list.size(); i++)
		{
			MyItemID = (String) list.get(i).get("MyItemID");
			OtherItemIDs = (String) list.get(i).get("OtherItemIDs");

			// Removes the trailing comma the subquery always appends, so "111,222," becomes
			// "111,222" and the split below gives ["111","222"] with no empty last entry.
			OtherItemIDs = OtherItemIDs.substring(0, OtherItemIDs.length() - 1);

			EbayItemIDSet set = new EbayItemIDSet();
			set.setMyItemID(MyItemID);

			// Arrays.asList is wrapped in a new ArrayList because the list it returns is
			// fixed-size; the wrapped copy lets callers add or remove ids.
			ArrayList<String> otherlist = new ArrayList<String>(Arrays.asList(OtherItemIDs.split(",")));

			set.setOtherItemIDs(otherlist);
			itemset.add(set);
		}
		return itemset;
	}

	/***
	 * 获取某个用户所有的关键字
	 *
	 * @param uid
	 * @return
	 */
	public static ArrayList<EbayKeyWord> GetkeywordByuid(String uid)
	{
		ArrayList<EbayKeyWord> keyword = new ArrayList<EbayKeyWord>();

		String SqlStr = "select NID,state,uid,KeyWord,GlobalID,CategoryID  from [B_ItemEbayKeyWord] ";
		SqlStr += " where uid='" + Tools.SetDBValue(uid) + "'";
		// States 0 and 2 are the same set Getwaitsynkeyworduid uses to choose users, so each uid
		// from that list should yield at least one keyword here unless rows change in between.
		SqlStr += " and state in (0,2)";
		ArrayList<HashMap<String, Object>> list = null;
		try
		{
			list = ConnDB.DBSelect(SqlStr, true);
		}
		catch (Exception e)
		{
			Log.errLog("[GetkeywordByuid[" + SqlStr + "] 出错:" + Tools.toString(e.getMessage()));
			Log.printLog("[GetkeywordByuid]执行数据库出错: " + Tools.toString(e.getMessage()));
			return keyword;
		}
		String KeyWord = "";
		String GlobalID = "";
		String CategoryID = "";
		int state = 0;
		int NID = 0;

		for (int i = 0; i < list.size(); i++)
		{
			KeyWord = (String) list.get(i).get("KeyWord");
			GlobalID = (String) list.get(i).get("GlobalID");
			CategoryID = (String) list.get(i).get("CategoryID");
			// The (int) casts unbox the column values, so state and NID must come back as Integer
			// objects; any other type raises a ClassCastException out of this method, because only
			// the query is inside the try.
			state = (int) list.get(i).get("state");
			NID = (int) list.get(i).get("NID");

			EbayKeyWord set = new EbayKeyWord();
			set.setGlobalID(GlobalID);
			set.setKeyWord(KeyWord);
			// The uid stored on each keyword is the method argument. The selected uid column is
			// never read, but it equals the argument because of the WHERE clause.
			set.setUid(uid);
			set.setState(state);
			set.setNID(NID);
			set.setCategoryID(CategoryID);
			keyword.add(set);
		}
		return keyword;
	}

	/***
	 * 获取已经同步的关键字
	 *
	 * @param uid
	 * @return
	 */
	public static ArrayList<EbayKeyWord> GetAlreadykeywordByuid(String uid)
	{
		ArrayList<EbayKeyWord> keyword = new ArrayList<EbayKeyWord>();

		String SqlStr = "select NID,state,uid,KeyWord,GlobalID,CategoryID  from [B_ItemEbayKeyWord] ";
		SqlStr += " where uid='" + Tools.SetDBValue(uid) + "'";
		// Same mapping as GetkeywordByuid, restricted to state 1, the set that
		// GetAlreadysynkeyworduid chooses users by.
		SqlStr += " and state=1";
		ArrayList<HashMap<String, Object>> list = null;
		try
		{
			list = ConnDB.DBSelect(SqlStr, true);
		}
		catch (Exception e)
		{
			Log.errLog("[GetAlreadykeywordByuid[" + SqlStr + "] 出错:" + Tools.toString(e.getMessage()));
			Log.printLog("[GetAlreadykeywordByuid]执行数据库出错: " + Tools.toString(e.getMessage()));
			return keyword;
		}
		String KeyWord = "";
		String GlobalID = "";
		String CategoryID = "";
		int state = 0;
		int NID = 0;

		for (int i = 0; i < list.size(); i++)
		{
			KeyWord = (String) list.get(i).get("KeyWord");
			GlobalID = (String) list.get(i).get("GlobalID");
			CategoryID = (String) list.get(i).get("CategoryID");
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

	/***
	 * 获取某个用户所有的活动中的 自己的ItemID和其它源码ItemID
	 *
	 * @param uid
	 * @return
	 */
	public static ArrayList<EbayItemIDSet> GetAllActiveItemIDByuid(String uid)
	{
		ArrayList<EbayItemIDSet> itemset = new ArrayList<EbayItemIDSet>();

		// Same comma-joined aggregation as GetAllItemIDSetByuid but limited to state 1 rows, so
		// each EbayItemIDSet pairs one own item with its state 1 other item ids.
		String SqlStr = "select MyItemID,OtherItemIDs=(select OtherItemID+','  from B_ItemEabyMyWithOther dt where dt.MyItemID=m.MyItemID and dt.uid=m.uid and dt.state=m.state FOR XML PATH(''))  ";
		SqlStr += " from B_ItemEabyMyWithOther m where uid='" + Tools.SetDBValue(uid) + "'";
		SqlStr += " and state=1 group by MyItemID,uid,state";

		ArrayList<HashMap<String, Object>> list = null;
		try
		{
			list = ConnDB.DBSelect(SqlStr, true);
		}
		catch (Exception e)
		{
			Log.errLog("[GetAllActiveItemIDByuid[" + SqlStr + "] 出错:" + Tools.toString(e.getMessage()));
			Log.printLog("[GetAllActiveItemIDByuid]执行数据库出错: " + Tools.toString(e.getMessage()));
			return itemset;
		}
		String MyItemID = "";
		String OtherItemIDs = "";
		for (int i = 0; i < list.size(); i++)
		{
			MyItemID = (String) list.get(i).get("MyItemID");
			OtherItemIDs = (String) list.get(i).get("OtherItemIDs");

			// As in GetAllItemIDSetByuid, the final character is always the comma the subquery
			// appends; dropping it keeps split from producing an empty last id.
			OtherItemIDs = OtherItemIDs.substring(0, OtherItemIDs.length() - 1);

			EbayItemIDSet set = new EbayItemIDSet();
			set.setMyItemID(MyItemID);

			ArrayList<String> otherlist = new ArrayList<String>(Arrays.asList(OtherItemIDs.split(",")));

			set.setOtherItemIDs(otherlist);
			itemset.add(set);
		}
		return itemset;
	}

	/***
	 * 获取固定账号的Ebayuserid 和其ebaytoken
	 *
	 * @return
	 */
	public static EbayUser getallrootUser()
	{
		EbayUser user = null;
		try
		{
			// Reads the S_SyncInfoEbay row for one fixed eBayUserID and UID pair. Only the first
			// row is used, and null is returned when there is no row or the query throws.
			String SqlStr = "select eBayUserID,ebayToken,uid from S_SyncInfoEbay where eBayUserID='demo_seller' and UID='demo_user' ";
			ArrayList<HashMap<String, Object>> list = ConnDB.DBSelect(SqlStr, false);
			if (list != null && list.size() > 0)
			{
				user = new EbayUser();
				user.setEbayTOKEN(Tools.toString(list.get(0).get("ebayToken")));
				user.setEbayUserID(Tools.toString(list.get(0).get("eBayUserID")));
				user.setUserid(Tools.toString(list.get(0).get("uid")));
			}
		}
		catch (Exception e)
		{
			Log.errLog("[getallrootUser] 出错:" + Tools.toString(e.getMessage()));
			Log.printLog("[getallrootUser]执行数据库出错: " + Tools.toString(e.getMessage()));
		}
		return user;
	}

	public static EbayUser gettokenbyUserid(String uid)
	{
		EbayUser user = null;
		try
		{
			// Uses the first at_usershop row for the uid. The query has no ORDER BY, so when a uid
			// has several shop rows the database's row order decides which token is returned.
			String SqlStr = "select ebayid,token,uid from at_usershop where uid='" + Tools.SetDBValue(uid) + "'";
			ArrayList<HashMap<String, Object>> list = ConnDB.DBSelect(SqlStr, false);
			if (list != null && list.size() > 0)
			{
				user = new EbayUser();
				user.setEbayTOKEN(Tools.toString(list.get(0).get("token")));
				user.setEbayUserID(Tools.toString(list.get(0).get("ebayid")));
				user.setUserid(Tools.toString(list.get(0).get("uid")));
			}
		}
		catch (Exception e)
		{
			Log.errLog("[gettokenbyUserid[" + uid + "]] 出错:" + Tools.toString(e.getMessage()));
			Log.printLog("[gettokenbyUserid]执行数据库出错: " + Tools.toString(e.getMessage()));
		}
		return user;
	}

	/***
	 * 获取源码ITEM
	 *
	 * @param ItemID
	 * @param EbayTOKEN
	 * @return
	 * @throws Exception
	 */
	public static MyHttpRequest GetEbayOtherItem(String ItemID, String EbayTOKEN) throws Exception
	{
		StringBuffer buff = new StringBuffer();
		buff.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		buff.append("<GetItemRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		buff.append("<Version>" + VERSION + "</Version>");
		// ItemID and EbayTOKEN are inserted as given. The OutputSelector lines below limit the
		// GetItem response to the listed fields, so any field read from the reply must also be
		// added here.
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
		map.put("X-EBAY-API-COMPATIBILITY-LEVEL", VERSION);
		// These three keys come from EBayApi, not from this class's DEVID, APPID and CERTID
		// constants.
		map.put("X-EBAY-API-DEV-NAME", EBayApi.getDevID());
		map.put("X-EBAY-API-APP-NAME", EBayApi.getAppID());
		map.put("X-EBAY-API-CERT-NAME", EBayApi.getCertID());
		map.put("X-EBAY-API-SITEID", SITEID);
		map.put("X-EBAY-API-CALL-NAME", "GetItem");

		String requestUrl = BasicUrl;
		MyHttpRequest req = MyHttpRequest.httpRequest(requestUrl, map, "POST", buff.toString(), "UTF-8");
		return req;
	}

	/***
	 * 获取自己的ITEM
	 *
	 * @param PageNumber
	 * @param EbayUserID
	 * @param EbayTOKEN
	 * @return
	 * @throws Exception
	 */
	public static MyHttpRequest GetEbaySellerList(String PageNumber, String EbayUserID, String EbayTOKEN) throws Exception
	{
		// The pattern writes a literal T00:00:00Z, so only the date part of the calendar counts,
		// and that date follows the JVM's default time zone. If today is day D, subtracting 1 and
		// then adding 32 makes the window run from midnight of D-1 to midnight of D+31.
		SimpleDateFormat dateTimeFormate = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00'Z'");
		Calendar c = Calendar.getInstance(); // 当时的日期和时间
		c.setTime(new Date());
		c.add(Calendar.DAY_OF_MONTH, -1);
		String EndTimeFrom = dateTimeFormate.format(c.getTime());
		c.add(Calendar.DAY_OF_MONTH, 32); // 加32天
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
		// The pagination totals are requested so the response states how many 200-entry pages
		// exist; PageNumber is sent exactly as the caller passes it.
		buff.append("<OutputSelector>PaginationResult.TotalNumberOfEntries</OutputSelector>");
		buff.append("<OutputSelector>PaginationResult.TotalNumberOfPages</OutputSelector>");
		buff.append("<EndTimeFrom>" + EndTimeFrom + "</EndTimeFrom>");
		buff.append("<EndTimeTo>" + EndTimeTo + "</EndTimeTo>");
		buff.append("<Sort>1</Sort>");
		buff.append("<Pagination>");
		// The page size of 200 is also used by GetEbayItemTotalNumber; the two must stay equal or
		// the page count it reports will not match the pages this method returns.
		buff.append("<EntriesPerPage>" + 200 + "</EntriesPerPage>");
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

		String requestUrl = BasicUrl;
		MyHttpRequest req = MyHttpRequest.httpRequest(requestUrl, map, "POST", buff.toString(), "UTF-8");
		return req;
	}

	/***
	 * 获取自己的ITEMsum
	 *
	 * @param EbayUserID
	 * @param EbayTOKEN
	 * @return
	 * @throws Exception
	 */
	public static MyHttpRequest GetEbayItemTotalNumber(String EbayUserID, String EbayTOKEN) throws Exception
	{
		// Builds the same end-time window as GetEbaySellerList so both requests cover the same
		// listings.
		SimpleDateFormat dateTimeFormate = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00'Z'");
		Calendar c = Calendar.getInstance(); // 当时的日期和时间
		c.setTime(new Date());
		c.add(Calendar.DAY_OF_MONTH, -1);
		String EndTimeFrom = dateTimeFormate.format(c.getTime());
		c.add(Calendar.DAY_OF_MONTH, 32); // 加32天
		String EndTimeTo = dateTimeFormate.format(c.getTime());

		StringBuffer buff = new StringBuffer();
		buff.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		buff.append("<GetSellerListRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		buff.append("<WarningLevel>High</WarningLevel>");
		buff.append("<Version>" + VERSION + "</Version>");

		// Coarse granularity with only the two pagination selectors and no PageNumber keeps the
		// response down to the entry and page totals.
		buff.append("<GranularityLevel>Coarse</GranularityLevel>");
		buff.append("<OutputSelector>PaginationResult.TotalNumberOfEntries</OutputSelector>");
		buff.append("<OutputSelector>PaginationResult.TotalNumberOfPages</OutputSelector>");
		buff.append("<EndTimeFrom>" + EndTimeFrom + "</EndTimeFrom>");
		buff.append("<EndTimeTo>" + EndTimeTo + "</EndTimeTo>");
		buff.append("<Pagination>");
		buff.append("<EntriesPerPage>" + 200 + "</EntriesPerPage>");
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

		String requestUrl = BasicUrl;
		MyHttpRequest req = MyHttpRequest.httpRequest(requestUrl, map, "POST", buff.toString(), "UTF-8");
		return req;
	}

	/***
	 * 系统抓取消息
	 *
	 * @param EbayUserID
	 * @param EbayTOKEN
	 * @return
	 */
	public static MyHttpRequest getEbayMessageReturnHeaders(String EbayUserID, String EbayTOKEN) throws Exception
	{
		StringBuffer buff = new StringBuffer();
		buff.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

		// Asks GetMyMessages for headers only, with no message bodies. The Version element is left
		// out of the body; the version travels only in the header.
		buff.append("<GetMyMessagesRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		buff.append("<RequesterCredentials>");
		buff.append("<eBayAuthToken>" + EbayTOKEN + "</eBayAuthToken>");
		buff.append("</RequesterCredentials>");
		buff.append("<WarningLevel>High</WarningLevel>");
		buff.append("<DetailLevel>ReturnHeaders</DetailLevel>");

		buff.append("</GetMyMessagesRequest>");

		HashMap<String, String> headmap = new HashMap<String, String>();
		headmap.put("X-EBAY-API-COMPATIBILITY-LEVEL", VERSION);
		// The messaging calls use this class's DEVID, APPID and CERTID constants rather than the
		// EBayApi getters used by the item calls.
		headmap.put("X-EBAY-API-DEV-NAME", DEVID);
		headmap.put("X-EBAY-API-APP-NAME", APPID);
		headmap.put("X-EBAY-API-CERT-NAME", CERTID);
		headmap.put("X-EBAY-API-SITEID", SITEID);
		headmap.put("X-EBAY-API-CALL-NAME", "GetMyMessages");

		MyHttpRequest req = MyHttpRequest.httpRequest(BasicUrl, headmap, "POST", buff.toString(), "UTF-8");
		return req;
	}

	public static MyHttpRequest getEbayMessageReturnMessages(String EbayUserID, String EbayTOKEN, String MessageID) throws Exception
	{
		StringBuffer buff = new StringBuffer();
		buff.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

		buff.append("<GetMyMessagesRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		buff.append("<RequesterCredentials>");
		buff.append("<eBayAuthToken>" + EbayTOKEN + "</eBayAuthToken>");
		buff.append("</RequesterCredentials>");
		buff.append("<WarningLevel>High</WarningLevel>");
		// ReturnMessages together with a single MessageID asks for the full content of that one
		// message.
		buff.append("<DetailLevel>ReturnMessages</DetailLevel>");

		buff.append("<MessageIDs>");
		buff.append("<MessageID>" + MessageID + "</MessageID>");
		buff.append("</MessageIDs>");

		buff.append("</GetMyMessagesRequest>");

		HashMap<String, String> headmap = new HashMap<String, String>();
		headmap.put("X-EBAY-API-COMPATIBILITY-LEVEL", VERSION);
		headmap.put("X-EBAY-API-DEV-NAME", DEVID);
		headmap.put("X-EBAY-API-APP-NAME", APPID);
		headmap.put("X-EBAY-API-CERT-NAME", CERTID);
		headmap.put("X-EBAY-API-SITEID", SITEID);
		headmap.put("X-EBAY-API-CALL-NAME", "GetMyMessages");

		MyHttpRequest req = MyHttpRequest.httpRequest(BasicUrl, headmap, "POST", buff.toString(), "UTF-8");
		return req;
	}

	public static MyHttpRequest reviseMyMessages(String EbayUserID, String EbayTOKEN, String MessageID, String Read) throws Exception
	{
		StringBuffer buff = new StringBuffer();
		buff.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

		buff.append("<ReviseMyMessagesRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		buff.append("<RequesterCredentials>");
		buff.append("<eBayAuthToken>" + EbayTOKEN + "</eBayAuthToken>");
		buff.append("</RequesterCredentials>");
		buff.append("<WarningLevel>High</WarningLevel>");

		buff.append("<MessageIDs>");
		buff.append("<MessageID>" + MessageID + "</MessageID>");
		buff.append("</MessageIDs>");
		// Read is placed into the XML as given, so the caller must pass the text the API expects
		// ("true" or "false"). Flagged is always sent as false, so each call also clears any flag
		// on the message.
		buff.append("<Read>" + Read + "</Read>");
		buff.append("<Flagged>false</Flagged>");
		buff.append("</ReviseMyMessagesRequest>");

		HashMap<String, String> headmap = new HashMap<String, String>();
		headmap.put("X-EBAY-API-COMPATIBILITY-LEVEL", VERSION);
		headmap.put("X-EBAY-API-DEV-NAME", DEVID);
		headmap.put("X-EBAY-API-APP-NAME", APPID);
		headmap.put("X-EBAY-API-CERT-NAME", CERTID);
		headmap.put("X-EBAY-API-SITEID", SITEID);
		headmap.put("X-EBAY-API-CALL-NAME", "ReviseMyMessages");

		MyHttpRequest req = MyHttpRequest.httpRequest(BasicUrl, headmap, "POST", buff.toString(), "UTF-8");
		return req;
	}

	public static MyHttpRequest addMemberMessageRTQRequest(HashMap<String, Object> M_EbayMessagesR, String eBayAuthToken) throws Exception
	{
		// Every key read from the row map must be present with a non-null value; otherwise
		// toString throws a NullPointerException, which reaches the caller because this method
		// declares throws Exception.
		String ItemID = M_EbayMessagesR.get("ItemID").toString();
		String RecipientID = M_EbayMessagesR.get("RecipientID").toString();
		String SendText = M_EbayMessagesR.get("SendText").toString();
		String ExternalMessageID = M_EbayMessagesR.get("ExternalMessageID").toString();
		// The value must be an Integer. Exactly 1 maps to "true"; any other number, including 0 or
		// 2, maps to "false".
		int EmailCopyToSender_int = (Integer) M_EbayMessagesR.get("EmailCopyToSender");
		String EmailCopyToSender = "";

		if (EmailCopyToSender_int == 1)
		{
			EmailCopyToSender = "true";
		}
		else
		{
			EmailCopyToSender = "false";
		}

		StringBuffer buff = new StringBuffer();
		buff.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		buff.append("<AddMemberMessageRTQRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");

		buff.append("<WarningLevel>High</WarningLevel>");
		buff.append("<Version>" + VERSION + "</Version>");
		buff.append("<ItemID>" + ItemID + "</ItemID>");
		buff.append("<MemberMessage>");
		// Only the message body is XML-escaped; ItemID, ExternalMessageID, RecipientID and the
		// token are inserted as given.
		buff.append("<Body>" + Tools.XMLEscape(SendText) + "</Body>");
		buff.append("<EmailCopyToSender>" + EmailCopyToSender + "</EmailCopyToSender>");
		// ExternalMessageID becomes the ParentMessageID, which ties this reply to the earlier
		// message it answers. DisplayToPublic is always False.
		buff.append("<ParentMessageID>" + ExternalMessageID + "</ParentMessageID>");
		buff.append("<RecipientID>" + RecipientID + "</RecipientID>");
		buff.append("<DisplayToPublic>False</DisplayToPublic>");
		buff.append("</MemberMessage>");
		buff.append("<RequesterCredentials>");
		buff.append("<eBayAuthToken>" + eBayAuthToken + "</eBayAuthToken>");
		buff.append("</RequesterCredentials>");
		buff.append("</AddMemberMessageRTQRequest>");

		HashMap<String, String> headmap = new HashMap<String, String>();
		headmap.put("X-EBAY-API-COMPATIBILITY-LEVEL", VERSION);
		headmap.put("X-EBAY-API-DEV-NAME", DEVID);
		headmap.put("X-EBAY-API-APP-NAME", APPID);
		headmap.put("X-EBAY-API-CERT-NAME", CERTID);
		headmap.put("X-EBAY-API-SITEID", SITEID);
		headmap.put("X-EBAY-API-CALL-NAME", "AddMemberMessageRTQ");

		MyHttpRequest req = MyHttpRequest.httpRequest(BasicUrl, headmap, "POST", buff.toString(), "UTF-8");
		return req;
	}

	/***
	 * 抓取关键字..关键字1
	 *
	 * @param keywords
	 * @return
	 * @throws Exception
	 */
	public static MyHttpRequest getSearchKeywordsRecommendation(String keywords) throws Exception
	{
		StringBuffer buff = new StringBuffer();
		buff.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

		// Calls the Finding service, which takes its operation and app id from X-EBAY-SOA headers.
		// The marketplace is fixed to EBAY-US, unlike the other two Finding calls, which take a
		// GlobalID argument.
		buff.append("<getSearchKeywordsRecommendationRequest xmlns=\"http://www.ebay.com/marketplace/search/v1/services\">");
		buff.append("<keywords>" + Tools.XMLEscape(keywords) + "</keywords>");

		buff.append("</getSearchKeywordsRecommendationRequest>");

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("X-EBAY-SOA-SECURITY-APPNAME", EBayApi.getAppID());
		map.put("X-EBAY-SOA-GLOBAL-ID", "EBAY-US");
		map.put("X-EBAY-SOA-OPERATION-NAME", "getSearchKeywordsRecommendation");

		String requestUrl = "http://svcs.ebay.com/services/search/FindingService/v1";

		// Prints the full request body to standard output on every call.
		System.out.println(buff.toString());
		MyHttpRequest req = MyHttpRequest.httpRequest(requestUrl, map, "POST", buff.toString(), "UTF-8");
		return req;
	}

	/***
	 * 抓取关键字..关键字2
	 *
	 * @param keywords
	 * @param GlobalID
	 * @return
	 * @throws Exception
	 */
	public static MyHttpRequest findItemsByKeywords(String keywords, String GlobalID, int pageNumber) throws Exception
	{
		// The keywords are escaped before being embedded, so characters such as & or < in a
		// keyword do not break the XML.
		keywords = Tools.XMLEscape(keywords);

		StringBuffer buff = new StringBuffer();
		buff.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

		buff.append("<findItemsByKeywordsRequest xmlns=\"http://www.ebay.com/marketplace/search/v1/services\">");
		buff.append("<keywords>" + keywords + "</keywords>");
		buff.append("<paginationInput>");
		// Each page holds up to 100 results, sorted by best match; pageNumber picks which page of
		// that ordering is returned.
		buff.append("<entriesPerPage>100</entriesPerPage>");
		buff.append("<pageNumber>" + pageNumber + "</pageNumber>");
		buff.append("</paginationInput>");
		buff.append("<sortOrder>BestMatch</sortOrder>");

		buff.append("</findItemsByKeywordsRequest>");

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("X-EBAY-SOA-SECURITY-APPNAME", EBayApi.getAppID());
		// GlobalID selects the marketplace that is searched, so the same keywords can be run
		// against different eBay sites.
		map.put("X-EBAY-SOA-GLOBAL-ID", GlobalID);
		map.put("X-EBAY-SOA-OPERATION-NAME", "findItemsByKeywords");

		String requestUrl = "http://svcs.ebay.com/services/search/FindingService/v1";
		MyHttpRequest req = MyHttpRequest.httpRequest(requestUrl, map, "POST", buff.toString(), "UTF-8");
		return req;
	}

	public static MyHttpRequest findItemsAdvanced(String categoryId, String keywords, String GlobalID, int pageNumber) throws Exception
	{
		keywords = Tools.XMLEscape(keywords);

		StringBuffer buff = new StringBuffer();
		buff.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

		buff.append("<findItemsAdvancedRequest xmlns=\"http://www.ebay.com/marketplace/search/v1/services\">");
		// The check runs on the escaped string, which is empty only when the input was empty. In
		// that case the keywords element is left out and the search uses the category alone;
		// categoryId is always sent.
		if (!keywords.equals(""))
		{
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
		MyHttpRequest req = MyHttpRequest.httpRequest(requestUrl, map, "POST", buff.toString(), "UTF-8");
		return req;
	}

	public static void WriteOtherLogs(String ebayuserid, String logs)
	{
		try
		{
			// Runs the stored procedure ATP_WriteOtherItemLogs with the eBay user id and log text.
			// Any exception is swallowed, so a logging failure never interrupts the caller and
			// leaves no trace.
			ConnDB.DBSelect("ATP_WriteOtherItemLogs", new Object[] { ebayuserid, logs }, false);
		}
		catch (Exception e)
		{
		}
	}

	public static void WriteItemLogs(String uid, String logs, int functionid)
	{
		try
		{
			// Same silent pattern as WriteOtherLogs, calling ATP_WriteItemLogs with uid, text and
			// functionid in that parameter order.
			ConnDB.DBSelect("ATP_WriteItemLogs", new Object[] { uid, logs, functionid }, false);
		}
		catch (Exception e)
		{

		}
	}

	public static String GetErrorStrByebayXML(String xml)
	{
		// A plain substring test comes first: if "Errors" appears nowhere in the text, the whole
		// response is returned unchanged.
		if (xml.indexOf("Errors") == -1)
		{
			return xml;
		}
		String errors = "";
		try
		{
			Document document;
			document = DocumentHelper.parseText(xml);
			Element root = document.getRootElement();
			// 遍历xml子节点
			Iterator<Element> iterator = root.elementIterator();
			while (iterator.hasNext())
			{
				Element e = iterator.next();
				if (e.getName().equals("Errors"))
				{
					errors += e.elementText("LongMessage") + "\n";
				}
			}
		}
		catch (DocumentException e)
		{
			return xml;
		}
		return errors;
	}

	/***
	 * 获取所有活动
	 *
	 * @param EbayUserID
	 * @param EbayTOKEN
	 * @return
	 * @throws Exception
	 */
	public static MyHttpRequest GetPromotions(String EbayUserID, String EbayTOKEN) throws Exception
	{
		StringBuffer buff = new StringBuffer();
		buff.append("limit=5");
		buff.append("&promotion_status=DRAFT");
		buff.append("&sort=START_DATE");

		HashMap<String, String> map = new HashMap<String, String>();
		// The Marketing REST API uses an OAuth bearer token in the Authorization header, not the
		// Trading API's header set.
		map.put("Authorization", "Bearer " + EbayTOKEN);

		String requestUrl = "https://api.ebay.com/sell/marketing/v1/promotion";

		// The query string asks for up to five DRAFT promotions on EBAY-US, sorted by start date;
		// the request body is empty and the method name is passed as "Get".
		requestUrl += "?limit=5&promotion_status=DRAFT&sort=START_DATE&marketplace_id=EBAY-US";

		MyHttpRequest req = MyHttpRequest.httpRequest(requestUrl, map, "Get", "", "UTF-8");
		return req;
	}

	public static EbayUser gettestUser(String ebayuserid)
	{
		EbayUser user = null;
		try
		{
			// Looks up the shop by eBay id instead of uid, and unlike gettokenbyUserid also reads
			// Markettoken. Any exception is swallowed and null is returned, the same result as
			// when no row matches.
			String SqlStr = "select ebayid,token,uid,Markettoken from at_usershop where ebayid='" + Tools.SetDBValue(ebayuserid) + "'";
			ArrayList<HashMap<String, Object>> list = ConnDB.DBSelect(SqlStr, false);
			if (list != null && list.size() > 0)
			{
				user = new EbayUser();
				user.setEbayTOKEN(Tools.toString(list.get(0).get("token")));
				user.setEbayUserID(Tools.toString(list.get(0).get("ebayid")));
				user.setUserid(Tools.toString(list.get(0).get("uid")));
				user.setMarkettoken(Tools.toString(list.get(0).get("Markettoken")));
			}
		}
		catch (Exception e)
		{
		}
		return user;
	}

	public static MyHttpRequest GetEbayCategories(String aSiteID, String EbayTOKEN) throws Exception
	{
		StringBuffer buff = new StringBuffer();
		buff.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		buff.append("<GetCategoriesRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");

		// Unlike the other Trading calls here, the site header comes from aSiteID, so the same
		// request can be sent once per site. The selectors return only id, level, parent id, name
		// and leaf flag, which is enough to rebuild the category tree.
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

		String requestUrl = BasicUrl;
		MyHttpRequest req = MyHttpRequest.httpRequest(requestUrl, map, "POST", buff.toString(), "UTF-8");
		return req;
	}

	/*****
	 * 给发送给自己客户的消息累计统计一次
	 * 
	 * @param mRNID
	 * @throws Exception
	 */
	public static int addM_EbayMessagesRLostCount(int mRNID, String uID) throws Exception
	{
		// Increments SendLostCount on the one M_EbayMessagesR row matched by both UID and NID.
		// mRNID is an int, so it is appended without quotes. Unlike the lookup methods, database
		// errors propagate to the caller, and the return value is whatever ConnDB.executeUpdate
		// reports.
		String sql = "update M_EbayMessagesR set SendLostCount=SendLostCount+1 where UID='" + Tools.SetDBValue(uID) + "' and NID=" + mRNID;
		return ConnDB.executeUpdate(sql, true);
	}

	/*****
	 * 给发送给卖家的消息累计统计一次
	 * 
	 * @param mFNID
	 * @throws Exception
	 */
	public static int addM_EbayMessagesFLostCount(int mFNID, String uID) throws Exception
	{
		// Same pattern as addM_EbayMessagesRLostCount, but it increments FlagSendLostCount on
		// M_EbayMessagesF. Both UID and NID must match, so a NID belonging to another user updates
		// nothing.
		String sql = "update M_EbayMessagesF set FlagSendLostCount=FlagSendLostCount+1 where UID='" + Tools.SetDBValue(uID) + "' and NID=" + mFNID;
		return ConnDB.executeUpdate(sql, true);
	}
}
