/*
 * A popup menu item that cycles through a fixed number of states, each with its own icon, label
 * and command taken from the same index of three parallel arrays. It starts with entry 0 of each
 * array; setState swaps all three together, and a click moves to the next state when
 * auto-switching is on.
 */
package welrovik.ding.ui2;

import jgl.Array;

import netscape.application.Font;
import netscape.application.FontMetrics;
import netscape.application.MouseEvent;
import netscape.application.Size;

/**
 * Popup Menuitem that can change its behavior and appearance depending on
 * its current state
 */

public class DynamicPopupMenuItem extends PopupMenuItem {
		private Array _icons, _labels, _commands;
		private int _numberOfStates, _state;
		private boolean _autoSwitch = true;
				
		public DynamicPopupMenuItem(PopupMenu parent, int numberOfStates, Array icons, Array labels, Array commands) {
				// Each array must hold at least numberOfStates entries, because setState,
				// minimumSize and isNamed index up to numberOfStates - 1.
				super(parent, (DynamicBitmap)icons.at(0), (String)labels.at(0), (String)commands.at(0));
				_icons = icons; _labels = labels; _commands = commands;
				_numberOfStates = numberOfStates; 
		}
		
		public DynamicPopupMenuItem(PopupMenu parent, int numberOfStates, Array icons, Array labels) {
				// The labels array is also used as the commands, so each state's command equals
				// its label.
				this(parent, numberOfStates, icons, labels, labels);
		}
		
		public Size minimumSize() {
				int width = 10, height = 4;
				
				if (getIcon() != null) {
						width += ICON_SIZE.width;
						height += ICON_SIZE.height;
				} 
				
				if (getLabel() != null) {
						int maxwidth = 0;
						int mh, m1;
						
						FontMetrics fm = (getParent() != null ? getParent().getFont() : Font.defaultFont()).fontMetrics();
						if ((mh = 4 + fm.height()) > height) height = mh;
						// widest label over all states
						for (int i = 0; i < _numberOfStates; i++) {
								m1 = fm.stringWidth((String)_labels.at(i)) + 5;
								if (m1 > maxwidth) { maxwidth = m1; }
						}
						width += maxwidth;
				}
				
				return new Size(width, height);
		}
		
		public int getState() {
				return _state;
		}
		
		public boolean getAutoSwitch() {
				return _autoSwitch;
		}
		
		public void setAutoSwitch(boolean state) {
				_autoSwitch = state;
		}
		
		public void setState(int newstate) {
				// Out-of-range states are ignored and leave the item as it was.
				if (newstate >= 0 && newstate < _numberOfStates) {
						_state = newstate;
						setIcon((DynamicBitmap)_icons.at(_state));
						setLabel((String)_labels.at(_state));
						setCommand((String)_commands.at(_state));
				}
		}
		
		protected void mouseClick(MouseEvent event) {
				super.mouseClick(event);
				// The state wraps around: with 3 states, state 2 becomes 0.
				if (getAutoSwitch()) setState((_state + 1) % _numberOfStates);
		}
		
		/**
		 * Matches the command or label of any state, not only the current one.
		 */
		public boolean isNamed(String str) {
				for (int i = 0; i < _numberOfStates; i++)
						if (((String)_commands.at(i)).equals(str) || ((String)_labels.at(i)).equals(str)) return true;
				return false;
		}

}
