/*
 * Tests the item jobs: activating watched pairs of an own item and a competitor's, refreshing
 * watched items, and downloading a watched seller's listings. setUp adds user u1 with shop
 * sunny_shoes, the allroot shop and a US country row that spells out locations. Each test seeds
 * watch rows, edits the market in place and runs a job. It then checks B_ItemMy, B_ItemOther,
 * B_ItemEabyOtherSync and the monitor and log tables.
 */
package com.prirelor.ebayitem;

import static com.prirelor.StandIns.rows;
import static com.prirelor.StandIns.sql;
import static com.prirelor.StandIns.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.prirelor.Dao.EbayProductAbout;
import com.prirelor.StandIns;
import com.prirelor.entity.EbayUser;

import ebay.Market;

class ItemJobsTest {
	private Market market;

	@BeforeEach
	void setUp() throws Exception {
		market = StandIns.start();
		sql("insert into at_user(uid) values('u1')");
		sql("insert into at_usershop(uid,ebayid,token) values('u1','sunny_shoes','tok-sunny'),('root','allroot','tok-allroot')");
		sql("insert into B_eBayCountry(Country,Description) values('US','United States')");
	}

	/**
	 * One watch row per competitor item, all starting at state 0.
	 */
	private void watch(String uid, String myItemId, String... otherItemIds) throws Exception {
		for (String other : otherItemIds) {
			sql("insert into B_ItemEabyMyWithOther(uid,MyItemID,OtherItemID,state) values(?,?,?,0)", uid, myItemId, other);
		}
	}

	@Test
	void activationSavesOwnVariationsAndKnownCompetitor() throws Exception {
		// 220001 exists in the market and 999999 does not; the warning on 220001 must not stop it
		// from being saved.
		watch("u1", "110001", "220001", "999999");
		market.item("220001").put("warning", "The shipping details of this item are out of date.");

		new EbayAutoActiveItemID().DownProduct("u1", "tok-sunny");

		List<Map<String, Object>> own = rows("select * from B_ItemMy where uid='u1' and ItemID='110001' order by SKU");
		// One row per variation of 110001, sorted by SKU; the blue size 39 row comes first and
		// keeps the item's SKU SN-RED as MainSKU.
		assertEquals(3, own.size());
		Map<String, Object> blue = own.get(0);
		assertEquals("SN-BLUE-39", blue.get("SKU"));
		assertEquals("SN-RED", blue.get("MainSKU"));
		// Each variation name and value is written as "Name:Value;", in the order shown.
		assertEquals("Color:Blue;Size:39;", blue.get("VariationSpecifics"));
		assertEquals("https://i.example/sn-blue.jpg", blue.get("BmpFileUrl"));
		assertEquals(new BigDecimal("31.50"), blue.get("SalePrice"));
		assertEquals(2, blue.get("QuantitySold"));
		// Location text, a comma, then the country's description from B_eBayCountry.
		assertEquals("Austin, TX,United States", blue.get("Itemlocation"));
		// One "service:cost" line per shipping service, each ending in a newline.
		assertEquals("USPSPriority:5.00\n", blue.get("DomTransport"));
		assertEquals("https://i.example/sn-main.jpg;", own.get(1).get("BmpFileUrl"), "a colour without its own picture keeps the item's");

		Map<String, Object> other = rows("select * from B_ItemOther where uid='u1'").get(0);
		assertEquals("220001", other.get("ItemID"));
		assertEquals("110001", other.get("MyItemID"));
		assertEquals(new BigDecimal("8.99"), other.get("SalePrice"));
		// Only US is in B_eBayCountry, so nothing follows the comma here.
		assertEquals("Shenzhen,", other.get("Itemlocation"));
		assertEquals(1L, value("select count(*) from B_ItemOther"));

		// The saved pair moves to state 1 and the missing item to state 2, with its id in the log
		// under functionid 1.
		assertEquals(1, value("select state from B_ItemEabyMyWithOther where OtherItemID='220001'"));
		assertEquals(2, value("select state from B_ItemEabyMyWithOther where OtherItemID='999999'"));
		assertTrue(value("select logs from StandIn_ItemLogs where uid='u1' and functionid=1").toString().contains("999999"));
		assertEquals(1, value("select OtherCount from StandIn_MyMonitor where uid='u1' and MyItemID='110001'"));
		assertEquals(6, value("select MyQuantitySold from StandIn_MySyncMonitor where uid='u1'"));
	}

	@Test
	void activationWorkerRejectsUserWithoutShopOrPaidPeriod() throws Exception {
		// noshop has no shop and no paid date; expired has a shop whose paid period ended a day
		// ago.
		sql("insert into at_user(uid,myitemtime) values('noshop',NULL),('expired',DATEADD(DAY,-1,GETDATE()))");
		sql("insert into at_usershop(uid,ebayid,token) values('expired','gadget_hub','tok-gadget')");
		watch("noshop", "110002", "220001");
		watch("expired", "220002", "110001");
		watch("u1", "110001", "220001");

		EbayAutoActiveItemIDThread worker = new EbayAutoActiveItemIDThread();
		worker.SetSynAccountList(new ArrayList<String>(List.of("noshop", "expired", "u1")));
		worker.run();
		EbayAutoGetMyMonitorProductThread refresher = new EbayAutoGetMyMonitorProductThread();
		refresher.SetSynList(new ArrayList<String>(List.of("noshop", "expired", "u1")));
		refresher.run();

		// Every user, u1 included, must end at state 2 with one log row from each worker, and no
		// own item may be saved.
		for (String user : List.of("noshop", "expired", "u1")) {
			assertEquals(2, value("select state from B_ItemEabyMyWithOther where uid=?", user));
			assertEquals(2L, value("select count(*) from StandIn_ItemLogs where uid=?", user), "activation and refresh each log " + user);
		}
		// Each rejection reason is checked against the exact log text the code writes.
		assertTrue(value("select logs from StandIn_ItemLogs where uid='noshop'").toString().contains("必须至少存在一个授权店铺"));
		assertTrue(value("select logs from StandIn_ItemLogs where uid='expired'").toString().contains("授权已过期"));
		assertEquals(0L, value("select count(*) from B_ItemMy"));
	}

	@Test
	void refreshReplacesWatchedItemsWithCurrentValues() throws Exception {
		watch("u1", "110002", "220001");
		new EbayAutoActiveItemID().DownProduct("u1", "tok-sunny");
		// A failed pair of u1 and a pair of another user are added after activation. The market
		// then raises the competitor's sold count to 40 and the own item's to 9.
		sql("insert into B_ItemEabyMyWithOther(uid,MyItemID,OtherItemID,state) values('u1','110002','220002',2),('u2','110002','330001',1)");
		JSONObject competitor = market.item("220001");
		competitor.put("price", "7.49").put("quantitySold", 40).put("warning", "The shipping details of this item are out of date.");
		market.item("110002").put("quantitySold", 9);

		new EbayAutoGetMyMonitorProduct().DownProduct("u1", "tok-sunny");

		// A refresh replaces rows rather than adding them: still one row each, now holding the new
		// values.
		List<Map<String, Object>> other = rows("select * from B_ItemOther where uid='u1'");
		assertEquals(1, other.size());
		assertEquals(new BigDecimal("7.49"), other.get(0).get("SalePrice"));
		assertEquals(40, other.get(0).get("QuantitySold"));
		List<Map<String, Object>> own = rows("select * from B_ItemMy where uid='u1'");
		assertEquals(1, own.size());
		assertEquals(9, own.get(0).get("QuantitySold"));
		// Refresh appends a monitor snapshot, so two rows exist and the newest holds the
		// competitor's 40 sold.
		List<Map<String, Object>> snapshots = rows("select * from StandIn_MySyncMonitor where uid='u1' order by NID");
		assertEquals(2, snapshots.size());
		assertEquals(40, snapshots.get(1).get("OtherQuantitySold"));
	}

	@Test
	void failedItemSettingsQueryEndsTheRoundWithoutDownloads() throws Exception {
		watch("u1", "110002", "220001");
		// Renaming the table makes the settings query fail. The finally block renames it back,
		// since StandIns.start only empties tables and does not recreate them.
		sql("alter table B_ItemEabyMyWithOther rename to B_ItemEabyMyWithOther_away");
		try {
			new EbayAutoActiveItemID().DownProduct("u1", "tok-sunny");
			new EbayAutoGetMyMonitorProduct().DownProduct("u1", "tok-sunny");
		} finally {
			sql("alter table B_ItemEabyMyWithOther_away rename to B_ItemEabyMyWithOther");
		}
		assertEquals(0L, value("select count(*) from B_ItemMy"));
	}

	/**
	 * Builds a listing for the market. A negative endTime such as "-2" is expected to count as
	 * ended, and "+100" as still running.
	 */
	private static JSONObject item(String id, String seller, String endTime, int sold, int hits) {
		return new JSONObject().put("itemId", id).put("seller", seller).put("siteId", 0).put("title", "Bulk item " + id)
				.put("sku", "B-" + id).put("currency", "USD").put("price", "2.00").put("quantitySold", sold).put("hitCount", hits)
				.put("location", "Austin").put("country", "US").put("categoryId", "98477").put("startTime", "-50").put("endTime", endTime);
	}

	@Test
	void watchedSellerIsDownloadedPageByPage() throws Exception {
		// The new seller gets 204 similar listings plus three special ones: 207 in all, of which
		// the ended 509999 must be skipped, leaving 206.
		market.root.getJSONArray("sellers").put(new JSONObject().put("userId", "bulk_seller").put("token", "tok-bulk"));
		JSONArray items = market.root.getJSONArray("items");
		for (int i = 0; i < 204; i++) {
			items.put(item(String.valueOf(500000 + i), "bulk_seller", "+100", 5, 20));
		}
		items.put(item("509998", "bulk_seller", "+100", 3, 0));
		items.put(item("509999", "bulk_seller", "-2", 1, 1));
		items.put(item("510000", "bulk_seller", "+100", 1, 1).put("variations", new JSONObject().put("list", new JSONArray()
				.put(new JSONObject().put("price", "5.00")).put(new JSONObject().put("price", "3.50")).put(new JSONObject().put("price", "8.00")))));
		EbayUser seller = new EbayUser();
		seller.setEbayUserID("bulk_seller");
		// The watched seller is read with the allroot shop's token.
		seller.setEbayTOKEN(EbayProductAbout.getallrootUser().getEbayTOKEN());

		new EbayAutoGetOtherProduct().DownProduct(seller);

		assertEquals(206L, value("select count(distinct ItemID) from B_ItemEabyOtherSync where eBayUserID='bulk_seller'"));
		assertEquals(206L, value("select count(*) from B_ItemEabyOtherSync"));
		assertEquals(0L, value("select count(*) from B_ItemEabyOtherSync where ItemID='509999'"));
		// Variation prices 5.00, 3.50 and 8.00 are stored as lowest-highest: "3.50-8.00".
		assertEquals("3.50-8.00", value("select SalePrice from B_ItemEabyOtherSync where ItemID='510000'"));
		// Conversion rate is sold over hits as a percentage: 5 / 20 = 0.25 gives 25.0000. Item
		// 509998 has 0 hits and gets 0.0000, not an error.
		assertEquals(new BigDecimal("25.0000"), value("select Conversionrate from B_ItemEabyOtherSync where ItemID='500000'"));
		assertEquals(new BigDecimal("0.0000"), value("select Conversionrate from B_ItemEabyOtherSync where ItemID='509998'"));
		assertEquals("Austin,United States", value("select Itemlocation from B_ItemEabyOtherSync where ItemID='500000'"));
		assertEquals(206L, value("select count(distinct ItemID) from StandIn_OtherMonitor"));
	}

	@Test
	void unknownOrExpiredWatchedSellerIsNotDownloaded() throws Exception {
		// lapsed's paid period ended yesterday, so GetAllOtherEbayUser must return nobody.
		sql("insert into at_user(uid,otheritemtime) values('lapsed',DATEADD(DAY,-1,GETDATE()))");
		sql("insert into S_PalSyncOtherInfo(eBayUserID,uid,IsStop) values('gadget_hub','lapsed',0)");
		assertTrue(EbayProductAbout.GetAllOtherEbayUser().isEmpty());

		// A seller the market does not know saves nothing and logs "is not found" under its eBay
		// id.
		EbayUser unknown = new EbayUser();
		unknown.setEbayUserID("nobody_here");
		EbayAutoGetOtherProductThread worker = new EbayAutoGetOtherProductThread();
		worker.SetSynList(new ArrayList<EbayUser>(List.of(unknown)));
		worker.run();

		assertEquals(0L, value("select count(*) from B_ItemEabyOtherSync"));
		assertTrue(value("select logs from StandIn_OtherItemLogs where ebayuserid='nobody_here'").toString().contains("is not found"));
	}
}
