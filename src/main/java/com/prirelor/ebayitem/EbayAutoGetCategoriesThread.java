/*
 * Downloads eBay categories for every site once a day, in the 10 o'clock hour, and moves them to
 * the live table only when every site succeeded. SynEbayCategories polls once a second. When a
 * round starts, it reads the sites from EbayProductAbout.GetAllEbaySite, empties the staging
 * table, queues the site ids on one shared instance and starts up to five threads running that
 * instance. Each worker pulls ids through the synchronized getSynUser, tries each download up to
 * three times and adds false to the shared result list for each failure. Once all threads have
 * ended, the loop calls EbayAutoGetCategories.UpdateNewCategoryToOld only if that list is empty.
 */
package com.prirelor.ebayitem;

import com.prirelor.Dao.EbayProductAbout;
import com.prirelor.db.ConnDB;
import com.prirelor.entity.EbayUser;
import com.prirelor.tool.Log;
import com.prirelor.tool.SysConfig;
import com.prirelor.tool.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class EbayAutoGetCategoriesThread implements Runnable {
    private List<String> synList; //待同步类目的ebay站点列表
    private static Boolean isDebug;
    /**
     * Only false is ever added, so a non-empty list means a failure. The loop's successlist is the
     * backing list, so it sees what the workers add.
     */
    private List<Boolean> SuccessList; //同步结果列表
    //任务名称
    private static final String jobName = "[同步ebay类目]";
    /**
     * Puts the date in characters 0-9 and the two-digit 24-hour hour in characters 11-12, which
     * the loop cuts out with substring.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public synchronized void SetSynList(ArrayList<String> arrayList) {
        synList = Collections.synchronizedList(arrayList);
    }

    public synchronized void SetSuccessList(ArrayList<Boolean> booleanList) {
        SuccessList = Collections.synchronizedList(booleanList);
    }

    public synchronized void SetSuccessFlag(Boolean bool) {
        this.SuccessList.add(bool);
    }

    private List<String> getSynList() {
        return synList;
    }

    /**
     * The check and the removal run under the instance lock, so each site id goes to exactly one
     * worker; null ends that worker.
     */
    public synchronized String getSynUser() {
        if (this.getSynList() == null || this.getSynList().size() == 0) {
            return null;
        } else {
            String user = this.getSynList().get(0);
            this.getSynList().remove(0);
            return user;
        }
    }

    private static ArrayList<String> getAllSynAccountList(){
        ArrayList<String> uLists = null;
        try{
            uLists = EbayProductAbout.GetAllEbaySite();
        }  catch (Exception e){
            Log.printLog(jobName + "取待同步ebay类目列表出错:" + Tools.toString(e.getMessage()));
            uLists = null;
        }
        return uLists;
    }



    public static void SynEbayCategories() {
        //取待同步的站点
        ArrayList<String> uLists = null;
        ArrayList<Boolean> successlist = new ArrayList<Boolean>();
        ArrayList<Thread> threadLists = new ArrayList<Thread>();
        Integer threadCount = 5; //启动同步抓取数据的线程数
        Integer threadRunPreiod = 3;//线程启动间隔时间
        EbayAutoGetCategoriesThread getThread = new EbayAutoGetCategoriesThread();
        Boolean isFinish = true;
        try {
            isDebug = Integer.parseInt(SysConfig.getSysConfig("SynDebug", "0")) == 1;
        } catch (Exception e) {
            isDebug = true;
        }

        Integer synPreiod = 24*60;
        Integer runCount = 0;
        Integer finishCount = 0;

        String nowtime="";
        String yestodaytime="";
        String todaytime="";
        String hourtime="";
        // Compared with the two-digit hour, so a round may start any time from 10:00:00 to
        // 10:59:59.
        String downhourtime="10";
        Boolean istoday=true;

        Log.printLog(jobName + "启动成功,每天"+downhourtime+"点下载");
        while (true) {
            nowtime=dateFormat.format(new Date());
            todaytime=nowtime.substring(0,10);
            hourtime=nowtime.substring(11, 13);
            // istoday is cleared when a round starts and set again once the date differs from that
            // round's date. A round started at 10:00 and done by 10:30 cannot restart that day. A
            // program started at 11:00 first runs at 10:00 the next day.
            if ((!istoday&&!todaytime.equals(yestodaytime))) {
                istoday=true;
            }
            if (( isFinish
                    && hourtime.equals(downhourtime)
                    && istoday)
                    ) {
                //进行同步
                isFinish = false;
                istoday=false;
                yestodaytime=nowtime.substring(0,10);
                runCount = 1;
                synPreiod = (synPreiod <= 0 ? 5 : synPreiod);
                uLists = getAllSynAccountList();
                if (uLists == null || uLists.size() == 0) {
                    Log.printLog(jobName + "没有需要同步ebay类目");
                    continue;
                }
                try {
                    // The staging table is emptied before the download. If this fails, today's
                    // round is skipped, so old staged rows never reach the live table.
                    ConnDB.DBExcuteSQL("truncate table B_EbayCategoriesUpdate");
                } catch (Exception e) {
                    Log.printLog("删除类目属性失败");
                    e.printStackTrace();
                    continue;
                }

                getThread.SetSuccessList(successlist);
                getThread.SetSynList(uLists);
                threadCount = 5; //每批都从默认线程数算起
                threadCount = (threadCount > 18) ? 18 : threadCount;
                // With fewer than five sites, each site gets one thread: 3 sites give 3 threads.
                threadCount = (threadCount > uLists.size() ? uLists.size()
                        : threadCount);
                Log.printLog(jobName + "本次共有[" + uLists.size() + "]个ebay类目,启用[" + threadCount+ "]个线程进行处理.");
                uLists = null;
                // 开始启动线程
                threadLists.clear();
                for (int i = 0; i < threadCount; i++) {
                    Thread t = new Thread(getThread, "Active-" + i);
                    threadLists.add(t);
                    t = null;
                }
                for (int j = 0; j < threadLists.size(); j++) {
                    threadLists.get(j).start();
                    try {
                        Thread.sleep(threadRunPreiod * 1000);
                    } catch (InterruptedException e) {
                        if (isDebug) {
                            Log.printLog("系统不支持休眠!");
                        }
                    }
                }
            }
            // 判定是否全部执行完毕
            finishCount = 0;
            // While any worker is alive no round can start, even in the next day's 10 o'clock
            // hour.
            for (int k = 0; k < threadLists.size(); k++) {
                if (threadLists.get(k).isAlive()) {
                    finishCount = 1;
                    break;
                }
            }
            isFinish = (finishCount > 0) ? false : true;
            if (isFinish && threadLists.size() > 0) {
                // Any recorded failure leaves the live categories unchanged; the staged rows stay
                // until the next round truncates them.
                if (successlist.size()>0) {
                    Log.printLog(jobName + "执行完毕,下载失败,每天"+downhourtime+"点下载");
                } else {
                    HashMap<String, Object> map = null;
                    map = EbayAutoGetCategories.UpdateNewCategoryToOld();
                    if (map==null) {
                        Log.printLog(jobName + "执行完毕,但数据库转表失败,每天"+downhourtime+"点下载");
                    } else {
                        if (Tools.toInt(map.get("result"))==0) {
                            Log.printLog(jobName + "执行完毕,更新类目成功,每天"+downhourtime+"点下载");
                        } else {
                            Log.printLog(jobName + "执行完毕,但数据库转表失败,"+Tools.toString(map.get("msg"))+",每天"+downhourtime+"点下载");
                        }
                    }
                }
                successlist.clear();
                threadLists.clear();
                Log.printLog(jobName + "执行完毕,每天"+downhourtime+"点下载");
            }

            // 定时休眠
            runCount++;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                if (isDebug) {
                    Log.printLog("系统不支持休眠!");
                }
            }
        }
    }

    // 下载站点类目主程序,每个站点最多尝试3次
    @Override
    public void run() {
        String siteid = null;
        int downnum = 0;
        Boolean downsuccess = false;
        EbayAutoGetCategories pro = new EbayAutoGetCategories();
        EbayUser allrootUser = null;
        while (true) {
            siteid = this.getSynUser();
            if (siteid == null)
                return;
            // The root user is looked up again for each site, and its token serves all three
            // attempts.
            allrootUser=EbayProductAbout.getallrootUser();
            String token=allrootUser.getEbayTOKEN();
            downnum=1;
            Log.printLog("开始下载"+siteid+"站点类目");
            downsuccess=false;
            // Setting downnum to 4 ends the retries on success. After three failures the failure
            // is recorded and the thread moves on to the next site.
            while (downnum<=3) {
                downsuccess= pro.DownCategories(siteid, token);
                if (downsuccess) {
                    Log.printLog("第"+downnum+"次下载"+siteid+"站点类目成功");
                    downnum=4;
                } else {
                    Log.printLog("第"+downnum+"次下载"+siteid+"站点类目失败");
                    downnum++;
                    try {
                        // Removes what the failed attempt staged for this site, so a retry does
                        // not insert the same categories a second time.
                        ConnDB.DBExcuteSQL("delete from B_EbayCategoriesUpdate where SiteID=?", new Object[] {siteid});//清除失败时已写入的类目
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed delete is recorded even if a later retry succeeds, which blocks
                        // the transfer for the whole round.
                        SetSuccessFlag(false);
                    }
                }
            }
            if (!downsuccess) {
                SetSuccessFlag(false);
            }
        }

    }

    /**
     * Runs the daily loop on the calling thread; it never returns.
     */
    public static void main(String[] args) {
        SynEbayCategories();
    }
}
