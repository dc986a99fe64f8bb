/*
 * Sends a heartbeat datagram on the shared UdpClient socket every ten seconds until running is
 * cleared or the thread is interrupted. UdpManager starts it alongside the receive thread.
 */
package com.melberex.finance.a1006.udp;

import com.melberex.finance.alert.sync.UdpClient;

public class UdpActiveThread extends Thread {

	private boolean running;

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		while (!currentThread().isInterrupted()) {
			try {
				if (!running)
					break;
				try {
					// send a heartbeat packet every 10 seconds
					try {
						// An interrupt during the sleep lands here and ends the loop, which is how
						// pause stops this thread without waiting out the ten seconds.
						sleep(1000 * 10);
					} catch (Exception e) {
						e.printStackTrace();
						currentThread().interrupt();
						break;
					}

					// While the socket is missing or closed, the send is skipped but the loop
					// keeps going.
					if (UdpClient.socket == null || UdpClient.socket.isClosed())
						continue;

					UdpClient.sendPacket.setData(UdpClient.heartbeatBytes);
					UdpClient.socket.send(UdpClient.sendPacket);

				} catch (Exception e) {

				}
			} catch (Exception e) {
			}
		}
	}
}
