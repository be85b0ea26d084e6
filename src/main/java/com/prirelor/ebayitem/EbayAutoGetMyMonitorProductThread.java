/*
 * Runs a daily batch that downloads monitored comparison products for every active user, once per
 * day when the hour is 14. The static SynEbayActiveItems loop polls every second. When the
 * previous batch has ended and today's run has not happened, it loads the user IDs and starts up
 * to 10 worker threads, all wrapping one shared instance of this Runnable. Because they share that
 * instance, the workers drain a single synchronized queue through getSynUser. Each worker checks
 * the user's authorization and expiry, then calls EbayAutoGetMyMonitorProduct.DownProduct.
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

/**
 * 类名：EbayAutoGetMyMonitorProductThread<br>
 * 功能：每天定时启动多线程，下载监测对比商品<br>
 */
public class EbayAutoGetMyMonitorProductThread implements Runnable {
    /**
     * Queue of user IDs shared by every worker thread, because all workers wrap the same instance;
     * SetSynList fills it and getSynUser drains it one entry at a time.
     */
    private List<String> synList;
    /**
     * Read from the SynDebug setting when the scheduler starts; it only controls whether failed
     * sleeps are logged.
     */
    private static Boolean isDebug = null;
    private static final String jobName = "[同步监测对比商品]";
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * 设置本次待同步的用户名单
     * 
     * @param list
     */
    public synchronized void SetSynList(ArrayList<String> list) {
        // Collections.synchronizedList wraps the caller's list as a view rather than a copy, so
        // removals here also shrink that list.
        synList = Collections.synchronizedList(list);
    }

    /**
     * 获取待同步的用户名单
     */
    private List<String> getSynList() {
        return this.synList;
    }

    /**
     * 获取下一个用户，自动同步商品
     */
    public synchronized String getSynUser() {
        // A missing or empty queue returns null, which is the signal each worker uses to stop;
        // taking and removing index 0 inside this synchronized method gives each user to exactly
        // one thread.
        if (getSynList() == null || getSynList().size() == 0) {
            return null;
        }
        String user = getSynList().get(0);
        getSynList().remove(0);
        return user;
    }

    /**
     * 获取所有待同步商品的用户名单
     */
    private static ArrayList<String> getAllSynAccountList() {
        // A failure loading the list is logged and turned into null, which the scheduler treats
        // the same as an empty list.
        ArrayList<String> uLists = null;
        try {
            uLists = EbayProductAbout.GetAllactiveuid();
        } catch (Exception e) {
            Log.printLog(jobName + "取待同步商品的用户列表出错:"
                    + Tools.toString(e.getMessage()));
            uLists = null;
        }
        return uLists;
    }


    /**
     * 多线程在线商铺同步工具
     */
    public static void SynEbayActiveItems() {
        ArrayList<String> uLists = null;
        ArrayList<Thread> threadLists = new ArrayList<Thread>();
        Integer threadCount = 10;
        Integer threadRunPreiod = 3;
        EbayAutoGetMyMonitorProductThread getThread = new EbayAutoGetMyMonitorProductThread();
        Boolean isFinish = true;
        try {
            // A value of 1 turns debug on, and a value that cannot be parsed also falls back to
            // debug on.
            isDebug = Integer.parseInt(SysConfig.getSysConfig("SynDebug",
                    "0")) == 1;
        } catch (Exception eee) {
            isDebug = true;
        }
        Integer synPreiod = 1440;
        Integer runCount = 0;
        Integer finishCount = 0;
        String nowtime = "";
        String yestodaytime = "";
        String todaytime = "";
        String hourtime = "";	
        String downhourtime="14";
        Boolean istoday=true;
        Log.printLog(jobName + "启动成功,每天"+downhourtime+"点下载");
        while (true) {
            // Each second the current time is split into its date part (first 10 characters,
            // yyyy-MM-dd) and its hour part (characters 11-13, HH) for the once-per-day check.
            nowtime=dateFormat.format(new Date());
            todaytime=nowtime.substring(0,10);
            hourtime=nowtime.substring(11,13);
            // A calendar date different from the last run's date re-arms the daily run.
            if (!istoday&&!todaytime.equals(yestodaytime)){
            	istoday=true;
            }
            // Example: the first tick of a day whose hour is 14 starts the batch and sets istoday
            // false, later ticks that same day skip this block, and a tick on the next day re-arms
            // it for that day's hour 14.
            if (isFinish&&hourtime.equals(downhourtime)&&istoday) {//1.当前任务结束，2.点数符合，3.今天没有下载过，执行一次
                isFinish = false;// 执行标示
                istoday=false;//已经执行
                yestodaytime = nowtime.substring(0,10);
                runCount = 1;
                synPreiod = (synPreiod <= 0 ? 5 : synPreiod);
                uLists = getAllSynAccountList();
                if (uLists == null || uLists.size() == 0) {
                    Log.printLog(jobName + "没有需要同步Item的店铺");
                    // With no users, continue skips this tick's sleep; earlier threads have all
                    // ended, so on the next pass the liveness check sets isFinish back to true.
                    continue;
                } else {
                    getThread.SetSynList(uLists);
                    threadCount = 10; //每批都从默认线程数算起
                    // The count starts at 10, is capped at 18 and then at the number of users; for
                    // example, 4 users give 4 threads and 25 users give 10.
                    threadCount = threadCount > 18 ? 18 : threadCount;
                    threadCount = threadCount > uLists.size() ? uLists.size()
                            : threadCount;
                    Log.printLog(jobName + "本次共有[" + uLists.size()
                            + "]个店铺需下载商品,启用[" + threadCount + "]个线程进行处理.");
                    uLists = null;
                    threadLists.clear();
                    for (int i = 0; i < threadCount; i++) {// 创建线程，同步Item信息
                        // Every thread wraps the same getThread instance, so all of them pull from
                        // the one shared queue.
                        Thread t = new Thread(getThread, "Active-" + i);
                        threadLists.add(t);
                        t = null;
                    }
                    for (int i = 0; i < threadLists.size(); i++) {
                        threadLists.get(i).start();
                        try {// 延迟数秒再启动下一个线程
                            // Threads start 3 seconds apart (threadRunPreiod * 1000 ms).
                            Thread.sleep(threadRunPreiod * 1000);
                        } catch (InterruptedException ie) {
                            if (isDebug) {
                                Log.printLog("系统不支持休眠!");
                            }
                        }
                    }
                }
            }
            try {
            	finishCount = 0;
            	// A batch counts as finished only when none of its threads is alive; until then
            	// isFinish stays false and the daily trigger cannot start another batch.
            	for(int i=0;i<threadLists.size();i++){
            		if (threadLists.get(i).isAlive()){//有个线程存活则退出
            			finishCount=1;
            			break;
            		}
            	}
            	isFinish=(finishCount<=0);//线程完成
            	// Clearing the list makes the completion message print once per batch instead of
            	// every second.
            	if (isFinish&&threadLists.size()>0){
            		threadLists.clear();
            		Log.printLog(jobName + "执行完毕,每天"+downhourtime+"点下载");
            	}
            	runCount++;
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                if (isDebug) {
                    Log.printLog("系统不支持休眠!");
                }
            }
        }
    }

    @Override
    public void run() {
        String user = null;
        // Each worker builds its own downloader and reuses it for every user it takes.
        EbayAutoGetMyMonitorProduct pro = new EbayAutoGetMyMonitorProduct();
        while (true) {
            user = this.getSynUser();
            // An empty shared queue ends the loop, so the thread exits on its own.
            if (user == null) {// 停止线程执行
                break;
            }
            // A user with no token record, or whose authorization IsNotExpire reports as expired,
            // is skipped after a reason is written to the item logs; only users that pass both
            // checks reach DownProduct.
            EbayUser shop = EbayProductAbout.gettokenbyUserid(user);
            if(shop!=null){
                Boolean noexprire=EbayProductAbout.IsNotExpire(user, 1);            
                if (noexprire){//没有过期       
                    String token=shop.getEbayTOKEN();
                    pro.DownProduct(user, token);
                }
                else{
                    String logs = "同步用户["+user+"]检测对比商品失败,授权已过期,请及时续费";
                    EbayProductAbout.WriteItemLogs(user,logs,1);
                    Log.printLog(logs);
                    continue;
                }
            }            
            else{// 没有授权
                String logs = "同步用户["+user+"]检测对手商品失败,必须至少存在一个授权店铺才可以同步";
                EbayProductAbout.WriteItemLogs(user,logs,1);
                Log.printLog(logs);
                continue;
            }
        } // while
    }

    public static void main(String[] args) {
        // Runs the scheduler in the calling thread; the loop never returns.
        EbayAutoGetMyMonitorProductThread.SynEbayActiveItems();
    }
}
