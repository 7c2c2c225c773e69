// Stand-in for the Nokia UI API's FullCanvas (no registry serves that API): a Canvas that
// always uses the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	/**
	 * Unlike Nokia's FullCanvas, addCommand here doesn't throw IllegalStateException.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
