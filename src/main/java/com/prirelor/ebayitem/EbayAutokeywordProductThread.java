/*
 * Runs a once-a-day batch that, during hour 00, loads the accounts from
 * EbayProductAbout.GetAlreadysynkeyworduid and hands them to worker threads. SynActivekeywords
 * polls the clock about once a second, starts at most one batch per calendar day, and waits while
 * any thread of the previous batch is still alive. All workers wrap the same instance, so they
 * drain one shared account list through the synchronized getSynAccount. Each account is either
 * passed with its shop token to EbayAutokeywordProduct.DownProduct, or has its pending keyword
 * rows set to state 3 and a log entry written.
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
import java.util.List;

public class EbayAutokeywordProductThread implements Runnable {
	private List<String> synAccountList;
	private static Boolean isDebug; // 是否调试模式
	private static final String jobName = "[更新关键词商品]";
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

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

	// 获得已同步关键词的账户列表
	private static ArrayList<String> getAllSynAccountList() {
		ArrayList<String> uLists = null;
		uLists = EbayProductAbout.GetAlreadysynkeyworduid();
		return uLists;
	}

	// 定时启动同步线程
	public static void SynActivekeywords() {
		ArrayList<String> uLists = null;
		ArrayList<Thread> threadLists = new ArrayList<Thread>();
		Integer threadCount = 10; // 线程数上限
		Integer threadRunPreiod = 3; // 每个启动线程的间隔时间
		EbayAutokeywordProductThread getThread = new EbayAutokeywordProductThread();
		Boolean isFinish = true;
		try {
			// A missing or non-numeric SynDebug value turns debug logging on, not off.
			isDebug = Integer.parseInt(SysConfig.getSysConfig("SynDebug", "0")) == 1;
		} catch (Exception e) {
			isDebug = true;

		}
		Integer synPreiod = 1440; // 关键词更新周期，以分钟计算
		Integer runCount = 0;
		Integer finishCount = 0;
		String nowtime = "";
		String yestodaytime = "";
		String todaytime = "";
		String hourtime = "";
		String downhourtime = "00";
		// istoday gates the daily launch: it is cleared when a batch starts and set again only
		// once the current date differs from yestodaytime, the date of that start.
		Boolean istoday = true;
		Log.printLog(jobName + "启动成功,每天" + downhourtime + "点下载");
		while (true) {
			nowtime = dateFormat.format(new Date());
			todaytime = nowtime.substring(0, 10);
			hourtime = nowtime.substring(11, 13);
			if (!istoday && !todaytime.equals(yestodaytime)) {
				istoday = true;
			}
			// 未到每天的下载时间、当天已执行或上次任务未完成时,只检查线程状态
			if (!(isFinish && hourtime.equals(downhourtime) && istoday)) {
				finishCount = 0;
				for (int j = 0; j < threadLists.size(); j++) {
					if (threadLists.get(j).isAlive()) {
						finishCount = 1;
						break;
					}
				}
				// isFinish is true only when no thread in threadLists is alive; an empty list also
				// counts as finished.
				isFinish = finishCount <= 0;
				if (isFinish && threadLists.size() > 0) {
					threadLists.clear();
					Log.printLog(jobName + "执行完毕,每天" + downhourtime + "点下载");
				}
				runCount = runCount + 1;
				try {
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e) {
					if (isDebug)
						Log.printLog("系统不支持休眠!");
				}
				continue;
			}
			isFinish = false;
			istoday = false;
			yestodaytime = nowtime.substring(0, 10);
			runCount = 1;
			synPreiod = synPreiod <= 0 ? 5 : synPreiod;
			uLists = getAllSynAccountList();
			if (uLists == null || uLists.size() == 0) {
				Log.printLog(jobName + "没有需要同步关键词的用户");
				// This continue skips the sleep, but istoday is already false, so the day's run is
				// spent and later passes only poll.
				continue;
			}
			getThread.SetSynAccountList(uLists);
			threadCount = 10; // 每批都从默认线程数算起
			threadCount = threadCount > 18 ? 18 : threadCount;
			// Example: with 4 accounts the fixed 10 becomes 4; with 25 it stays 10, because 10
			// never reaches the cap of 18.
			threadCount = threadCount > uLists.size() ? uLists.size() : threadCount;// 线程数不能大于同步账户个数
			Log.printLog(jobName + "本次共有[" + uLists.size() + "]个店铺需同步关键词商品,,启用[" + threadCount + "]个线程进行处理.");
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
					// Starts are spaced threadRunPreiod (3) seconds apart, so 10 threads take
					// about 30 seconds before the first liveness check.
					Thread.sleep(threadRunPreiod * 1000);
				} catch (InterruptedException e) {
					if (isDebug)
						Log.printLog("系统不支持休眠!");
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
				Log.printLog(jobName + "执行完毕,每天" + downhourtime + "点下载");
			}
			runCount = runCount + 1;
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
		EbayAutokeywordProduct pro = new EbayAutokeywordProduct();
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
			// IsNotExpire decides between downloading with the shop's token and the same state-3
			// update used when no shop is found.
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
