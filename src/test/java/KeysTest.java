/*
 * Rebinds the bomb action to 9 in the key setup screen, checks that 9 then lays a bomb in play,
 * and that the saved key survives a reset to defaults.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeysTest {

	@Test
	public void bombKeySetInOptionsLaysBombsAndIsSaved() throws Exception {
		Phone.startToMenu();
		Phone.choose("Options");
		Phone.choose("Keys");
		assertEquals("Keys", Phone.screen().title);
		assertEquals("[Up: Joystick up, Down: Joystick down, Left: Joystick left, Right: Joystick right, "
				+ "Bomb: Joystick fire, Special bomb: 7, Menu: 0, Back]", Phone.rows());
		Phone.choose("Bomb: Joystick fire");
		assertEquals("Bomb: ?", Phone.screen().texts.elementAt(4));
		Phone.press('9');
		assertEquals("Bomb: 9", Phone.screen().texts.elementAt(4));
		assertEquals("Keys", Phone.screen().title);
		Phone.choose("Back");
		assertEquals("Options", Phone.screen().title);
		Phone.choose("Main menu");

		GameScreen game = Phone.newGame();
		game.stopGameUpdate();
		Phone.press('9');
		Player.update();
		assertEquals(Playfield.BOMB, Playfield.firetype[Player.fy][Player.fx]);

		KeySetup.saveSettings();
		// setActionsAndKeys loads the saved table over these defaults, so entry 4 reads 9 rather
		// than 0 and jf.
		KeySetup.setActionsAndKeys(new String[] {"u", "d", "l", "r", "b", "s", "m"},
				new String[] {"ju", "jd", "jl", "jr", "jf", "7", "0"},
				new int[] {0, 0, 0, 0, 0, 55, 48}, new int[] {1, 6, 2, 5, 8, 0, 0});
		// '9' widens to its character code, which is the key code that was pressed.
		assertEquals('9', KeySetup.keyCodes[4]);
		assertEquals("9", KeySetup.keyNames[4]);
	}
}
