/*
 * Checks game over against a full local table of 100 to 1000: a score that beats the tenth goes
 * through name entry to its rank and is kept, while a tie with the tenth is not.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoresTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.startToMenu();
	}

	/** A table of ten entries scoring 1000, 900, ... 100. */
	@Before
	public void fillTable() throws Exception {
		SingleItemDB.delete("HighScores");
		HighScores.loadHighScores();
		for (int i = 1; i <= 10; i++)
			HighScores.addHighScore("P" + i, 100 * i);
		MenuScreen.instance.showMenu();
	}

	/** Plays until the last life is lost with these points, then presses a key on game over. */
	private static void loseGame(int points) throws Exception {
		GameScreen game = Phone.newGame();
		game.stopGameUpdate();
		Player.points = points;
		Player.lives = 1;
		Player.kill(false);
		for (int i = 0; i < 20; i++)
			Player.update();
		assertEquals(GameScreen.MODE_GAMEOVER, game.mode);
		Phone.press('5');
	}

	@Test
	public void nameEnteredByKeysTakesItsRankAndIsKept() throws Exception {
		loseGame(450);
		assertSame(Keyboard.instance, Phone.shown());
		int left = Phone.key(Canvas.LEFT), right = Phone.key(Canvas.RIGHT);
		// OK with no letter does nothing
		Phone.pressAll(left, '5', right);
		assertSame(Keyboard.instance, Phone.shown());
		// eleven A's make ten, delete one, add a B, OK
		for (int i = 0; i < 11; i++)
			Phone.fire();
		// Cursor 0 goes left to 27 (OK) and 26 (delete) and drops an A, goes right through 27 and
		// 0 to 1 (B) and adds it, then goes left through 0 to 27 and picks OK.
		Phone.pressAll(left, left, '5', right, right, right, '5', left, left, '5');

		assertEquals("Top ten", Phone.screen().title);
		// 450 ranks after 500, at index 6, so with two texts a row its name is text 12 and its
		// score text 13; P2 at text 18 is index 9, last once P1 dropped out.
		assertEquals("AAAAAAAAAB", Phone.screen().texts.elementAt(12));
		assertEquals("450", Phone.screen().texts.elementAt(13));
		assertEquals("P2", Phone.screen().texts.elementAt(18));
		assertEquals(10, Phone.screen().rowCount);

		HighScores.saveHighScores();
		HighScores.loadHighScores();
		assertEquals("AAAAAAAAAB", HighScores.getName(6));
		assertEquals(450, HighScores.getScore(6));
		assertEquals(200, HighScores.getScore(9));
	}

	@Test
	public void scoreNotBeatingTheTenthGoesToTheMainMenu() throws Exception {
		loseGame(100);
		assertSame(MenuScreen.instance, Phone.shown());
		assertEquals("Main menu", Phone.screen().title);
		assertEquals(100, HighScores.getScore(9));
	}
}
