/*
 * Sends LiveServiceHelper's heartbeat packet over the shared socket every 20 seconds while running
 * is set.
 */
package com.melberex.finance.m1005.udp;

import com.melberex.finance.m1005.net.LiveServiceHelper;

public class HeartbeatSender extends Thread {

    private boolean running;

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void run() {

        while (running) {

            try {
                // Sleeps first, so the first heartbeat goes out 20 seconds after start; any
                // exception, including the InterruptedException from disconnect, ends the thread
                // for good.
                sleep(20 * 1000);
                if (LiveServiceHelper.socket != null && !LiveServiceHelper.socket.isClosed()) {
                    LiveServiceHelper.heartbeatPacket.setData(LiveServiceHelper.heartbeatData);
                    LiveServiceHelper.socket.send(LiveServiceHelper.heartbeatPacket);
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

}
