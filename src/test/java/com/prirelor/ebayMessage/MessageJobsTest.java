/*
 * Tests the three message jobs: downloading messages, sending read flags and sending replies. Each
 * helper runs a job once for the shops GetAllOtherEbayUser returns. The tests then check the
 * database rows, the saved HTML files and the seller's messages in the market. setUp registers
 * shop sunny_shoes under uid u1 so the jobs have a shop to work on. The last test runs all three
 * jobs together in a separate JVM.
 */
package com.prirelor.ebayMessage;

import static com.prirelor.StandIns.rows;
import static com.prirelor.StandIns.sql;
import static com.prirelor.StandIns.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.prirelor.Dao.EbayMessageAbout;
import com.prirelor.StandIns;
import com.prirelor.tool.Log;

import ebay.Market;

class MessageJobsTest {
	private Market market;

	@BeforeEach
	void setUp() throws Exception {
		market = StandIns.start();
		sql("insert into S_SyncInfoEbay(eBayUserID,UID,EbayTOKEN) values('sunny_shoes','u1','tok-sunny')");
	}

	/**
	 * Finds a message by id among the seller's market messages; get throws when no message has
	 * that id.
	 */
	private JSONObject message(String id) {
		return Market.list(market.seller("sunny_shoes"), "messages").stream().filter(m -> m.getString("messageId").equals(id))
				.findFirst().get();
	}

	/**
	 * run is called directly, so the job finishes on this thread before the assertions read its
	 * results.
	 */
	private static void download() {
		EbayAutoGetMessageThread job = new EbayAutoGetMessageThread();
		job.SetSynList(EbayMessageAbout.GetAllOtherEbayUser());
		job.run();
	}

	private static void revise() {
		EbayReviseMyMessagesThread job = new EbayReviseMyMessagesThread();
		job.SetSynList(EbayMessageAbout.GetAllOtherEbayUser());
		job.run();
	}

	private static void reply() {
		EbayAddMemberMessageRTQThread job = new EbayAddMemberMessageRTQThread();
		job.SetSynList(EbayMessageAbout.GetAllOtherEbayUser());
		job.run();
	}

	@Test
	void downloadSavesEachNewMessageOnceWithItsHtmlFile() throws Exception {
		// Message 81003 is already stored, so the download must skip it. The package row links
		// item 110001 to SKU SN-PACK.
		sql("insert into M_eBayMessages(MessageID,UID) values('81003','u1')");
		sql("insert into p_tradepackdt(L_NUMBER,SKU) values('110001','SN-PACK')");

		download();

		// Leaving out the pre-stored row, two new messages remain, in id order.
		List<Map<String, Object>> saved = rows("select * from M_eBayMessages where UID='u1' and MessageID<>'81003' order by MessageID");
		assertEquals(2, saved.size());
		Map<String, Object> first = saved.get(0);
		assertEquals("81001", first.get("MessageID"));
		assertEquals("sunny_shoes", first.get("EbayUserID"));
		assertEquals("buyer_anna", first.get("Sender"));
		assertEquals("Size question", first.get("MessageSubject"));
		assertEquals("Red canvas sneakers", first.get("ItemTitle"));
		assertEquals("5001", first.get("ExternalMessageID"));
		assertEquals(0, first.get("ReadFlag"));
		assertEquals(0, first.get("Flagged"));
		assertEquals(1, first.get("ResponseEnabled"));
		// The SKU comes from the package row for the message's item. The second message has no
		// matching row and gets an empty SKU.
		assertEquals("SN-PACK", first.get("SKU"));
		assertNotNull(first.get("DownDateTime"));
		assertEquals(1, saved.get(1).get("Flagged"));
		assertEquals("", saved.get(1).get("SKU"));

		List<Map<String, Object>> details = rows("select * from M_EbayMessagesD where UID='u1' order by MessageID");
		assertEquals(2, details.size());
		assertEquals("Do the red sneakers run small?", details.get(0).get("MessageContent"));
		// The HTML file is named after the detail row's MessageText value, inside u1's HTML
		// folder.
		String html = new String(Files.readAllBytes(Paths.get("C:/HTML/u1/" + details.get(0).get("MessageText") + ".html")), StandardCharsets.UTF_8);
		assertEquals("<div><p>Do the red sneakers run small?</p></div>", html);

		// A second round adds nothing: three message rows (two new plus the pre-stored one) and
		// still two detail rows.
		download();
		assertEquals(3L, value("select count(*) from M_eBayMessages where UID='u1'"));
		assertEquals(2L, value("select count(*) from M_EbayMessagesD where UID='u1'"));
	}

	@Test
	void messageWhoseTextCouldNotBeSavedIsDownloadedNextRound() throws Exception {
		// A plain file sits where u1's HTML folder belongs, so saving the message text fails. No
		// message row may be kept then, and all three are fetched in the next round. There are
		// three because 81003 is not pre-stored here.
		Path folder = Paths.get("C:/HTML/u1");
		if (Files.exists(folder)) {
			Files.walk(folder).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		Files.createDirectories(folder.getParent());
		Files.createFile(folder);
		try {
			download();
		} finally {
			// Removed in finally so the second download can create the real folder.
			Files.delete(folder);
		}
		assertEquals(0L, value("select count(*) from M_eBayMessages"));

		download();
		assertEquals(3L, value("select count(*) from M_eBayMessages"));
		assertEquals(3L, value("select count(*) from M_EbayMessagesD"));
	}

	@Test
	void flagsSetReadStateOfPendingRowsOnly() throws Exception {
		// 81001 gets FlagType 0 with FlagInt 1 and must become read. 81003 gets FlagInt 0 and must
		// stay unread. The FlagType 1 row for 81002 leaves its read state alone, and 99999 names
		// no message.
		sql("insert into M_EbayMessagesF(UID,MessageID,FlagType,FlagInt) values('u1','81001',0,1),('u1','81003',0,0),"
				+ "('u1','81002',1,1),('u1','99999',0,1)");

		revise();

		assertTrue(message("81001").getBoolean("read"));
		assertFalse(message("81003").getBoolean("read"));
		assertFalse(message("81002").getBoolean("read"));
		// Rows in NID order, which is insertion order. Both FlagType 0 rows end as sent. The
		// FlagType 1 row stays at 0. The invalid id also stays at 0 without a lost count, and
		// eBay's error text goes to error.log.
		List<Map<String, Object>> flags = rows("select MessageID,FlagSendStatus,FlagSendLostCount from M_EbayMessagesF order by NID");
		assertEquals(1, flags.get(0).get("FlagSendStatus"));
		assertEquals(1, flags.get(1).get("FlagSendStatus"));
		assertEquals(0, flags.get(2).get("FlagSendStatus"));
		assertEquals(0, flags.get(3).get("FlagSendStatus"));
		assertEquals(0, flags.get(3).get("FlagSendLostCount"));
		assertTrue(new String(Files.readAllBytes(Paths.get(Log.ERR_LOG_FILE)), StandardCharsets.UTF_8)
				.contains("The message ID 99999 is invalid."));
	}

	@Test
	void replyReachesItsParentMessage() throws Exception {
		// The "&" in the reply checks that the text reaches the market unchanged.
		sql("insert into M_EbayMessagesR(UID,MessageID,ItemID,RecipientID,SendText,ExternalMessageID,EmailCopyToSender)"
				+ " values('u1','81001','110001','buyer_anna','They run true to size & fit wide feet.','5001',1)");

		reply();

		JSONObject sent = message("81001").getJSONArray("replies").getJSONObject(0);
		assertEquals("They run true to size & fit wide feet.", sent.getString("body"));
		assertEquals("buyer_anna", sent.getString("recipientId"));
		// EmailCopyToSender 1 must arrive as "true".
		assertEquals("true", sent.getString("emailCopyToSender"));
		assertTrue(message("81001").getBoolean("replied"));
		assertEquals(1, value("select SendStatus from M_EbayMessagesR"));
	}

	@Test
	void unreachableEbayCountsEachFailedAttemptOnItsOwnRow() throws Exception {
		sql("insert into M_EbayMessagesF(UID,MessageID,FlagType,FlagInt) values('u1','81001',0,1)");
		Object nid = value("select NID from M_EbayMessagesF");
		sql("insert into M_EbayMessagesR(NID,UID,MessageID,ItemID,RecipientID,SendText,ExternalMessageID,EmailCopyToSender)"
				+ " values(?,'u1','81001','110001','buyer_anna','Hello','5001',0)", nid);

		StandIns.offline(MessageJobsTest::revise);
		assertEquals(3, value("select FlagSendLostCount from M_EbayMessagesF"));
		assertEquals(0, value("select FlagSendStatus from M_EbayMessagesF"));
		assertEquals(0, value("select SendLostCount from M_EbayMessagesR"));

		StandIns.offline(MessageJobsTest::reply);
		assertEquals(3, value("select SendLostCount from M_EbayMessagesR"));
		assertEquals(0, value("select SendStatus from M_EbayMessagesR"));
	}

	@Test
	void messageThreadRunsAllThreeJobs() throws Exception {
		sql("insert into M_EbayMessagesF(UID,MessageID,FlagType,FlagInt) values('u1','81002',0,1)");
		sql("insert into M_EbayMessagesR(UID,MessageID,ItemID,RecipientID,SendText,ExternalMessageID,EmailCopyToSender)"
				+ " values('u1','81002','110002','buyer_ben','Yes, we ship to Canada.','5002',0)");
		// Polls every 500 ms, up to 120 times, until all three details are stored and both the
		// flag and the reply are marked sent. The child process is destroyed in finally.
		Process program = StandIns.launch(EbaytMessageThread.class);
		try {
			for (int i = 0; i < 120 && !(value("select count(*) from M_EbayMessagesD").equals(3L)
					&& value("select FlagSendStatus from M_EbayMessagesF").equals(1)
					&& value("select SendStatus from M_EbayMessagesR").equals(1)); i++) {
				Thread.sleep(500);
			}
		} finally {
			program.destroy();
		}
		assertEquals(3L, value("select count(*) from M_eBayMessages"));
		assertEquals(1, value("select FlagSendStatus from M_EbayMessagesF"));
		assertTrue(message("81002").getBoolean("read"));
		assertEquals("Yes, we ship to Canada.", message("81002").getJSONArray("replies").getJSONObject(0).getString("body"));
	}
}
