package welrovik.ding.ui2.widgets;

import welrovik.ding.client.Main;
import welrovik.ding.whodp.WhoDPService;
import welrovik.util.Debug;

import netscape.application.Application;
import netscape.application.EventLoop;
import netscape.application.FileChooser;
import netscape.application.RootView;

/**
 * FileChooser that "wraps" its exposure to showModally so that it can
 * use the current event loop just fine.  This also keeps track of the
 * current directory to remember the last directory browsed.
 */
public class WhoDPSafeFileChooser extends FileChooser {
	
	private WhoDPService _whodpService;
	/**
	 * Static, so the last directory is shared by every chooser in the process.
	 */
	private static String _lastDirectory = null;
	
	public WhoDPSafeFileChooser(RootView rootView, String title, int mode) {
		super(rootView, title, mode);
		// The running application must be a Main or this cast fails.
		_whodpService = ((Main)Application.application()).getWhoDPService();
	}

	public void showModally() {
		if (_lastDirectory != null)
			setDirectory(_lastDirectory);
		Debug.println("Showing FileChooser, directory is " + 
					  directory() + ", file is " + file());
		// The service has no event loop while the modal chooser runs; the previous loop is
		// restored afterwards.
		EventLoop previousEventLoop = _whodpService.setEventLoop(null);
		super.showModally();
		_whodpService.setEventLoop(previousEventLoop);
		// A null directory keeps the remembered one.
		if (directory() != null) {
			_lastDirectory = directory();
		}
	}
}
