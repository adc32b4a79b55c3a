package welrovik.ding.client;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** The display as the GUI tests drive it: top-level windows found by title, input through xdotool. */
public final class Screen {
	private Screen() {
	}

	/** Waits for a shown window with this title, then a moment for it to be drawn and take input. */
	public static String waitForWindow(String title, int seconds) throws Exception {
		for (int i = 0; i < seconds * 4; i++) {
			String id = windowId(title);
			if (id != null) {
				Thread.sleep(1500);
				return id;
			}
			Thread.sleep(250);
		}
		return null;
	}

	/** The shown top-level window with exactly this title (closed dialogs stay, unmapped). */
	public static String windowId(String title) throws Exception {
		Process p = new ProcessBuilder("xwininfo", "-root", "-tree").redirectErrorStream(true).start();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String found = null;
		for (String line; (line = r.readLine()) != null; )
			if (found == null && line.startsWith("     0x") && line.contains(" \"" + title + "\":")) {
				String id = line.trim().split(" ")[0];
				if (xwininfo(id, "Map State:").contains("IsViewable"))
					found = id;
			}
		p.waitFor();
		return found;
	}

	/** The value of one line of `xwininfo -id window`, such as "Height:". */
	public static String xwininfo(String window, String key) throws Exception {
		Process p = new ProcessBuilder("xwininfo", "-id", window).redirectErrorStream(true).start();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String value = "";
		for (String l; (l = r.readLine()) != null; )
			if (l.trim().startsWith(key))
				value = l.trim().substring(key.length()).trim();
		p.waitFor();
		return value;
	}

	public static void xdotool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "xdotool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}
}
