package welrovik.ding.ui2.widgets;

import welrovik.util.Debug;

import java.util.Enumeration;

import jgl.Array;

import netscape.application.ContainerView;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.View;

/**
 * Container holding views that can be resized by dragging the
 * handles between them, using a custom layoutManager.
 */

public class SplitView extends ContainerView {
	/**
	 * HORIZ places views side by side and splits the width; VERT stacks them and splits the
	 * height.
	 */
	public final static int HORIZ = 0;
	public final static int VERT = 1;
	
	/**
	 * Rule: there is one handle fewer than controlled views, and handle i sits between views i and
	 * i+1.
	 */
	private Array _controlledSubviews = new Array();
	private Array _splitHandles = new Array();
	private int _orientation = VERT;
	private int _handleThickness = 5;
	
	public SplitView(int x, int y, int w, int h, int orientation) {
		super(x, y, w, h);
		_orientation = orientation;
		setLayoutManager(new SplitViewLayout());
	}
	
	/**
	 * Distribute our controlled subviews over our space.
	 */
	public void layoutSubviews() {
		int w = width();
		int h = height();
		Size minSize = minSize();
		Rect interiorRect = interiorRect();
	
		// Chrome is the border space outside the interior rect; what remains of minSize is what
		// the views and handles need.
		int chromeWidth = w - interiorRect.width;
		int chromeHeight = h - interiorRect.height;
		int heightLeft = minSize.height - chromeHeight;
		int widthLeft = minSize.width - chromeWidth;
		
		// If we're about to cut ourself off at the knees,
		// stop it.
		if (interiorRect.width < widthLeft) interiorRect.width = widthLeft;
		if (interiorRect.height < heightLeft) interiorRect.height = heightLeft;
		
		// Build up an instrumentalized version of the array of subviews
		// so that we don't have to be passing View references around.
		Array si = new Array();
		Enumeration e = _controlledSubviews.elements();
		while (e.hasMoreElements()) {
			View v = (View) e.nextElement();
			Size vMinSize = v.minSize();
			boolean rs;
			// 2 = width can change, 16 = height can change
			if(_orientation == HORIZ) {
				rs = (v.horizResizeInstruction() == 2);
			}
			else {
				rs = (v.vertResizeInstruction() == 16);
			}
			// The loops below work on copies of the bounds; views move only in the final setBounds
			// pass.
			si.add(new SplitViewLayoutInfo(
				v.bounds.width, v.bounds.height, vMinSize.width, vMinSize.height, rs)
				);
		}
		Enumeration i;

		// Grow or shrink the resizable views first, then the fixed ones,
		// never below their minimum sizes.
		if(_orientation == HORIZ) {
			int wSum = 0;
			int minWSum = 0;
			int resizableCount = 0;
			int fixedCount = 0;
			i = si.elements();
			while(i.hasMoreElements()) {
				SplitViewLayoutInfo rInfo = (SplitViewLayoutInfo) i.nextElement();
				wSum += rInfo.w;
				if(rInfo.resizable) resizableCount++;
			}
			fixedCount = si.size() - resizableCount;

			// Total up the handle sizes
			int handleWSum = 0;
			i = _splitHandles.elements();
			while(i.hasMoreElements()) {
				SplitViewHandle hx = (SplitViewHandle) i.nextElement(); 
				handleWSum += hx.bounds.width;
			}
			
			// By subtracting the handles, we know how much space we have to spend
			// on the subviews.
			int wLeft = interiorRect.width - handleWSum;
			
			// Spend our widths wisely...
			// Eliminate minimum sizes
			wLeft -= wSum;
			i = si.elements();
			while(i.hasMoreElements()) {
				SplitViewLayoutInfo rInfo = (SplitViewLayoutInfo) i.nextElement();
				if(rInfo.w < rInfo.minW) {
					wLeft -= (rInfo.minW - rInfo.w);
					rInfo.w = rInfo.minW;
				}
			}
			
			// Distribute away from/toward minimum sizes for resizable
			int wChunk;
			boolean firstPass = true;
			while(wLeft != 0 && resizableCount != 0) {
				if(wLeft < 0) { // We aren't big enough
					// Java division truncates toward zero, so subtracting count - 1 rounds away
					// from zero. Example: wLeft = -7 with 3 views gives -9 / 3 = -3.
					wChunk = ((wLeft - resizableCount) + 1) / resizableCount; // Rounded up!
					i = si.elements();
					while(i.hasMoreElements()) {
						SplitViewLayoutInfo rInfo = (SplitViewLayoutInfo) i.nextElement();
						// Clamping to wLeft stops the last chunk from overshooting the deficit.
						if(wChunk < wLeft) wChunk = wLeft;
						if(!rInfo.resizable) continue;
						// Already at its minimum
						if(rInfo.w == rInfo.minW) {
							// A view at its minimum leaves the count; the loop ends once no
							// resizable view can shrink.
							if(firstPass) resizableCount--;
							continue; // Contract the circle
						}
						int delta = wChunk;
						// A view never shrinks below its minimum; the shortfall stays in wLeft for
						// the next pass.
						if(rInfo.w + delta <= rInfo.minW) {
							delta = rInfo.minW - rInfo.w;
							resizableCount--; // Contract the circle...
						}
						rInfo.w += delta;
						wLeft -= delta;
					}
					firstPass = false;
				}
				else { // We have space to spare...
					// Example: wLeft = 7 with 3 views gives (7 + 2) / 3 = 3, handed out as 3, 3
					// and 1.
					wChunk = (wLeft + resizableCount - 1) / resizableCount; // Rounded up!
					i = si.elements();
					while(wLeft > 0 && i.hasMoreElements()) {
						SplitViewLayoutInfo rInfo = (SplitViewLayoutInfo) i.nextElement();
						if(wChunk > wLeft) wChunk = wLeft;
						if(!rInfo.resizable) continue;
						rInfo.w += wChunk;
						wLeft -= wChunk;
					}
				}
			}

			// Distribute away from/toward minimum sizes for fixed
			while(wLeft != 0 && fixedCount != 0) {
				if(wLeft < 0) { // We aren't big enough
					wChunk = ((wLeft - fixedCount) + 1) / fixedCount; // Rounded up!
					i = si.elements();
					while(i.hasMoreElements()) {
						SplitViewLayoutInfo rInfo = (SplitViewLayoutInfo) i.nextElement();
						if(wChunk < wLeft) wChunk = wLeft;
						if(rInfo.resizable) continue;
						// Already at its minimum
						if(rInfo.w == rInfo.minW) {
							fixedCount--; continue; // Contract the circle
						}
						int delta = wChunk;
						if(rInfo.w + delta <= rInfo.minW) {
							delta = rInfo.minW - rInfo.w;
							fixedCount--; // Contract the circle...
						}
						rInfo.w += delta;
						wLeft -= delta;
					}
				}
				else { // We have space to spare...
					wChunk = (wLeft + fixedCount - 1) / fixedCount; // Rounded up!
					i = si.elements();
					while(wLeft > 0 && i.hasMoreElements()) {
						SplitViewLayoutInfo rInfo = (SplitViewLayoutInfo) i.nextElement();
						if(wChunk > wLeft) wChunk = wLeft;
						if(rInfo.resizable) continue;
						rInfo.w += wChunk;
						wLeft -= wChunk;
					}
				}
			}
			
			// Now that we know our sizes, layout
			Enumeration es = _controlledSubviews.elements();
			i = si.elements();
			Enumeration shs = _splitHandles.elements();
			// Each view spans the full interior height, followed by its handle; the last view has
			// no handle after it.
			int nextLeft = interiorRect.x;
			while(i.hasMoreElements()) {
				View v = (View) es.nextElement();
				SplitViewLayoutInfo rInfo = (SplitViewLayoutInfo) i.nextElement();
				v.setBounds(nextLeft, interiorRect.y, rInfo.w, interiorRect.height);
				nextLeft += rInfo.w;
				if(shs.hasMoreElements()) {
					SplitViewHandle handle = (SplitViewHandle) shs.nextElement();
					handle.setBounds(nextLeft, interiorRect.y, handle.bounds.width, interiorRect.height);
					nextLeft += handle.bounds.width;
				}
			}
		} // HORIZ
		else {
			// Same algorithm as the HORIZ branch, applied to heights.
			int hSum = 0;
			int minHSum = 0;
			int resizableCount = 0;
			int fixedCount = 0;
			i = si.elements();
			while(i.hasMoreElements()) {
				SplitViewLayoutInfo rInfo = (SplitViewLayoutInfo) i.nextElement();
				hSum += rInfo.h;
				if(rInfo.resizable) resizableCount++;
			}
			fixedCount = si.size() - resizableCount;

			// Total up the handle sizes
			int handleHSum = 0;
			i = _splitHandles.elements();
			while(i.hasMoreElements()) {
				SplitViewHandle hx = (SplitViewHandle) i.nextElement(); 
				handleHSum += hx.bounds.height;
			}
			
			// By subtracting the handles, we know how much space we have to spend
			// on the subviews.
			int hLeft = interiorRect.height - handleHSum;
			
			// Spend our heights wisely...
			// Eliminate minimum sizes
			hLeft -= hSum;
			i = si.elements();
			while(i.hasMoreElements()) {
				SplitViewLayoutInfo rInfo = (SplitViewLayoutInfo) i.nextElement();
				if(rInfo.h < rInfo.minH) {
					hLeft -= (rInfo.minH - rInfo.h);
					rInfo.h = rInfo.minH;
				}
			}
			
			// Distribute away from/toward minimum sizes for resizable
			int hChunk;
			boolean firstPass = true;
			while(hLeft != 0 && resizableCount != 0) {
				if(hLeft < 0) { // We aren't big enough
					hChunk = ((hLeft - resizableCount) + 1) / resizableCount; // Rounded up!
					i = si.elements();
					while(i.hasMoreElements()) {
						SplitViewLayoutInfo rInfo = (SplitViewLayoutInfo) i.nextElement();
						if(hChunk < hLeft) hChunk = hLeft;
						if(!rInfo.resizable) continue;
						// Already at its minimum
						if(rInfo.h == rInfo.minH) {
							if(firstPass) resizableCount--;
							continue; // Contract the circle
						}
						int delta = hChunk;
						if(rInfo.h + delta <= rInfo.minH) {
							delta = rInfo.minH - rInfo.h;
							resizableCount--; // Contract the circle...
						}
						rInfo.h += delta;
						hLeft -= delta;
					}
					firstPass = false;
				}
				else { // We have space to spare...
					hChunk = (hLeft + resizableCount - 1) / resizableCount; // Rounded up!
					i = si.elements();
					while(hLeft > 0 && i.hasMoreElements()) {
						SplitViewLayoutInfo rInfo = (SplitViewLayoutInfo) i.nextElement();
						if(hChunk > hLeft) hChunk = hLeft;
						if(!rInfo.resizable) continue;
						rInfo.h += hChunk;
						hLeft -= hChunk;
					}
				}
			}

			// Distribute away from/toward minimum sizes for fixed
			while(hLeft != 0 && fixedCount != 0) {
				if(hLeft < 0) { // We aren't big enough
					hChunk = ((hLeft - fixedCount) + 1) / fixedCount; // Rounded up!
					i = si.elements();
					while(i.hasMoreElements()) {
						SplitViewLayoutInfo rInfo = (SplitViewLayoutInfo) i.nextElement();
						if(hChunk < hLeft) hChunk = hLeft;
						if(rInfo.resizable) continue;
						// Already at its minimum
						if(rInfo.h == rInfo.minH) {
							fixedCount--; continue; // Contract the circle
						}
						int delta = hChunk;
						if(rInfo.h + delta <= rInfo.minH) {
							delta = rInfo.minH - rInfo.h;
							fixedCount--; // Contract the circle...
						}
						rInfo.h += delta;
						hLeft -= delta;
					}
				}
				else { // We have space to spare...
					hChunk = (hLeft + fixedCount - 1) / fixedCount; // Rounded up!
					i = si.elements();
					while(hLeft > 0 && i.hasMoreElements()) {
						SplitViewLayoutInfo rInfo = (SplitViewLayoutInfo) i.nextElement();
						if(hChunk > hLeft) hChunk = hLeft;
						if(rInfo.resizable) continue;
						rInfo.h += hChunk;
						hLeft -= hChunk;
					}
				}
			}
			
			// Now that we know our sizes, layout
			Enumeration es = _controlledSubviews.elements();
			i = si.elements();
			Enumeration shs = _splitHandles.elements();
			int nextTop = interiorRect.y;
			while(i.hasMoreElements()) {
				View v = (View) es.nextElement();
				SplitViewLayoutInfo rInfo = (SplitViewLayoutInfo) i.nextElement();
				v.setBounds(interiorRect.x, nextTop, interiorRect.width, rInfo.h);
				nextTop += rInfo.h;
				if(shs.hasMoreElements()) {
					SplitViewHandle handle = (SplitViewHandle) shs.nextElement();
					handle.setBounds(interiorRect.x, nextTop, interiorRect.width, handle.bounds.height);
					nextTop += handle.bounds.height;
				}
			}
		} // VERT
	}

	/**
	 * Fix our splithandles so that they know the views they're
	 * splitting.
	 * <br>
	 * <strong>Note:</strong> Must call this every time a view
	 * is added or deleted.
	 */
	private void _fixHandles(){
		// Requires the handle-count rule above; otherwise at(i + 1) runs past the view list.
		int count = _splitHandles.size();
		for(int i=0; i<count; i++) {
			SplitViewHandle h = (SplitViewHandle) _splitHandles.at(i);
			View v1 = (View) _controlledSubviews.at(i);
			View v2 = (View) _controlledSubviews.at(i+1);
			h.setLesserView(v1);
			h.setGreaterView(v2);
		}
	}

	/**
	 * Add a subview that we will zone carefully.
	 * Also puts associated handles in place.
	 */
	public synchronized void addControlledSubview(View v) {
		// Refuse if this is a handle
		if(_splitHandles.contains(v)) {
			// Handles and views already controlled are refused with only a debug message.
			Debug.debugln("###SplitView.addControlledSubview(): Tried to add a controlled splitview that's already in use.");
			return;
		}
		// Refuse if controlled already
		if(_controlledSubviews.contains(v)) {
			Debug.debugln("###SplitView.addControlledSubview(): Tried to add a controlled subview that already exists.");
			return;
		}
		// Add it
		_controlledSubviews.add(v);
		// Create a handle if we have more than one view
		if(_controlledSubviews.size() > 1) {
			// A handle lies across the split axis, so it takes the opposite orientation.
			int handleOrientation = (_orientation== VERT)? HORIZ : VERT;
			SplitViewHandle h = new SplitViewHandle(handleOrientation);
			_splitHandles.add(h);
			// The handle is added before its new view, so subview order alternates view, handle,
			// view.
			addSubview(h);
			_fixHandles();
		}
		addSubview(v);
		// Relayout is done only when on screen; otherwise it is deferred.
		if(isInViewHierarchy()) layoutSubviews();
	}
	
	/**
	 * Remove a controlled split subview.
	 */
	public void removeSplitSubview(View v) {
		// Views that are not controlled are only logged, never removed.
		if(_controlledSubviews.contains(v)) removeSubview(v);
		else {
			Debug.debugln("###SplitView.removeSplitSubview(): Tried to remove a controlled view that wasn't controlled.");
		}
	}
	
	/**
	 * Remove a subview; a controlled one also takes the last handle with it.
	 */
	protected synchronized void removeSubview(View v) {
		if(_controlledSubviews.contains(v)) {
			_controlledSubviews.remove(v);
			// The last handle is dropped whichever view goes; _fixHandles then rewires the
			// remaining handles to their new neighbours.
			if(_splitHandles.size() > 0) {
				SplitViewHandle h = (SplitViewHandle) _splitHandles.back();
				_splitHandles.remove(h);
				super.removeSubview(h);
				_fixHandles();
			}
		}
		super.removeSubview(v);
		if(isInViewHierarchy()) layoutSubviews();
	}
	
	/**
	 * Sums the minimum sizes of the subviews and handles along the split axis.
	 */
	public Size minSize() {
		// Starts from the chrome. Along the split axis, view minimums and handle thicknesses are
		// summed; across it, the largest minimum is taken.
		Rect interiorRect = interiorRect();
		int minW = width() - interiorRect.width;
		int minH = height() - interiorRect.height;
		Enumeration e = _controlledSubviews.elements();
		while(e.hasMoreElements()) {
			View v = (View) e.nextElement();
			if(_orientation == VERT) {
				if(v.minSize().width > minW) minW = v.minSize().width;
				minH += _splitHandles.contains(v) ? v.height() : v.minSize().height;
			}
			else {
				if(v.minSize().height > minH) minH = v.minSize().height;
				minW += v.minSize().width;
			}
		}
		e = _splitHandles.elements();
		while(e.hasMoreElements()) {
			View v = (View) e.nextElement();
			if(_orientation == VERT) {
				if(v.minSize().width > minW) minW = v.minSize().width;
				// Handles count at their current thickness, not their minSize.
				minH += v.height();
			}
			else {
				if(v.minSize().height > minH) minH = v.minSize().height;
				minW += v.width();
			}
		}
		return new Size(minW, minH);
	}
}
