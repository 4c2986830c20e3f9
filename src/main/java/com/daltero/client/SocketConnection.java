/*
 * Sends and receives length-framed messages over one socket. writeByte puts the frame's total
 * length in front as decimal text. readByte takes the declared length from the first chunk and
 * keeps reading until that many bytes have arrived. The length counts its own digits, so the
 * returned bytes still begin with the prefix.
 */
package com.daltero.client;

import com.daltero.common.exception.SocksException;
import com.daltero.utils.bytes.Bytes;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;

class SocketConnection extends Thread {
	private Socket m_socket ;
	private DataOutputStream m_out = null;
	private DataInputStream m_in = null;

	public SocketConnection(Socket s) throws Exception {
		if (s == null)
			throw new SocksException("[소켓오류] 서버 접속 오류!");

		m_socket = s;
		m_out = new DataOutputStream(m_socket.getOutputStream());
		m_in = new DataInputStream(m_socket.getInputStream());
	}

	/**
	 * The argument is in seconds and is turned into the milliseconds setSoTimeout expects; a
	 * failure to set it is ignored.
	 */
	public void setRecvTimeIntaval(int sec) {
		try {
			m_socket.setSoTimeout(sec * 1000);
		} catch (SocketException e) {
		}
	}

	/**
	 * nLength is the size of each read, not a limit on the message, so a longer frame is built
	 * across several reads. The size marker must appear inside the first chunk.
	 */
	public byte[] readByte(int nLength) throws SocksException {
		int read_len = 0;
		byte[] data = new byte[nLength];
		byte[] ret = null;

		int recvdatasize = -1;
		int recvsum = 0;
		
		if (m_socket == null)
			throw new SocksException("[소켓오류] 비정상 소켓!");

		if (m_in == null)
			throw new SocksException("[소켓오류] 비정상 Input 소켓!");
		try {
			
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			
			read_len = m_in.read(data, 0, nLength);
			
			recvdatasize = getDataSize(data);
			
			if (recvdatasize == -1 )
				throw new SocksException("[프로토콜오류] Recv에 Data Size 없음!");
				
			if (recvdatasize == read_len) {
				// 실제데이타사이즈와 읽은 DATA 사이즈 일치
				bao.write(data,0,read_len);
				recvsum = read_len;
			} else {
				// 실제데이타사이즈와 읽은 DATA 사이즈 불일치
				if (recvdatasize < read_len ) {
					throw new SocksException("[프로토콜오류] Recv에 Data Size가 읽은 Data Size 보다적음!");
				} else {
					// 실제사이즈보다 작은경우
					bao.write(data,0,read_len);
					recvsum = read_len;
				}
			}
			
			//소켓전송시 FRAGMENT 발생가능, 소켓을 다시 또 읽는다.
			while(recvdatasize > recvsum) {
				// Reads go on until the total reaches the declared size; if the stream ends first,
				// this throws instead of returning a short frame.
				read_len = m_in.read(data, 0, nLength);
				if (read_len == -1)
					throw new SocksException("[접속오류] Recv 중 연결 종료!");
				bao.write(data,0,read_len);
				recvsum += read_len;
			}
			
			ret = bao.toByteArray();
			
			bao.close();
			
		} catch (InterruptedIOException e){
			throw new SocksException("[접속오류] Client Time Out");
		} catch (IOException e) {
			throw new SocksException("[접속오류] Error : " + e.getMessage());
		}

		return ret;

	}
	/**
	 * Parses the number in front of the first "W:" or "CT" pair, so " 120W:..." gives 120. No
	 * marker, or text that is not a number, gives -1. The loop stops one byte short of the end so
	 * buf[i+1] stays in range.
	 */
	public int getDataSize(byte[] buf) {
		int size = buf.length -1;

		if (size<=0 ) return -1;

		for(int i = 0 ; i < size ; i++) {
			if (buf[i] == 'W' &&  buf[i+1] == ':') {
				byte[] ret = new byte[i];
				System.arraycopy(buf,0,ret,0,i);
				try {
					return Integer.parseInt((new String(ret)).trim());
				}catch(NumberFormatException e){
					return -1;
				}
			} else if (buf[i] == 'C' &&  buf[i+1] == 'T') {
				byte[] ret = new byte[i];
				System.arraycopy(buf,0,ret,0,i);
				try {
					return Integer.parseInt((new String(ret)).trim());
				}catch(NumberFormatException e){
					return -1;
				}
			}		
		}
		return -1;
	}
	public boolean writeByte(byte[] msg) throws SocksException {
		boolean ret = false;

		if (m_socket == null)
			return ret;

		if (m_out == null)
			return ret;

		if (msg == null)
			return ret;

		if (msg.length == 0)
			return ret;

		try {
			// Two passes are needed because adding the digits can change how many digits there
			// are: a 98-byte body gives 98+2=100, then 98+3=101, so "101" is sent and the frame is
			// 101 bytes long.
			String sheadsize = Integer.toString(msg.length);
			int headdatasize = msg.length + sheadsize.getBytes().length;
			sheadsize = Integer.toString(headdatasize);
			headdatasize = msg.length + sheadsize.getBytes().length;

			msg = Bytes.append(Integer.toString(headdatasize).getBytes(), msg);

			m_out.write(msg);
			m_out.flush();
			ret = true;
		} catch (Exception e) {
			throw new SocksException("[접속오류]Error : " + e.getMessage());
		}
		return ret;
	}
	/**
	 * Writes four big-endian bytes through DataOutputStream and does not flush.
	 */
	public boolean writeInt(int value) throws SocksException {
		boolean ret = false;
		
		if (m_socket == null)
			return ret;
		
		if (m_out == null)
			return ret;
		
		try {
			m_out.writeInt(value);
			ret = true;
			
		} catch (Exception e) {
			throw new SocksException("[접속오류]Error : " + e.getMessage());
		}
		return ret;
	}	
	/**
	 * Each close swallows its IOException so the later closes still run.
	 */
	public void close() {
		if (m_in != null) {
			try {
				m_in.close();
				m_in = null;
			} catch (IOException e) {
			}
		}

		if (m_out != null) {
			try {
				m_out.close();
				m_out = null;
			} catch (IOException e) {
			}
		}

		if (m_socket != null) {
			try {
				m_socket.close();
				m_socket = null;
			} catch (IOException e) {
			}
		}
	}
	
}
