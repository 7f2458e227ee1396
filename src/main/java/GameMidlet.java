/*
 * Starts the game and shares its single MIDlet instance, Display and screens as statics, so any
 * class can change screens through setDisplayable. The constructor shows the splash screen and
 * starts a BackgroundLoader. startApp then tries to open the menu. Sound, vibration and language
 * are kept in one "Settings" record, which loadSettings reads in the same field order that
 * saveSettings writes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    static final boolean DEBUG = false;
    private static Display display;

    static GameMidlet instance;
    static SplashScreen splashScreen;
    static MenuScreen menuScreen;
    static String selectedLang = null;

    public GameMidlet() {
	// Set before anything else, so code started from this constructor can already reach the MIDlet
	// through instance.
	instance = this;
	display = Display.getDisplay(this);
	splashScreen = new SplashScreen();
	setDisplayable(splashScreen);
	new BackgroundLoader();
    }

    public void destroyApp(boolean unconditional) {
	MenuScreen.cleanUp();
	KeySetup.saveSettings();
    }

    static void loadSettings() {
	byte[] data = SingleItemDB.load("Settings");
	if (data != null && data.length != 0) {
	    ByteArrayInputStream bais = new ByteArrayInputStream(data);
	    DataInputStream dis = new DataInputStream(bais);
	    try {
		HALEffects.sound = dis.readBoolean(); // true=has sound
		HALEffects.vibra = dis.readBoolean();
		// The record holds two booleans (1 byte each) and then two chars (2 bytes each), so a
		// two-letter language gives 6 bytes. If the record has no language, the first readChar
		// hits the end, the EOFException is ignored, and the two flags keep their loaded values.
		selectedLang = String.valueOf(dis.readChar())
			+ String.valueOf(dis.readChar());
		dis.close();
	    } catch (EOFException e) {
		// end of file
	    } catch (Exception e) {
		MenuScreen.debug += "Exception loading settings: " + e.toString()
			+ "\n";
	    }
	}
    }

    public void pauseApp() {
	// stop the game updates while paused:
	try {
	    MenuScreen.gameScreen.stopGameUpdate();
	} catch (Exception ex) {
	}
    }

    public static void quitApp() {
	instance.destroyApp(true);
	instance.notifyDestroyed();
	instance = null;
    }

    static void saveSettings() {

	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	DataOutputStream dos = new DataOutputStream(baos);
	try {
	    dos.writeBoolean(HALEffects.sound);
	    dos.writeBoolean(HALEffects.vibra);
	    if (selectedLang != null) {
		// writeChars writes every char of the string, but loadSettings reads back only the first
		// two.
		dos.writeChars(selectedLang);
	    }
	    dos.close();
	} catch (Exception e) {
	    MenuScreen.debug += "Exception saving settings: " + e.toString()
		    + "\n";
	}
	SingleItemDB.save("Settings", baos.toByteArray());
    }

    static void setDisplayable(Displayable d) {
	if (d == display.getCurrent())
	    return;
	display.setCurrent(d);
    }

    public void startApp() {
	try {
	    // menuScreen is not assigned in this class. While it is null, the exception is swallowed
	    // and the current screen stays.
	    menuScreen.showMenu();
	} catch (Exception e) {
	}
    }
}
