package com.daltero.client;

import com.daltero.common.exception.SocksException;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Opens the sockets of Client. With an IP version (4 or 6) the host is resolved to an address of
 * that family. A connection that can't be made gives null, as ClientSocket does.
 */
public class SocksClient {
	private String m_host = "";
	private int m_port = 0;
	private int m_version = 0;

	public SocksClient(String host, int port) {
		m_host = host;
		m_port = port;
	}
	public SocksClient(String host, int port, int version) throws SocksException {
		this(host, port);
		if (version != 4 && version != 6)
			throw new SocksException("[소켓오류] 지원하지 않는 IP 버전 : " + version);
		m_version = version;
	}
	public Socket getSocket() {
		return getSocket(m_host, m_port);
	}
	public Socket getSocket(String host, int port) {
		return getSocket(host, port, null, 0);
	}
	public Socket getSocket(String host, int port, InetAddress localAddr, int localPort) {
		try {
			return new Socket(resolve(host), port, localAddr, localPort);
		} catch (IOException e) {
			return null;
		}
	}
	private InetAddress resolve(String host) throws UnknownHostException {
		if (m_version == 0) return InetAddress.getByName(host);

		InetAddress[] all = InetAddress.getAllByName(host);
		for (int i = 0; i < all.length; i++) {
			if ((all[i] instanceof Inet4Address) == (m_version == 4)) return all[i];
		}
		throw new UnknownHostException(host + " has no IPv" + m_version + " address");
	}
}
