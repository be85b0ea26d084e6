/*
 * Refreshes promotion tokens for every account returned by EbayProductAbout.Getrefreshuser, first
 * at start-up and then again about five minutes after each batch begins. Synrefreshtoken is the
 * scheduler loop. It and all workers share one instance of this class, and each worker takes
 * accounts one at a time through getSynAccount and passes them to EbayAutoRefreshToken until the
 * list is empty.
 */
package com.prirelor.ebayitem;

import com.prirelor.Dao.EbayProductAbout;
import com.prirelor.entity.EbayUser;
import com.prirelor.tool.Log;
import com.prirelor.tool.SysConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EbayAutoRefreshTokenThread implements Runnable {
	private List<EbayUser> synAccountList;  
	private static Boolean isDebug;
	private final static String jobName = "[刷新促销token]";
	public synchronized void SetSynAccountList(ArrayList<EbayUser> aList){
		this.synAccountList = Collections.synchronizedList(aList);
	}
		
	private List<EbayUser> getSynAccountList(){
		return this.synAccountList;
	}
	
	/**
	 * Synchronized so the read of index 0 and its removal happen together. Each account goes to
	 * exactly one worker, and null ends that worker's loop.
	 */
	public synchronized EbayUser getSynAccount(){
		if(getSynAccountList() == null || getSynAccountList().size() ==0){
			return null;
		}else{
			EbayUser ea = getSynAccountList().get(0);
			getSynAccountList().remove(0);
			return ea;
		}			
	}
	
	/*
	* 取需要刷新促销token的账户
	*/
	private static ArrayList<EbayUser> getAllSynAccountList() {
		ArrayList<EbayUser> uLists = null;
		uLists = EbayProductAbout.Getrefreshuser();
		return uLists;
	}
	
	
	public static void Synrefreshtoken(){
		ArrayList<EbayUser> uLists = null;
		ArrayList<Thread> threadLists = new ArrayList<Thread>();
		Integer threadCount = 10;
		Integer threadRunPreiod = 3;
		EbayAutoRefreshTokenThread getThread = new EbayAutoRefreshTokenThread();
		Boolean isFinish = true;
		
		try {
			isDebug = Integer.parseInt(SysConfig.getSysConfig(
					"SynDebug", "0")) == 1 ? true : false;
		} catch (Exception e) {
			isDebug = true;
		}
		Integer synPreiod = 5;
		Integer runCount = 0;
		Integer finishCount = 0;
		
		while(true){
			//是否第一次运行或者下载完时间超过轮训时间都可重新下载
			if(isFinish && (runCount == 0 || 
					(runCount - threadRunPreiod*threadCount) >= synPreiod*60)){
				isFinish = false;//表示正在下载
				runCount = 1;
				synPreiod = synPreiod <=0 ? 5 : synPreiod;
				uLists = getAllSynAccountList();
				if(uLists == null || uLists.size() ==0){
					Log.printLog(jobName+"没有需要刷新促销token的账户,等待"+
								synPreiod+"分钟后继续下一次同步");
					// runCount stays 1 and threadCount keeps its last value. With the initial 10
					// threads, the next lookup waits until runCount reaches 330.
					continue;
				}else{
					getThread.SetSynAccountList(uLists);
					//设置线程数，大于监控账号量时为监控账号量大小
					try {
						// The thread count comes from DaemonSynActiveThreadCount (default 2). It
						// is capped at 18 and at the number of accounts, and an unparsable value
						// falls back to 2.
						threadCount = Integer.parseInt(SysConfig.getSysConfig(
								"DaemonSynActiveThreadCount", "2"));
					} catch (Exception e) {
						threadCount = 2 ;
					}
					threadCount = threadCount > 18 ?  18 : threadCount;//线程数不能大于18个
					threadCount = threadCount > uLists.size() ? uLists.size() : threadCount;
					
					Log.printLog(jobName+"本次共有["+uLists.size()+"]个账户需刷新促销token,启用[" +
							threadCount+"]个线程进行处理.");
					uLists = null;
				}
				threadLists.clear();
				for(int i=0;i<threadCount;i++){
					Thread t = new Thread(getThread,"Active-"+i);
					threadLists.add(t);
					t = null;
				}
				
				for(int j =0;j<threadLists.size();j++){
					threadLists.get(j).start();
					try {
						Thread.sleep(threadRunPreiod*1000);
					} catch (InterruptedException ie) {
						if(isDebug){
							Log.printLog("系统不支持休眠!");
						}
					}
				}
			}
			
			//判断是否执行完
			finishCount = 0;
			for(int k=0;k<threadLists.size();k++){
				if(threadLists.get(k).isAlive()){
					finishCount =1;
					break;
				}
			}
			
			isFinish = (finishCount <=0) ? true:false;
			//如果全部处理完毕,休眠
			if(isFinish && threadLists.size()>0){
				threadLists.clear();
				Log.printLog(jobName+"执行完毕,等待"+
						synPreiod+"分钟后继续下一次同步");
			}
			
			runCount = runCount + 1;
			if(runCount % 180 == 0){
				synPreiod = synPreiod <=0 ? 5 : synPreiod;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				if(isDebug){
					Log.printLog("系统不支持休眠!");
				}
			}
		}
	}
	
	@Override
	public void run() {
		EbayUser ali = null;
		EbayAutoRefreshToken pro = new EbayAutoRefreshToken();
		while(true){
			ali = getSynAccount();
			if(ali == null){
				break;
			}
			pro.refreshebayToken(ali);
		}
	}
	
	public static void main(String args[]){
		Synrefreshtoken();
	}	
}
