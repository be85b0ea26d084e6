/*
 * Starts three threads, each running one of the endless schedulers: message download, read-state
 * revision and SyncAddMemberMessageRTQ. They run in parallel, and main returns right after
 * starting them.
 */
package com.prirelor.ebayMessage;

public class EbaytMessageThread {

	public static void main(String[] args) {
		Thread ebayAutoGetMessageThread = new Thread(new Runnable() {
			@Override
			public void run() {
				EbayAutoGetMessageThread.SynEbayMessages();
			}
		});
		ebayAutoGetMessageThread.start();
		
		Thread ebayReviseMyMessagesThread = new Thread(new Runnable() {
			@Override
			public void run() {
				EbayReviseMyMessagesThread.SyncReviseMyMessages();
			}
		});
		ebayReviseMyMessagesThread.start();
		Thread ebayAddMemberMessageRTQThread = new Thread(new Runnable() {
			@Override
			public void run() {
				EbayAddMemberMessageRTQThread.SyncAddMemberMessageRTQ();
			}
		});
		ebayAddMemberMessageRTQThread.start();
	}

}
