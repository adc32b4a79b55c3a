package welrovik.ding.client;

import static welrovik.ding.client.Screen.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.StringReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.request.BreakpointRequest;

/**
 * Jobs of the login window and the Ding menu, driven in the running client as StartupTest drives
 * it: the help buttons and the User's Guide reach PlatformUtils.displayURL with the URLs the code
 * builds (J46; read through the debugger interface, as Linux shows no browser); Preferences OK
 * writes user.config and Cancel discards (J41); About shows Register on an unregistered copy,
 * and the registration dialog refuses a malformed key and stores nothing (J43, J44).
 */
public class DingMenuTest {
	private static final String DOCS =
		"http://www.vendor.example/cgi-bin/redirect.cfm?Product=Ding&Version=v10&Type=";
	private Process client;
	private VirtualMachine vm;
	private final Vector urls = new Vector();

	@After
	public void stopClient() {
		if (vm != null)
			vm.dispose();
		if (client != null)
			client.destroyForcibly();
	}

	@Test
	public void menuJobsReachTheirTargets() throws Exception {
		File dir = Files.createTempDirectory("ding").toFile();
		FileWriter w = new FileWriter(new File(dir, "site.cfg"));
		w.write("{ allLogins: { \"whodp://127.0.0.1:2400/alice\" } }\n");
		w.close();
		startClient(dir);

		String welcome = waitForWindow("Welcome to Ding!", 30);
		assertNotNull("welcome window", welcome);
		click(welcome, 40, 139);
		click(welcome, 122, 200);
		String login = waitForWindow("Ding! Login", 20);
		assertNotNull("login window", login);
		click(login, 333, 110);		// Help
		waitForUrl(1);
		assertEquals(DOCS + "LoginHelp", urls.elementAt(0));
		click(login, 250, 17);
		xdotool("type", "--delay", "20", "127.0.0.1:2400/alice");
		click(login, 215, 110);		// Cancel: offline in the main window
		String main = waitForWindow("Ding!", 20);
		assertNotNull("main window", main);

		dingMenu(main, 117);		// User's Guide
		waitForUrl(2);
		assertEquals(DOCS + "UserGuide", urls.elementAt(1));

		// Preferences: "Display offline peers" (on by default) unticked; Cancel, then OK.
		File config = new File(dir, "profiles/127.0.0.1:2400_alice/user.config");
		for (int ok = 0; ok < 2; ok++) {
			dingMenu(main, 77);
			String prefs = waitForWindow("Ding! Preferences", 20);
			assertNotNull("preferences", prefs);
			click(prefs, 28, 49);
			click(prefs, ok == 1 ? 94 : 198, 343);
			Thread.sleep(1500);
			assertEquals(ok == 1, config.exists() && read(config).contains("showOffline:\"no\""));
		}
		// The box reached with Tab past OK and Cancel: Space ticks it and Space unticks it again.
		dingMenu(main, 77);
		String prefs = waitForWindow("Ding! Preferences", 20);
		click(prefs, 390, 340);
		xdotool("key", "Tab", "Tab", "space", "space");
		click(prefs, 94, 343);
		Thread.sleep(1500);
		assertTrue(read(config).contains("showOffline:\"no\""));

		dingMenu(main, 97);		// About: unregistered, so it offers Register
		String about = waitForWindow("About Ding!", 20);
		assertNotNull("about box", about);
		click(about, 61, 142);
		String register = waitForWindow("Ding! Product Registration", 20);
		assertNotNull("registration dialog", register);
		click(register, 40, 127);
		xdotool("type", "--delay", "20", "0123ABC");
		click(register, 100, 155);	// OK
		assertNotNull("refused", waitForWindow("Ding! Alert", 20));
		assertFalse(read(new File(dir, "site.cfg")).contains("productKey"));
	}

	/** Starts Main under the debugger interface and collects every URL given to displayURL. */
	private void startClient(File dir) throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		s = new ServerSocket(0);
		int debugPort = s.getLocalPort();
		s.close();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		client = new ProcessBuilder(java,
			"-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=127.0.0.1:" + debugPort,
			"-cp", System.getProperty("java.class.path"),
			"welrovik.ding.client.Main", "-p", String.valueOf(port), "-u", "tester")
			.directory(dir).redirectErrorStream(true)
			.redirectOutput(new File(dir.getParentFile(), dir.getName() + ".log")).start();
		AttachingConnector attach = null;
		for (Object c : Bootstrap.virtualMachineManager().attachingConnectors())
			if (((Connector) c).name().equals("com.sun.jdi.SocketAttach"))
				attach = (AttachingConnector) c;
		Map args = attach.defaultArguments();
		((Connector.Argument) args.get("hostname")).setValue("127.0.0.1");
		((Connector.Argument) args.get("port")).setValue(String.valueOf(debugPort));
		for (int i = 0; vm == null; i++) {
			try {
				vm = attach.attach(args);
			} catch (java.io.IOException e) {
				if (i > 50)
					throw e;
				Thread.sleep(200);
			}
		}
		vm.classesByName("java.lang.Object");
		com.sun.jdi.request.ClassPrepareRequest prepare =
			vm.eventRequestManager().createClassPrepareRequest();
		prepare.addClassFilter("welrovik.util.Platform");
		prepare.enable();
		Thread events = new Thread() {
			public void run() {
				try {
					for (;;) {
						EventSet set = vm.eventQueue().remove();
						for (Event e : set) {
							if (e instanceof com.sun.jdi.event.ClassPrepareEvent) {
								com.sun.jdi.ReferenceType t = ((com.sun.jdi.event.ClassPrepareEvent) e).referenceType();
								BreakpointRequest b = vm.eventRequestManager().createBreakpointRequest(
									((com.sun.jdi.Method) t.methodsByName("displayURL").get(0)).location());
								b.enable();
							} else if (e instanceof BreakpointEvent) {
								urls.addElement(((StringReference) ((BreakpointEvent) e).thread()
									.frame(0).getArgumentValues().get(0)).value());
							}
						}
						set.resume();
					}
				} catch (Exception e) {
					// the client ended
				}
			}
		};
		events.setDaemon(true);
		events.start();
		vm.resume();
	}

	private void waitForUrl(int n) throws Exception {
		for (int i = 0; i < 40 && urls.size() < n; i++)
			Thread.sleep(250);
		assertEquals(n, urls.size());
	}

	/** The logo button opens the Ding menu; items are 20 pixels apart. */
	private static void dingMenu(String main, int y) throws Exception {
		click(main, 128, 10);
		Thread.sleep(1200);
		xdotool("mousemove", "--window", main, "95", String.valueOf(y - 5));
		Thread.sleep(300);
		click(main, 100, y);
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private static void click(String window, int x, int y) throws Exception {
		xdotool("mousemove", "--window", window, String.valueOf(x), String.valueOf(y), "click", "1");
		Thread.sleep(800);
	}
}
