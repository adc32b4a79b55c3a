/*
 * Checks that Config writes its entries to a path and reads them back. It also checks that a
 * layered Config lets user settings override site defaults and names the user file as its own.
 */
package welrovik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Config over Phrame: what is put and written is read back from the file. */
public class ConfigTest {

	@Test
	public void writtenConfigIsReadBack() throws Exception {
		File f = File.createTempFile("user", ".config");
		// The file is deleted so Config starts with no file and writeData has to create it.
		f.delete();
		Config out = new Config(f.getPath());
		out.put("dingclient.port", "2401");
		out.put("login.whodp", "whodp://127.0.0.1:2400/alice");
		// Quotes and a backslash check that writing and reading escape them symmetrically.
		out.put("text.note", "say \"hi\"\\now");
		assertTrue(out.writeData());

		Config in = new Config(f.getPath());
		assertEquals("2401", in.get("dingclient.port"));
		assertEquals("whodp://127.0.0.1:2400/alice", in.get("login.whodp"));
		assertEquals("say \"hi\"\\now", in.get("text.note"));
		// The two-argument get returns its default, here null, for an absent key.
		assertNull(in.get("login.password", null));
		f.delete();
	}

	@Test
	public void userConfigOverridesSiteDefaultsAndIsWhereItIsWritten() throws Exception {
		File site = File.createTempFile("site", ".config");
		Config defaults = new Config(site.getPath());
		defaults.put("sounds.scheme", "default");
		defaults.put("dingclient.port", "2400");
		assertTrue(defaults.writeData());
		File user = File.createTempFile("user", ".config");
		user.delete();
		Config out = new Config(user.getPath());
		out.put("dingclient.port", "2401");
		assertTrue(out.writeData());

		// The site file supplies sounds.scheme; the user file wins for dingclient.port; getName
		// gives the user path, where writes go.
		Config in = new Config(null, site.getPath(), user.getPath());
		assertEquals("default", in.get("sounds.scheme"));
		assertEquals("2401", in.get("dingclient.port"));
		assertEquals(user.getPath(), in.getName());
		site.delete();
		user.delete();
	}

	@Test(expected = ConfigBadPathException.class)
	public void missingPathIsRefused() throws Exception {
		// A Config made with no path fails on its first get.
		new Config().get("no.such.key");
	}
}
