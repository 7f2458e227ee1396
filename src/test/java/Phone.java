import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless phone, in the test's own JVM, and presses keys on
 * whatever screen the phone shows.
 */
final class Phone {

	static void start(String jad) throws Exception {
		// With the system class loader, the game's classes share the test's statics, so tests read
		// MenuScreen.instance and the rest directly.
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, "GameMidlet"});
		// This waits up to 200 × 50 ms = 10 s for loading.
		for (int i = 0; i < 200 && !SplashScreen.LoadingReady; i++)
			Thread.sleep(50);
		if (!SplashScreen.LoadingReady)
			throw new AssertionError("loading did not finish: " + MenuScreen.debug);
		// the splash takes keys once its timer has seen LoadingReady
		Thread.sleep(500);
	}

	/** Starts the game and leaves the splash for the main menu. */
	static void startToMenu() throws Exception {
		start("game.jad");
		press('5');
	}

	static Displayable shown() throws Exception {
		// The pause lets a screen change made by the last key take effect before it is read.
		Thread.sleep(100);
		return Display.getDisplay(GameMidlet.instance).getCurrent();
	}

	static int key(int gameAction) {
		return MenuScreen.instance.getKeyCode(gameAction);
	}

	static void press(int keyCode) throws Exception {
		Displayable d = shown();
		// Keys go straight to the screen's keyPressed on the test thread, so their effects have
		// happened when press returns.
		if (d instanceof MenuScreen)
			((MenuScreen) d).keyPressed(keyCode);
		else if (d instanceof GameScreen)
			((GameScreen) d).keyPressed(keyCode);
		else if (d instanceof Keyboard)
			((Keyboard) d).keyPressed(keyCode);
		else if (d instanceof SplashScreen)
			((SplashScreen) d).keyPressed(keyCode);
		else
			throw new AssertionError("no keys for " + d);
	}

	static void pressAll(int... keyCodes) throws Exception {
		for (int k : keyCodes)
			press(k);
	}

	static void fire() throws Exception {
		press(key(Canvas.FIRE));
	}

	/** The menu screen that MenuScreen paints and hands keys to now. */
	static ScrollableScreen screen() throws Exception {
		// The menu's screen table and current id are private statics, read by reflection.
		Field screens = MenuScreen.class.getDeclaredField("screens");
		Field current = MenuScreen.class.getDeclaredField("currentScreenId");
		screens.setAccessible(true);
		current.setAccessible(true);
		return ((ScrollableScreen[]) screens.get(null))[current.getInt(null)];
	}

	/** The rows or lines of the current menu screen. */
	static String rows() throws Exception {
		return screen().texts.toString();
	}

	/** The wrapped lines of the current text screen, joined again. */
	static String text() throws Exception {
		return String.join(" ", screen().texts);
	}

	/** Moves the selection to the row that reads text, then chooses it. */
	static void choose(String text) throws Exception {
		ScrollableScreen s = screen();
		// The row must match its whole text exactly.
		int row = s.texts.indexOf(text);
		if (row < 0)
			throw new AssertionError(text + " not in " + s.texts);
		while (s.selectedItem != row)
			press(key(Canvas.DOWN));
		fire();
	}

	/** From the main menu: New game, then a key once the level intro takes keys. */
	static GameScreen newGame() throws Exception {
		choose("New game");
		GameScreen game = MenuScreen.gameScreen;
		waitForIntro(game);
		press('5');
		// A key at the level intro should start play.
		if (game.mode != GameScreen.MODE_PLAY)
			throw new AssertionError("play did not start: mode " + game.mode);
		return game;
	}

	/** Waits until the level intro shows and its countdown is over. */
	static void waitForIntro(GameScreen game) throws Exception {
		// This waits up to 100 × 50 ms = 5 s. Once the time is up, only a mode other than the
		// intro fails, so a countdown still running lets the test go on.
		for (int i = 0; i < 100 && !(game.mode == GameScreen.MODE_LEVELSTART && game.cnt == 0); i++)
			Thread.sleep(50);
		if (game.mode != GameScreen.MODE_LEVELSTART)
			throw new AssertionError("no level intro: mode " + game.mode);
	}

	/** Invokes the command of the shown form whose label is label, as the phone's soft key does. */
	static void command(String label) throws Exception {
		Displayable d = shown();
		// The form's commands and listener are reached by reflection, so the soft key can be
		// replayed without the phone's key events.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		for (Object c : (Vector) commands.invoke(d))
			if (((Command) c).getLabel().equals(label)) {
				((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
				return;
			}
		throw new AssertionError("no command " + label);
	}

	/** What the game screen draws as text when it paints now, a line a string. */
	static String drawn(GameScreen game) {
		final StringBuilder text = new StringBuilder();
		// Only drawString records, in call order; the other overrides drop their calls so that
		// paint draws nothing.
		Graphics recorder = new Graphics() {
			public void drawString(String str, int x, int y, int anchor) {
				text.append(str).append('\n');
			}

			public void setFont(Font font) {
			}

			public void setColor(int rgb) {
			}

			public void setClip(int x, int y, int width, int height) {
			}

			public void fillRect(int x, int y, int width, int height) {
			}
		};
		game.paint(recorder);
		return text.toString();
	}
}
