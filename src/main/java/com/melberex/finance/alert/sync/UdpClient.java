/*
 * Keeps one process-wide UDP socket and its packets in static fields for talking to a market's
 * server. setMarketAndStart must run first: it stores the market and opens the socket. sendLogin
 * then resolves that market's host, builds the login packet and sends it.
 */
package com.melberex.finance.alert.sync;

import com.melberex.finance.alert.data.MarketConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpClient {

	private static String loginRequest,heartbeatRequest;
	private static byte[] loginBytes,receiveBuffer;
	
	/**
	 * Shared by every caller. It is null until initSocket succeeds, and null again after
	 * closeSocket.
	 */
	public static DatagramSocket socket;
	public static byte[] heartbeatBytes;
	public static DatagramPacket receivePacket;
	public static DatagramPacket sendPacket;
	public static String marketCode;
	
	private static InetAddress serverAddress;

	public static void initSocket() {
		try {
			socket = new DatagramSocket();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void closeSocket(){
		if (socket != null){
			socket.close();
			socket = null;
		}
	}
	

	public static void initReceive() {
		// A single 2048-byte buffer backs receivePacket, so a longer datagram is cut to 2048 bytes
		// when received.
		receiveBuffer = new byte[2048];
		receivePacket = new DatagramPacket(receiveBuffer,
				receiveBuffer.length);
	}

	/**
	 * 初始化packet
	 */
	public static void initSendPacket(String user,String host) {
		try {
			
			serverAddress = InetAddress.getByName(host);
			loginRequest = "1001," + user;
			loginBytes = loginRequest.getBytes();
			
			heartbeatRequest = String.format("2001");
			heartbeatBytes = heartbeatRequest.getBytes();

			// The port is fixed at 26001. If host lookup fails, sendPacket is set to null.
			sendPacket = new DatagramPacket(loginBytes, loginBytes.length,
					serverAddress, 26001);
		} catch (Exception e) {
			e.printStackTrace();
			sendPacket = null;
		}
	}

	/**
	 * 发送udp包
	 */
	public static void sendPacket() {
		// Throws ClassCastException if either setup step was skipped. A failure of the send itself
		// is only printed.
		if (socket == null) {
			throw new ClassCastException(
					" must initUDP");
		}
		if (sendPacket == null){
			throw new ClassCastException(
					" must initsendpacket");
		}
		
		try {
				socket.send(sendPacket);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 发送登陆信息
	 */
	public static void sendLogin(String user){
		// marketCode must already be set by setMarketAndStart, because it chooses the host.
		initSendPacket(user, MarketConfig.getUdpHost(marketCode));
		sendPacket();
	}
	
	public static void setMarketAndStart(String market){
		marketCode = market;
		
		initSocket();
		initReceive();
	}

}
