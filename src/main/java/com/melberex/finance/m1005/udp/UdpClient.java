/*
 * Runs a UDP session through LiveServiceHelper. connect opens it for host on a background thread,
 * then starts a UdpReceiver that hands incoming messages to listener, and after it a
 * HeartbeatSender. disconnect closes the helper and stops both threads.
 */
package com.melberex.finance.m1005.udp;

import android.os.Handler;

import com.melberex.finance.common.callback.StringCallback;
import com.melberex.finance.a0000.util.QuoteUtils;
import com.melberex.finance.m1005.net.LiveServiceHelper;

public class UdpClient {

    private String host;
    private StringCallback listener;
    private UdpReceiver receiver;
    private HeartbeatSender heartbeat;
    private QuoteUtils packet;
    private Handler handler;
    private volatile Object session;


    public UdpClient(String host, StringCallback listener, QuoteUtils packet, Handler handler) {
        this.host = host;
        this.listener = listener;
        this.packet = packet;
        this.handler = handler;
    }

    public void connect() {
        final Object token = new Object();
        session = token;
        new Thread("onResume") {
            public void run() {
                // Any exception, for example from open, is swallowed, so on failure no thread may
                // start and the caller is not told.
                try {
                    LiveServiceHelper.open(host);
                    synchronized (UdpClient.this) {
                        if (session == token) {
                            startReceiver();
                            startHeartbeat();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    public synchronized void disconnect() {

        session = null;
        LiveServiceHelper.close();

        if (receiver != null) {

            // Clearing the flag ends the loop at its next check; interrupt also wakes
            // HeartbeatSender from its 20-second sleep, ending it through its catch.
            receiver.setRunning(false);

            try {

                receiver.interrupt();

            } catch (Exception e) {
            } finally {

                // Nulled in finally so a later connect creates new threads, since a Thread object
                // can be started only once.
                receiver = null;

            }

        }

        if (heartbeat != null) {

            heartbeat.setRunning(false);

            try {

                heartbeat.interrupt();

            } catch (Exception e) {
            } finally {
                heartbeat = null;
            }

        }

    }

    private void startReceiver() {

        receiver = new UdpReceiver(listener, packet, handler);
        receiver.setRunning(true);
        receiver.start();

    }

    private void startHeartbeat() {

        heartbeat = new HeartbeatSender();
        heartbeat.setRunning(true);
        heartbeat.start();

    }

}
