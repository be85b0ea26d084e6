/*
 * Tests the category download, the step that moves the downloaded categories into place, and the
 * marketing-token refresh. setUp adds the allroot shop and an empty SynCateThreadTime setting. It
 * also adds sites 0 and 3 and one old category that a successful round must replace.
 */
package com.prirelor.ebayitem;

import static com.prirelor.StandIns.rows;
import static com.prirelor.StandIns.sql;
import static com.prirelor.StandIns.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.prirelor.Dao.EbayProductAbout;
import com.prirelor.StandIns;

import ebay.Market;

class CategoryAndTokenJobsTest {
	private Market market;

	@BeforeEach
	void setUp() throws Exception {
		market = StandIns.start();
		sql("insert into at_usershop(uid,ebayid,token) values('root','allroot','tok-allroot')");
		sql("insert into at_sysconfig(id,name,value,enable) values('SynCateThreadTime','categories synced','',1)");
		sql("insert into B_EabySiteGlobalID(eBaySiteID) values(0),(3)");
		sql("insert into B_EbayCategories(CategoryID,CategoryLevel,CategoryParentID,CategoryName,LeafCategory,SiteID)"
				+ " values('old',1,'old','Old category',1,0)");
	}

	/**
	 * The worker collects failures in the list passed to SetSuccessList: empty means every site
	 * succeeded, and a failing site adds false.
	 */
	private static List<Boolean> downloadCategories() {
		ArrayList<Boolean> failures = new ArrayList<Boolean>();
		EbayAutoGetCategoriesThread worker = new EbayAutoGetCategoriesThread();
		worker.SetSuccessList(failures);
		worker.SetSynList(EbayProductAbout.GetAllEbaySite());
		worker.run();
		return failures;
	}

	@Test
	void categoriesOfEverySiteReplaceTheOldOnes() throws Exception {
		assertTrue(downloadCategories().isEmpty());
		// Sites 0 and 3 yield six categories, first staged in B_EbayCategoriesUpdate before
		// UpdateNewCategoryToOld moves them.
		assertEquals(6L, value("select count(*) from B_EbayCategoriesUpdate"));

		HashMap<String, Object> result = EbayAutoGetCategories.UpdateNewCategoryToOld();

		// Result 0 on success. The old row is gone and exactly the six new ones remain; sorting by
		// site and id makes the indexes below stable.
		assertEquals(0, result.get("result"));
		List<Map<String, Object>> categories = rows("select * from B_EbayCategories order by SiteID,CategoryID");
		assertEquals(6, categories.size());
		assertEquals("11450", categories.get(3).get("CategoryID"));
		assertEquals("Vêtements & Accessoires", categories.get(3).get("CategoryName"));
		assertEquals(1, categories.get(3).get("LeafCategory"));
		assertEquals(0, categories.get(4).get("LeafCategory"));
		assertEquals(2, categories.get(5).get("CategoryLevel"));
		// A successful replacement writes a value into the empty SynCateThreadTime setting.
		assertNotEquals("", value("select value from at_sysconfig where id='SynCateThreadTime'"));
	}

	@Test
	void siteEbayDoesNotKnowMarksTheRoundFailed() throws Exception {
		// Site 77 is unknown to the market, so the round fails and the old category must stay.
		sql("insert into B_EabySiteGlobalID(eBaySiteID) values(77)");

		assertEquals(List.of(false), downloadCategories());
		assertEquals("Old category", value("select CategoryName from B_EbayCategories"));
	}

	private static void refreshTokens() {
		EbayAutoRefreshTokenThread worker = new EbayAutoRefreshTokenThread();
		worker.SetSynAccountList(EbayProductAbout.Getrefreshuser());
		worker.run();
	}

	@Test
	void dueShopGetsNewMarketingToken() throws Exception {
		// u1's refresh token matches the market's, and u1 last synced three hours ago. u2 synced
		// one hour ago and must keep recent-token.
		market.seller("sunny_shoes").put("refreshToken", "v^1.1#i^1#r^1#t^Ul4+eF8yOjE=");
		sql("insert into at_usershop(uid,ebayid,token,Markettoken,Marketrefresh_token,refreshexpirationtime,LastSyncTime) values"
				+ "('u1','sunny_shoes','tok-sunny','old-token','v^1.1#i^1#r^1#t^Ul4+eF8yOjE=',DATEADD(DAY,30,GETDATE()),DATEADD(HOUR,-3,GETDATE())),"
				+ "('u2','gadget_hub','tok-gadget','recent-token','rt-gadget',DATEADD(DAY,30,GETDATE()),DATEADD(HOUR,-1,GETDATE()))");

		refreshTokens();

		String token = (String) value("select Markettoken from at_usershop where uid='u1'");
		assertEquals(market.seller("sunny_shoes").getString("accessToken"), token);
		assertTrue(token.startsWith("v^1.1#"));
		// LastSyncTime of the refreshed shop is set to now, a difference of 0 minutes.
		assertEquals(0L, value("select DATEDIFF(MINUTE,LastSyncTime,GETDATE()) from at_usershop where uid='u1'"));
		assertEquals("recent-token", value("select Markettoken from at_usershop where uid='u2'"));
	}

	@Test
	void refusedRefreshTokenKeepsTheOldTokenAndLogs() throws Exception {
		// The refresh token 'revoked' is refused. The old token stays, and the refusal is logged
		// for u1 under functionid 4 with invalid_grant.
		sql("insert into at_usershop(uid,ebayid,token,Markettoken,Marketrefresh_token,refreshexpirationtime,LastSyncTime) values"
				+ "('u1','sunny_shoes','tok-sunny','old-token','revoked',DATEADD(DAY,30,GETDATE()),DATEADD(HOUR,-3,GETDATE()))");

		refreshTokens();

		assertEquals("old-token", value("select Markettoken from at_usershop where uid='u1'"));
		assertTrue(value("select logs from StandIn_ItemLogs where uid='u1' and functionid=4").toString().contains("invalid_grant"));
	}
}
