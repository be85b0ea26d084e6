/*
 * Checks the demo program and several DAO calls against the market data and database that
 * StandIns.start resets before each test. Each test runs the code and compares what it printed,
 * returned or read with data the test seeded. The DAO checks call EbayMessageAbout and
 * EbayProductAbout with the same arguments and expect the same answer from both.
 */
package com.prirelor.Dao;

import static com.prirelor.StandIns.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.prirelor.Demo.ceshi;
import com.prirelor.StandIns;
import com.prirelor.entity.EbayUser;
import com.prirelor.tool.HttpParameters;
import com.prirelor.tool.MyHttpRequest;

import ebay.Market;

class DemoAndDaoCallsTest {
	private Market market;

	@BeforeEach
	void setUp() throws Exception {
		market = StandIns.start();
	}

	@Test
	void demoPrintsTheLiveCategoryItemsOfTheSite() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// System.out goes to a buffer so the demo's printed XML can be parsed; the finally block
		// restores it even when main throws.
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			ceshi.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString(StandardCharsets.UTF_8);
		// Anything printed before the XML declaration is skipped so the parse starts at the
		// document.
		Element root = DocumentHelper.parseText(text.substring(text.indexOf("<?xml"))).getRootElement();
		Set<String> shown = root.element("searchResult").elements("item").stream().map(e -> e.elementText("itemId"))
				.collect(Collectors.toCollection(TreeSet::new));
		// Expected set: items of site 0 in category 98477 whose end time is still ahead. Both
		// sides are TreeSets, so the order the demo prints does not matter.
		Set<String> expected = market.list("items").stream()
				.filter(i -> i.getInt("siteId") == 0 && i.getString("categoryId").equals("98477"))
				.filter(i -> market.time(i.getString("endTime")).isAfter(Instant.now())).map(i -> i.getString("itemId"))
				.collect(Collectors.toCollection(TreeSet::new));
		assertEquals(expected, shown);
		assertEquals("Success", root.elementText("ack"));
	}

	@Test
	void servletParametersFlattenToTheirLastValue() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("shop", "sunny_shoes");
		// Two values for page; the flattened map must keep the last one, "2".
		request.addParameter("page", "1", "2");
		request.addParameter("title", "Zoë's café");

		HashMap<String, String> map = HttpParameters.GetAllHttpParameters(request);

		// The call is expected to switch the request's encoding to UTF-8, and the accented title
		// must come through intact.
		assertEquals("UTF-8", request.getCharacterEncoding());
		assertEquals("2", map.get("page"));
		assertEquals("Zoë's café", map.get("title"));
		assertEquals(3, map.size());
		// Passing false must give the same map as the one-argument call.
		assertEquals(map, HttpParameters.GetAllHttpParameters(request, false));
	}

	@Test
	void promotionsAreTheTokensDraftsByStartDate() throws Exception {
		// Both DAO classes must return the same two promotions, in the order Clearance then Spring
		// sale.
		for (MyHttpRequest answer : List.of(EbayMessageAbout.GetPromotions("sunny_shoes", "at-sunny"),
				EbayProductAbout.GetPromotions("sunny_shoes", "at-sunny"))) {
			JSONArray promotions = new JSONObject(answer.getResponse()).getJSONArray("promotions");
			assertEquals(2, promotions.length());
			assertEquals("Clearance", promotions.getJSONObject(0).getString("name"));
			assertEquals("Spring sale", promotions.getJSONObject(1).getString("name"));
		}
		// An expired token must come back as a failed request rather than an exception.
		assertEquals(false, EbayProductAbout.GetPromotions("sunny_shoes", "expired-token").getSuccessFlag());
	}

	@Test
	void keywordRecommendationReplacesUnknownWords() throws Exception {
		for (MyHttpRequest answer : List.of(EbayMessageAbout.getSearchKeywordsRecommendation("red snekers"),
				EbayProductAbout.getSearchKeywordsRecommendation("red snekers"))) {
			// The misspelled word must come back replaced, "red snekers" becoming "red sneakers".
			assertEquals("red sneakers", DocumentHelper.parseText(answer.getResponse()).getRootElement().elementText("keywords"));
		}
	}

	@Test
	void testUserIsFoundByItsEbayId() throws Exception {
		// One shop row is seeded, and both DAO classes must read its uid and both tokens into the
		// EbayUser; an unknown eBay id gives null.
		sql("insert into at_usershop(uid,ebayid,token,Markettoken) values('u1','sunny_shoes','tok-sunny','at-sunny')");
		for (EbayUser user : List.of(EbayMessageAbout.gettestUser("sunny_shoes"), EbayProductAbout.gettestUser("sunny_shoes"))) {
			assertEquals("u1", user.getUserid());
			assertEquals("tok-sunny", user.getEbayTOKEN());
			assertEquals("at-sunny", user.getMarkettoken());
		}
		assertEquals(null, EbayProductAbout.gettestUser("nobody"));
	}
}
