/*
 * Shows a logo with a progress bar while loading runs, then a splash image that waits for a key. A
 * timer repaints every 200 ms until LoadingReady turns true; it then cancels itself, swaps in the
 * splash image, repaints and starts the music. Key presses are ignored until then; afterwards a
 * key opens the menu and stops the music.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashScreen extends HALCanvas {
	static boolean LoadingReady = false;
	private static Image screenImage;
	private static int loadProgress;
	private static boolean splashReady = false;
	private static Timer timer;

	SplashScreen()
	{
		try {
			screenImage = Image.createImage("/logo.png");
		} 
		catch (IOException ioe) {}
		loadProgress = 0;
		timer = new Timer();
		timer.scheduleAtFixedRate(new UpdateTask(), 200L, 200L);
	}
	
	private class UpdateTask extends TimerTask
	{
		public void run() {
			if (LoadingReady) {
				timer.cancel();
				timer = null;
				splashReady = true;
				try {
					screenImage = Image.createImage("/splash.png");
				}
				catch (IOException e) {}
				SplashScreen.this.repaint();
				SplashScreen.this.serviceRepaints();
				HALEffects.playBGMusic(1);
			}
			else if (SplashScreen.this.isShown())
				SplashScreen.this.repaint();
		}
	}

	protected void keyPressed(int key)
	{
		if (splashReady) {
			GameMidlet.menuScreen.showMenu();
			screenImage = null;
			HALEffects.stopBGMusic(1);
		}
	}

	public void paint(Graphics g)
	{
		try {
		final int w = width;
		final int h = height;
		
		if (!splashReady) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, w, h);
			g.drawImage(screenImage, w/2, h/2, Graphics.VCENTER | Graphics.HCENTER);
			g.setColor(0x000000);
			g.drawRect(w/4, h - 11, w/2, 9);
			g.setColor(0xFFFDE8);
			g.fillRect(w/4 + 1, h - 11 + 1, w/2 - 2, 7);
			g.setColor(0xFFE900);
			// Each progress() call fills one sixteenth of the bar; at 8 the yellow part covers
			// half of the inner w/2 - 2 pixels.
			g.fillRect(w/4 + 1, h - 11 + 1, (w/2-2) * loadProgress / 16, 7);
		}
		else {
			g.setColor(0x3988CE);
			g.fillRect(0, 0, w, h);
			g.drawImage(screenImage, w/2, h/2, Graphics.VCENTER | Graphics.HCENTER);
		}
		} catch (Exception e)
		{
			MenuScreen.debug = MenuScreen.debug + "splash.paint: " + e.toString() + "\n";
		}
	}
	
	static void status(String s)
	{
	}
	
	static void progress()
	{
		loadProgress++;
	}
}
