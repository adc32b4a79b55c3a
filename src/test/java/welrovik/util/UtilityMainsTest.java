/*
 * Runs ByteUtils, DependencyParser and JavaTester each in its own JVM through MainRunner, which
 * fails the test on a nonzero exit. Each test then checks the printed output or the report file
 * written.
 */
package welrovik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

/** The utility mains (ByteUtils, DependencyParser, JavaTester) run as the README runs them. */
public class UtilityMainsTest {

	@Test
	public void byteUtilsRoundTripsEveryValue() throws Exception {
		String out = MainRunner.run(null, "welrovik.util.ByteUtils");
		// Lines split on '\n' only; trim drops any '\r' and surrounding spaces.
		String[] lines = out.split("\n");
		// Each line reads "value = value", a value and its round-tripped form; only some lines are
		// checked, plus the maximum int anywhere.
		assertEquals("923652969 = 923652969", lines[0].trim());
		assertEquals("-2147483647 = -2147483647", lines[3].trim());
		assertEquals("f = f", lines[4].trim());
		assertEquals("-3773 = -3773", lines[6].trim());
		assertTrue(out.contains("2147483647 = 2147483647\n"));
	}

	@Test
	public void dependencyParserPrintsMatchingLinesLessThePrefix() throws Exception {
		File f = File.createTempFile("deps", ".txt");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write("Foo: bar\nnothing here\nFOO: baz\n");
		w.close();
		// "Foo: bar" and "FOO: baz" both match the "foo:" pattern despite their case, and each
		// loses its five-character prefix; "nothing here" is dropped.
		String out = MainRunner.run(null, "welrovik.util.DependencyParser", f.getPath(), "foo:", "Foo: ");
		assertEquals("bar\nbaz\n", out);
	}

	@Test
	public void dependencyParserGivesUsageOnWrongArgumentCount() throws Exception {
		// The usage text comes with exit code zero, since MainRunner throws otherwise.
		String out = MainRunner.run(null, "welrovik.util.DependencyParser", "onlyOne");
		assertTrue(out.startsWith("Invalid number of arguments"));
		assertTrue(out.contains("Usage: DependencyParser"));
	}

	@Test
	public void javaTesterRewritesTheReportFile() throws Exception {
		File f = File.createTempFile("report", ".txt");
		f.deleteOnExit();
		// The file is pre-filled so the exact match below shows the report replaces the old
		// contents rather than adding to them.
		Files.write(f.toPath(), "old report that must go away\n".getBytes());
		MainRunner.run(null, "welrovik.util.JavaTester", f.getPath());
		String report = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
		// Each line ends in CRLF, and the vendor line starts with a space.
		assertEquals("Java Runtime Version: " + System.getProperty("java.version") + "\r\n"
			+ " Java Runtime Vendor: " + System.getProperty("java.vendor") + "\r\n", report);
	}

	@Test
	public void javaTesterGivesUsageWithoutItsArgument() throws Exception {
		String out = MainRunner.run(null, "welrovik.util.JavaTester");
		assertTrue(out.startsWith("Invalid Number of Arguments"));
		assertTrue(out.contains("Usage: jre -cp JavaTester <report file path>"));
	}
}
