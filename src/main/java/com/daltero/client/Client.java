package com.daltero.client;

import com.daltero.client.parse.Data;
import com.daltero.client.parse.Input;
import com.daltero.client.parse.Output;
import com.daltero.common.exception.SocksException;
import com.daltero.common.serverparse.Variable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;

/**
 * Sends one request per connection and closes the socket after one reply. getConnection builds the
 * message, Request sends it, and the getters read the parsed reply.
 */
public class Client extends SocksClient implements Variable {
	private SocketConnection m_socketconnection = null;
	private Input m_input = null;
	private Output m_output = null;
	
	private boolean ariacrypt_enable = false;
	private int  ariacrypt_keynumber = 123;
	private int  ariacrypt_R = 192;  //128, 192, 256
	
	public Client(String host, int port) {
		super(host, port);
	}
	public Client(String host,int port, int version) throws SocksException  {
		super(host,port,version);
	}
	public void getConnection(String widlname) throws Exception {
		// The crypt settings are copied into Input here. Set them before getConnection: Request
		// reads the current values when it builds Output, so changing them in between makes
		// request and reply use different settings.
		m_input = new Input(widlname, ariacrypt_enable, ariacrypt_keynumber, ariacrypt_R);
		m_socketconnection = new SocketConnection(super.getSocket());
	}
	public void getConnection(String host, int port, String widlname) throws Exception {
		m_input = new Input(widlname, ariacrypt_enable, ariacrypt_keynumber, ariacrypt_R);
		m_socketconnection = new SocketConnection(super.getSocket(host,port));
	}
	public void getConnection(String host, int port,InetAddress localAddr, int localPort, String widlname) throws Exception {
		m_input = new Input(widlname, ariacrypt_enable, ariacrypt_keynumber, ariacrypt_R);
		m_socketconnection = new SocketConnection(super.getSocket(host,port, localAddr, localPort));
	}	
	/**
	 * Has no effect before getConnection. The value is in seconds and SocketConnection multiplies
	 * it by 1000.
	 */
	public void setRecvTimeIntaval(int sec){
		if (m_socketconnection == null) return ;
		m_socketconnection.setRecvTimeIntaval(sec);
	}	
	public void setInput(String name, String value){
		m_input.setInput(name, value);
	}
	/*
	 * 
	 * 파라메터 : 
	 * 	name : 파일로드할 이름을 지정한다.
	 *  filename : 로드할 파일명을 지정한다.
	 *  multipart : true일경우 파일로드 false일경우 로드하지 않는다.
	 *  
	 */
	public void setInput(String name, String filename , boolean multipart) throws IOException {
		// With multipart false nothing is loaded and no error is raised.
		if (multipart == false ) return;
		
		File f = new File(filename);
		if (f.exists() == false) throw new IOException("[파일로드에러] 해당 파일이 존재한지 않음");
		
		String fname =  f.getName(); 
		FileInputStream fi = new FileInputStream(f);
		byte[] data = new byte[(int) f.length()];
		int read_len;
		try {
			read_len = fi.read(data);
		} finally {
			fi.close();
		}
		
		// value holds only the bytes the single read returned.
		byte[] value = new byte[read_len];
		System.arraycopy(data, 0, value, 0, read_len);
		
		setInput(name,fname,value);
	}
	public void setInput(String name, String filename , byte[] value) {
		m_input.setInput(name, filename, value);
	}
	/**
	 * The socket is closed after this call, so each further Request needs a new getConnection.
	 * 4096 is the chunk size per read, not a limit on the reply.
	 */
	public void Request() throws Exception {
		byte[] ret;
		try {
			m_socketconnection.writeByte(m_input.toMessage());
			ret = m_socketconnection.readByte(4096);
		} finally {
			m_socketconnection.close();
		}
		m_output = new Output(ret, ariacrypt_enable, ariacrypt_keynumber, ariacrypt_R);
	} 
	/**
	 * Before any Request this returns false. After one it is true only when the trimmed CType is
	 * "1".
	 */
	public boolean getCondition(){
		if (m_output == null) return false;
		
		if (m_output.getCType().trim().equals("1"))
			return true;
		else
			return false;
	}
	public String  getMessage(){
		if (m_output == null) return "";
		return m_output.getCMessage();
	}
	/**
	 * Node names match ignoring case and the first match wins. A missing node, or no reply yet,
	 * gives an empty Data rather than null, so the getters below need no null check.
	 */
	public Data getData(String nodename){
		if (m_output == null) return new Data();
		
		Vector v = m_output.getBody();
		int size = v.size();

		for(int i = 0 ; i < size ; i++){
			Data d = (Data)v.elementAt(i);
			if ( nodename.equalsIgnoreCase(d.getNodeName()) ) {
				return d;		
			}
		}
		return new Data();
	}
	
	/*
	 * getMaxRow(필드명)
	 * 필드명으로 최대 ROW에 해당되는 값
	 * @param field 필드명
	 * @return	maxrow 최대 row의 숫자 값이 반환된다.
	 */					
	public int getMaxRow(String field){
		int rowcnt= 0;
		Data d = getData(field);

		if (d.getNodeType() == 0){
			rowcnt = d.node.size() > 0?1:0;
		} else if (d.getNodeType() == 1){
			rowcnt = d.getScalarSize() > 0?1:0;
		} else if (d.getNodeType() == 2){
		    rowcnt = d.getVectorSize();
		} else if (d.getNodeType() == 3){
			rowcnt = d.node.size() > 0?1:0;
		} 
		return rowcnt;
	}
	
	/*
	 * getMaxCol(필드명)
	 * 필드명으로 최대 COL에 해당되는 값
	 * @param field 필드명
	 * @return	maxcol 최대 col의 숫자 값이 반환된다.
	 */					
	public int getMaxCol(String field){
		int colcnt= 0;
		Data d = getData(field);
		
		if (d.getNodeType() == 0){
			colcnt = d.node.size() > 0?1:0;
		} else if (d.getNodeType() == 1){
			colcnt = d.getScalarSize();
		} else if (d.getNodeType() == 2){
			// -1 from getVectorSize(0) is reported as 0 columns.
			colcnt = d.getVectorSize(0);
			colcnt = colcnt==-1?0:colcnt;
		} else if (d.getNodeType() == 3){
			colcnt = d.node.size() > 0?1:0;
		} 
		return colcnt;
	}
	
	/*
	 * getString(필드명,row,col)
	 * 필드명으로 row,col에 해당되는 값을 String으로 반환
	 * @param field 필드명
	 * @param row row
	 * @param col col
	 * @return	result String의 결과값 반환
	 */
	public String getString(String field, int row, int col){
		// Type 0 ignores row and col, type 1 uses col only, and any other type gives "".
		String result = "";
		Data d = getData(field);

		if (d.getNodeType() == 0){
			result = d.getString();
		} else if (d.getNodeType() == 1){
			result = d.getScalar(col);
		} else if (d.getNodeType() == 2){
			result = d.getVector(row,col);
		} 
		return result;
	}
	
	/*
	 * getFile(필드명)
	 * DOWNLOADFILE에 의하여 전송된 파일을 BYTE ARRAY로 복구
	 * @param field 필드명
	 * @return	result 데이터 값에 대한 패일 바이트가 반환된다.
	 */							
	public byte[] getFile(String field){
		// Returns null when the node is not type 3.
		Data d = getData(field);
		
		if (d.getNodeType() == 3){
			return d.getFile();
		} 
		return null;
	}
	
	/*
	 * savefile(필드명,파일저장경로)
	 * DOWNLOADFILE에 의하여 전송된 파일을 필드명과 듀일한 이름으로 저장
	 * @param field 필드명
	 * @param path 파일저장경로
	 * @return void 
	 */					
	public void savefile(String field, String path) throws IOException{
		Data d = getData(field);
		
		// For any other node type nothing is written and no error is raised.
		if (d.getNodeType() == 3){
			d.savefile(path);
		} 
	}
	
	/*
	 * saveAsFile(필드명,파일저장경로,저장파일명)
	 * DOWNLOADFILE에 의하여 전송된 파일을 저장파일명으로 
	 * @param field 필드명
	 * @param path 파일저장 경로
	 * @param filename 파일명
	 * @return void 
	 */	
	public void saveAsFile(String field,String path,String filename) throws IOException{
		Data d = getData(field);
		
		if (d.getNodeType() == 3){
			d.saveAsFile(path, filename);
		} 
	}
	
	/*
	 * getFileName(필드명)
	 * DOWNLOADFILE에 의하여 전송된 이름을 가져온다.
	 * @param field 필드명
	 * @return filename 파일명
	 */							
	public String getFileName(String field){
		String filename="";
		Data d = getData(field);
		if (d.getNodeType() == 3){
			filename = d.getNodeFile();
			if (filename == null) filename = "";
		} 
		return filename;
	}
	
	/*
	 * setCryptEnable
	 * 암호화여부 설정 
	 * @param enable 암호화비트
	 * @return void 
	 */	
	public void setCryptEnable(boolean enable){
		ariacrypt_enable = enable;
	}
	
	/*
	 * setCryptKeyNumber
	 * 암호화 키 넘버 설정 
	 * @param keynum 암호화키
	 * @return void 
	 */	
	public void setCryptKeyNumber(int keynum){
		ariacrypt_keynumber = keynum;
	}
	
	/*
	 * setCryptR
	 * 암호화 128, 192, 256비트 설정
	 * @param R 암호화비트
	 * @return void 
	 */	
	public void setCryptR(int R){
		// Any other value is ignored and the previous setting is kept (192 by default).
		if (R == 128 ||  R == 192 ||  R == 256)
			ariacrypt_R = R;
	}	
	
}
