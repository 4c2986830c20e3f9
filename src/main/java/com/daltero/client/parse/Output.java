/*
 * Parses a server reply into a code type, a code message and an ordered list of Data nodes. Both
 * constructors copy the input and then run head_Parse before body_Parse, which both need m_read to
 * be set. The second constructor also creates a Crypt, so that String values of "T" nodes are
 * decrypted during parsing, while file bytes are kept as received. The header ends at the first
 * blank line. The body is split at BDELIMIT markers, and each piece goes to body_subParse. That
 * method reads the piece's newline-separated lines with skip and the get helpers, and for list and
 * row types it cuts the value into fields at two-byte markers.
 */
package com.daltero.client.parse;

import com.daltero.common.serverparse.Variable;

import java.util.Vector;

public class Output implements Variable {

  private byte[] m_read = null;
  private String m_ctype = null;
  private String m_cmessage = null;
  /**
   * One entry per body segment, in reply order; it stays empty when the input is null.
   */
  private Vector m_data = null;
  private boolean m_ariacrypt_enable = false;
  private int m_ariacrypt_keynumber = 123;
  private int m_ariacrypt_R = 192;
  /**
   * Null unless encryption was enabled, and it is used only when m_ariacrypt_enable is true.
   */
  private Crypt m_crypt = null;

  /**
   * Output 생성자
   * @param bytes byte[]
   */
  public Output(byte[] bytes) {
    m_data = new Vector();
    if(bytes != null){
      m_read = new byte[bytes.length];
      System.arraycopy(bytes,0,m_read,0,bytes.length);
      head_Parse();
      body_Parse();
    }
  }

  /**
   * Output 생성자
   * @param bytes byte[]
   * @param ariacrypt_enable boolean
   * @param ariacrypt_keynumber int
   * @param ariacrypt_R int
   */
  public Output(byte[] bytes, boolean ariacrypt_enable, int ariacrypt_keynumber, int ariacrypt_R) {
    m_ariacrypt_enable = ariacrypt_enable;
    m_ariacrypt_keynumber = ariacrypt_keynumber;
    m_ariacrypt_R = ariacrypt_R;
    if (ariacrypt_enable) m_crypt = new Crypt(m_ariacrypt_keynumber, m_ariacrypt_R);
    m_data = new Vector();
    if(bytes != null){
      m_read = new byte[bytes.length];
      System.arraycopy(bytes,0,m_read,0,bytes.length);
      head_Parse();
      body_Parse();
    }
  }

  /**
   * 서버에서 리턴되는 Code Type가져오기
   * @return String
   */
  public String getCType() {
    // Null if the header has no blank-line end, and "" if it has no "CT:" marker.
    return m_ctype;
  }

  /**
   * 서버에서 리턴되는 Code Message 가져오기
   * @return String
   */
  public String getCMessage() {
    // Null if the header has no end or no "CT:" marker, and "" if it has "CT:" but no "CM:".
    return m_cmessage;
  }


  /**
   * 서버에서 리턴되는 Body가져오기
   * @return Vector
   */
  public Vector getBody() {
    return m_data;
  }

  /**
   * 서버에서 리턴되는 형태에서 Head부분 파싱
   */
  private void head_Parse() {

    int start = 0;
    int end = -1;
    int size = -1;
    String tmp = null;
    byte[] bhead = null;

    // Stopping one short of the end keeps m_read[i+1] in bounds.
    size = m_read.length - 1;


    for(int i=0;i<size;i++) {
      // The header is everything before the first pair of consecutive newline bytes; a pair at
      // index 12 gives a 12-byte header.
      if (m_read[i] == 0x0A && m_read[i+1] == 0x0A) {
        end = i;
        bhead = new byte[end];
        System.arraycopy(m_read,start,bhead,0,end);
        break;
      }
    }


      if(bhead == null) {
        return;
      }

    tmp =new String(bhead);

    start = tmp.indexOf("CT:");

      if (start == -1) {
        m_ctype = "";
        return;
      }

    // The code type is exactly one character after "CT:"; a header that ends right after "CT:"
    // throws StringIndexOutOfBoundsException.
    m_ctype = tmp.substring(start+3, start+4);

    start = tmp.indexOf("CM:");

      if(start == -1) {
        m_cmessage = "";
        return;
      }

    // The message runs from after "CM:" to the end of the header, so it includes any later header
    // lines.
    m_cmessage = tmp.substring(start+3, tmp.length());
  }

  /**
   * 서버에서 리턴되는 형태에서 Body입력
   */
  private void body_Parse() {

    int start = -1;
    int end = -1;
    int size = -1;
    byte[] bbody = null;

    // Stopping five short keeps m_read[i+5] in bounds while the six delimiter bytes are matched.
    size = m_read.length - 5;

    for(int i=0; i<size ; i++) {
        if (!(m_read[i] == BDELIMIT[0])) {
        continue;
      }
        if (!(m_read[i+1] == BDELIMIT[1])) {
        continue;
      }
      if (!(m_read[i+2] == BDELIMIT[2])) {
        continue;
      }
      if (!(m_read[i+3] == BDELIMIT[3])) {
        continue;
      }
      if (!(m_read[i+4] == BDELIMIT[4])) {
        continue;
      }
      if (!(m_read[i+5] == BDELIMIT[5])) {
        continue;
      }
      if(start == -1) {
        // The first delimiter only opens a segment, whose content starts seven bytes on: past the
        // six delimiter bytes and the byte after them.
        start = i + 7;
        continue;
      }
      else if(end == -1) {
        // Each later delimiter closes the open segment one byte before itself and opens the next
        // at the same i+7 offset (end+8). Delimiters at 10 and 30 give the 12 bytes at 17..28 and
        // a next start of 37. Bytes after the last delimiter are never parsed.
        end = i - 1;
        bbody = new byte[end - start];
        System.arraycopy(m_read,start,bbody,0,end-start);
        m_data.add(body_subParse(bbody));
        start = end + 8;
        end = -1;
      }
    }
  }

  /**
   * 서버에서 리턴되는 형태에서 Body in Body 부분 파싱
   * @param bytes byte[]
   * @return Object
   */
  private Object body_subParse(byte[] bytes) {
    int start = -1;
    String type = null;
    String name = null;
    String typevalue = null;
    String namevalue = null;
    String filename = null;
    String filenamevalue = null;
    String array = null;
    String arrayvalue = null;

    Data data = new Data();

    // Line one holds the type ("T:…") and line two the name ("N:…"); skip(…,1) points just past
    // the first newline.
    type = getType(bytes);
    start = skip(bytes,0x0A, 1);

    if(start == -1) {
      return data;
    }

    name = getName(bytes,start);

    // An empty type or name line gives back a Data with nodetype -1 and no content.
    if (type.trim().equals("")) {
      return data;
    }

    if (name.trim().equals("")) {
      return data;
    }

    start = type.indexOf("T:");
    if(start == -1) {
      return data;
    }
    typevalue = type.substring(start+2, type.length());
    start = name.indexOf("N:");
    if(start == -1) {
      return data;
    }
    namevalue = name.substring(start+2, name.length());

    // The type must equal "T" or "F" exactly; any other value gives back a Data with only
    // defaults.
    if(typevalue.equals("T")) {

      // For "T" nodes the third line is "A:" with the node kind, and the value starts after the
      // fourth newline.
      start = skip(bytes,0x0A, 2);
      if(start == -1) {
        return data;
      }

      array = getArray(bytes,start);

      start = array.indexOf("A:");

      if(start == -1) {
        return data;
      }

      arrayvalue = array.substring(start+2, array.length());


      start = skip(bytes,0x0A, 4);
      data.nodename = namevalue;

      try {
        // 0 means a single string, 1 a list of fields and 2 rows of fields; other numbers leave
        // the node empty.
        data.nodetype = Integer.parseInt(arrayvalue.trim());
      }catch(NumberFormatException _ignore) {
        // 숫자가 아닌 값이면 0 으로 세팅
        data.nodetype = 0;
      }

      if (data.nodetype == 0) {
        if (m_ariacrypt_enable) {
          // Type 0 takes every byte after the fourth newline as one value.
          data.node.add(new String(m_crypt.DecCrypt(getValue(bytes,start))));
        }
        else {
          data.node.add(new String(getValue(bytes,start)));
        }
      }
      else if (data.nodetype == 1) {
        byte[] ret = getValue(bytes,start);
        // One short of the length keeps ret[i+1] in bounds for the two-byte checks.
        int size = ret.length - 1;
        int s = -1;
        int e = -1;
        byte [] tmp = null;
        // The first A001 opens a field at i+2, and each later A001 closes it and opens the next.
        // AA01 closes a field without opening one, and an empty field is stored as " ". For A001
        // 'a' 'b' A001 A001 starting at 0: s=2, then e=4 gives "ab" and s=6, then e=6 gives " ".
        for(int i=0;i<size;i++) {
          if (ret[i] == AA01[0] && ret[i+1] == AA01[1]) {
            e = i;
            if (e-s < 1) {
              data.node.add(" ");
            }
            else {
              tmp = new byte[e-s];
              System.arraycopy(ret,s,tmp,0,e-s);
              if (m_ariacrypt_enable) {
                data.node.add(new String(m_crypt.DecCrypt(tmp)));
              }
              else {
                data.node.add(new String(tmp));
              }
            }
          }
          else if (ret[i] == A001[0] && ret[i+1] == A001[1]) {
            if (s == -1) {
              s = i+2;
            }
            else {
              e = i;
              if (e-s < 1) {
                data.node.add(" ");
              }
              else {
                tmp = new byte[e-s];
                System.arraycopy(ret,s,tmp,0,e-s);
                if (m_ariacrypt_enable) {
                  data.node.add(new String(m_crypt.DecCrypt(tmp)));
                }
                else {
                  data.node.add(new String(tmp));
                }
              }
              s = i+2;
              e = -1;
            }
          }
        }
      }
      else if (data.nodetype == 2) {
        byte[] ret = getValue(bytes,start);
        int size = ret.length - 1;
        int s = -1;
        int e = -1;
        byte [] tmp = null;
        Vector tmpV = new Vector();
        for(int i=0;i<size;i++) {
          if (ret[i] == AA01[0] && ret[i+1] == AA01[1]) {
            e = i;
            if (e-s < 1) {
              tmpV.add(" ");
            }
            else {
              tmp = new byte[e-s];
              System.arraycopy(ret,s,tmp,0,e-s);
              if (m_ariacrypt_enable) {
                tmpV.add(new String(m_crypt.DecCrypt(tmp)));
              }
              else {
                tmpV.add(new String(tmp));
              }
            }
            // Unlike type 1, AA01 also ends the current row: the row is added, and s is reset so
            // the next A001 opens a new row's first field. A row with no closing AA01 is never
            // added.
            data.node.add(tmpV);
            tmpV = new Vector();
            s = -1;
            e = -1;
          }
          else if (ret[i] == A001[0] && ret[i+1] == A001[1]) {
            if (s == -1) {
              s = i+2;
            }
            else {
              e = i;
              if (e-s < 1) {
                tmpV.add(" ");
              }
              else {
                tmp = new byte[e-s];
                System.arraycopy(ret,s,tmp,0,e-s);
                if (m_ariacrypt_enable) {
                  tmpV.add(new String(m_crypt.DecCrypt(tmp)));
                }
                else {
                  tmpV.add(new String(tmp));
                }
              }
              s = i+2;
              e = -1;
            }
          }
        }
      }
      getValue(bytes,start);
    }
    else if (typevalue.equals("F")) {
      // For "F" nodes the third line is "FN:" with the file name, and the raw value bytes after
      // the fourth newline are stored undecrypted as type 3.
      start = skip(bytes, 0x0A, 2);

      if(start == -1) {
        return data;
      }

      filename = getFilename(bytes,start);
      start = filename.indexOf("FN:");

      if(start == -1) {
        return data;
      }

      // Everything after "FN:" becomes nodefile; Data.savefile rejects names that resolve outside
      // its folder.
      filenamevalue = filename.substring(start+3,filename.length());
      data.nodefile = filenamevalue;
      start = skip(bytes,0x0A,4);

      data.nodename = namevalue;
      data.nodetype = 3;
      data.node.add(getValue(bytes,start));
    }
    return data;
  }

  /**
   * 서버에서 리턴되는 형태에서 Type를 리턴
   * @param bytes byte[]
   * @return String
   */
  private String getType(byte[] bytes){
    int size = -1;
    int start = 0;
    int end = -1;
    byte[] tmp = null;

    size = bytes.length;

    // Start is 0, so end doubles as the length; with no newline the result is "".
    for(int i=0;i<size;i++) {
      if (bytes[i] == 0x0A) {
        end = i;
        tmp = new byte[end];
        System.arraycopy(bytes,start,tmp,0,end);
        break;
      }
    }
    if(tmp == null) {
      return "";
    }
    else {
      return new String(tmp);
    }
  }

  /**
   * 서버에서 리턴되는 형태에서 Name를 리턴
   * @param bytes byte[]
   * @param startcnt int
   * @return String
   */
  private String getName(byte[] bytes, int startcnt){
    int size = -1;
    int start = startcnt;
    int end = -1;
    byte[] tmp = null;

    size = bytes.length;

    // Copies from startcnt up to, but not including, the next newline, or gives back "" when no
    // newline follows. getArray and getFilename use the same scan.
    for(int i=startcnt; i<size; i++) {
      if (bytes[i] == 0x0A) {
          end = i;
          tmp = new byte[end - start];
          System.arraycopy(bytes,start,tmp,0,end - start);
        break;
      }
    }
    if (tmp == null) {
      return "";
    }
    else {
      return new String(tmp);
    }
  }

  /**
   * 서버에서 리턴되는 형태에서 Array를 리턴
   * @param bytes byte[]
   * @param startcnt int
   * @return String
   */
  private String getArray(byte[] bytes, int startcnt){
    int size = -1;
    int start = startcnt;
    int end = -1;
    byte[] tmp = null;

    size = bytes.length;

    for(int i=startcnt; i<size; i++) {
      if (bytes[i] == 0x0A) {
          end = i;
          tmp = new byte[end - start];
         System.arraycopy(bytes, start, tmp, 0, end - start);
          break;
      }
    }
    if (tmp == null) {
      return "";
    }
    else {
      return new String(tmp);
    }
  }

  /**
   * 서버에서 리턴되는 형태에서 FileName를 리턴
   * @param bytes byte[]
   * @param startcnt int
   * @return String
   */
  private String getFilename(byte[] bytes, int startcnt){
    int size = -1;
    int start = startcnt;
    int end = -1;
    byte[] tmp = null;

    size = bytes.length;

    for(int i=startcnt; i<size; i++) {
      if (bytes[i] == 0x0A) {
          end = i;
          tmp = new byte[end - start];
          System.arraycopy(bytes,start,tmp,0,end - start);
          break;
      }
    }
    if(tmp == null) {
      return "";
    }
    else {
      return new String(tmp);
    }
  }

  /**
   * 서버에서 리턴되는 형태에서 Value를 리턴
   * @param bytes byte[]
   * @param startcnt int
   * @return byte[]
   */
  private byte[] getValue(byte[] bytes, int startcnt) {
    int size = -1;
    int start = startcnt;

    byte[] tmp = null;

    size = bytes.length;

    // The value runs from startcnt to the end of the segment, newlines included.
    tmp = new byte[size - start];
    System.arraycopy(bytes,start,tmp,0,size - start);
    return tmp;
  }

  /**
   * 서버에서 리턴되는 형태에서 바이트를 원하는 갯수만큼 건너띄는 메소드 리턴는 이후 값부터 시작하므로 [cnt=3]이면 해당바이트 이후부터 처리된다.
   * @param bytes byte[]
   * @param gubun int
   * @param cnt int
   * @return int
   */
  private int skip(byte[] bytes,int gubun, int cnt) {
    int size = -1;
    int skipcount = 0;

    size = bytes.length;

    if (cnt < 1) {
      return -1;
    }

    // Counts matches from index 0 and returns the index just after the cnt-th one, so newlines at
    // 3 and 7 with cnt 2 give 8. It returns -1 when cnt < 1 or when there are fewer matches.
    for(int i=0;i<size;i++) {
      if (bytes[i] == gubun) {
        skipcount++;
        if (cnt == skipcount) {
          return i+1;
        }
      }
    }
    return -1;
  }
}
