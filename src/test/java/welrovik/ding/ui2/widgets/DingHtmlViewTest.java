package welrovik.ding.ui2.widgets;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import netscape.application.KeyEvent;
import netscape.application.Target;

/**
 * The message view's keys (J26, J27): with Ctrl a letter arrives as its control code and S sends,
 * R replies; a capital S or R typed with Shift is text. Every link in a message's text is linked.
 */
public class DingHtmlViewTest {

	@Test
	public void onlyCtrlTurnsSAndRIntoCommands() {
		final List<String> commands = new ArrayList<String>();
		DingHtmlView view = new DingHtmlView(0, 0, 200, 100);
		view.setTarget(new Target() {
			public void performCommand(String command, Object data) { commands.add(command); }
		});
		view.keyDown(new KeyEvent(0, 'S', KeyEvent.SHIFT_MASK, true));
		view.keyDown(new KeyEvent(0, 'R', KeyEvent.SHIFT_MASK, true));
		assertEquals(new ArrayList<String>(), commands);
		view.keyDown(new KeyEvent(0, 's' - 96, KeyEvent.CTRL_MASK, true));
		view.keyDown(new KeyEvent(0, 'r' - 96, KeyEvent.CTRL_MASK, true));
		assertEquals(Arrays.asList(DingHtmlView.SEND_CMD, DingHtmlView.REPLY_CMD), commands);
	}

	@Test
	public void everyLinkInTheTextIsLinked() {
		String html = DingHtmlView.textToHtml("see http://a.example and ftp://b.example");
		assertEquals(2, html.split("<a href=", -1).length - 1);
	}
}
