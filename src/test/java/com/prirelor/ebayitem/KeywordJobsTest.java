package com.prirelor.ebayitem;

import static com.prirelor.StandIns.rows;
import static com.prirelor.StandIns.sql;
import static com.prirelor.StandIns.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.prirelor.StandIns;

import ebay.Market;

class KeywordJobsTest {
	private Market market;

	@BeforeEach
	void setUp() throws Exception {
		market = StandIns.start();
		sql("insert into at_user(uid) values('u1')");
		sql("insert into at_usershop(uid,ebayid,token) values('u1','sunny_shoes','tok-sunny')");
		sql("insert into B_eBayCountry(Country,Description) values('US','United States')");
		JSONArray items = market.root.getJSONArray("items");
		for (int i = 0; i < 130; i++) {
			items.put(lamp(String.valueOf(700000 + i), 0, "+100").put("price", "20.00"));
		}
		JSONArray sizes = new JSONArray();
		for (String price : new String[] { "5.00", "3.50", "8.00" }) {
			sizes.put(new JSONObject().put("price", price).put("specifics", new JSONObject().put("Size", price)));
		}
		items.put(lamp("709000", 0, "+100").put("variations", new JSONObject().put("list", sizes)).put("warning", "Item specifics are incomplete."));
		items.put(lamp("709001", 3, "+100").put("price", "9.00"));
		items.put(lamp("709002", 0, "-1").put("price", "9.00"));
	}

	private static JSONObject lamp(String id, int site, String endTime) {
		return new JSONObject().put("itemId", id).put("seller", "gadget_hub").put("siteId", site).put("title", "Vintage brass lamp " + id)
				.put("sku", "L-" + id).put("currency", "USD").put("quantitySold", 2).put("hitCount", 10).put("location", "Austin")
				.put("country", "US").put("categoryId", "15032").put("startTime", "-20").put("endTime", endTime);
	}

	private static int keyword(String uid, String keyword, String categoryId, int state) throws Exception {
		sql("insert into B_ItemEbayKeyWord(uid,KeyWord,GlobalID,CategoryID,state) values(?,?,'EBAY-US',?,?)", uid, keyword, categoryId, state);
		return (Integer) value("select max(NID) from B_ItemEbayKeyWord");
	}

	@Test
	void newKeywordSavesEveryMatchingItemOfItsSiteOnce() throws Exception {
		int nid = keyword("u1", "brass LAMP", "", 0);

		new EbayAutokeyword().DownProduct("u1", "tok-sunny");

		assertEquals(131L, value("select count(distinct ItemID) from B_ItemKeyWordItem where KeyWordNID=?", nid));
		assertEquals(131L, value("select count(*) from B_ItemKeyWordItem"));
		assertEquals(131L, value("select count(*) from B_ItemKeyWordSync where uid='u1'"));
		assertEquals("3.50-8.00", value("select SalePrice from B_ItemKeyWordItem where ItemID='709000'"));
		Map<String, Object> row = rows("select * from B_ItemKeyWordItem where ItemID='700000'").get(0);
		assertEquals("20.00", row.get("SalePrice"));
		assertEquals("Austin,United States", row.get("Itemlocation"));
		assertEquals("Cell Phones & Accessories", row.get("CategoryName"));
		assertEquals(1, value("select state from B_ItemEbayKeyWord where NID=?", nid));
	}

	@Test
	void categoryKeywordSkipsItemsAlreadySyncedAndEmptyKeywordClearsOrphans() throws Exception {
		int phone = keyword("u1", "case", "98477", 0);
		int nothing = keyword("u1", "unicorn", "", 0);
		sql("insert into B_ItemKeyWordSync(uid,ItemID) values('u1','220001')");
		sql("insert into B_ItemKeyWordItem(KeyWordNID,uid,ItemID) values(99999,'u1','orphan')");

		new EbayAutokeyword().DownProduct("u1", "tok-sunny");

		List<Map<String, Object>> saved = rows("select ItemID,KeyWordNID from B_ItemKeyWordItem");
		assertEquals(1, saved.size());
		assertEquals("220002", saved.get(0).get("ItemID"));
		assertEquals(phone, saved.get(0).get("KeyWordNID"));
		assertEquals(1, value("select state from B_ItemEbayKeyWord where NID=?", phone));
		assertEquals(1, value("select state from B_ItemEbayKeyWord where NID=?", nothing));
	}

	@Test
	void keywordWorkerRejectsUserWithoutShopOrPaidPeriod() throws Exception {
		sql("insert into at_user(uid,keywordtime) values('noshop',NULL),('expired',DATEADD(DAY,-1,GETDATE()))");
		sql("insert into at_usershop(uid,ebayid,token) values('expired','gadget_hub','tok-gadget')");
		keyword("noshop", "brass lamp", "", 0);
		keyword("expired", "brass lamp", "", 2);
		keyword("u1", "brass lamp", "", 0);

		EbayAutokeywordThread worker = new EbayAutokeywordThread();
		worker.SetSynAccountList(new ArrayList<String>(List.of("noshop", "expired", "u1")));
		worker.run();
		EbayAutokeywordProductThread daily = new EbayAutokeywordProductThread();
		daily.SetSynAccountList(new ArrayList<String>(List.of("noshop", "expired", "u1")));
		daily.run();

		for (String user : List.of("noshop", "expired", "u1")) {
			assertEquals(3, value("select state from B_ItemEbayKeyWord where uid=?", user));
			assertEquals(2L, value("select count(*) from StandIn_ItemLogs where uid=? and functionid=3", user), "both jobs log " + user);
		}
		assertTrue(value("select logs from StandIn_ItemLogs where uid='noshop' and functionid=3").toString().contains("必须至少存在一个授权店铺"));
		assertTrue(value("select logs from StandIn_ItemLogs where uid='expired' and functionid=3").toString().contains("授权已过期"));
		assertEquals(0L, value("select count(*) from B_ItemKeyWordItem"));
	}

	@Test
	void redownloadReplacesRowsWithWhatTheMarketHoldsNow() throws Exception {
		int nid = keyword("u1", "leather", "98477", 1);
		sql("insert into B_ItemKeyWordItem(KeyWordNID,uid,ItemID,SalePrice) values(?,'u1','220002','1.00'),(?,'u1','gone','1.00')", nid, nid);
		market.item("220002").put("warning", "Item specifics are incomplete.").getJSONObject("variations").getJSONArray("list").getJSONObject(1)
				.put("price", "19.00");

		new EbayAutokeywordProduct().DownProduct("u1", "tok-sunny");

		List<Map<String, Object>> saved = rows("select ItemID,SalePrice from B_ItemKeyWordItem where KeyWordNID=?", nid);
		assertEquals(1, saved.size());
		assertEquals("220002", saved.get(0).get("ItemID"));
		assertEquals("12.50-19.00", saved.get(0).get("SalePrice"));
		assertEquals(1, value("select state from B_ItemEbayKeyWord where NID=?", nid));
	}
}
