/*
 * Full-screen canvas base that keeps its width and height fields updated through sizeChanged.
 */
import javax.microedition.lcdui.Canvas;

abstract class HALCanvas extends Canvas {

	int height;
	int width;
	
	protected HALCanvas() {
		setFullScreenMode(true);
		height = getHeight();
		width = getWidth();
	}

	protected void sizeChanged(int w, int h) {
		height = h;
		width = w;
	}
}
