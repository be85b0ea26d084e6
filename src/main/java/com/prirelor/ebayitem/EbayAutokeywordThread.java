/*
 * Repeats a keyword sync batch on a fixed interval: SynActivekeywords loads the accounts from
 * EbayProductAbout.Getwaitsynkeyworduid, starts a configured number of worker threads, then polls
 * their liveness about once a second. A new batch starts only after every thread of the last one
 * has ended and the loop counter shows the period has passed. Workers share one instance and drain
 * its synchronized account list. Each account with an unexpired authorization goes to
 * EbayAutokeyword.DownProduct; for the others, the pending rows are set to state 3.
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

public class EbayAutokeywordThread implements Runnable {
	private List<String> synAccountList;
	private static Boolean isDebug; // 是否调试模式
	private static final String jobName = "[同步关键词]";

	// 设置需同步关键词的账户列表
	public synchronized void SetSynAccountList(ArrayList<String> arrayList) {
		synAccountList = Collections.synchronizedList(arrayList);
	}

	// 获取需同步关键词的账户列表
	private List<String> getSynAccountList() {
		return synAccountList;
	}

	// 获得需同步关键词的账户,每个只能同步一次
	public synchronized String getSynAccount() {
		if (getSynAccountList() == null || getSynAccountList().size() == 0) {
			return null;
		}
		String user = getSynAccountList().get(0);
		getSynAccountList().remove(0);
		return user;
	}

	// 获得所有需同步关键词设定的账户列表
	private static ArrayList<String> getAllSynAccountList() {
		ArrayList<String> uLists = null;
		uLists = EbayProductAbout.Getwaitsynkeyworduid();
		return uLists;
	}

	// 定时启动同步线程
	public static void SynActivekeywords() {
		ArrayList<String> uLists = null;
		ArrayList<Thread> threadLists = new ArrayList<Thread>();
		Integer threadCount = 10; // 线程数上限
		Integer threadRunPreiod = 3; // 每个启动线程的间隔时间
		EbayAutokeywordThread getThread = new EbayAutokeywordThread();
		Boolean isFinish = true;
		try {
			isDebug = Integer.parseInt(SysConfig.getSysConfig("SynDebug", "0")) == 1;
		} catch (Exception e) {
			isDebug = true;
		}
		Integer synPreiod = 5; // 关键词更新周期，以分钟计算
		Integer runCount = 0;
		Integer finishCount = 0;
		while (true) {
			// 上次任务已完成,且为首次运行或已超过同步周期时启动
			if (isFinish && (runCount == 0 || (runCount - threadRunPreiod * threadCount) >= (synPreiod * 60))) {
				isFinish = false;
				runCount = 1;
				synPreiod = synPreiod <= 0 ? 5 : synPreiod;
				uLists = getAllSynAccountList();
				if (uLists == null || uLists.size() == 0) {
					Log.printLog(jobName + "没有需要同步关键词的用户,等待" + synPreiod + "分钟后继续下一次同步");
					// With no accounts, the next pass finds no live threads and sets isFinish
					// again, so the wait counts from this runCount of 1 using the previous
					// threadCount (10 on the first pass).
					continue;
				}
				getThread.SetSynAccountList(uLists);
				try {
					// A value that fails to parse falls back to 2. The result is then capped at 18
					// and at the number of accounts, and a value of zero or less starts no worker.
					threadCount = Integer.parseInt(SysConfig.getSysConfig("DaemonSynActiveThreadCount", "2"));
				} catch (Exception e) {
					threadCount = 2;
				}
				threadCount = threadCount > 18 ? 18 : threadCount;
				threadCount = threadCount > uLists.size() ? uLists.size() : threadCount;// 线程数不能大于同步账户个数
				Log.printLog(jobName + "本次共有[" + uLists.size() + "]个用户需同步关键词设定,启用[" + threadCount + "]个线程进行处理.");
				uLists = null;
				threadLists.clear();

				for (int i = 0; i < threadCount; i++) {
					Thread t = new Thread(getThread, "Active-" + i);
					threadLists.add(t);
					t = null;
				}
				for (int i = 0; i < threadLists.size(); i++) {
					threadLists.get(i).start();
					try {
						// These start-spacing sleeps do not add to runCount.
						Thread.sleep(threadRunPreiod * 1000);
					} catch (InterruptedException e) {
						if (isDebug)
							Log.printLog("系统不支持休眠!");
					}
				}
			}
			finishCount = 0;
			for (int j = 0; j < threadLists.size(); j++) {
				if (threadLists.get(j).isAlive()) {
					finishCount = 1;
					break;
				}
			}
			isFinish = finishCount <= 0;
			if (isFinish && threadLists.size() > 0) {
				threadLists.clear();
				Log.printLog(jobName + "执行完毕,等待" + synPreiod + "分钟后继续下一次同步");
			}
			runCount = runCount + 1;
			// Every 180 passes the period is forced back to 5 minutes if it is zero or negative.
			if (runCount % 180 == 0) {
				synPreiod = synPreiod <= 0 ? 5 : synPreiod;
			}
			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e) {
				if (isDebug)
					Log.printLog("系统不支持休眠!");
			}
		}
	}

	// 开始执行本线程
	@Override
	public void run() {
		String user = null;
		// Each thread keeps one EbayAutokeyword for all the accounts it takes; the loop ends when
		// getSynAccount returns null.
		EbayAutokeyword pro = new EbayAutokeyword();
		while (true) {
			user = getSynAccount();// 每次取单个用户
			if (user == null) {
				break;
			}
			EbayUser shop = EbayProductAbout.gettokenbyUserid(user);
			// Without a shop the account is skipped and the worker takes the next one.
			if (shop == null) {
				// 修改当前记录状态
				String SqlStr = "update B_ItemEbayKeyWord set state=3  where state in (0,2) and uid='" + Tools.SetDBValue(user) + "'";
				// A failed update is only printed; the log entry and the skip still happen.
				try {
					ConnDB.DBExcuteSQL(SqlStr);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				String logs = "同步用户[" + user + "]关键词失败,必须至少存在一个授权店铺才可以同步";
				EbayProductAbout.WriteItemLogs(user, logs, 3); // 记录日志

				Log.printLog(logs);
				continue;
			}
			// Only a non-expired authorization leads to DownProduct with the shop's token.
			Boolean noexprire = EbayProductAbout.IsNotExpire(user, 3);
			if (noexprire) {
				String token = shop.getEbayTOKEN();
				pro.DownProduct(user, token);
			} else { // 已过期
				// 修改当前记录状态
				String SqlStr = "update B_ItemEbayKeyWord set state=3  where state in (0,2) and uid='" + Tools.SetDBValue(user) + "'";
				try {
					ConnDB.DBExcuteSQL(SqlStr);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				String logs = "同步用户[" + user + "]关键词失败,授权已过期,请及时续费";
				EbayProductAbout.WriteItemLogs(user, logs, 3); // 记录日志

				Log.printLog(logs);
				continue;
			}

		}
	}

	public static void main(String[] args) {

		SynActivekeywords();
	}
}
