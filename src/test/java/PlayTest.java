/*
 * Drives a real game screen through the Phone helper and checks the results in the static state of
 * Player, Playfield and Enemies. Grid arrays are indexed row first, so tile column 2, row 1 is
 * grid[1][2]. Each test gets a fresh game from the menu in newGame, with the update timer stopped
 * so that only tick advances play. Tests often write grid cells, counts or positions directly to
 * reach a case in a few ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Play on the shipped levels, stepped by hand: the game timer is stopped and each tick does what
 * GameUpdateTask does. Level 1 (13 x 11) starts the player at column 1, row 1 in a corner shut in
 * by the brick at 3,1, the rock at 1,4 and the chest at 1,3 (a bomb power-up).
 */
public class PlayTest {

	/**
	 * Static so the static helpers can reach it; newGame replaces it before every test.
	 */
	private static GameScreen game;

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.startToMenu();
	}

	@Before
	public void newGame() throws Exception {
		MenuScreen.instance.showMenu();
		game = Phone.newGame();
		// godmode is cleared so each test starts mortal unless it turns god mode on itself.
		game.stopGameUpdate();
		game.godmode = false;
	}

	private static void tick(int n) {
		for (int i = 0; i < n; i++) {
			// Player first, then the playfield, each tick; assertions on tick counts below depend
			// on this order.
			Player.update();
			game.playfield.update();
		}
	}

	/** Puts the player on the centre of a tile. */
	private static void placePlayer(int col, int row) {
		// Position is in pixels, so column 2 gives x = 2 * 16 = 32, matching the later asserts.
		// lastFX and lastFY are set to the same tile.
		Player.x = col * Playfield.TILESIZE;
		Player.y = row * Playfield.TILESIZE;
		Player.lastFX = col;
		Player.lastFY = row;
	}

	private static void bombAt(int col, int row) throws Exception {
		placePlayer(col, row);
		// The bomb only appears in firetype after the following tick.
		Phone.fire();
		tick(1);
	}

	/** Leaves the level by the cheat and starts the next one. */
	private static void nextLevel() throws Exception {
		// This key sequence is the level-ending cheat. The next intro is shown, '5' starts play,
		// and the timer is stopped again so the new level is stepped by hand too.
		Phone.pressAll('1', '9', '3', '7', '1', '9');
		assertEquals(GameScreen.MODE_LEVELEND, game.mode);
		Phone.waitForIntro(game);
		Phone.press('5');
		game.stopGameUpdate();
	}

	private static int monsters(int type) throws Exception {
		// Reads the private static enemies array of Enemies and counts entries whose declared type
		// field equals the argument.
		Field pool = Enemies.class.getDeclaredField("enemies");
		pool.setAccessible(true);
		int n = 0;
		for (Object e : (Object[]) pool.get(null))
			if (e.getClass().getDeclaredField("type").getByte(e) == type)
				n++;
		return n;
	}

	@Test
	public void introShowsLevelNameAndObjectiveAndAKeyStartsPlay() throws Exception {
		// Reopens the game through the menu so that its intro text is drawn.
		MenuScreen.instance.showMenu();
		Phone.choose("New game");
		Phone.waitForIntro(game);
		String intro = Phone.drawn(game);
		assertTrue(intro, intro.contains("Level 1: Meadow"));
		assertTrue(intro, intro.contains("Destroy every monster and lair,"));
		assertTrue(intro, intro.endsWith("Press a key\n"));
		Phone.press(Phone.key(Canvas.RIGHT));
		assertEquals(GameScreen.MODE_PLAY, game.mode);
	}

	@Test
	public void movementKeysMoveATileAndWallsAndBricksStop() throws Exception {
		int right = Phone.key(Canvas.RIGHT), up = Phone.key(Canvas.UP);
		Phone.press(up);
		tick(3);
		// Three ticks of up leave the player on row 1 (y = 16), because row 0 is wall.
		assertEquals(16, Player.y);
		game.keyReleased(up);
		Phone.press(right);
		tick(2);
		// fx already reads the target column after two ticks; x reaches 32 only after four more,
		// and the brick at grid[1][3] stops it there.
		assertEquals(2, Player.fx);
		tick(4);
		assertEquals(32, Player.x);
		game.keyReleased(right);
	}

	@Test
	public void bombsExplodeInReachAndBurnBricksRocksAndChests() throws Exception {
		game.godmode = true;
		// With one bomb allowed, the bomb laid at 1,1 blocks the one tried at 2,1.
		Player.bombs = 1;
		Phone.fire();
		tick(1);
		assertEquals(Playfield.BOMB, Playfield.firetype[1][1]);
		bombAt(2, 1);
		assertEquals("one bomb at a time", 0, Playfield.firetype[1][2]);

		placePlayer(1, 1);
		// The bomb was laid 30 ticks earlier (1 + 1 + 29) and is still a bomb; it explodes on the
		// next tick. The flame reaches two tiles on the tick after that.
		tick(29);
		assertEquals(Playfield.BOMB, Playfield.firetype[1][1]);
		tick(1);
		assertEquals(Playfield.FLAME, Playfield.firetype[1][1]);
		tick(1);
		assertEquals(Playfield.FLAME, Playfield.firetype[3][1]);
		assertEquals("the chest became its power-up", Playfield.POWERUP, Playfield.grid[3][1]);
		assertEquals(Playfield.POWER_BOMB, Playfield.cnt[3][1]);
		assertEquals(Playfield.FLAME, Playfield.firetype[1][3]);
		assertEquals("the rock is out of reach", 0, Playfield.firetype[4][1]);
		assertEquals("walls do not burn", 0, Playfield.firetype[0][1]);
		tick(12);
		assertEquals("the brick burnt away", Playfield.EMPTY, Playfield.grid[1][3]);

		// The rock at grid[3][8] needs two blasts. Each round waits 45 ticks so that one blast
		// ends before the next bomb is laid.
		Player.bombs = 3;
		for (int blast = 1; blast <= 2; blast++) {
			assertEquals(Playfield.ROCK, Playfield.grid[3][8]);
			bombAt(7, 3);
			tick(45);
		}
		assertEquals("two blasts break a rock", Playfield.EMPTY, Playfield.grid[3][8]);

		bombAt(11, 7);
		tick(33);
		assertEquals("gold chest", Playfield.TREASURE, Playfield.grid[6][11]);
	}

	@Test
	public void pickUpsRaisePowersAndGiveSpecialBombs() throws Exception {
		placePlayer(2, 1);
		Playfield.grid[1][2] = Playfield.POWERUP;
		// One flame power-up raises flames to 3.
		Playfield.cnt[1][2] = Playfield.POWER_FLAME;
		tick(1);
		assertEquals(3, Player.flames);
		assertEquals("picked up", Playfield.EMPTY, Playfield.grid[1][2]);

		// Bombs are capped at 7, so a bomb power-up taken at 7 changes nothing.
		Player.bombs = 7;
		Playfield.grid[1][2] = Playfield.POWERUP;
		Playfield.cnt[1][2] = Playfield.POWER_BOMB;
		tick(1);
		assertEquals("not past 7", 7, Player.bombs);

		Playfield.grid[1][2] = Playfield.TREASURE;
		tick(1);
		assertEquals(50, Player.points);

		Playfield.grid[1][2] = Playfield.POWERUP;
		Playfield.cnt[1][2] = Playfield.POWER_RINGBOMB;
		tick(1);
		assertEquals(Playfield.RINGBOMB, Player.extra);
		assertEquals(3, Player.exCnt);
		// '7' lays the extra bomb and uses one of its three charges.
		Phone.press('7');
		tick(1);
		assertEquals(Playfield.RINGBOMB, Playfield.firetype[1][2]);
		assertEquals(2, Player.exCnt);
		game.godmode = true;
		tick(31);
		// grid[3][4] is two rows and two columns away from the ring bomb at grid[1][2].
		assertEquals("the ring bomb burns a ring two tiles out", Playfield.FLAME, Playfield.firetype[3][4]);
	}

	@Test
	public void monstersKillAndBurnAndLairsSendBlobs() throws Exception {
		// The bug is placed on the player's tile; it kills only once god mode is off.
		game.enemies.addEnemy(Enemies.BUG, 1, 1, Enemies.FACE_DOWN, Enemies.THINKING, 0);
		game.godmode = true;
		tick(1);
		assertEquals("god mode", Player.MODE_NORMAL, Player.mode);
		game.godmode = false;
		tick(1);
		assertEquals(Player.MODE_DYING, Player.mode);

		game.enemies.reset();
		game.enemies.addEnemy(Enemies.BLUE_BUG, 5, 7, Enemies.FACE_DOWN, Enemies.THINKING, 0);
		// Burning the blue bug scores 10 at once, and it leaves the pool 21 ticks later.
		game.playfield.setFlame(5, 7, 1, false);
		tick(1);
		assertEquals(10, Player.points);
		tick(21);
		assertEquals(0, monsters(Enemies.BLUE_BUG));

		Playfield.grid[9][9] = Playfield.SPAWNER;
		// A lair sends its first blob on the 120th tick. Burning the lair adds another 10 points.
		tick(119);
		assertEquals(0, monsters(Enemies.BLOB));
		tick(1);
		assertEquals(1, monsters(Enemies.BLOB));
		game.playfield.setFlame(9, 9, 1, false);
		assertEquals(20, Player.points);
		tick(12);
		assertEquals("the lair burnt away", Playfield.EMPTY, Playfield.grid[9][9]);
	}

	@Test
	public void deathCostsALifeAndTheLastEndsTheGame() throws Exception {
		placePlayer(2, 1);
		Player.kill(true);
		// After 20 ticks the player has lost one of three lives and is back at the start.
		tick(20);
		assertEquals(2, Player.lives);
		assertEquals(Player.startX, Player.x);
		assertEquals(Player.startY, Player.y);
		assertEquals(Player.MODE_NORMAL, Player.mode);

		// invinc is zeroed and lives set to 1, so this kill is the last one.
		Player.invinc = 0;
		Player.lives = 1;
		Player.kill(true);
		tick(20);
		assertEquals(GameScreen.MODE_GAMEOVER, game.mode);
		assertTrue(Phone.drawn(game).startsWith("Game over\n"));
	}

	@Test
	public void aBurntSwitchOpensItsGatesOnTheNextUpdate() throws Exception {
		nextLevel();
		assertEquals("Gates", Playfield.levelName);
		assertNotNull("the lair has its image", Playfield.allImages[Playfield.grid[6][12]]);
		game.godmode = true;
		// The flame from 7,6 reaches the switch at grid[6][8]. The gates change on the following
		// tick, not on the same one.
		bombAt(7, 6);
		tick(31);
		assertEquals(Playfield.SWITCH_ON, Playfield.grid[6][8]);
		assertEquals(Playfield.SGATEV_CLOSED, Playfield.grid[6][10]);
		tick(1);
		assertEquals(Playfield.SGATEV_OPEN, Playfield.grid[6][10]);
		assertEquals(Playfield.SGATEH_OPEN, Playfield.grid[4][11]);
	}

	@Test
	public void clearedLevelOpensTheDoorWhichLeadsOnUntilTheGameIsCompleted() throws Exception {
		// Once no enemies are left, the door at grid[1][11] opens within two ticks. Its neighbour
		// is then emptied so the player can walk right into it.
		game.enemies.reset();
		tick(2);
		assertEquals(Playfield.OPEN_DOOR, Playfield.grid[1][11]);
		Playfield.grid[1][10] = Playfield.EMPTY;
		placePlayer(10, 1);
		Phone.press(Phone.key(Canvas.RIGHT));
		tick(3);
		assertEquals(GameScreen.MODE_LEVELEND, game.mode);
		Phone.waitForIntro(game);
		assertEquals("Gates", Playfield.levelName);
		Phone.press('5');
		game.stopGameUpdate();

		nextLevel();
		assertEquals(Playfield.OBJECTIVE_NONE, Playfield.levelObjective);
		placePlayer(11, 8);
		Phone.press(Phone.key(Canvas.DOWN));
		tick(3);
		// The switch to the game-end mode is asynchronous, so this polls for up to about 5
		// seconds.
		for (int i = 0; i < 100 && game.mode != GameScreen.MODE_GAMEEND; i++)
			Thread.sleep(50);
		assertEquals(GameScreen.MODE_GAMEEND, game.mode);
		assertTrue(Phone.drawn(game).startsWith("Well done!\n"));
	}

	@Test
	public void menuKeyLeavesPlayAndResumeGoesOn() throws Exception {
		placePlayer(2, 1);
		Phone.press('0');
		assertSame(MenuScreen.instance, Phone.shown());
		Phone.choose("Resume");
		assertSame(game, Phone.shown());
		assertEquals(GameScreen.MODE_PLAY, game.mode);
		// Resume keeps the position the player had before the menu was opened.
		assertEquals(32, Player.x);
		Thread.sleep(300);
		assertSame("still in play", game, Phone.shown());
	}

	@Test
	public void cheatsClearTheLevelAndToggleGodMode() throws Exception {
		Phone.pressAll('9', '1', '7', '3', '9', '1');
		assertTrue(game.godmode);
		// The same sequence switches god mode back off.
		Phone.pressAll('9', '1', '7', '3', '9', '1');
		assertFalse(game.godmode);
		Phone.pressAll('1', '9', '3', '7', '1', '9');
		assertEquals(GameScreen.MODE_LEVELEND, game.mode);
	}
}
