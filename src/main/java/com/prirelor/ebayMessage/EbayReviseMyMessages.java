/*
 * For one shop, pushes each locally pending read/unread flag to eBay and marks the row as sent
 * once eBay acknowledges it. Rows for the shop's UID with FlagType 0 and FlagSendStatus 0 are
 * loaded, and each call is tried up to three times. On an Ack of Success the row's FlagSendStatus
 * becomes 1, so later runs skip it. One try block wraps the whole loop, so an exception on any row
 * stops the remaining rows for this shop.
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

public class EbayReviseMyMessages {
	
	/**
	 * Null becomes an empty string, and each single quote is doubled so the value fits inside a
	 * quoted SQL literal, e.g. a'b becomes a''b.
	 */
	public String SetDBValue(Object Avalue) {
		return  (Avalue==null ? "" : Avalue.toString().replaceAll("'", "''"));
	  }
	public void reviseMyMessages(EbayUser user) {
		String logs = "开始修改ebayMessage状态,等待API响应 "+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Log.printLog(logs);
		MyHttpRequest req = null;
		String EbayUserID=user.getEbayUserID();
		String EbayTOKEN=user.getEbayTOKEN();
		String UID =user.getUserid();
		try {
			String sql = "select * from M_EbayMessagesF(nolock) where UID='"+SetDBValue(UID)+"' and FlagType=0 and FlagSendStatus=0";
			ArrayList<HashMap<String, Object>> M_EbayMessagesFs = ConnDB.DBSelect(sql,true);
			Integer totalNum = M_EbayMessagesFs.size();
			if(M_EbayMessagesFs.isEmpty()) {
				logs = "店铺["+EbayUserID+"]没有需要修改ebayMessage状态的";
				Log.printLog(logs);
			}else {
				logs = "店铺["+EbayUserID+"]需要修改ebayMessage状态共"+totalNum+"条";
				Log.printLog(logs);
				// 遍历读取列表
				for (int i=0;i<M_EbayMessagesFs.size();i++) {
					int num = i+1;
					HashMap<String, Object>  M_EbayMessagesF = M_EbayMessagesFs.get(i);						
					int MFNID = (Integer) M_EbayMessagesF.get("NID");
					String MessageID = M_EbayMessagesF.get("MessageID").toString();
					int FlagInt = (Integer) M_EbayMessagesF.get("FlagInt");
					String Read = "";
					// FlagInt 1 sends Read as true; every other value, including 0, sends false.
					if (FlagInt==1) {
						Read = "true";
					}else {
						Read = "false";
					}
					logs = "店铺["+EbayUserID+"]开始修改ebayMessage状态第"+num+"条"+MessageID;
					Log.printLog(logs);
					Boolean  downsuccess=false;
					// Each failed attempt bumps the row's lost count, so one row can add up to
					// three; req keeps the last attempt for the log below.
					for(int downnum = 1 ; downnum <= 3;downnum++) {
						req = EbayMessageAbout.reviseMyMessages(EbayUserID,EbayTOKEN,MessageID,Read);
						if (req.getSuccessFlag() ) {
							downsuccess=true;
							break;
						}else {
							logs = "店铺["+EbayUserID+"]修改ebayMessage状态第"+num+"条第"+downnum+"次失败,原因:"+req.getErrorStr();
							EbayMessageAbout.addM_EbayMessagesFLostCount(MFNID,UID);
							Log.printLog(logs);
							Log.errLog(logs);
						}
					}
					if(!downsuccess) {
						logs = "店铺["+EbayUserID+"]修改ebayMessage状态第"+num+"条3次都失败,原因:"+req.getErrorStr();
						Log.printLog(logs);
						Log.errLog(logs);
					}
					else {
						String response = req.getResponse();							
							
						// 解析时禁止DOCTYPE，防止外部实体注入
						SAXReader reader = new SAXReader();
						reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						Document document = reader.read(new StringReader(response));//创建对象								
						Element root = document.getRootElement();
						// Throws if the response has no Ack element; an Ack other than Success is
						// reported with the error text extracted from the same XML.
						String Ack = root.element("Ack").getStringValue(); // eBay返回的处理结果
						if (req.getSuccessFlag() && Ack.equals("Success")) {
							logs = "店铺["+EbayUserID+"]第"+num+"条修改ebayMessage状态成功,开始更新数据库";
							Log.printLog(logs);
							String sql1 = "update M_EbayMessagesF set FlagSendStatus=1 where UID='"+SetDBValue(UID)+"' and NID="+MFNID;
							
							// The update matches both UID and NID, so a result of 0 means no row
							// changed and is logged as a database failure.
							int result = ConnDB.executeUpdate(sql1, true);
							if (result>0) {
								logs = "店铺["+EbayUserID+"]修改ebayMessage状态第"+num+"条更新数据库成功";
								Log.printLog(logs);
							}else {
								logs = "店铺["+EbayUserID+"]修改ebayMessage状态第"+num+"条更新数据库失败";
								Log.printLog(logs);
								Log.errLog(logs);
							}
						}else {
							// 修改ebayMessage状态失败
						 logs = "店铺["+EbayUserID+"]第"+num+"条修改ebayMessage状态失败,原因:"+EbayMessageAbout.GetErrorStrByebayXML(response);
							Log.printLog(logs);
							Log.errLog(logs);
						}
					}	
				}
			}
	} catch(Exception e) {
		logs = "店铺["+EbayUserID+"]修改ebayMessage状态程序异常:"+e.getMessage();
		e.printStackTrace();
		Log.printLog(logs);
		Log.errLog(logs);
	}
}
}
