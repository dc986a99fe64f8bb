/*
 * Background loop that reads datagrams from LiveServiceHelper's shared socket and passes those
 * that look like JSON to a StringCallback. It keeps going until setRunning(false) is seen,
 * printing and skipping any exception.
 */
package com.melberex.finance.m1005.udp;

import android.os.Handler;

import com.melberex.finance.MyApplication;
import com.melberex.finance.common.callback.StringCallback;
import com.melberex.finance.a0000.util.QuoteUtils;
import com.melberex.finance.m1005.net.LiveServiceHelper;

public class UdpReceiver extends Thread {

    private volatile boolean running;
    private StringCallback listener;
    private Handler handler;
    private QuoteUtils packet;

    public void setRunning(boolean running) {
        this.running = running;
    }

    public UdpReceiver(StringCallback listener, QuoteUtils packet, Handler handler) {
        this.listener = listener;
        this.handler = handler;
        this.packet = packet;
    }

    @Override
    public void run() {

        while (running) {

            try {
                if (LiveServiceHelper.socket != null && !LiveServiceHelper.socket.isClosed()) {

                    LiveServiceHelper.prepareSocket();

                    LiveServiceHelper.socket.receive(LiveServiceHelper.receivePacket);

                    // Decodes the first 1000 bytes of the receive buffer with the default charset,
                    // however many arrived; trim then drops leading and trailing characters up to
                    // U+0020, such as zero padding.
                    String message = new String(LiveServiceHelper.receivePacket.getData(), 0, 1000);

                    MyApplication.tracker.showToast("UDPThread_freshnews - run -> " + message.trim());

                    // Only checks that both braces occur somewhere, in any order, so "}x{" passes
                    // too.
                    if (message.indexOf("{") >= 0 && message.indexOf("}") >= 0) {
                        if (listener != null){
                            // The callback runs on this receiver thread, not on the thread that
                            // created the client.
                            listener.onResult(message.trim());
                        }
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
