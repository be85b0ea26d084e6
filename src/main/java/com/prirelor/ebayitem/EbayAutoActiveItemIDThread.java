/*
 * Runs an endless supervisor loop that, roughly every five minutes, gathers the account ids from
 * EbayProductAbout.GetAllNotactiveuid and works through them with a small pool of threads. The ids
 * go into a queue on one shared instance of this class, and every started thread runs that same
 * instance, pulling ids through the synchronized getSynAccount until the queue is empty. A worker
 * rejects the pending rows of an account that has no token record or fails the expiry check, and
 * passes any other account with its token to EbayAutoActiveItemID.DownProduct. A new round starts
 * only after every thread of the previous round has ended.
 */
package com.prirelor.ebayitem;

import com.prirelor.Dao.EbayProductAbout;
import com.prirelor.db.ConnDB;
import com.prirelor.entity.EbayUser;
import com.prirelor.tool.Log;
import com.prirelor.tool.SysConfig;
import com.prirelor.tool.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 定时分析网站同步到数据库的Ebay Active Item 记录
 *
 */
public class EbayAutoActiveItemIDThread implements Runnable {
    /**
     * Shared by all worker threads; SetSynAccountList replaces it with a synchronized view of the
     * given list, and getSynAccount drains it from the front.
     */
    private List<String> synAccountList; //初始同步数据的Ebay帐号列表
    /**
     * Set at the start of each SynActiveItems call; when true, interrupted sleeps are logged.
     */
    private static Boolean isDebug;
    //任务名称
    private static final String jobName = "[激活Item设定商品]";

    /**
     * 设置初始同步数据的Ebay帐号列表
     *
     * @param arrayList
     */
    public synchronized void SetSynAccountList(ArrayList<String> arrayList) {
        synAccountList = Collections.synchronizedList(arrayList);
    }

    /**
     * 同步帐号列表
     */
    private List<String> getSynAccountList() {
        return synAccountList;
    }

    /**
     * 取待同步的用户
     */
    public synchronized String getSynAccount() {
        // The check and the removal happen under the instance lock, so no two workers get the same
        // id; a null return means the queue is empty and ends the caller's run loop.
        if (this.getSynAccountList() == null || this.getSynAccountList().size() == 0) {
            return null;
        } else {
            String user = this.getSynAccountList().get(0);
            this.getSynAccountList().remove(0);
            return user;
        }
    }

    private static ArrayList<String> getAllSynAccountList(){
        ArrayList<String> uLists = null;
        uLists = EbayProductAbout.GetAllNotactiveuid();
        return uLists;
    }

    public static void SynActiveItems() {
        //取同步数据运行用户
        ArrayList<String> uLists = null;
        ArrayList<Thread> threadLists = new ArrayList<Thread>();
        Integer threadCount = 10; //启动同步抓取数据的线程数
        Integer threadRunPreiod = 3;//线程启动间隔时间
        EbayAutoActiveItemIDThread getThread = new EbayAutoActiveItemIDThread();
        Boolean isFinish = true;
        try {
            // A SynDebug value of 1 turns debug logging on, and so does a value that cannot be
            // parsed.
            isDebug = Integer.parseInt(SysConfig.getSysConfig("SynDebug", "0")) == 1;
        } catch (Exception e) {
            isDebug = true;
        }

        Integer synPreiod = 5;
        Integer runCount = 0;
        Integer finishCount = 0;
        while (true) {
            // runCount is reset to 1 when a round starts and rises by one per pass, but the
            // staggered thread starts all happen within one pass, so their time,
            // threadRunPreiod*threadCount, is subtracted. With 2 threads started 3 s apart and
            // synPreiod 5, the next round needs runCount - 6 >= 300, i.e. runCount 306.
            if ((isFinish
                    && (runCount == 0 || (runCount - threadRunPreiod * threadCount >= (synPreiod * 60))))
                    ) {
                //进行同步
                isFinish = false;
                runCount = 1;
                synPreiod = (synPreiod <= 0 ? 5 : synPreiod);
                uLists = getAllSynAccountList();
                if (uLists == null || uLists.size() == 0) {
                    Log.printLog(jobName + "没有需要同步Item设定的用户," + "等待" + synPreiod
                            + "分钟后继续下一次同步");
                    // This continue skips the sleep for one pass; the next pass finds no threads,
                    // marks the round finished and waits the usual period, counted with the
                    // previous threadCount.
                    continue;
                }
                getThread.SetSynAccountList(uLists);
                //确定同步线程数
                try {
                    threadCount = Integer.parseInt(SysConfig.getSysConfig(
                            "DaemonSynActiveThreadCount", "2"));
                } catch (Exception e) {
                    threadCount = 2;
                }
                // A configured 25 is capped at 18, then at 7 if only 7 accounts are queued; a
                // missing or unparsable setting gives 2.
                threadCount = (threadCount > 18) ? 18 : threadCount;
                threadCount = (threadCount > uLists.size() ? uLists.size()
                        : threadCount);
                Log.printLog(jobName + "本次共有[" + uLists.size() + "]个用户需同步Item设定,启用[" + threadCount+ "]个线程进行处理.");
                // Only the local reference is dropped; the queue on getThread still wraps the same
                // list.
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
            // Any live thread keeps isFinish false, which blocks the next round.
            for (int k = 0; k < threadLists.size(); k++) {
                if (threadLists.get(k).isAlive()) {
                    finishCount = 1;
                    break;
                }
            }
            isFinish = (finishCount > 0) ? false : true;
            if (isFinish && threadLists.size() > 0) {
                threadLists.clear();
                Log.printLog(jobName + "执行完毕,等待" + synPreiod
                        + "分钟后继续下一次同步");
            }

            // 定时休眠
            runCount++;
            if (runCount % 180 == 0) {
                synPreiod = (synPreiod <= 0 ? 5 : synPreiod);
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                if (isDebug) {
                    Log.printLog("系统不支持休眠!");
                }
            }
        }
    }

    public void run()
    {
        String user = null;
        EbayAutoActiveItemID pro = null;
        EbayUser shop = null;
        // One EbayAutoActiveItemID per worker thread, reused for every account that thread takes.
        pro = new EbayAutoActiveItemID();
        while (true) {
            user = this.getSynAccount();
            if (user == null)
                return;
            shop=EbayProductAbout.gettokenbyUserid(user);
            // With no token record, pending rows (state 0) are set to 2 and the thread takes the
            // next account.
            if (shop==null) {
                rejectUser(user, "激活用户["+user+"]item设定失败,必须至少存在一个授权店铺才可以同步");
                continue;
            }
            Boolean noexprire=EbayProductAbout.IsNotExpire(user,1);
            if (!noexprire) {
                // Expired: pending rows are set to 2 and the thread takes the next account.
                rejectUser(user, "激活用户["+user+"]item设定失败,授权已过期,请及时续费");
                continue;
            }

                String token=shop.getEbayTOKEN();
                pro.DownProduct(user, token);
        }
    }

    // 该用户待激活的设定(state 0)改为2,并记录原因
    private static void rejectUser(String user, String logs) {
        String SqlStr = "update B_ItemEabyMyWithOther set state=2  where state=0 and uid='"+Tools.SetDBValue(user)+"'";
        try {
            ConnDB.DBExcuteSQL(SqlStr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        EbayProductAbout.WriteItemLogs(user, logs, 1);
        Log.printLog(logs);
    }

    /**
     * Runs the supervisor loop on the calling thread; it never returns.
     */
    public static void main(String[] args) {
        SynActiveItems();
    }
}
