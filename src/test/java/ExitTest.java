/*
 * Checks the exit form shown while a game runs: it warns that the game in progress will be lost,
 * and No brings back the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitFormWarnsOfTheRunningGameAndNoGoesBack() throws Exception {
		Phone.startToMenu();
		Phone.newGame();
		// 0 is the default menu key; with a game running, the main menu gains Resume as its first
		// row.
		Phone.press('0');
		assertEquals("[Resume, New game, High scores, Help, Options, About, Exit]", Phone.rows());
		Phone.choose("Exit");
		Form form = (Form) Phone.shown();
		assertEquals("Exit?", form.getTitle());
		assertEquals("Really exit?", ((StringItem) form.get(0)).getText());
		assertEquals(" The game in progress will be lost.", ((StringItem) form.get(1)).getText());
		Phone.command("No");
		assertSame(MenuScreen.instance, Phone.shown());
		assertEquals("Main menu", Phone.screen().title);
	}
}
