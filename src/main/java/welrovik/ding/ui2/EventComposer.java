/*
 * Abstract dialog for composing an outgoing dinglet. Subclasses validate their input and copy it
 * into the dinglet, and this class routes the Send and Clear commands. On send, validation comes
 * first. Then the dialog is marked finalizing and disposed, and only after that is the dinglet
 * filled, stamped with the message area size, sent and saved to history.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;

import java.util.Vector;

import netscape.application.Bitmap;
import netscape.application.Rect;

/**
 * Dialog for constructing Whodp Dinglet events for posting onto the 
 * wire.
 */
public abstract class EventComposer extends EventDialog {
		public EventComposer() {
				super();
		}
		
		public EventComposer(Dinglet init) {
				super(init);
		}
		
		public void postShow() {
				super.postShow();
		}
		
		public void addToField() {
				addAddressee("To:");
		}
		
		protected abstract boolean validateDingletData();

		protected abstract void setDingletData();

		public static final String SEND_CMD = "Send";
		public static final String CLEAR_CMD = "Clear";

		public void performCommand(String cmd, Object arg) {
				if (SEND_CMD.equals(cmd)) {
						doSend();
				} else if (CLEAR_CMD.equals(cmd)) {
						doClear();
				} else {
						super.performCommand(cmd, arg);
				}
		}

		public void doSend() {
				// If validation fails, the dialog stays open and nothing is sent.
				if (!validateDingletData()) return;
				setFinalizingEvent(true);
				dispose();
				sendDinglet();
		}

		public void doClear() {
				// Declining the confirmation leaves the text as it is.
				if (Alert.confirm("Clear the message area?")) {
						clearMessageArea();
				}
		}

		public void sendDinglet() {
				setFinalizingEvent(true);
				// Without a dinglet nothing is sent or saved, though the finalizing flag is still
				// set.
				if (dinglet != null) {
					setDingletData();
					if (messageScroller != null) {
							Rect bounds = messageScroller.bounds();
							// EventDialog.preshow reads these two properties back to give a
							// dialog's message area the same size.
							dinglet.setProperty(EventDialog.MESSAGE_DISPLAY_WIDTH, String.valueOf(bounds.width));
							dinglet.setProperty(EventDialog.MESSAGE_DISPLAY_HEIGHT, String.valueOf(bounds.height));
					}
					dinglet.send();
					// saveHistory ignores its argument; because isIncoming is false, the dinglet
					// is stored only when the keep box is checked.
					saveHistory(true);
				}
		}
		
		protected Bitmap keeperImage() {
				return Bitmap.bitmapNamed(DingPrefs.outboxImage());
		}

		/**
		 * Returning false sends updateHistory down its outgoing branch.
		 */
		protected boolean isIncoming() {
				return false;
		}
		
		public void setNodes(Vector nodes) {
			this.nodes = nodes;
		}
		
		public Vector getNodes() {
			return nodes;
		}
		
		Vector nodes;
}
