package welrovik.security;

/**
 * Constructors are package-private, so only code in welrovik.security can create this exception.
 */
public class BadCipherTextException extends Exception {

	BadCipherTextException() { }
	BadCipherTextException(String msg) { super(msg); }

}
