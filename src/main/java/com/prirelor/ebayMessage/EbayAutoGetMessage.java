/*
 * Downloads one seller's eBay messages into the database. It fetches the message header list
 * through EbayMessageAbout. For each MessageID not yet stored for the user, it fetches the
 * details, inserts a row into M_eBayMessages, writes the message Text to an HTML file named by a
 * fresh UUID, and inserts a detail row into M_EbayMessagesD that refers to that UUID. Outcomes are
 * reported through Log and EbayProductAbout.WriteOtherLogs. When a step after the header insert
 * fails, DELETE_MESSAGE removes the header row so that the next run fetches that message again.
 */
package com.prirelor.ebayMessage;

import com.prirelor.Dao.EbayMessageAbout;
import com.prirelor.Dao.EbayProductAbout;
import com.prirelor.db.ConnDB;
import com.prirelor.entity.EbayUser;
import com.prirelor.tool.Constant;
import com.prirelor.tool.FileUtil;
import com.prirelor.tool.Log;
import com.prirelor.tool.MyHttpRequest;
import com.prirelor.tool.UuidUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 说明：读取eBay的message标题和内容并保存到数据库
 */
public class EbayAutoGetMessage {
	// 主表已保存而HTML文件或细表未保存时删除主表,下次重新下载
	private static final String DELETE_MESSAGE = "delete from M_eBayMessages where MessageID=? and UID=?";
	
	
	
	/**
	 * 由于是需要保存到数据库的字符串，则对其做一些处理，如对其中的单引号转义
	 * @param Avalue - 原始字符串
	 * @return SetDBValue - 处理后的字符串
	 */
	public String SetDBValue(Object Avalue) {
		// Doubling each single quote keeps the value inside the SQL string literal it is
		// concatenated into, so O'Brien becomes O''Brien. Null becomes an empty string, so a
		// missing field is stored as '' rather than the text null.
		String SetDBValue = "";
		if (Avalue == null) {
			SetDBValue = "";
		} else {
			SetDBValue = Avalue.toString().replaceAll("'", "''"); //防注入
		}
		return SetDBValue;
	}
	
	
	/**
	 * Processes one EbayUser from start to finish and reports every outcome only through logs.
	 * Messages are handled in the order of the header list. A return inside the loop leaves any
	 * later messages for the next run.
	 */
	public void downMessage(EbayUser user){
		
		String logs = "开始下载ebayMessage,等待API响应 " + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date());
		Log.printLog(logs);
		
		MyHttpRequest req = null;
		MyHttpRequest detailRequset = null;
		String EbayUserID = user.getEbayUserID();
		String EbayTOKEN = user.getEbayTOKEN();
		String UID = user.getUserid();

		
		// A thrown exception and a request flagged as failed are handled the same way: both are
		// logged and the method returns before any database work.
		try{
			req = EbayMessageAbout.getEbayMessageReturnHeaders(EbayUserID, EbayTOKEN);
		}catch (Exception e){
			logs = "下载用户："+UID+"店铺["+EbayUserID+"]Message标题失败";
			Log.printLog(logs);
			Log.errLog(logs);
			EbayProductAbout.WriteOtherLogs(EbayUserID, logs);
			return;
		}
		
		if(!req.getSuccessFlag()) {
			logs = "下载用户："+UID+"店铺["+EbayUserID+"]Message标题失败,"+req.getErrorStr();
			Log.printLog(logs);
			Log.errLog(logs);
			EbayProductAbout.WriteOtherLogs(EbayUserID, logs);
			return;
		}
		
		String Response = req.getResponse();
		// A response that does not contain the text Ack is not treated as eBay XML, so it is
		// logged raw and never parsed.
		if(Response.indexOf("Ack")==-1){
			logs = "下载用户："+UID+"店铺["+EbayUserID+"]Message标题失败,"+Response;
			Log.printLog(logs);
			Log.errLog(logs);
			logs = "下载用户："+UID+"店铺["+EbayUserID+"]Message标题失败,"+EbayMessageAbout.GetErrorStrByebayXML(Response);
			EbayProductAbout.WriteOtherLogs(EbayUserID, logs);
			return;
		}
		
		try{
			Document document = DocumentHelper.parseText(Response);
			Element root = document.getRootElement();  
			String Ack = root.element("Ack").getStringValue();
			// Only an Ack of exactly Success continues. Any other value goes to the else branch
			// near the end, which logs the raw response and the extracted error.
			if(Ack.equals("Success")){
				Element Messages = root.element("Messages");
				// If the Messages element is absent, calling elements on null throws, and the
				// outer catch logs it as a header failure.
				List<Element> messageList = Messages.elements("Message");
				Integer totalNum = messageList.size();
				if(totalNum == 0){
					logs = "下载用户："+UID+"店铺["+EbayUserID+"]Message标题成功,共0条";
					Log.printLog(logs);
					return;
				}
				ArrayList<HashMap<String, String>> sqls = new ArrayList<HashMap<String, String>>();
				
				logs = "下载用户："+UID+"店铺["+user.getEbayUserID()+"]Message共"+totalNum+"条";
				Log.printLog(logs);
				
				Integer downnum = 0;
				Boolean downsuccess = false;
				for(int i=0;i<totalNum;i++){

					Element element = messageList.get(i);
					int j = i+1;
					
					String MessageID = element.elementTextTrim("MessageID");
					// The check is keyed on both MessageID and UID, so the same message is stored
					// once per user and a rerun skips messages already saved.
					String sqlStr="select top 1 NID from M_eBayMessages(nolock) where MessageID='"+SetDBValue(MessageID)+"' and UID='"+SetDBValue(UID)+"'";
					ArrayList<HashMap<String, Object>> arrayList = ConnDB.DBSelect(sqlStr, true);
					if(arrayList.isEmpty()){
						
						logs = "开始下载用户："+UID+"店铺["+user.getEbayUserID()+"]Message第"+j+"条";
						Log.printLog(logs);
						
						// 每条消息最多尝试下载3次
						downnum = 1;
						downsuccess = false;
						// downnum starts at 1 and the loop stops at the first successful request.
						// After three failures, detailRequset still holds the last failed request,
						// whose error text is logged before continue skips this message.
						for(; downnum<=3; downnum++){
							detailRequset = EbayMessageAbout.getEbayMessageReturnMessages(EbayUserID, EbayTOKEN, MessageID);
							if(detailRequset.getSuccessFlag()){
								downsuccess = true;
								break;
							}else{
								logs = "下载用户："+UID+"店铺["+user.getEbayUserID()+"]Message第"+j+"条第"+downnum+"次失败,"+detailRequset.getErrorStr();
								Log.printLog(logs);
								Log.errLog(logs);
							}
						}
						 
						 
						if(!downsuccess){
							logs = "下载用户："+UID+"店铺["+user.getEbayUserID()+"]Message第"+j+"条3次都下载失败,"+detailRequset.getErrorStr();
							Log.printLog(logs);
							Log.errLog(logs);
							EbayProductAbout.WriteOtherLogs(EbayUserID, logs);
							continue;						
						} 
						
							
						String detailResponse = detailRequset.getResponse();	
						// Unlike a failed request, a detail response without Ack ends the whole
						// run with return, so the remaining messages are left for the next run.
						if(detailResponse.indexOf("Ack")==-1){							
							logs = "下载用户："+UID+"店铺["+user.getEbayUserID()+"]Message第"+j+"条失败,"+detailResponse;
							Log.printLog(logs);
							Log.errLog(logs);
							logs = "下载用户："+UID+"店铺["+user.getEbayUserID()+"]Message第"+j+"条失败,"+EbayProductAbout.GetErrorStrByebayXML(detailResponse);
							EbayProductAbout.WriteOtherLogs(EbayUserID, logs);
							return;					
						}
							
						Document detaildocument = DocumentHelper.parseText(detailResponse);
						Element detailroot = detaildocument.getRootElement();  
						String detailAck = detailroot.element("Ack").getStringValue();
							
						// If detailAck is anything other than Success, nothing is saved or logged
						// and the loop moves on to the next message.
						if(detailAck.equals("Success")){
								
							try {
								// Only the first Message element of the detail response is read.
								Element dMessages = detailroot.element("Messages");
								Element message = dMessages.element("Message");
									
								String Sender = message.elementTextTrim("Sender");  // 消息发送者用户名或电子邮箱地址
								String SendingUserID = message.elementTextTrim("SendingUserID");// 发送者的 eBay 用户 ID
								String RecipientUserID = message.elementTextTrim("RecipientUserID");  // 接收者的用户 ID。       
								String SendToName = message.elementTextTrim("SendToName");  // 收件人的姓名
								String Subject = message.elementTextTrim("Subject");
								String ExternalMessageID = message.elementTextTrim("ExternalMessageID");
								String Text = new String(message.elementTextTrim("Text").getBytes("UTF-8"),"UTF-8");
								String Flagged = message.elementTextTrim("Flagged");  // 指示消息是否已被标记："true" 或 "false"。        
								// These flags arrive as text, and anything other than exactly
								// true, including True, maps to 0. elementTextTrim gives null for
								// a missing element, so equals then throws into the catch below,
								// which deletes the header row.
								if(Flagged.equals("true")){
									Flagged="1";
								}else{
									Flagged="0";
								}  
								String Read = message.elementTextTrim("Read");  // 指示消息是否已被读取："true" 或 "false"。
								if(Read.equals("true")){
									Read="1";
								}else{
									Read="0";
								}
									 
								String ReceiveDate = message.elementTextTrim("ReceiveDate");  // 消息接收日期。        
								String ExpirationDate = message.elementTextTrim("ExpirationDate");       
								String ItemID = message.elementTextTrim("ItemID"); // 消息相关商品的 ItemID
								 
									 
								//消息响应详情
									
								String ResponseEnabled = message.element("ResponseDetails").elementTextTrim("ResponseEnabled"); // 是否可以响应此消息
								// A missing ResponseDetails or Folder element also throws, because
								// element() returns null before elementTextTrim is called.
								if(ResponseEnabled.equals("true")){
									ResponseEnabled="1";
								}else{
									ResponseEnabled="0";
								}   
								String ResponseURL = message.element("ResponseDetails").elementTextTrim("ResponseURL");   // 用于响应该消息的网址。
									
								String FolderID = message.element("Folder").elementTextTrim("FolderID");  // 消息所在文件夹的ID
								 
									
								String Content = message.elementTextTrim("Content"); // 消息内容
								 
								String MessageType = message.elementTextTrim("MessageType"); // 消息类型。    
								String QuestionType = message.elementTextTrim("QuestionType"); // 消息内容类型。
									
									
								String Replied = message.elementTextTrim("Replied"); // 指示是否已响应此消息："true" 或 false"。
								if(Replied.equals("true")){
									Replied="1";
								}else{
									Replied="0";
								}
									
								String ItemEndTime = message.elementTextTrim("ItemEndTime");
								String ItemTitle = message.elementTextTrim("ItemTitle"); 
			
								StringBuffer sbuf = new StringBuffer();
								// HighPriority and IsTop are stored as 0 for every downloaded
								// message.
								String HighPriority = "0"; 
								String IsTop = "0";
								sbuf.append("insert into M_eBayMessages(EbayUserID,MessageID,ExpirationDate,ExternalMessageID,");
								sbuf.append("Flagged,FolderID,HighPriority,ItemEndTime,ItemID,ItemTitle,MessageType,");
								sbuf.append("QuestionType,ReadFlag,ReceiveDate,RecipientUserID,Replied,ResponseEnabled,");
								sbuf.append("ResponseURL,Sender,SendToName,MessageSubject,IsTop,DownDateTime,SKU,UID)");
								// INSERT ... SELECT with literal values adds one row. The values
								// must follow the column order above, and SKU and UID are appended
								// after the lookup below.
								sbuf.append(" select ");
								sbuf.append("'"+SetDBValue(EbayUserID)+"'");
								sbuf.append(",'"+SetDBValue(MessageID)+"'");
								sbuf.append(",'"+SetDBValue(ExpirationDate)+"'");
								sbuf.append(",'"+SetDBValue(ExternalMessageID)+"'");
								sbuf.append(",'"+SetDBValue(Flagged)+"'");
								sbuf.append(",'"+SetDBValue(FolderID)+"'");
								sbuf.append(",'"+SetDBValue(HighPriority)+"'");
								sbuf.append(",'"+SetDBValue(ItemEndTime)+"'");
								sbuf.append(",'"+SetDBValue(ItemID)+"'");
								sbuf.append(",'"+SetDBValue(ItemTitle)+"'");
								sbuf.append(",'"+SetDBValue(MessageType)+"'");
								sbuf.append(",'"+SetDBValue(QuestionType)+"'");
								sbuf.append(",'"+SetDBValue(Read)+"'");
								sbuf.append(",'"+SetDBValue(ReceiveDate)+"'");
								sbuf.append(",'"+SetDBValue(RecipientUserID)+"'");
								sbuf.append(",'"+SetDBValue(Replied)+"'");
								sbuf.append(",'"+SetDBValue(ResponseEnabled)+"'");
								sbuf.append(",'"+SetDBValue(ResponseURL)+"'");
								sbuf.append(",'"+SetDBValue(Sender)+"'");
								sbuf.append(",'"+SetDBValue(SendToName)+"'");
								sbuf.append(",'"+SetDBValue(Subject)+"'");
								sbuf.append(",'"+SetDBValue(IsTop)+"'");
								// GETDATE() stamps the download time using the database server
								// clock.
								sbuf.append(",GETDATE()");
								
								// The three trade tables are searched for the same ItemID and the
								// results are combined with union all. The SKU of the first
								// returned row is used, and no match leaves SKU empty.
								String sql = "select top 1 SKU from p_tradedt(nolock) where L_NUMBER = '"+SetDBValue(ItemID)+"' union all "
										+ " select top 1 SKU from p_tradepackdt(nolock) where L_NUMBER = '"+SetDBValue(ItemID)+"' union all "
										+ " select top 1 SKU from p_tradedtun(nolock) where L_NUMBER = '"+SetDBValue(ItemID)+"'";
								ArrayList<HashMap<String, Object>> skus = ConnDB.DBSelect(sql,true);
								String SKU = "";
								if(skus.size()>0){
									SKU = (String) skus.get(0).get("SKU");
								}
								sbuf.append(",'"+SetDBValue(SKU)+"'");
								sbuf.append(",'"+SetDBValue(UID)+"'");
								// If DBExcuteSQL reports any row count other than 1, the run stops
								// and no further messages are processed.
								int resultNum = ConnDB.DBExcuteSQL(sbuf.toString());
			
								if(resultNum==1){
									logs = "下载用户："+UID+"店铺["+user.getEbayUserID()+"]Message第"+j+"条主表成功";
									Log.printLog(logs);		
								}else{
									logs = "下载用户："+UID+"店铺["+user.getEbayUserID()+"]Message第"+j+"条主表失败,数据库保存条数为"+0;
									Log.printLog(logs);
									Log.errLog(logs);
									EbayProductAbout.WriteOtherLogs(EbayUserID, logs);
									return;
								}
									
									
								 String uuid = UuidUtil.get32UUID();
								 // HTML files are grouped per UID under Constant.EBAY_HTML_PATH.
								 // The UUID becomes both the file name and the value stored in
								 // MessageText, which links the detail row to the file.
								 String htmlDir = Constant.EBAY_HTML_PATH+UID;  
								 if (!(new File(htmlDir).exists())) { //创建HTML文件夹
								     (new File(htmlDir)).mkdirs();        
								 }       
								 String htmlPath = Constant.EBAY_HTML_PATH+UID+"/"+uuid+".html";
								 File htmlFile = new File(htmlPath); 			 
								 FileUtil.saveFileByString(htmlFile, Text); //保存HTML文件
			
								 

								 StringBuffer sb = new StringBuffer();
								 // MessageContent and MessageTextCut both receive Content, while
								 // MessageText receives only the UUID, not the HTML itself.
								 sb.append("insert into M_EbayMessagesD(MessageContent,MessageText,MessageID,MessageTextCut,UID)");
								 sb.append(" select ");
								 sb.append("'"+SetDBValue(Content)+"'");
								 sb.append(",'"+SetDBValue(uuid)+"'");
								 sb.append(",'"+SetDBValue(MessageID)+"'");
								 sb.append(",'"+SetDBValue(Content)+"'");
								 sb.append(",'"+SetDBValue(UID)+"'");
								 resultNum = ConnDB.DBExcuteSQL(sb.toString());
								 if(resultNum==1){
									logs = "下载用户："+UID+"店铺["+user.getEbayUserID()+"]Message第"+j+"条细表成功";
									Log.printLog(logs);		
								 }else{
									logs = "下载用户："+UID+"店铺["+user.getEbayUserID()+"]Message第"+j+"条细表失败,数据库保存条数为"+0;
									Log.printLog(logs);
									Log.errLog(logs);
									EbayProductAbout.WriteOtherLogs(EbayUserID, logs);
									// Deleting the header row lets the next run download this
									// message again. The HTML file already written stays on disk.
									ConnDB.DBExcuteSQL(DELETE_MESSAGE, new Object[] {MessageID, UID});//删除主表,下次重新下载
									return;
								 }
									
							} catch (Exception e) {
								e.printStackTrace();
								// The delete runs whether or not the header insert had happened. A
								// failure of the delete itself is only printed, so the original
								// failure is still logged.
								try {
									ConnDB.DBExcuteSQL(DELETE_MESSAGE, new Object[] {MessageID, UID});//主表已保存时删除,下次重新下载
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								logs = "下载用户："+UID+"店铺["+user.getEbayUserID()+"]Message第"+j+"条失败,"+req.getErrorStr();
								Log.printLog(logs);
								Log.errLog(logs);
								EbayProductAbout.WriteOtherLogs(EbayUserID, logs);
								return;
							}
						}	
					}else{
						logs = "下载用户："+UID+"店铺["+user.getEbayUserID()+"]Message第"+j+"条MessageID:"+MessageID+"已存在,不下载";
						Log.printLog(logs);
					}



				}
					
				
			}else{
				logs = "下载用户："+UID+"店铺["+EbayUserID+"]Message标题失败,"+Response;
				Log.printLog(logs);
				Log.errLog(logs);
				logs = "下载用户："+UID+"店铺["+EbayUserID+"]Message标题失败,"+EbayMessageAbout.GetErrorStrByebayXML(Response);
				EbayProductAbout.WriteOtherLogs(EbayUserID, logs);
				return;
			}
		} catch (Exception e) {
			// This also catches exceptions thrown by the detail request, by parsing the detail XML
			// and by the existence query inside the loop, since those calls lie outside the inner
			// try. All of them are logged as a header failure together with the raw header
			// response.
			e.printStackTrace();
			logs = "下载用户："+UID+"店铺["+EbayUserID+"]Message标题失败,"+e.getMessage()+","+Response;
			Log.printLog(logs);
			Log.errLog(logs);
			EbayProductAbout.WriteOtherLogs(EbayUserID, logs);
			return;
		}
		
	}
	

	/**
	 * 截取MessageText中的一部分用于显示，目前始终返回空字符串
	 * @param text - 消息正文
	 * @return 截取后的字符串
	 * @throws Exception 
	 */
	public String cutMessageText(String text) throws Exception{
		// MessageTextCut is never reassigned, so the result is an empty string for any non-null
		// text. A null text throws a NullPointerException at the indexOf call.
		String MessageTextCut = "";
		String MyFindStr = "";
		if(text.indexOf("XXXXXXXXXXXXXXXXXXXXXXXXXX")!=-1){
			MyFindStr = "<body";
		}
		return MessageTextCut;
	}

}
