package com.daltero.utils.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The ARIA block cipher (RFC 5794): 128-bit blocks, 128-, 192- and 256-bit keys, with the round
 * keys in a 272-byte buffer of 17 keys of 16 bytes.
 */
public class AriaCryptUtils {
	/** Master key n is SHA-256 of the decimal text of n. */
	public static final byte[][] MAKEKEY = new byte[256][];

	private static final byte[][] SB = new byte[4][256];
	private static final byte[][] C = new byte[3][];

	/** DIFF[i] lists the input bytes whose XOR is output byte i of the diffusion layer A. */
	private static final int[][] DIFF = {
		{ 3, 4, 6, 8, 9, 13, 14 }, { 2, 5, 7, 8, 9, 12, 15 }, { 1, 4, 6, 10, 11, 12, 15 },
		{ 0, 5, 7, 10, 11, 13, 14 }, { 0, 2, 5, 8, 11, 14, 15 }, { 1, 3, 4, 9, 10, 14, 15 },
		{ 0, 2, 7, 9, 10, 12, 13 }, { 1, 3, 6, 8, 11, 12, 13 }, { 0, 1, 4, 7, 10, 13, 15 },
		{ 0, 1, 5, 6, 11, 12, 14 }, { 2, 3, 5, 6, 8, 13, 15 }, { 2, 3, 4, 7, 9, 12, 14 },
		{ 1, 2, 6, 7, 9, 11, 12 }, { 0, 3, 6, 7, 8, 10, 13 }, { 0, 3, 4, 5, 9, 11, 14 },
		{ 1, 2, 4, 5, 8, 10, 15 } };

	static {
		SB[0] = hex("637c777bf26b6fc53001672bfed7ab76ca82c97dfa5947f0add4a2af9ca472c0"
				+ "b7fd9326363ff7cc34a5e5f171d8311504c723c31896059a071280e2eb27b275"
				+ "09832c1a1b6e5aa0523bd6b329e32f8453d100ed20fcb15b6acbbe394a4c58cf"
				+ "d0efaafb434d338545f9027f503c9fa851a3408f929d38f5bcb6da2110fff3d2"
				+ "cd0c13ec5f974417c4a77e3d645d197360814fdc222a908846eeb814de5e0bdb"
				+ "e0323a0a4906245cc2d3ac629195e479e7c8376d8dd54ea96c56f4ea657aae08"
				+ "ba78252e1ca6b4c6e8dd741f4bbd8b8a703eb5664803f60e613557b986c11d9e"
				+ "e1f8981169d98e949b1e87e9ce5528df8ca1890dbfe6426841992d0fb054bb16");
		SB[1] = hex("e24e54fc94c24acc620d6a463c4d8bd15efa64cbb497be2bbc772e03d31959c1"
				+ "1d06416b55f09969ea9c18ae63dfe7bb007366fb964c85e43a0945aa0fee10eb"
				+ "2d7ff429accfad918d78c895f92fcecd087a88385c832a2847dbb8c793a41253"
				+ "ff870e3136215848018e377432cae9b1b7ab0cd7c4564226079860d9b6b91140"
				+ "ec208cbda0c984044923f14f501f13dcd8c09e57e3c37b653b028f3ee82592e5"
				+ "15ddfd17a9bfd49a7ec53967fe769d43a7e1d0f568f21b347005a38ad57986a8"
				+ "30c6514b1ea627f635d26e2416825fdae675a2ef2cb21c9f5d6f800a72449b6c"
				+ "900b5b337d5a52f361a1f7b0d63f7c6ded14e0a53d22b3f889de711aafbab581");
		for (int i = 0; i < 256; i++) {
			SB[2][SB[0][i] & 0xff] = (byte) i;
			SB[3][SB[1][i] & 0xff] = (byte) i;
		}
		C[0] = hex("517cc1b727220a94fe13abe8fa9a6ee0");
		C[1] = hex("6db14acc9e21c820ff28b1d5ef5de2b0");
		C[2] = hex("db92371d2126e9700324977504e8c90e");
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			for (int n = 0; n < MAKEKEY.length; n++) {
				MAKEKEY[n] = sha.digest(Integer.toString(n).getBytes(StandardCharsets.US_ASCII));
			}
		} catch (NoSuchAlgorithmException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static byte[] hex(String s) {
		byte[] ret = new byte[s.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return ret;
	}

	private static byte[] xor(byte[] a, byte[] b) {
		byte[] ret = new byte[16];
		for (int i = 0; i < 16; i++) ret[i] = (byte) (a[i] ^ b[i]);
		return ret;
	}

	/** Substitution layer: type 1 uses SB1..SB4 on bytes 0..3 of each word, type 2 SB3, SB4, SB1, SB2. */
	private static byte[] sl(byte[] x, int type) {
		int shift = type == 1 ? 0 : 2;
		byte[] ret = new byte[16];
		for (int i = 0; i < 16; i++) ret[i] = SB[(i + shift) % 4][x[i] & 0xff];
		return ret;
	}

	private static byte[] diffuse(byte[] x) {
		byte[] ret = new byte[16];
		for (int i = 0; i < 16; i++) {
			int y = 0;
			for (int j = 0; j < 7; j++) y ^= x[DIFF[i][j]];
			ret[i] = (byte) y;
		}
		return ret;
	}

	/** FO for odd rounds, FE for even rounds. */
	private static byte[] round(byte[] d, byte[] rk, boolean odd) {
		return diffuse(sl(xor(d, rk), odd ? 1 : 2));
	}

	/** Right rotation of the 128-bit value w by n bits (byte 0 the most significant). */
	private static byte[] rotr(byte[] w, int n) {
		int q = n / 8, r = n % 8;
		byte[] ret = new byte[16];
		for (int i = 0; i < 16; i++) {
			int hi = w[(i - q + 16) % 16] & 0xff;
			int lo = w[(i - q + 15) % 16] & 0xff;
			ret[i] = (byte) ((hi >>> r) | (lo << (8 - r)));
		}
		return ret;
	}

	private static byte[] key(byte[] roundKeys, int i) {
		byte[] ret = new byte[16];
		System.arraycopy(roundKeys, 16 * (i - 1), ret, 0, 16);
		return ret;
	}

	/**
	 * Fills roundKeys with ek1..ek(n+1) for the first keyBits/8 bytes of masterKey and returns the
	 * number of rounds n.
	 */
	public int EncKeySetup(byte[] masterKey, byte[] roundKeys, int keyBits) {
		int rounds = keyBits / 32 + 8;
		int ck = (keyBits - 128) / 64;
		byte[] kl = new byte[16];
		byte[] kr = new byte[16];
		System.arraycopy(masterKey, 0, kl, 0, 16);
		System.arraycopy(masterKey, 16, kr, 0, keyBits / 8 - 16);

		byte[][] w = new byte[4][];
		w[0] = kl;
		w[1] = xor(round(w[0], C[ck], true), kr);
		w[2] = xor(round(w[1], C[(ck + 1) % 3], false), w[0]);
		w[3] = xor(round(w[2], C[(ck + 2) % 3], true), w[1]);

		// ek(4g+j+1) = W[j] xor (W[j+1] >>> ROT[g]); a left rotation by n is a right one by 128-n.
		int[] rot = { 19, 31, 128 - 61, 128 - 31, 128 - 19 };
		for (int k = 0; k <= rounds; k++) {
			byte[] ek = xor(w[k % 4], rotr(w[(k + 1) % 4], rot[k / 4]));
			System.arraycopy(ek, 0, roundKeys, 16 * k, 16);
		}
		return rounds;
	}

	/** Fills roundKeys with the decryption keys dk1..dk(n+1) and returns the number of rounds n. */
	public int DecKeySetup(byte[] masterKey, byte[] roundKeys, int keyBits) {
		byte[] ek = new byte[272];
		int rounds = EncKeySetup(masterKey, ek, keyBits);
		for (int i = 1; i <= rounds + 1; i++) {
			byte[] k = key(ek, rounds + 2 - i);
			if (i != 1 && i != rounds + 1) k = diffuse(k);
			System.arraycopy(k, 0, roundKeys, 16 * (i - 1), 16);
		}
		return rounds;
	}

	/**
	 * Runs each whole 16-byte block of in through the block function into out at the same place.
	 * A last piece shorter than 16 bytes is copied as it is, so that the length is kept.
	 */
	public byte[] CryptAll(byte[] in, int rounds, byte[] roundKeys, byte[] out) {
		int whole = in.length - in.length % 16;
		for (int off = 0; off < whole; off += 16) {
			byte[] p = new byte[16];
			System.arraycopy(in, off, p, 0, 16);
			for (int i = 1; i < rounds; i++) p = round(p, key(roundKeys, i), i % 2 == 1);
			p = xor(sl(xor(p, key(roundKeys, rounds)), 2), key(roundKeys, rounds + 1));
			System.arraycopy(p, 0, out, off, 16);
		}
		System.arraycopy(in, whole, out, whole, in.length - whole);
		return out;
	}
}
