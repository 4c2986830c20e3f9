/*
 * Checks AriaCryptUtils and Crypt against fixed expected outputs for all three key sizes, and that
 * decrypting each output gives the input back.
 */
package com.daltero.utils.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.daltero.client.parse.Crypt;

import org.junit.Test;

public class AriaCryptUtilsTest {
	@Test
	public void knownAnswersEncryptAndDecrypt() {
		byte[] plain = AriaCryptUtils.hex("00112233445566778899aabbccddeeff");
		// Bytes 0 to 31; EncKeySetup reads only the first bits/8 of them, so one key serves all
		// three sizes.
		byte[] key = new byte[32];
		for (int i = 0; i < 32; i++) key[i] = (byte) i;
		String[] answers = { "d718fbd6ab644c739da95f3be6451778", "26449c1805dbe7aa25a468ce263a9e79",
				"f92bd7c79fb72e2f2b8f80c1972d24fc" };
		// keyBits/32 + 8: 128 gives 12, 192 gives 14, 256 gives 16.
		int[] rounds = { 12, 14, 16 };
		AriaCryptUtils aria = new AriaCryptUtils();
		for (int k = 0; k < 3; k++) {
			int bits = 128 + 64 * k;
			// 272 bytes hold the 17 round keys of the 16-round case; DecKeySetup later overwrites
			// the same buffer.
			byte[] rk = new byte[272];
			assertEquals(rounds[k], aria.EncKeySetup(key, rk, bits));
			byte[] cipher = aria.CryptAll(plain, rounds[k], rk, new byte[16]);
			assertArrayEquals("" + bits, AriaCryptUtils.hex(answers[k]), cipher);
			assertEquals(rounds[k], aria.DecKeySetup(key, rk, bits));
			assertArrayEquals("" + bits, plain, aria.CryptAll(cipher, rounds[k], rk, new byte[16]));
		}
	}

	@Test
	public void cryptKeepsLengthAndLeavesShortTail() {
		assertArrayEquals(AriaCryptUtils.hex("a665a45920422f9d417e4867efdc4fb8a04a1f3fff1fa07e998e86f7f7a27ae3"), AriaCryptUtils.MAKEKEY[123]);
		// 19 bytes: one whole block plus a 3-byte tail, and each expected cipher is 19 bytes too.
		byte[] plain = "0123456789abcdefXYZ".getBytes();
		String[] answers = { "1907854be63ba6047ebe5142602673a158595a", "54690a49b0a502d2e984e462fcfb00d958595a",
				"e9fcdcb5ca38ea60fd53125a9c12f0cc58595a" };
		for (int k = 0; k < 3; k++) {
			Crypt crypt = new Crypt(123, 128 + 64 * k);
			byte[] cipher = crypt.EncCrypt(plain);
			assertArrayEquals(AriaCryptUtils.hex(answers[k]), cipher);
			assertArrayEquals(plain, crypt.DecCrypt(cipher));
		}
		// The no-argument Crypt is expected to behave as Crypt(123, 192).
		assertArrayEquals(AriaCryptUtils.hex(answers[1]), new Crypt().EncCrypt(plain));
		assertArrayEquals(plain, new Crypt().DecCrypt(AriaCryptUtils.hex(answers[1])));
	}
}
