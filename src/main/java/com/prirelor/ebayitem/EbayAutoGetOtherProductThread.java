/*
 * Once a day, during the 15:00 hour, loads the monitored eBay shops and starts worker threads that
 * download each shop's products. The scheduler loop in SynEbayActiveItems and every worker share
 * one instance of this class, so all threads pull from the same list through getSynUser until it
 * is empty. The scheduler polls once per second and treats a batch as finished when none of its
 * threads is alive.
 */
package com.prirelor.ebayitem;

import com.prirelor.Dao.EbayProductAbout;
import com.prirelor.entity.EbayUser;
import com.prirelor.tool.Log;
import com.prirelor.tool.SysConfig;
import com.prirelor.tool.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class EbayAutoGetOtherProductThread implements Runnable {
	private List<EbayUser> synList;  
	private static Boolean isDebug;
	private final static String jobName = "[同步监测店铺商品]";
	public synchronized void SetSynList(ArrayList<EbayUser> aList){
		this.synList = Collections.synchronizedList(aList);
	}
	
	private List<EbayUser> getSynList(){
		return this.synList;
	}
	
	/**
	 * Synchronized so that reading and removing index 0 happen as one step: each shop goes to
	 * exactly one worker, in list order, and null tells a worker the batch is done.
	 */
	public synchronized EbayUser getSynUser(){
		if(getSynList() == null || getSynList().size() ==0){
			return null;
		}else{
			EbayUser ea = getSynList().get(0);
			getSynList().remove(0);
			return ea;
		}			
	}
	
	private static ArrayList<EbayUser> getAllSynAccountList() {
		ArrayList<EbayUser> uLists = null;
		try {
			
			uLists = EbayProductAbout.GetAllOtherEbayUser();
		} catch (Exception e) {
			Log.printLog(jobName+"取待同步的店列表出错:"+Tools.toString(e.getMessage()));
			uLists = null;
		}
		return uLists;
	}
	
	
	public static void SynEbayActiveItems(){
		ArrayList<EbayUser> uLists = null;
		ArrayList<Thread> threadLists = new ArrayList<Thread>();
		Integer threadCount = 10;
		Integer threadRunPreiod = 3;
		EbayAutoGetOtherProductThread getThread = new EbayAutoGetOtherProductThread();
		Boolean isFinish = true;
		
		try {
			isDebug = Integer.parseInt(SysConfig.getSysConfig(
					"SynDebug", "0")) == 1 ? true : false;
		} catch (Exception e) {
			isDebug = true;
		}
		Integer synPreiod = 24*60;
		Integer runCount = 0;
		Integer finishCount = 0;
		
		String nowtime = "";
		String yestodaytime = "";
		String todaytime = "";
		String hourtime = "";
		String downhourtime = "15";//每天下午3点下载
		// A run started during the 15 hour stores that date in yestodaytime and clears istoday;
		// only a later date sets istoday back. Without this, the hour check alone would start a
		// new batch every time one finished during that hour.
		Boolean istoday = true;
		Log.printLog(jobName+"启动成功,每天"+downhourtime+"点下载");
		while(true){
			//每天下载一次产品
			nowtime = dateFormat.format(new Date());
			todaytime = nowtime.substring(0, 10);
			hourtime = nowtime.substring(11, 13);
			if(istoday == false){
				if(!todaytime.equals(yestodaytime)){
					istoday = true;
				}
			}
			// A batch starts only after the last one has ended. If a batch runs past the next
			// day's 15 hour, that day is skipped.
			if(isFinish && hourtime.equals(downhourtime) && istoday){
				istoday = false;
				isFinish = false;//表示正在下载
				yestodaytime = nowtime.substring(0, 10);
				runCount = 1;
				synPreiod = synPreiod <=0 ? 5 : synPreiod;
				uLists = getAllSynAccountList();
				if(uLists == null || uLists.size() ==0){
					Log.printLog(jobName+"没有需要同步Item的店铺");
					// istoday is already false here, so an empty or failed lookup is not retried
					// until the next day. threadLists is empty at this point, so the check below
					// marks the job finished again.
					continue;
				}else{
					getThread.SetSynList(uLists);
					//设置线程数，大于监控店铺量时为监控店铺量大小
					threadCount = 10;//每批都从默认线程数算起
					threadCount = threadCount > 18 ?  18 : threadCount;//线程数不能大于18个
					// There are never more threads than shops: 4 shops get 4 threads, and 25 shops
					// still get 10.
					threadCount = threadCount > uLists.size() ? uLists.size() : threadCount;
					
					Log.printLog(jobName+"本次共有["+uLists.size()+"]个店铺需下载商品,启用[" +
								threadCount+"]个线程进行处理.");
					uLists = null;
				}
				threadLists.clear();
				for(int i=0;i<threadCount;i++){
					Thread t = new Thread(getThread,"Active-"+i);
					threadLists.add(t);
					t = null;
				}
				
				// Starts are spaced three seconds apart, so 10 threads take about 30 seconds to
				// all be running.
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
				Log.printLog(jobName+"执行完毕,每天"+downhourtime+"点下载");
			}
			
			runCount = runCount + 1;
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
		EbayUser ea = null;
		EbayAutoGetOtherProduct pro = new EbayAutoGetOtherProduct();
		while(true){
			ea = getSynUser();
			if(ea == null){
				break;
			}
			//每次更新token
			EbayUser allrootUser = EbayProductAbout.getallrootUser();
			String token = allrootUser.getEbayTOKEN();
			ea.setEbayTOKEN(token);
			
			pro.DownProduct(ea);
		}
	}
	
	public static void main(String args[]){
		SynEbayActiveItems();
	}
	
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
