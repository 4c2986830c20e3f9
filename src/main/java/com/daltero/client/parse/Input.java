package com.daltero.client.parse;

import com.daltero.common.serverparse.Variable;
import com.daltero.utils.bytes.Bytes;

public class Input implements Variable {

  private byte[] m_head = null;
  private byte[] m_body = null;
  private boolean m_ariacrypt_enable = false;
  private int m_ariacrypt_keynumber = 123;
  private int m_ariacrypt_R = 192;
  private Crypt m_crypt = null;

  /**
   * 생성자
   * @param widlname String
   */
  public Input(String widlname) {
    m_head = ("W:" + widlname + "\n\n").getBytes();
  }

  /**
   * 생성자
   * @param widlname String
   * @param ariacrypt_enable boolean
   * @param ariacrypt_keynumber int
   * @param ariacrypt_R int
   */
  public Input(String widlname, boolean ariacrypt_enable, int ariacrypt_keynumber, int ariacrypt_R) {
    m_ariacrypt_enable = ariacrypt_enable;
    m_ariacrypt_keynumber = ariacrypt_keynumber;
    m_ariacrypt_R = ariacrypt_R;
    if (ariacrypt_enable) m_crypt = new Crypt(m_ariacrypt_keynumber, m_ariacrypt_R);
    m_head = ("W:" + widlname + "\n\n").getBytes();
  }

  /**
   * 노드이름과 노드에 대한 값을 입력
   * @param name String
   * @param value String
   */
  public void setInput(String name, String value) {
    if(m_body == null) {
      m_body = "-_#@~!\n".getBytes();
    }
    else {
      m_body = Bytes.append(m_body,"-_#@~!\n".getBytes());
    }
    m_body = Bytes.append(m_body,"T:T\n".getBytes());
    m_body = Bytes.append(m_body,("N:" + name + "\n\n").getBytes());
    if (m_ariacrypt_enable) {
      m_body = Bytes.append(m_body,m_crypt.EncCrypt(value.getBytes()),"\n".getBytes());
    }
    else {
      m_body = Bytes.append(m_body,(value + "\n").getBytes());
    }
  }

  /**
   * 노드이름과 노드에 대한 파일이름 및 파일에 대한 값을 입력(바이트 배열 형식)
   * @param name String
   * @param filename String
   * @param value byte[]
   */
  public void setInput(String name, String filename, byte[] value) {
    if(m_body == null) {
      m_body = "-_#@~!\n".getBytes();
    }
    else {
      m_body = Bytes.append(m_body,"-_#@~!\n".getBytes());
    }
    m_body = Bytes.append(m_body,"T:F\n".getBytes());
    m_body = Bytes.append(m_body,("N:" + name + "\n").getBytes());
    m_body = Bytes.append(m_body,("FN:" + filename + "\n\n").getBytes());
    m_body = Bytes.append(m_body,value,"\n".getBytes());
  }

  public byte[] toMessage() {
    byte[] ret = null;
    if(m_body == null) {
      m_body = "-_#@~!\n".getBytes();
      ret = Bytes.append(m_head,m_body);
    }
    else {
      m_body = Bytes.append(m_body,"-_#@~!\n".getBytes());
      ret = Bytes.append(m_head,m_body);
    }
    return ret;
  }
}
