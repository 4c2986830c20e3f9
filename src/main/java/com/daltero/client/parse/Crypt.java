/*
 * Encrypts or decrypts a whole byte array with AriaCryptUtils, using a master key picked by index
 * from its MAKEKEY table and a key size in bits. Each call builds new round keys, so calls on one
 * instance share no working state.
 */
package com.daltero.client.parse;

import com.daltero.utils.security.AriaCryptUtils;

public class Crypt {
  private AriaCryptUtils m_crypt = null;
  private int m_ariacrypt_keynumber = 123;
  private int m_ariacrypt_R = 192;
  
  public Crypt() {
    m_crypt = new AriaCryptUtils();
  }
  public Crypt(int ariacrypt_keynumber, int ariacrypt_R) {
    m_crypt = new AriaCryptUtils();
    m_ariacrypt_keynumber = ariacrypt_keynumber;
    m_ariacrypt_R = ariacrypt_R;
  }
  
  public byte[] EncCrypt(byte [] plain) {
    int keyNumber = m_ariacrypt_keynumber;
    byte [] RoundKeys = new byte[272];
    // keyNumber indexes the table directly, so a value outside the table's bounds throws
    // ArrayIndexOutOfBoundsException.
    byte [] masterKey = AriaCryptUtils.MAKEKEY[keyNumber];
    byte [] cipher = new byte[plain.length];
    int keyBits = m_ariacrypt_R;
		
    // Any other size falls back to 192, so a configured 100 is used as 192.
    if (keyBits != 128 && keyBits != 192 && keyBits != 256) keyBits = 192;
		
    int Rounds = m_crypt.EncKeySetup(masterKey, RoundKeys, keyBits);
    cipher = m_crypt.CryptAll(plain, Rounds, RoundKeys, cipher);
    return cipher;
  }

  public byte[] DecCrypt(byte [] cipher) {
    int keyNumber = m_ariacrypt_keynumber;
    byte [] RoundKeys = new byte[272];
    byte [] masterKey = AriaCryptUtils.MAKEKEY[keyNumber];
    byte [] plain = new byte[cipher.length];
    int keyBits = m_ariacrypt_R;
		
    if (keyBits != 128 && keyBits != 192 && keyBits != 256) keyBits = 192;
		
    // The decryption round keys come from the same table entry and size rules as EncCrypt.
    int Rounds = m_crypt.DecKeySetup(masterKey, RoundKeys, keyBits);
    plain = m_crypt.CryptAll(cipher, Rounds, RoundKeys, plain);
    return plain;
  }
}
