/*
 * Rejects every key event, but when the key is the copy key it first asks the target, cast to
 * ExtendedTarget, to perform "copy".
 */
package welrovik.ding.ui2.widgets;

import welrovik.util.PlatformUtils;

import netscape.application.ExtendedTarget;
import netscape.application.KeyEvent;
import netscape.application.TextFilter;

public class CopyOnlyTextFilter implements TextFilter {
    public boolean acceptsEvent(Object target, KeyEvent event, netscape.util.Vector targets) {
	if (PlatformUtils.isCopyKey(event)) {
	    ((ExtendedTarget)target).performCommand("copy", null);
	}
	return false;
    }
}
