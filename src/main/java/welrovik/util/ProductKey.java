/*
 * Builds and checks 21-character product keys shaped NNNNHHHH-CCCC-P-SSSSS: a four-hex name, a
 * four-hex hash of name plus a caller's slug, a four-hex checksum, a product letter and five seat
 * digits. Generating constructors assemble the key from _hash and the padding helpers; checking
 * constructors store the string, test its layout and checksum in _keyIsValid, then read product
 * and seats by fixed position. isValidFor separately confirms the key was made for a given slug.
 */
package welrovik.util;

import java.util.Random;

public class ProductKey {

  public static final String PRODUCTKEY_CONFIG_PATH = "productKey";

  public static final int PRODUCT_UNKNOWN = 0;
  public static final int PRODUCT_DING = 1;
  public static final int PRODUCT_SWITCHBOARD = 2;

  /**
   * The following methods are used by the utility used to generate keys
   */
  public ProductKey(String name, String fixedSlug, int product, int seats){
    _valid = true;
    // Counts above 99999 become 0 rather than being cut down to their last five digits by
    // _fiveDecimalChars.
    if (seats > 99999) {
      seats = 0;
    }
    _seats = seats;
    if ((product != PRODUCT_DING) && (product != PRODUCT_SWITCHBOARD)) {
      product = PRODUCT_UNKNOWN;
    }
    _product = product;
    // The name is expected to be four characters, because the checking code reads the name and
    // this hash at fixed offsets 0 and 4.
    String hexHash = _fourHexChars(_hash(name + fixedSlug));
    int productCode;
    switch (product) {
    case PRODUCT_SWITCHBOARD:
      productCode = PRODUCT_CODE_SWITCHBOARD;
      break;
    case PRODUCT_DING:
      productCode = PRODUCT_CODE_DING;
      break;
    default:
    case PRODUCT_UNKNOWN:
      productCode = PRODUCT_CODE_UNKNOWN;
      break;
    }
    String chars = _fiveDecimalChars(seats);
    // The checksum covers seats, product letter, name and name hash in the same order that
    // _keyIsValid rebuilds them from a parsed key.
    String checksum =
      _fourHexChars(_hash(chars + ((char) productCode) + name + hexHash));
    _key = name + hexHash + "-" + checksum + "-" + ((char) productCode) +
           "-" + chars;
    return;
  }

  public ProductKey(long seed, String fixedSlug, int product, int seats) {
    // nextInt and its remainder may be negative; _fourHexChars masks to 16 bits and pads, so -1
    // becomes "ffff" and the name is always four hex characters.
    this(_fourHexChars(new Random(seed).nextInt() % PRIME),
		       fixedSlug, product, seats);
  }

  public ProductKey(String fixedSlug, int product, int seats){
    this(PRIME, fixedSlug, product, seats);
  }

  /**
   * The following methods are used by client of this class to check keys
   */
  public ProductKey(String key){
    _parseKey(key);
  }

  public ProductKey(){
    // Retrieves key from main config.
    String configKey;
    try {
      configKey =
	Config.getConfig().get(PRODUCTKEY_CONFIG_PATH);
    } catch (ConfigBadPathException e) {
      configKey = null;
    }
    _parseKey(configKey);
  }

  public String getKey() {
    return _key;
  }

  public boolean isValid() {
    return _valid;
  }

  public boolean isValidFor(String fixedSlug) {
    boolean valid = _valid;
    if (valid) {
      // Recomputes the slug hash from the stored name; a key generated for another slug fails here
      // even though its checksum passed.
      int hash = _hash(_nameHash() + fixedSlug);
      try {
	if (hash != Integer.parseInt(_keyHash(), 16)) {
	  valid = false;
	}
      } catch (NumberFormatException e) {
	valid = false;
      }
    }
    return valid;
  }

  public int getProduct() {
    return _product;
  }

  public int getSeats() {
    return _seats;
  }

  /**
   * The following methods and variable are private to this class
   */
  private void _parseKey(String key) {
    // _key must be set first, because _keyIsValid reaches the key's fields through the substring
    // helpers, which read this field rather than their argument.
    _key = key;
    _valid = _keyIsValid(key);
    if (_valid) {
      _product = _extractProduct(key);
      if (_product == PRODUCT_SWITCHBOARD) {
	_seats = _extractSeats(key);
      }
    }
    Debug.println("Product key was a " + (_valid ? "" : "not ") +
		  "valid key for " + ((_product == PRODUCT_SWITCHBOARD) ?
				      ("Switchboard with " + _seats +
				       " seats") :
				      ((_product == PRODUCT_DING) ?
				       "Ding!" : "unknown product")));
    return;
  }

  // [A-Za-z]
  private boolean _isAlphaChar(char c) {
    if (((c >= 'A') && (c <= 'Z')) ||
	((c >= 'a') && (c <= 'z'))) {
      return true;
    } else {
      return false;
    }
  }


  private boolean _isHexDigit(char c) {
    if (((c >= '0') && (c <= '9')) ||
	((c >= 'A') && (c <= 'F')) ||
	((c >= 'a') && (c <= 'f'))) {
      return true;
    } else {
      return false;
    }
  }

  private boolean _isDecimalDigit(char c) {
    if (((c >= '0') && (c <= '9'))) {
      return true;
    } else {
      return false;
    }
  }

  private boolean _keyIsValid(String key) {
    boolean valid = true;
    // Layout check: length 21, dashes at 8, 13 and 15, a letter at 14, decimal digits at 16 to 20,
    // and hex digits at 0 to 12 apart from the dash at 8.
    if ((key == null) || (key.length() != 21) || (key.charAt(8) != '-') ||
	(key.charAt(13) != '-') || (key.charAt(15) != '-') ||
	(!_isAlphaChar(key.charAt(14)))) {
      valid = false;
    } else {
      for (int i = 16; i < 21; i += 1) {
	if (!_isDecimalDigit(key.charAt(i))) {
	  valid = false;
	  break;
	}
      }
      if (valid) {
	for (int i = 0; i < 13; i += 1) {
	  if ((i == 8) || (_isHexDigit(key.charAt(i)))) {
	  } else {
	    valid = false;
	    break;
	  }
	}
      }
      if (valid) {
	// Rebuilds the checksum input from the key's own fields in the generator's order; the hex
	// check above means the stored checksum normally parses.
	int hash = _hash(_seatChars() + _productCode() + _nameHash() +
			 _keyHash());
	try {
	  if (hash != Integer.parseInt(_checksum(), 16)) {
	    valid = false;
	  }
	} catch (NumberFormatException e) {
	  valid = false;
	}
      }
    }
    return valid;
  }

  // Don't call this if you don't know that you have a key!
  private int _extractProduct(String key) {
    int product = PRODUCT_UNKNOWN;
    char c;
    try {
      c = key.charAt(14);
    } catch (StringIndexOutOfBoundsException e) {
      // This should not occur in practice.
      c = '?';
    }
    // 'a' maps to Ding and 'b' to Switchboard; any other letter, 'z' included, stays unknown.
    if (c == PRODUCT_CODE_DING) {
      product = PRODUCT_DING;
    } else if (c == PRODUCT_CODE_SWITCHBOARD) {
      product = PRODUCT_SWITCHBOARD;
    }
    return product;
  }

  private int _extractSeats(String key) {
    int seats = 0;
    try {
      seats = Integer.parseInt(_seatChars(), 10);
    } catch (NumberFormatException e) {
      // This should not occur in practice.
    }
    return seats;
  }

  // Multiply-xor string hash, reduced into the range [0, PRIME).
  private int _hash(String s){
    int h = 0;
    int len = s.length();
    try {
      for (int i = 0; i < len; i++){
	// Multiplication binds tighter than xor, so each step is (h * 13) ^ c with int overflow
	// wrapping. For "ab": 0*13 ^ 97 = 97, then 97*13 ^ 98 = 1261 ^ 98 = 1167.
	h = h * ALPHA ^ s.charAt(i);
      }
    } catch (StringIndexOutOfBoundsException e) {
      /* Ignore; we are consistent with our handling of bad strings, so this is OK. */
    }
    h = h % PRIME;
    // Java's % keeps the sign of the dividend, so a negative remainder is shifted up into [0,
    // 65599).
    if (h < 0){
      h += PRIME;
    }
    return h;
  }

  private static String _fourHexChars(int n) {
    // Only the low 16 bits are kept and the text is left-padded with zeros, so 255 becomes "00ff".
    int m = n & 0xFFFF;
    String hex = Integer.toString(m, 16);
    while (hex.length() < 4) {
      hex = "0" + hex;
    }
    return hex;
  }

  private String _fiveDecimalChars(int n) {
    String chars = Integer.toString(n, 10);
    while (chars.length() < 5) {
      chars = "0" + chars;
    }
    // Padding comes first, then anything longer keeps its last five digits: 42 gives "00042",
    // 123456 gives "23456".
    if (chars.length() > 5) {
      try {
	chars = chars.substring(chars.length() - 5, chars.length());
      } catch (StringIndexOutOfBoundsException e) {
      }
    }
    return chars;
  }

  private String _nameHash() {
    String hash;
    try {
      // Each field helper reads a fixed slice of _key and falls back to "" when the key is too
      // short.
      hash = _key.substring(0, 4);
    } catch (StringIndexOutOfBoundsException e) {
      hash = "";
    }
    return hash;
  }

  private String _keyHash() {
    String hash;
    try {
      hash = _key.substring(4, 8);
    } catch (StringIndexOutOfBoundsException e) {
      hash = "";
    }
    return hash;
  }

  private String _checksum() {
    String sum;
    try {
      sum = _key.substring(9, 13);
    } catch (StringIndexOutOfBoundsException e) {
      sum = "";
    }
    return sum;
  }

  private String _productCode() {
    String code;
    try {
      code = _key.substring(14, 15);
    } catch (StringIndexOutOfBoundsException e) {
      code = "";
    }
    return code;
  }

  private String _seatChars() {
    String seat;
    try {
      seat = _key.substring(16, 21);
    } catch (StringIndexOutOfBoundsException e) {
      seat = "";
    }
    return seat;
  }

  private static final char PRODUCT_CODE_UNKNOWN = 'z';
  private static final char PRODUCT_CODE_DING = 'a';
  private static final char PRODUCT_CODE_SWITCHBOARD = 'b';

  // Multiplier and modulus used by _hash
  private static final int ALPHA = 13;
  private static final int PRIME = 65599;

  private String _key;
  private boolean _valid=false;
  private int _seats;
  private int _product = PRODUCT_UNKNOWN;
}
