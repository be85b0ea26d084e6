/*
 * Exchanges an eBay account's stored refresh token for a new access token with the sell.marketing
 * scope, then saves it as that account's Markettoken in at_usershop. Every failure path writes the
 * same message to the error log, the console log and the item log with type 4. A successful update
 * is logged to the console only.
 */
package com.prirelor.ebayitem;

import com.prirelor.Dao.EBayApi;
import com.prirelor.Dao.EbayProductAbout;
import com.prirelor.db.ConnDB;
import com.prirelor.entity.EbayUser;
import com.prirelor.tool.Log;
import com.prirelor.tool.MyHttpRequest;
import com.prirelor.tool.Tools;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EbayAutoRefreshToken{		
	/*
	 * 用刷新token获取新的促销token并写入数据库
	 */
	public void refreshebayToken(EbayUser ea) {
		HashMap<String, String> requestHead = new HashMap<String, String>();  
		String uid = ea.getUserid();
		String refreshToken = ea.getMarketrefresh_token();
		String Url = "https://api.ebay.com/identity/v1/oauth2/token";
		// The refresh token is URL-encoded because the body is sent form-encoded; the scope URL is
		// appended as written.
		String postdata = "grant_type=refresh_token&refresh_token="+ URLEncoder.encode(refreshToken, StandardCharsets.UTF_8)+
				"&scope=https://api.ebay.com/oauth/api_scope/sell.marketing";
		// The HTTP Basic credentials are the app ID and cert ID joined by a colon, then
		// Base64-encoded.
		String Authorization = EBayApi.getAppID()+":"+EBayApi.getCertID();
		Authorization = Base64.getEncoder().encodeToString(Authorization.getBytes());
		Authorization = "Basic "+Authorization;
		// Base64.getEncoder() writes no line breaks, so removing them is only a safeguard that
		// keeps the header on one line.
		Authorization = Authorization.replaceAll("\n", "");
		requestHead.put("Authorization", Authorization);
		MyHttpRequest request = MyHttpRequest.httpRequest(
					Url, requestHead, "POST",postdata, "utf-8",
					"application/x-www-form-urlencoded");
		String logs = "";
		String access_token = "";
		if(request != null){
			if(request.getSuccessFlag()){
				String response = request.getResponse();
				// Success is decided by a plain substring test. A body that mentions access_token
				// but is not valid JSON, or lacks that key, still reaches the JSONException branch
				// below, because org.json getString throws when the key is missing.
				if(response.indexOf("access_token") == -1){
					logs = "ebayid["+ea.getEbayUserID()+"]根据刷新token获取token失败,"+response;
					Log.errLog(logs);
					Log.printLog(logs);
					EbayProductAbout.WriteItemLogs(uid, logs, 4);
				}else{
					try {
						JSONObject jsonobj = new JSONObject(response);
						access_token = jsonobj.getString("access_token");
						
						// The row is matched on both uid and ebayid, and LastSyncTime takes the
						// database clock through GETDATE().
						String sql = "update at_usershop" +
						" set LastSyncTime=GETDATE(),Markettoken='"+Tools.SetDBValue(access_token)+
						"' "+
						" where uid='"+Tools.SetDBValue(ea.getUserid())+"' "+
						" and ebayid='"+Tools.SetDBValue(ea.getEbayUserID())+"' ";
				 
						try {
							ConnDB.executeUpdate(sql, true);
							logs = "ebayid["+ea.getEbayUserID()+"]根据刷新token获取token成功";
							Log.printLog(logs);
						} catch (Exception e) {
							e.printStackTrace();
							logs = "ebayid["+ea.getEbayUserID()+"]根据刷新token获取token成功,更新数据库失败," +e.getMessage();
							Log.errLog(logs);
							Log.printLog(logs);
							EbayProductAbout.WriteItemLogs(uid, logs, 4);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						logs = "ebayid["+ea.getEbayUserID()+"]根据刷新token获取token成功,解析json格式失败,"+response;
						Log.errLog(logs);
						Log.printLog(logs);
						EbayProductAbout.WriteItemLogs(uid, logs, 4);
					}
					
				}
		
			}else{
				logs = "ebayid["+ea.getEbayUserID()+"]根据刷新token获取token失败,"+request.getErrorStr();
				Log.errLog(logs);
				Log.printLog(logs);
				EbayProductAbout.WriteItemLogs(uid, logs, 4);
			}
		}else{
			logs = "ebayid["+ea.getEbayUserID()+"]根据刷新token获取token失败";
			Log.errLog(logs);
			Log.printLog(logs);
			EbayProductAbout.WriteItemLogs(uid, logs, 4);
		}
	}
	
}
