/*
 * Runs the message-reply job forever: once 15 minutes have passed since the previous batch
 * finished, it fetches the store accounts, queues them on one shared instance and starts up to 10
 * threads, 3 seconds apart, on that same Runnable. Each thread takes users from the queue with
 * getSynUser until it is empty and replies for each. The main loop checks once a second whether
 * any thread is still alive; when none is, it records the finish time that starts the next wait.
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

public class EbayAddMemberMessageRTQThread implements Runnable {
	private List<EbayUser> synList;

	public synchronized void SetSynList(ArrayList<EbayUser> arrayList) {
		// The list is wrapped rather than copied, so every thread drains the same list.
		synList = Collections.synchronizedList(arrayList);
	}

	private List<EbayUser> getSynList() {
		return synList;
	}

	/**
	 * Being synchronized keeps get(0) and remove(0) together, so each user goes to exactly one
	 * thread; null tells run to stop.
	 */
	public synchronized EbayUser getSynUser() {
		if (getSynList() == null || getSynList().size() == 0) {
			return null;
		}
		EbayUser user = getSynList().get(0);
		getSynList().remove(0);
		return user;
	}

	private static Boolean isDebug;
	private final static String jobName = "[回复ebayMessage]";
	public static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private static ArrayList<EbayUser> getAllSynAccountList() {
		ArrayList<EbayUser> uLists = null;
		try {
			uLists = EbayMessageAbout.GetAllOtherEbayUser();
		} catch (Exception e1) {
			Log.printLog(jobName + "取待回复的店列表出错:"
					+ Tools.toString(e1.getMessage()));
			uLists = null;
		}
		return uLists;
	}

	public static void SyncAddMemberMessageRTQ() {

		ArrayList<EbayUser> uLists = null;
		ArrayList<Thread> threadLists = new ArrayList<Thread>();
		Integer threadCount = 10;// 处理店铺的线程数
		Integer threadRunPreiod = 3; // 每个线程之间的启动间隔 单位秒
		EbayAddMemberMessageRTQThread getThread = new EbayAddMemberMessageRTQThread();
		Boolean isFinish = true;
		isDebug = true;
		Integer synPreiod = 15;// 同步间隔 分钟
		Integer runCount = 0;
		Integer finishCount = 0;
		Long finishTime = 0L;

		Log.printLog(jobName + "启动成功,每隔" + synPreiod + "分钟同步一次");
		while (true) {
			// finishTime starts at 0, so the first batch begins at once.
			if (!isFinish
					|| (System.currentTimeMillis() - finishTime) < synPreiod * 60 * 1000) {
				// 任务未完成或未到同步时间
			} else {
				// 开始对线程赋值进行任务
				isFinish = false;
				runCount = 1;
				synPreiod = synPreiod <= 0 ? 15 : synPreiod;

				// 获取待回复的店铺列表
				uLists = getAllSynAccountList();
				// isFinish is already false here, so the next pass finds no live threads and sets
				// it back to true without updating finishTime; the list is therefore fetched again
				// about a second later.
				if (uLists == null || uLists.size() == 0) {
					Log.printLog(jobName + "没有需要回复的店铺");
					// 没有待回复的店铺
					continue;
				} else {
					getThread.SetSynList(uLists);
					threadCount = 10;// 每批都从默认线程数算起
					// With threadCount reset to 10, the cap of 20 never applies; only the store
					// count can lower it, e.g. 4 stores give 4 threads.
					threadCount = threadCount > 20 ? 20 : threadCount;
					threadCount = threadCount > uLists.size() ? uLists.size()
							: threadCount;
					Log.printLog(jobName + "本次共有[" + uLists.size()
							+ "]个店铺需回复,启用[" + threadCount + "]个线程进行处理.");
					uLists = null;
					threadLists.clear();
					// 新建处理线程
					for (int i = 0; i < threadCount; i++) {
						// Every thread shares getThread and so pulls from the same queue.
						Thread t = new Thread(getThread, "Active-" + i);
						threadLists.add(t);
						t = null;
					}
					// 开始处理
					for (int j = 0; j < threadLists.size(); j++) {
						threadLists.get(j).start();
						// 睡眠控制
						try {
							// With 10 threads, starting them all takes about 30 seconds, while the
							// earlier threads are already working.
							Thread.sleep(threadRunPreiod * 1000);
						} catch (InterruptedException ex1) {
							if (isDebug)
								Log.printLog("系统不支持休眠!");
						}
					}
				}
			}
			// 判断是不是线程执行完
			finishCount = 0;
			for (int k = 0; k < threadLists.size(); k++) {
				// A single live thread means the batch is not finished.
				if (threadLists.get(k).isAlive()) {
					finishCount = 1;
					break;
				}
			}
			isFinish = (finishCount > 0) ? false : true;

			// The size check makes this run once per batch, because the list is cleared right
			// after.
			if (isFinish && threadLists.size() > 0) {
				threadLists.clear();
				finishTime = System.currentTimeMillis();
				Log.printLog(jobName + "执行完毕,每隔" + synPreiod + "分钟同步一次。"
						+ "下次同步时间："
						+ dateFormat.format(new Date(
								(System.currentTimeMillis() + synPreiod * 60 * 1000))));
			}
			runCount++;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex0) {
				if (isDebug)
					Log.printLog("系统不支持休眠!");
			}

		}
	}

	@Override
	public void run() {
		EbayUser user = null;
		EbayAddMemberMessageRTQ pro = new EbayAddMemberMessageRTQ();
		while (true) {
			user = getSynUser();
			if (user == null)
				return;
			pro.addMemberMessageRTQ(user);
		}
	}
	

	public static void main(String[] args) {
		SyncAddMemberMessageRTQ();
	}

}
