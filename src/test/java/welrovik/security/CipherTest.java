/*
 * Checks Cipher in three ways: an encrypt/decrypt round trip, refusal of a wrong key or bad input
 * through BadCipherTextException, and the digest's stable, fixed-length hex form.
 */
package welrovik.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The saved-password and password-change cipher. */
public class CipherTest {

	@Test
	public void decryptingWithTheKeyGivesTheTextBack() throws Exception {
		String key = "/home/u/profiles/server.example_jdoe";
		// Covers the empty text, characters that form encoding reserves, non-ASCII text and a
		// digest, which is what a password change encrypts.
		String[] texts = { "", "secret", "pass word & more=+%", "gr\u00fc\u00df \u4e2d", Cipher.digest("old") };
		for (int i = 0; i < texts.length; i++) {
			String sealed = Cipher.encrypt(texts[i], key);
			assertTrue(sealed, sealed.matches("[0-9a-f]+"));
			assertEquals(texts[i], Cipher.decrypt(sealed, key));
		}
	}

	@Test
	public void aWrongKeyOrDamagedTextIsRefused() {
		String sealed = Cipher.encrypt("secret", "right");
		// Changes the last hex digit to 0, or to 1 if it was already 0, so the damaged text always
		// differs from the sealed one.
		String damaged = sealed.substring(0, sealed.length() - 1) + (sealed.endsWith("0") ? "1" : "0");
		String[][] cases = { { sealed, "wrong" }, { damaged, "right" }, { "zz", "right" }, { "", "right" } };
		for (int i = 0; i < cases.length; i++) {
			try {
				Cipher.decrypt(cases[i][0], cases[i][1]);
				fail("decrypted case " + i);
			} catch (BadCipherTextException expected) { }
		}
	}

	@Test
	public void theDigestIsFixedAndFormSafe() {
		assertEquals(Cipher.digest("pw"), Cipher.digest("pw"));
		assertNotEquals(Cipher.digest("pw"), Cipher.digest("pW"));
		// 64 hex digits make 32 bytes.
		assertTrue(Cipher.digest("pw").matches("[0-9a-f]{64}"));
		assertNull(Cipher.digest(null));
	}
}
