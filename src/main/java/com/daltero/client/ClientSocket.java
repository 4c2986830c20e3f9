/*
 * Wraps one TCP socket that is opened in the constructor, and records when it was created so the
 * pool can compare that time against its timeout.
 */
package com.daltero.client;

import java.net.Socket;
import java.util.Date;

class ClientSocket  {
	private String m_serverip = "";
	private int m_port = 9997; 	

	private Socket m_con = null;
	private long m_starttime = -1;
	
	public ClientSocket(String ipaddress, int port){
		m_serverip = ipaddress;
		m_port = port;
		init();
	}	
	/**
	 * A failed connect leaves m_con null instead of throwing, and the start time is still set.
	 */
	private void init() {
		try {
			m_con = new Socket(m_serverip, m_port);
		} catch (Exception e) {
			m_con = null;
		}
		setStartTime(new Date().getTime());
	}
	public long getStartTime(){
		return m_starttime;
	}
	public void setSoTimeout(int time){
		try{
			m_con.setSoTimeout(time);
		}catch(Exception e){};
	}
	public void setStartTime(long time){
		m_starttime = time;
	}
	public void close() {
		try {
			m_con.close();
			m_con = null;
		} catch (Exception ex) {
			m_con = null;
		}
	}
	public Socket getSocket() {
		return m_con;
	}
}
