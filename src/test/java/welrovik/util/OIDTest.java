/*
 * Checks that an OID survives its string form, and that bad Base64, short data and ROOT's external
 * form are refused.
 */
package welrovik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** OIDs travel as '#' plus Base64 of their bytes. */
public class OIDTest {

	@Test
	public void anOIDSurvivesItsStringForm() throws Exception {
		OID oid = new OID();
		String text = oid.toString();
		// 22 Base64 characters plus "==" encode 16 bytes.
		assertTrue(text, text.matches("#[A-Za-z0-9+/]{22}=="));
		assertEquals(oid, new OID(text));
		assertEquals(OID.ROOT, new OID(OID.ROOT.toString()));
	}

	@Test
	public void badBase64OrShortDataIsMalformed() {
		String[] bad = { "#not base64!", "#AAAA", OID.ROOT.toExternalString() };
		for (int i = 0; i < bad.length; i++) {
			try {
				new OID(bad[i]);
				fail("accepted " + bad[i]);
			} catch (MalformedOIDException expected) { }
		}
	}
}
