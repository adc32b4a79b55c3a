package welrovik.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The licence check refuses keys of the wrong shape and keys whose checksum does not match. */
public class ProductKeyTest {

	@Test
	public void malformedKeysAreRefused() {
		assertFalse(new ProductKey((String) null).isValid());
		assertFalse(new ProductKey("0123abcd-0123-a-1234").isValid());
		assertFalse(new ProductKey("0123abcd+0123-a-12345").isValid());
		assertFalse(new ProductKey("0123abcg-0123-a-12345").isValid());
		assertFalse(new ProductKey("0123abcd-0123-1-12345").isValid());
		assertFalse(new ProductKey("0123abcd-0123-a-1234x").isValid());
	}

	@Test
	public void wellFormedKeyWithWrongChecksumIsRefused() {
		ProductKey key = new ProductKey("0123abcd-0000-a-00001");
		assertFalse(key.isValid());
		assertFalse(key.isValidFor("Ding"));
	}
}
