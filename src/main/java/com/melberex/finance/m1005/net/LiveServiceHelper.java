package com.melberex.finance.m1005.net;

import com.melberex.finance.alert.data.MarketConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * The live news UDP session, held in static fields shared by the process (the pattern of
 * alert.sync.UdpClient). The client sends the heartbeat "2001" to the feed's port when it opens and
 * every 20 s after (HeartbeatSender); the feed sends each new item to every client heard from, one
 * JSON FreshNews a datagram (UdpReceiver reads the first 1000 bytes).
 */
public class LiveServiceHelper {

	/** The live news feed's port. */
	public static final int PORT = 26002;

	public static DatagramSocket socket;
	public static DatagramPacket receivePacket;
	public static DatagramPacket heartbeatPacket;
	public static byte[] heartbeatData;

	private static byte[] receiveBuffer;

	/** Builds the receive buffer and the heartbeat bytes; runs before open. */
	public static void init() {
		receiveBuffer = new byte[1024];
		receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
		heartbeatData = "2001".getBytes();
	}

	/**
	 * Opens the socket to the feed on host, or on the configured live host when host is null, and
	 * sends the first heartbeat so the feed knows this client at once.
	 */
	public static void open(String host) throws Exception {
		InetAddress address = InetAddress.getByName(host == null ? MarketConfig.getUdpHost("live") : host);
		socket = new DatagramSocket();
		heartbeatPacket = new DatagramPacket(heartbeatData, heartbeatData.length, address, PORT);
		socket.send(heartbeatPacket);
	}

	/** Clears the buffer before each receive, so a short datagram leaves no bytes of a longer one. */
	public static void prepareSocket() {
		Arrays.fill(receiveBuffer, (byte) 0);
		receivePacket.setData(receiveBuffer);
	}

	public static void close() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
}
