/*
 * Holds one process-wide table of connection pools keyed by a name. getSocket creates the pool for
 * a name the first time it is used and then borrows from it. Each borrow must be matched by
 * freeSocket with the same name, which either returns the connection for reuse or only frees its
 * slot. Each pool copies the limit and timeout when it is created, so later setter calls affect
 * only pools created afterwards.
 */
package com.daltero.client;

import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class SocketPoolManager {

	private static SocketPoolManager instance = null;

	private Hashtable pools = new Hashtable();

	private static int clients = 0;

	private int m_maxconn = 10;

	/**
	 * In milliseconds; pools use it as the longest age an idle connection may have, counted from
	 * when it was opened.
	 */
	private int m_sotimeout = 50000;

	public static synchronized SocketPoolManager getInstance() {
		if (instance == null) {
			instance = new SocketPoolManager();
		}
		return instance;
	}

	private SocketPoolManager() {
	}

	public void setMaxConnect(int max) {
		m_maxconn = max;
	}

	public void setSoTimeOut(int sec) {
		m_sotimeout = sec * 1000;
	}
	
	/**
	 * Returns false for a null, closed or never-connected socket, so such sockets are dropped
	 * instead of pooled.
	 */
	private boolean isValid(Socket s){
		boolean ret = true;
		
		if ( s == null) {
			ret = false;
		}else if ( (s.isClosed() ==true ) || ( s.isConnected() ==false) ) {
			ret = false;
		}
		
		return ret;
	}
	public void freeSocket(String name, ClientSocket con) {
		
		if (con == null) {
			getSocketPool(name, null, 0).freeSocket();
		}else {
			if (isValid(con.getSocket())) {
				getSocketPool(name, null, 0).freeSocket(con);		
			} else {
				getSocketPool(name, null, 0).freeSocket();
			}
		}
	}

	public ClientSocket getSocket(String name, String serverAddress,
			int serverPort) {
		return getSocketPool(name, serverAddress, serverPort).getSocket();
	}

	public synchronized void release() {
		Enumeration e = pools.keys();
		while (e.hasMoreElements()) {
			release((String) e.nextElement());
		}
	}

	public synchronized void release(String name) {
		getSocketPool(name, null, 0).release();
		pools.remove(name);
	}

	/**
	 * Synchronized and checks the key again, so two first callers for the same name end up sharing
	 * one pool.
	 */
	private synchronized void createPools(String name, String serverAddress, int serverPort) {
		try {
			if (pools.containsKey(name) == false) {
				pools.put(name, new SocketPool(name, serverAddress, serverPort,
						m_maxconn, m_sotimeout));
			}
		} catch (Exception e) {
		}
	}

	private SocketPool getSocketPool(String name, String serverAddress,
			int serverPort) {
		// A lookup without an address and a positive port never creates a pool, and returns null
		// for an unknown name.
		if (pools.containsKey(name) == false) {
			if (serverAddress != null && serverPort > 0) {
				createPools(name, serverAddress, serverPort);
			} else
				return null;
		}
		return (SocketPool) pools.get(name);
	}

	class SocketPool {
		private int checkedOut;

		private Vector freeSockets = new Vector();

		private int maxConn;

		private int soTimeOut;

		private String serverAddress;

		private int serverPort;

		private String name;

		public SocketPool(String name, String serverAddress, int port,
				int maxConn, int sotimeout) {
			this.name = name;
			this.serverAddress = serverAddress;
			this.serverPort = port;
			this.maxConn = maxConn;
			this.soTimeOut = sotimeout;
		}
		
		/**
		 * With soTimeOut 50000, a connection opened 60 s ago gives 60000 > 50000 and counts as
		 * expired.
		 */
		private boolean isValid(ClientSocket s){
			boolean ret = true;
			if ( s == null) return false;
				
			long curr = new Date().getTime();
			if ( (curr - s.getStartTime()) > soTimeOut ){
				ret = false;
			}
			return ret;
		}
		
		public synchronized void freeSocket(ClientSocket con) {
			freeSockets.addElement(con);
			checkedOut--;
			notifyAll();
		}
		/**
		 * Used for an unusable connection: only the slot count goes down, and waiting getSocket
		 * calls are woken.
		 */
		public synchronized void freeSocket() {
			checkedOut--;
			notifyAll();
		}
		
		/**
		 * Takes the oldest idle connection, closing and skipping expired ones. If none are idle,
		 * it opens a new one while checkedOut is under maxConn, or always when maxConn is 0.
		 * Otherwise it waits up to 100 ms and tries again.
		 */
		public synchronized ClientSocket getSocket() {
			ClientSocket con = null;
			while (true) {
				if (freeSockets.size() > 0) {
					con = (ClientSocket) freeSockets.firstElement();
					freeSockets.removeElementAt(0);
					if (isValid(con) == false ) {
						con.close();
						con = null;
						continue;
					}
					if (con != null)
						break;

				} else if ((maxConn == 0) || (checkedOut < maxConn)) {
					con = newSocket();
					break;
				}
				try {
					wait(100);
				} catch (InterruptedException e) {
				}
			}
			checkedOut++;
			return con;
		}

		/**
		 * Closes only idle connections and resets the count; borrowed connections are not tracked
		 * here.
		 */
		public synchronized void release() {
			checkedOut = 0;
			ClientSocket con = null;
			Enumeration allSockets = freeSockets.elements();
			while (allSockets.hasMoreElements()) {
				con = (ClientSocket) allSockets.nextElement();
				try {
					con.close();
					con = null;
				} catch (Exception e) {
				}
			}
			freeSockets.removeAllElements();
		}

		/**
		 * The returned wrapper may hold a null socket if the connect failed.
		 */
		private ClientSocket newSocket() {
			
			ClientSocket con = new ClientSocket(serverAddress, serverPort);
			if (con.getSocket() != null && con.getSocket().isClosed() == false
					&& con.getSocket().isConnected() == true) {
				return con;
			}
			return con;
		}
	}
}
