/*
 * Checks that Yes on the exit form saves the settings and ends the midlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ExitYesTest {

	@Test
	public void yesSavesTheSettingsAndQuits() throws Exception {
		Phone.startToMenu();
		Phone.choose("Options");
		Phone.choose("Sound on");
		Phone.choose("Main menu");
		Phone.choose("Exit");
		// With no game running the form holds a single item, without the warning about a game in
		// progress.
		assertEquals(1, ((Form) Phone.shown()).size());
		Phone.command("Yes");
		assertNull(GameMidlet.instance);
		assertArrayEquals(new byte[] {0, 1}, SingleItemDB.load("Settings"));
	}
}
