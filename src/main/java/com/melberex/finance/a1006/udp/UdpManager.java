/*
 * Starts and stops the UDP quote stream. resume logs in on a background thread and then starts a
 * receive thread and a heartbeat thread; pause closes the shared socket and stops both. A session
 * counter, guarded by the instance lock, lets a pause or a newer resume cancel a resume whose
 * login is still running.
 */
package com.melberex.finance.a1006.udp;

import android.os.Handler;

import com.melberex.finance.common.callback.StringCallback;
import com.melberex.finance.a0000.util.QuoteUtils;
import com.melberex.finance.alert.sync.UdpClient;

public class UdpManager {

	private String host;
	private StringCallback listener;
	private QuoteUtils parser;
	private Handler handler;

	private UdpReceiveThread receiveThread;
	private UdpActiveThread activeThread;

	/**
	 * Used only to number the names of the threads it starts.
	 */
	int resumeCount;

	private int session;

	public UdpManager(String host, StringCallback listener, QuoteUtils parser,
			Handler handler) {
		super();
		this.host = host;
		this.listener = listener;
		this.parser = parser;
		this.handler = handler;
	}

	/**
	 * Example: resume sets session to 1, then pause runs during sendLogin and makes it 2. The
	 * background thread sees 1 != 2 and starts nothing. The check and the thread starts share the
	 * lock with pause, so they cannot interleave with it.
	 */
	public void resume() {
		final int current;
		synchronized (this) {
			current = ++session;
		}
		new Thread("onResume") {
			@Override
			public void run() {
				try {
					resumeCount++;
					UdpClient.sendLogin(host);

					synchronized (UdpManager.this) {
						if (current != session) {
							return;
						}
						startReceiver();
						startKeepAlive();
					}

				} catch (Exception e) {
				}
			}
		}.start();
	}

	/**
	 * Clears both thread fields after signalling them, so a later resume creates fresh threads.
	 */
	public synchronized void pause() {
		session++;
		UdpClient.closeSocket();

		if (receiveThread != null) {
			receiveThread.setRunning(false);
			try {
				receiveThread.interrupt();
			} catch (Exception e) {
			} finally {
				receiveThread = null;
			}
		}

		if (activeThread != null) {
			activeThread.setRunning(false);
			try {
				activeThread.interrupt();
			} catch (Exception e) {
			} finally {
				activeThread = null;
			}
		}

	}

	private void startReceiver() {

		receiveThread = new UdpReceiveThread(listener, parser, handler);
		receiveThread.setName("udp - " + this.resumeCount);
		receiveThread.setRunning(true);
		receiveThread.start();

	}

	private void startKeepAlive() {

		activeThread = new UdpActiveThread();
		activeThread.setName("udp active - " + this.resumeCount);
		activeThread.setRunning(true);
		activeThread.start();
	}

}
