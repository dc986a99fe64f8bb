/*
 * Reads datagrams from the shared UdpClient socket, passes the raw text to the callback, parses it
 * into a PriceData and posts that to the handler. It loops until running is cleared or the thread
 * is interrupted.
 */
package com.melberex.finance.a1006.udp;

import android.os.Handler;
import android.os.Message;

import com.melberex.finance.MyApplication;
import com.melberex.finance.common.callback.StringCallback;
import com.melberex.finance.a0000.util.QuoteUtils;
import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.alert.sync.UdpClient;

public class UdpReceiveThread extends Thread {

	private QuoteUtils priceParser;
	private StringCallback listener;
	private Handler handler;
	private boolean running;

	public void setRunning(boolean running) {
		this.running = running;
	}

	public UdpReceiveThread(StringCallback listener, QuoteUtils priceParser,
			Handler handler) {
		super();
		this.listener = listener;
		this.handler = handler;
		this.priceParser = priceParser;
	}

	@Override
	public void run() {
		while (!currentThread().isInterrupted()) {
			try {
				if (!running)
					break;

				// keep polling until the socket is available
				if (UdpClient.socket == null || UdpClient.socket.isClosed())
					continue;

				UdpClient.initReceive();
				try {
					// A receive failure, such as the socket being closed by pause, is ignored
					// here, and the buffer is still read below.
					UdpClient.socket.receive(UdpClient.receivePacket);
				} catch (Exception e) {
				}

				// Reads a fixed 1000 bytes of the packet buffer, so that buffer must hold at least
				// 1000 bytes. trim strips trailing zero bytes, since it removes characters up to
				// and including space.
				String data = new String(UdpClient.receivePacket.getData(), 0,
						1000).trim();
				// Only text that contains both an opening and a closing brace goes on; other
				// packets are dropped.
				if (data.indexOf("{") < 0 || data.indexOf("}") < 0)
					continue;

				MyApplication.tracker.showToast("UDP str 111->" + data);
				if (listener != null)
					listener.onResult(data);

				PriceData price = priceParser.parseQuote(data, null);
				// running is checked again so that a quote parsed after pause is not posted.
				if (price == null || !running)
					continue;

				Message msg = handler.obtainMessage();
				// The handler tells these messages apart from others by what == 903.
				msg.what = 903;
				msg.obj = price;
				handler.sendMessage(msg);
				MyApplication.tracker.showToast("UDP send handler");

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
