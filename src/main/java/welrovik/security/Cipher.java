package welrovik.security;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The password cipher: digest() digests a password for the switchboard, encrypt() and decrypt()
 * work on a string with a string key (the saved password, and the new password in a password
 * change), and schemeName() names the scheme in the "cipher" form field. Everything it returns is
 * lower-case hex, so it fits on one line and in a form without encoding.
 */
public class Cipher {

  private final static String SCHEME = "AES-GCM-HEX";
  private final static int IV_LENGTH = 12;
  private final static int TAG_BITS = 128;

  private static SecureRandom _random = new SecureRandom();

  /**
   * The scheme name sent as the cipher= field.
   */
  public static String schemeName() {
    return SCHEME;
  }

  /**
   * Hex SHA-256 digest of the password; the same password always gives the same digest. Null for
   * null.
   */
  public static String digest(String password) {
    if (password == null) return null;
    return _hex(_digest(password));
  }

  /**
   * Encrypts the text with the key. decrypt(encrypt(x, k), k) gives x back. Null for null.
   */
  public static String encrypt(String plain, String key) {
    if (plain == null) return null;
    try {
      byte[] iv = new byte[IV_LENGTH];
      _random.nextBytes(iv);
      javax.crypto.Cipher c = _cipher(javax.crypto.Cipher.ENCRYPT_MODE, key, iv);
      byte[] sealed = c.doFinal(plain.getBytes("UTF-8"));
      byte[] out = new byte[iv.length + sealed.length];
      System.arraycopy(iv, 0, out, 0, iv.length);
      System.arraycopy(sealed, 0, out, iv.length, sealed.length);
      return _hex(out);
    } catch (GeneralSecurityException e) {
      throw new RuntimeException("Cipher unavailable: " + e);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("UTF-8 unavailable");
    }
  }

  /**
   * Decrypts what encrypt() made with the same key.
   *
   * @exception BadCipherTextException for a wrong key or damaged text (the check sum fails).
   */
  public static String decrypt(String text, String key) throws BadCipherTextException {
    if (text == null) throw new BadCipherTextException("no cipher text");
    byte[] in = _unhex(text.trim());
    if (in == null || in.length < IV_LENGTH + TAG_BITS / 8) throw new BadCipherTextException("damaged cipher text");
    try {
      byte[] iv = new byte[IV_LENGTH];
      System.arraycopy(in, 0, iv, 0, IV_LENGTH);
      javax.crypto.Cipher c = _cipher(javax.crypto.Cipher.DECRYPT_MODE, key, iv);
      return new String(c.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
    } catch (GeneralSecurityException e) {
      throw new BadCipherTextException("wrong key or damaged cipher text");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("UTF-8 unavailable");
    }
  }

  private static javax.crypto.Cipher _cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
    // The key is a digest of the string key, kept apart from digest(String) by a prefix.
    SecretKeySpec k = new SecretKeySpec(_digest("welrovik.security.Cipher:" + (key == null ? "" : key)), "AES");
    javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
    c.init(mode, k, new GCMParameterSpec(TAG_BITS, iv));
    return c;
  }

  private static byte[] _digest(String text) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
    } catch (GeneralSecurityException e) {
      throw new RuntimeException("SHA-256 unavailable");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("UTF-8 unavailable");
    }
  }

  private static String _hex(byte[] b) {
    StringBuffer sb = new StringBuffer(b.length * 2);
    for (int i = 0; i < b.length; i++) {
      sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
      sb.append(Character.forDigit(b[i] & 0xf, 16));
    }
    return sb.toString();
  }

  /** null when the text is not hex */
  private static byte[] _unhex(String s) {
    if (s.length() % 2 != 0) return null;
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) {
      int hi = Character.digit(s.charAt(2 * i), 16);
      int lo = Character.digit(s.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0) return null;
      b[i] = (byte)((hi << 4) | lo);
    }
    return b;
  }

}
