/*
 * Holds one parsed node of a server reply, with public fields filled by Output: a name, an
 * optional file name, a type, and a Vector whose content depends on the type. Output stores one
 * String for type 0, Strings for type 1, a Vector of String rows for type 2 and one byte array for
 * type 3. The getters cast elements to these shapes, so a getter that doesn't match the type
 * throws ClassCastException. Only type-3 nodes are written to disk.
 */
package com.daltero.client.parse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Data {
  public String nodename = null;
  public String nodefile = null;
  public int nodetype = -1;
  public Vector node = new Vector();
  
  public String getNodeName() {
    return nodename;
  }
  
  public String getNodeFile() {
    return nodefile;
  }
  
  public int getNodeType() {
    return nodetype;
  }
  
  public Vector getNodeContent() {
    return node;
  }
  
  public void savefile(String path) throws IOException {
    int size = -1;
    if (nodetype != 3) return;
    size = node.size();
    if (size == 0) return;
    
    File f = new File(path);
    // mkdir creates only the last directory level; if a parent is missing, the FileOutputStream
    // below throws.
    if (!f.isDirectory()) f.mkdir();
    String filename = nodefile;
    File ff = new File(path + "/" + filename);
    File base = new File(path + "/");
    // Rejects file names such as "../x" whose resolved path leaves the target folder.
    if (!isInside(base, ff)) {
      throw new IOException("File name is outside the target folder: " + filename);
    }
    FileOutputStream fo = new FileOutputStream(ff);
    fo.write((byte [])node.elementAt(0));
    fo.close();
  }
  
  public void saveAsFile(String path, String filename) throws IOException {
    int size = -1;
    if (nodetype != 3) return;
    size = node.size();
    if (size == 0) return;
    
    File f = new File(path);
    if (!f.isDirectory()) f.mkdir();
    File ff = new File(path + "/" + filename);
    FileOutputStream fo = new FileOutputStream(ff);
    fo.write((byte [])node.elementAt(0));
    fo.close();
  }
  
  /**
   * Canonical paths resolve ".." segments and symbolic links first; the added separator keeps
   * "/data/out" from matching "/data/outer/f".
   */
  private static boolean isInside(File base, File target) throws IOException {
    String b = base.getCanonicalPath();
    String t = target.getCanonicalPath();
    if (!b.endsWith(File.separator)) b = b + File.separator;
    return t.startsWith(b);
  }
  
  public byte[] getFile() {
    int size = node.size();
    // Returns the first element, or null when the node is empty.
    for(int i=0;i<size;i++) return (byte [])node.elementAt(i);
    return null;
  }
  
  public String getString() {
    int size = node.size();
    for(int i=0;i<size;i++) return (String)node.elementAt(i);
    return "";
  }
  
  public String[] getScalar() {
    int size = getScalarSize();
    String [] ret = new String[size];
    for(int i=0;i<size;i++) {
      ret[i] = (String)node.elementAt(i);
    }
    return ret;
  }
  
  public String getScalar(int index) {
    int size = getScalarSize();
    // Only the upper bound is checked, so a negative index throws from elementAt; the same holds
    // in the indexed getVector and getVectorSize methods.
    if (size <= index) {
      return "";
    }
    return (String)node.elementAt(index);
  }
  
  public int getScalarSize() {
    return node.size();
  }

  /**
   * Builds a rectangular array as wide as the longest row and pads shorter rows with "". For
   * example, rows of 2 and 3 values give a 2×3 array whose ret[0][2] is "".
   */
  public String[][] getVector() {
    int size1=-1, size2=-1;
    int maxsize=0, tmpsize=0;
    Vector v = null;
    size1 = getVectorSize();
    
    for(int i=0;i<size1;i++) {
      tmpsize = ((Vector)node.elementAt(i)).size();
      if (maxsize < tmpsize) maxsize = tmpsize;
    }
    size2 = maxsize;
    String [][] ret = new String[size1][size2];
    for(int i=0;i<size1;i++) {
      for(int j=0;j<size2;j++) ret[i][j] = "";
    }
    
    for(int i=0;i<size1;i++) {
      v = (Vector)node.elementAt(i);
      tmpsize = v.size();
      for(int j=0;j<tmpsize;j++) ret[i][j] = (String)v.elementAt(j);
    }
    
    return ret;
  }

  public String[] getVector(int index) {
    int size = getVectorSize();
    // An index out of range returns null here, while the two-index form returns "" and
    // getVectorSize(int) returns -1.
    if (size <= index) return null;
    Vector tmpV = (Vector)node.elementAt(index);
    int size1 = tmpV.size();
    String [] ret = new String[size1];
    for(int i=0;i<size1;i++) ret[i] = (String)tmpV.elementAt(i);
    return ret;
  }
  
  public String getVector(int xindex, int yindex) {
    int size = getVectorSize();
    if (size <= xindex) {
      return "";
    }
    Vector tmpV = (Vector)node.elementAt(xindex);
    int size1 = tmpV.size();
    if (size1 <= yindex) {
      return "";
    }
    return (String)tmpV.elementAt(yindex);
  }
  
  public int getVectorSize() {
    return node.size();
  }
  
  public int getVectorSize(int index) {
    Vector v = null;
    int size = getVectorSize();
    if (size <= index) {
      return -1;
    }
    v = (Vector)node.elementAt(index);
    return v.size();
  }
}
