/*
 * Runs the main menu, help, about, options, language, debug screen and two loading helpers against
 * one phone started once; before each test the splash is left or the main menu is shown again. The
 * option, language and texts tests put their state back at the end, since the phone is shared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start("game.jad");
	}

	@Before
	public void toMainMenu() throws Exception {
		// The first test finds the splash still shown, since start does not leave it; later ones
		// go back through showMenu.
		if (Phone.shown() instanceof SplashScreen)
			Phone.press('5');
		else
			MenuScreen.instance.showMenu();
	}

	@Test
	public void startShowsTheMainMenu() throws Exception {
		assertSame(MenuScreen.instance, Phone.shown());
		assertEquals("Main menu", Phone.screen().title);
		assertEquals("[New game, High scores, Help, Options, About, Exit]", Phone.rows());
	}

	@Test
	public void helpAndAboutShowTheirTextAndFireGoesBack() throws Exception {
		Phone.choose("Help");
		assertEquals("Help", Phone.screen().title);
		assertTrue(Phone.text(), Phone.text().contains("then leave by the door."));
		Phone.fire();
		assertEquals("Main menu", Phone.screen().title);

		Phone.choose("About");
		assertEquals("About", Phone.screen().title);
		assertTrue(Phone.text(), Phone.text().contains("Version 1.0.0"));
		Phone.fire();
		assertEquals("Main menu", Phone.screen().title);
	}

	@Test
	public void soundAndVibrationToggleAndAreSaved() throws Exception {
		Phone.choose("Options");
		Phone.choose("Sound on");
		Phone.choose("Vibration on");
		assertEquals("[Sound off, Vibration off, Language, Keys, Main menu]", Phone.rows());
		assertFalse(HALEffects.sound);
		assertFalse(HALEffects.vibra);
		Phone.choose("Sound off");
		// Choosing Sound off turns sound back on, so the save records sound on and vibration off,
		// which loadSettings brings back over the values set just before.
		assertTrue(Phone.rows().startsWith("[Sound on, Vibration off"));

		GameMidlet.saveSettings();
		HALEffects.sound = false;
		HALEffects.vibra = true;
		GameMidlet.loadSettings();
		assertTrue(HALEffects.sound);
		assertFalse(HALEffects.vibra);
		// Turns vibration back on for later tests.
		Phone.choose("Vibration off");
	}

	@Test
	public void choosingDeutschLoadsTheGermanTexts() throws Exception {
		Phone.choose("Options");
		Phone.choose("Language");
		assertEquals("[English, Deutsch]", Phone.rows());
		Phone.choose("Deutsch");
		assertEquals("Optionen", Phone.screen().title);
		assertEquals("Hauptmenü", Texts.str[7]);
		assertEquals("de", GameMidlet.selectedLang);
		GameMidlet.saveSettings();
		GameMidlet.selectedLang = null;
		GameMidlet.loadSettings();
		assertEquals("de", GameMidlet.selectedLang);

		Phone.choose("Sprache");
		Phone.choose("English");
		assertEquals("Options", Phone.screen().title);
	}

	/**
	 * The 20 second timeout turns a read that never ends into a failure.
	 */
	@Test(timeout = 20000)
	public void aTextsFileOf2000BytesOrMoreIsReadWhole() throws Exception {
		// The file starts with its entry count and encoding; 80 entries of about 30 bytes each
		// take it well past 2000 bytes.
		StringBuilder texts = new StringBuilder("80\nISO8859_1\n");
		for (int i = 1; i <= 80; i++)
			texts.append("Entry ").append(i).append(" of a long texts file\n");
		// Writes the file beside res.pak on the class path, so that readLangFile for language xl
		// can find it.
		File dir = new File(MenuTest.class.getResource("/res.pak").toURI()).getParentFile();
		FileOutputStream out = new FileOutputStream(new File(dir, "texts.xl.txt"));
		out.write(texts.toString().getBytes("ISO8859_1"));
		out.close();
		Texts.currentLang = "xl";
		try {
			Texts.readLangFile();
			assertEquals("Entry 80 of a long texts file", Texts.str[79]);
		} finally {
			// Restores English even when the assertion fails.
			Texts.currentLang = "en";
			Texts.readLangFile();
		}
	}

	@Test
	public void aMissingEffectLeavesTheOtherEffectsPlaying() throws Exception {
		// The effect players are private, so reflection reaches the array.
		Field slots = HALEffects.class.getDeclaredField("effectPlayers");
		slots.setAccessible(true);
		Player[] effects = (Player[]) slots.get(null);
		// MicroEmulator loads no effect (it needs a content type): give effect 2 one, effect 1 none
		effects[0] = null;
		effects[1] = Manager.createPlayer(GameMidlet.class.getResourceAsStream("/sound2.mid"), "audio/midi");
		effects[1].realize();
		HALEffects.sound = true;
		HALEffects.playSound(1);
		// With slot 0 empty, playSound(1) must still start the player in slot 1, which then leaves
		// REALIZED.
		assertNotEquals("effect 2 was started", Player.REALIZED, effects[1].getState());
	}

	@Test
	public void debugCodeAddsDebugInfo() throws Exception {
		MenuScreen.debug += "marker for the test\n";
		// The key sequence 1 9 3 7 1 9 adds the Debug info row; entering it a second time removes
		// the row again.
		Phone.pressAll('1', '9', '3', '7', '1', '9');
		assertTrue(Phone.rows(), Phone.rows().endsWith("Exit, Debug info]"));
		Phone.choose("Debug info");
		assertEquals("Debug", Phone.screen().title);
		assertTrue(Phone.rows(), Phone.rows().contains("marker for the test"));
		Phone.fire();
		Phone.pressAll('1', '9', '3', '7', '1', '9');
		assertTrue(Phone.rows(), Phone.rows().endsWith("Exit]"));
	}

	@Test
	public void imageWithoutLoosePngComesFromResPak() {
		// An image found in neither place gives null rather than an exception.
		Image image = ReadPackage.getImage("pakonly");
		assertNotNull(image);
		assertEquals(16, image.getWidth());
		assertNull(ReadPackage.getImage("nowhere"));
	}
}
