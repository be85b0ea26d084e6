/*
 * Replies to a store's pending eBay member messages. It loads every M_EbayMessagesR row with
 * SendStatus=0 for the user's UID and sends each one through
 * EbayMessageAbout.addMemberMessageRTQRequest, trying up to three times. When the XML response's
 * Ack is "Success", it marks that row SendStatus=1. Failures are logged per row, and any exception
 * ends the whole run for that user.
 */
package com.prirelor.ebayMessage;

import com.prirelor.Dao.EbayMessageAbout;
import com.prirelor.db.ConnDB;
import com.prirelor.entity.EbayUser;
import com.prirelor.tool.Log;
import com.prirelor.tool.MyHttpRequest;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class EbayAddMemberMessageRTQ {
	/**
	 * Doubles single quotes so the value can sit inside a SQL string literal, e.g. O'Neil becomes
	 * O''Neil; null becomes an empty string.
	 */
	public String SetDBValue(Object Avalue) {
		if (Avalue == null)
			return "";
		return Avalue.toString().replaceAll("'", "''");
	}

	public void addMemberMessageRTQ(EbayUser user) {

		// 开始回复
		String logs = "开始回复ebayMessage,等待API响应 "
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		Log.printLog(logs);

		MyHttpRequest req = null;
		String EbayUserID = user.getEbayUserID();
		String EbayTOKEN = user.getEbayTOKEN();
		String UID = user.getUserid();

		try {
			String sql = "select * from M_EbayMessagesR(nolock) where UID='"
					+ this.SetDBValue(UID) + "' and SendStatus=0 ";
			ArrayList<HashMap<String, Object>> M_EbayMessagesRs = ConnDB
					.DBSelect(sql, true);
			Integer totalNum = M_EbayMessagesRs.size();
			if (M_EbayMessagesRs.isEmpty()) {
				logs = "店铺[" + EbayUserID + "]没有需要回复的ebayMessage";
				Log.printLog(logs);
				return;
			}
			logs = "店铺[" + EbayUserID + "]需要回复ebayMessage共" + totalNum + "条";
			Log.printLog(logs);
			for (int i = 0; i < M_EbayMessagesRs.size(); i++) {
				int num = i + 1;
				HashMap<String, Object> M_EbayMessagesR = M_EbayMessagesRs
						.get(i);
				// The cast requires the NID column to come back as an Integer; any other type
				// throws, and the outer catch then abandons every remaining row.
				int MRNID = (Integer) M_EbayMessagesR.get("NID");
				String MessageID = M_EbayMessagesR.get("MessageID").toString();
				logs = "店铺[" + EbayUserID + "]开始回复ebayMessage第" + num + "条"+MessageID;
				Log.printLog(logs);
				// 失败3次 取消回复
				Boolean downsuccess = false;
				// Each failed attempt adds one to the row's lost count before retrying, so a row
				// that fails all three attempts gains three.
				for (int downnum = 1; downnum <= 3; downnum++) {
					req = EbayMessageAbout.addMemberMessageRTQRequest(
							M_EbayMessagesR, EbayTOKEN);
					if (req.getSuccessFlag()) {
						downsuccess = true;
						break;
					} else {
						logs = "店铺[" + EbayUserID + "]回复ebayMessage第" + num
								+ "条第" + downnum + "次失败,原因:"
								+ req.getErrorStr();
						//错误计数+1
						EbayMessageAbout.addM_EbayMessagesRLostCount(MRNID, UID);
						Log.printLog(logs);
						Log.errLog(logs);
					}
				}
				//回复失败错误
				if (!downsuccess) {
					logs = "店铺[" + EbayUserID + "]回复ebayMessage第" + num
							+ "条3次都失败,原因:" + req.getErrorStr();
					Log.printLog(logs);
					Log.errLog(logs);
					// The row keeps SendStatus=0, so it is selected again on the next run.
					continue;
				}			
				
				//读取返回信息
				String response = req.getResponse();
				SAXReader reader = new SAXReader();
				// Makes read throw on a response that contains a DOCTYPE declaration instead of
				// processing it.
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document document = reader.read(new StringReader(response));
				Element root = document.getRootElement();
				// If the response has no Ack element, this throws, and the outer catch ends
				// processing for this user.
				String Ack = root.element("Ack").getStringValue();
				// A successful request alone is not enough; Ack must equal exactly "Success", so
				// any other value is logged as a failure with the error text parsed from the
				// response.
				if (req.getSuccessFlag() && Ack.equals("Success")) {
					logs = "店铺[" + EbayUserID + "]第" + num
							+ "条回复ebayMessage成功,开始更新数据库";
					Log.printLog(logs);
					String sql1 = "update M_EbayMessagesR set SendStatus=1 where UID='"
							+ this.SetDBValue(UID) + "' and NID=" + MRNID;
					// A result of 0 means no row matched both UID and NID.
					int result = ConnDB.executeUpdate(sql1, true);
					if (result > 0) {
						logs = "店铺[" + EbayUserID + "]回复ebayMessage第" + num
								+ "条更新数据库成功";
						Log.printLog(logs);
					} else {
						logs = "店铺[" + EbayUserID + "]回复ebayMessage第" + num
								+ "条更新数据库失败";
						Log.printLog(logs);
						Log.errLog(logs);
					}
				} else {
					logs = "店铺[" + EbayUserID + "]第" + num + "条回复ebayMessage失败,原因:"
							+ EbayMessageAbout.GetErrorStrByebayXML(response);
					Log.printLog(logs);
					Log.errLog(logs);
				}
			}
		} catch (Exception e) {
			logs = "店铺[" + EbayUserID + "]回复ebayMessage程序异常:"
					+ e.getMessage();
			e.printStackTrace();
			Log.printLog(logs);
			Log.errLog(logs);
		}
	}
}
