/*
 * Runs an endless scheduler that loads the shops to sync, puts them in one shared list and starts
 * up to ten worker threads over a single shared instance of this Runnable. Each worker takes shops
 * one at a time through the synchronized getSynUser and passes each to
 * EbayAutoGetMessage.downMessage until the list is empty. The scheduler polls once a second. Only
 * when every worker thread has died does it record finishTime, which starts the synPreiod-minute
 * wait before the next batch.
 */
package com.prirelor.ebayMessage;

import com.prirelor.Dao.EbayMessageAbout;
import com.prirelor.entity.EbayUser;
import com.prirelor.tool.Log;
import com.prirelor.tool.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class EbayAutoGetMessageThread implements Runnable {
	   private List<EbayUser> synList ; //同步店铺
	   private static Boolean isDebug;
	   private final static String jobName = "[同步ebayMessage]";
	   public static SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
   /**************************************************************************************************************
	* 方法名称: SetSynList
    * 功能描述: 设置被同步的店铺
    * 输入参数: ArrayList<EbayUser>
    **************************************************************************************************************/
	public synchronized void  SetSynList(ArrayList<EbayUser> arrayList){
		 // Wraps the caller's list rather than copying it, so removals made by workers also shrink
		 // the ArrayList passed in.
		 this.synList = Collections.synchronizedList( arrayList);
	 }
   /**************************************************************************************************************
	* 方法名称: getSynList
    * 功能描述: 返回被同步的店铺
    * 返回值: List<EbayUser>
    **************************************************************************************************************/
	 private List<EbayUser> getSynList(){
		 return this.synList;
	 }
	 /**************************************************************************************************************
	  * 方法名称: getSynUser
	  * 功能描述: 返回被同步的店铺具体内容，同时从被同步的集合中移除该数据
	  **************************************************************************************************************/
	  public synchronized EbayUser getSynUser(){
		  // The check, read and removal all run under this object's lock, so two workers sharing
		  // the instance never get the same shop; null or empty returns null, which ends a
		  // worker's loop.
		  if (getSynList()!=null && getSynList().size()!=0){
			  EbayUser user = getSynList().get(0);
			  getSynList().remove(0); 
			  return user;
		  }
		  return null;
	  }
	 /**************************************************************************************************************
	 * 方法名称: getAllSynAccountList
	 * 功能描述: 返回所有需要同步的EBAY店铺
	 * 返回值: ArrayList<EbayUser>
	 **************************************************************************************************************/
	private static ArrayList<EbayUser>  getAllSynAccountList(){
		  // Any exception from the lookup is logged and turned into null, which the scheduler
		  // treats the same as an empty list.
		  ArrayList<EbayUser> uLists = null;
		  try {
			  uLists  = EbayMessageAbout.GetAllOtherEbayUser();
		  } catch (Exception e1) {
			 Log.printLog(jobName+"取待同步的店列表出错:" + Tools.toString(e1.getMessage()));
			  uLists = null;
		  }
		 return  uLists;
	}
	 /**************************************************************************************************************
	  * 方法名称: SynEbayMessages
	  * 功能描述: ebayMessage检查主线程
	  **************************************************************************************************************/
    public static void SynEbayMessages(){
      //开启线程代码
     	  ArrayList<EbayUser> uLists = null;
     		 ArrayList<Thread>  threadLists = new ArrayList<Thread>();
     		 Integer  threadCount =10; //线程个数
     		 Integer  threadRunPreiod = 3;//线程登动间隔
     		 // Every worker thread is built on this one instance, so its synList is their common
     		 // work queue.
     		 EbayAutoGetMessageThread  getThread = new EbayAutoGetMessageThread();
     		 Boolean isFinish = true;
     		 isDebug = true;
     		Integer synPreiod = 15;
     		Integer runCount = 0; //程序运行次数
     		Integer  finishCount = 0;
     		Long   finishTime = 0L;
     		Log.printLog(jobName+"启动成功,每隔"+ synPreiod + "分钟下载一次");
     		
     		while (true==true){
     			//1.没有分配任务
     			if ( isFinish && (System.currentTimeMillis() - finishTime) >= synPreiod * 60 * 1000 ){
     				
	    			 isFinish = false;
	    			 runCount = 1;
	    			 synPreiod = (synPreiod<=0)?15:synPreiod;//默认15分钟
	    			 
					  uLists = getAllSynAccountList();
					  if (uLists==null || uLists.size()==0) {
						  Log.printLog(jobName+"没有需要同步的店铺");
						  continue;
					  }
					  //----将同步的店放入内存区
					  getThread.SetSynList(uLists);
					  threadCount = 10; //每批都从默认线程数算起
					  threadCount = (threadCount > 20)? 20 : threadCount; //最多只允许20条线程同时走
					  // Worker count is the smaller of 10 and the number of shops: 4 shops give 4
					  // threads, 30 shops give 10 threads that share the 30 between them.
					  threadCount = (threadCount > uLists.size())? uLists.size() : threadCount; //线程个数不能比任务个
					  Log.printLog(jobName+"本次共有["+uLists.size() + "]个店铺需下载Message,启用["+threadCount+"]个线程进行处理.");
					  //释放内存区
					  uLists = null;
					  threadLists.clear();
					  //尝试建立线程
					   for (int i=0;i<threadCount;i++){
							   Thread   t = new Thread(getThread,"Active-"+i);
							   threadLists.add(t);
							   t = null  ;
					    }
					   //依次启动线程
					   for (int i=0;i<threadLists.size();i++){
							threadLists.get(i).start();
							// 间隔N秒
							try
							{
		                       Thread.sleep(threadRunPreiod * 1000);
							}
							catch (InterruptedException  e )
							{
								if (isDebug) {
									Log.printLog("系统不支持休眠!");
								}
							}
					    }
     			}
     			//----判断是否 线程是着运行 -------
     			finishCount = 0;
     			// One live thread is enough to keep isFinish false; the scan stops at the first
     			// one found.
     			for (int i=0;i < threadLists.size() ;i++ ){
     				if (threadLists.get(i).isAlive()){
     					finishCount=1;
     					break;     					
     				}
     			}
     			isFinish = (finishCount<=0);
     			// The size check makes finishTime and the log update once per batch, because
     			// threadLists is cleared here and later passes see it empty.
     			if ( isFinish && threadLists.size()>0){
     				  threadLists.clear();
     				  finishTime = System.currentTimeMillis();
     				  Log.printLog(jobName+"执行完毕,每隔"+ synPreiod + "分钟下载一次。下次下载时间："+ dateFormat.format(new Date(System.currentTimeMillis() + synPreiod*60*1000)) );
     			}
     			
     			runCount++;
     			//----结束判断------------		
     			//间隔1秒
     			try
     			{
                    Thread.sleep(1 * 1000);
     			}
     			catch (InterruptedException  e )
     			{
     				if (isDebug) {
     					Log.printLog("系统不支持休眠!");
     				}
     			}
     		}
     }
	@Override
	public void run() {
		EbayUser user = null;
		//--实例化
		EbayAutoGetMessage  pro = new  EbayAutoGetMessage ();
         // Each worker keeps taking shops until the shared queue returns null.
         while (true){
        	 //获取需要同步的店铺
        	 user = getSynUser();
        	 if (user == null) break;
        	 //----开始处理用户数据
             pro.downMessage(user);//传递用户实体，下载该店铺的Message
         }
     }

	public static void main(String[] args) {
		
	  SynEbayMessages();
	  	
	}

}
