/*
 * Runs one game session as a state machine keyed on mode. newGame passes through two loading modes
 * that load images, and then each level goes through LEVELSTART, PLAY and LEVELEND. After the last
 * level it goes to GAMEEND and then to high score entry or the menu. A frame timer repaints every
 * 50 ms, and paint both draws and advances the non-play modes. A second timer runs only in PLAY
 * and calls player.update and playfield.update every 100 ms, while key presses set movement and
 * fire flags on the shared Player.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends HALCanvas {

    static final int BGCOLOR = 0xff60d0ff;
    static final int MODE_DEAD = 4;
    static final int MODE_GAMEEND = 7;
    static final int MODE_GAMEOVER = 5;
    static final int MODE_LEVELEND = 3;
    static final int MODE_LEVELSTART = 2;
    static final int MODE_LOADING = 8;
    static final int MODE_LOADING2 = 9;
    static final int MODE_PLAY = 0;
    static final int TEXTCOLOR = 0xffffff;
    static final int TEXTCOLOR2 = 0x000000;
    long avgfps;
    Graphics bufG;
    Image buffer;

    /**
     * Digit sequences checked in handleKey: finishing the first clears the level and finishing the
     * second toggles godmode. Each index counts how many keys of its sequence have matched so far.
     */
    private int cheatCode1[] = {'1', '9', '3', '7', '1', '9'};
    private int cheatCode2[] = {'9', '1', '7', '3', '9', '1'};
    private int cheatIndex1 = 0;
    private int cheatIndex2 = 0;
    /**
     * Counted down once per non-play paint. With the 50 ms frame timer, 10 lasts about half a
     * second and 20 about one second.
     */
    int cnt;
    private int screenHeight; // visible area
    private int screenWidth;
    Enemies enemies;

    private Font font;
    long fps;
    Timer frameUpdateTimer;
    long framecount;
    Timer gameUpdateTimer;
    static boolean gamerunning = false;
    boolean godmode = false;
    /**
     * Cleared when the application property x-no-hidenotify is set and not empty; hideNotify and
     * showNotify then do nothing.
     */
    static boolean hideNotifyOK = true;
    static GameScreen instance;
    long lasttime;
    int level;
    long maxfps;
    private MenuScreen menuScreen;
    long minfps = 100L;
    int mode;
    Player player;
    /**
     * Set true by the menu key and by resumeGame, and false by startGameUpdate. showNotify reads
     * it to choose between the menu and resuming.
     */
    static boolean playerpaused = true;
    Playfield playfield;
    int prevmode;
    long totfps;

    // ///////////////////////////////////////////////////////////////////////

    GameScreen(MenuScreen menu) {

	String disableHideNotify =
		GameMidlet.instance.getAppProperty("x-no-hidenotify");
	if ((disableHideNotify!=null)&&(!disableHideNotify.equals("")))
		hideNotifyOK=false;
	
	
	menuScreen = menu;
	try {
	    // sizeChanged runs before playfield exists, so its null check skips setDrawDimensions
	    // here. The call after the playfield is made covers that.
	    sizeChanged(getWidth(), getHeight()); // gets the screen size
	    // Set before Player is built, because the Player constructor receives it.
	    instance = this;
	    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
		    Font.SIZE_SMALL);
	    player = new Player(instance);
	    playfield = new Playfield(28, 28);
	    enemies = new Enemies(25);
	    player.playfield = playfield;
	    playfield.player = player;
	    playfield.setDrawDimensions(screenWidth, screenHeight);
	    playfield.enemies = enemies;
	    enemies.playfield = playfield;
	    enemies.player = player;

	    player.reset();
	    level = 0;
	    mode = MODE_LEVELSTART;

	    frameUpdateTimer = new Timer();
	    frameUpdateTimer.schedule(new FrameUpdateTask(), 0, 50); // 50
	    // >20fps,100>10fps
	} catch (Exception e) {
	    GameMidlet.setDisplayable(new Alert("", "Exception in GameScreen: "
		    + e.toString(), null, null));
	    e.printStackTrace();
	}
    }

    private void drawOutlinedString(Graphics g, String txt, int x, int y,
	    int anchor) {
	// Draws the text white, then black one pixel up and left on top of it. This leaves a white
	// edge below and to the right.
	g.setColor(TEXTCOLOR);
	g.drawString(txt, x, y, anchor);
	g.setColor(TEXTCOLOR2);
	g.drawString(txt, x - 1, y - 1, anchor);
    }

    protected void hideNotify() {
	// Stops only the game timer and leaves playerpaused as it was, which showNotify then reads.
	if (hideNotifyOK)
		stopGameUpdate(); // stop player updates in background
    }

    public void keyPressed(int keyCode) {
	switch (mode) {
	case MODE_PLAY:
	    handleKey(keyCode);
	    break;
	case MODE_DEAD:
	    break;
	case MODE_LEVELSTART: // start playing once the countdown is over
	    if (cnt == 0) {
		mode = MODE_PLAY;
		startGameUpdate();
	    }
	    break;
	case MODE_GAMEEND: // game ended, waiting for highscore screen:
	    // No break: once cnt is 0, this falls through to the game over case, so any key leads to
	    // showGameOver.
	    if (cnt != 0)
		break;
	case MODE_GAMEOVER: // highscore screen (player hit fire)
	    showGameOver(player.points);
	}
    }

    /**
     * Runs only in MODE_PLAY. Each key is matched against both sequences and is still handled as a
     * move. On a mismatch, the index restarts at 1 if the key is the first digit, and at 0
     * otherwise. For example, typing 1, 9, 1 against the first sequence leaves its index at 1.
     */
    private void handleKey(int keyCode) {
	// Cheat code 1:
	if (keyCode == cheatCode1[cheatIndex1]) {
	    cheatIndex1++;
	    if (cheatIndex1 == cheatCode1.length) {
		cheatIndex1 = 0;
		levelClear();
	    }
	} else if (keyCode == cheatCode1[0])
	    cheatIndex1 = 1;
	else
	    cheatIndex1 = 0;

	// Cheat code 2:
	if (keyCode == cheatCode2[cheatIndex2]) {
	    cheatIndex2++;
	    if (cheatIndex2 == cheatCode2.length) {
		cheatIndex2 = 0;
		godmode = !godmode;
	    }
	} else if (keyCode == cheatCode2[0])
	    cheatIndex2 = 1;
	else
	    cheatIndex2 = 0;
	
	
	// getGameAction throws for codes that are not valid key codes. gameAction then stays 0, and
	// the fallback below is skipped.
	int gameAction = 0;
	try {
		gameAction = getGameAction(keyCode);
	} catch(Exception ex) {
		// key cannot be mapped to a game action
	}
	
	// Direct KeySetup codes are checked first, by index: 6 opens the menu, 0 up, 1 down, 2 left, 3
	// right, 4 fire, 5 extra fire. gameActions, in the same index order, is used only when no
	// direct code matched.
	if (keyCode == KeySetup.keyCodes[6]) {
	    GameScreen.playerpaused = true;
	    stopGameUpdate();
	    menuScreen.showMenu();
	}
	
	// ### check key actions (moves)
	else if (keyCode == KeySetup.keyCodes[2]) {
	    // Each direction clears its opposite. The Once flag is set too, and keyReleased never
	    // clears it.
	    player.moveLeft = true;
	    player.moveRight = false;
	    player.moveLeftOnce = true;
	}
	else if (keyCode == KeySetup.keyCodes[3]) {
	    player.moveRight = true;
	    player.moveLeft = false;
	    player.moveRightOnce = true;
	}
	else if (keyCode == KeySetup.keyCodes[1]) {
	    player.moveDown = true;
	    player.moveUp = false;
	    player.moveDownOnce = true;
	}
	else if (keyCode == KeySetup.keyCodes[0]) {
	    player.moveUp = true;
	    player.moveDown = false;
	    player.moveUpOnce = true;
	}
	else if (keyCode == KeySetup.keyCodes[4]) {
	    player.fireOnce = true;
	}
	else if (keyCode == KeySetup.keyCodes[5]) {
	    player.fireExtra = true;
	    player.fireExtraOnce = true;
	}
		
	else if (gameAction != 0) {
		if (gameAction == KeySetup.gameActions[2]) {
		    player.moveLeft = true;
		    player.moveRight = false;
		    player.moveLeftOnce = true;
		}
		else if (gameAction == KeySetup.gameActions[3]) {
		    player.moveRight = true;
		    player.moveLeft = false;
		    player.moveRightOnce = true;
		}
		else if (gameAction == KeySetup.gameActions[1]) {
		    player.moveDown = true;
		    player.moveUp = false;
		    player.moveDownOnce = true;
		}
		else if (gameAction == KeySetup.gameActions[0]) {
		    player.moveUp = true;
		    player.moveDown = false;
		    player.moveUpOnce = true;
		}
		else if (gameAction == KeySetup.gameActions[4]) {
		    player.fireOnce = true;
		}
		else if (gameAction == KeySetup.gameActions[5]) {
		    player.fireExtra = true;
		    player.fireExtraOnce = true;
		}	
	}
    }

    protected void keyReleased(int keyCode) {
	// Releases outside PLAY are ignored, so a key released during a mode change keeps its flag
	// set.
	if (mode != MODE_PLAY ) {
	    return;
	}
	int gameAction = 0;
	try {
		gameAction = getGameAction(keyCode);
	} catch(Exception ex) {
		// key cannot be mapped to a game action
	}
	// Releases are matched against the fixed digits 4, 6, 8, 2, 5 and 7 or the standard game
	// actions, not against the KeySetup codes. The digit 7 is checked only after the game actions.
	if (keyCode == '4' ) {
	    player.moveLeft = false;
	}
	else if (keyCode == '6') {
	    player.moveRight = false;
	}
	else if (keyCode == '8') {
	    player.moveDown = false;
	}
	else if (keyCode == '2') {
	    player.moveUp = false;
	}
	else if (keyCode == '5') {
	    player.fire = false;
	}
	
	else if (gameAction == LEFT) {
	    player.moveLeft = false;
	}
	else if (gameAction == RIGHT) {
	    player.moveRight = false;
	}
	else if (gameAction == DOWN) {
	    player.moveDown = false;
	}
	else if (gameAction == UP) {
	    player.moveUp = false;
	}
	else if (gameAction == FIRE) {
	    player.fire = false;
	}
	else if (keyCode == '7') {
	    player.fireExtra=false;
	}
    }

    void levelClear() {
	// Stops game steps during the level end screen. paint then counts cnt down from 20 before
	// loading the next level or ending the game.
	stopGameUpdate();
	mode = MODE_LEVELEND;
	cnt = 20;
    }

    void newGame() {
	gamerunning = true;
	player.reset();
	level = 0;
	mode = MODE_LOADING;
	GameMidlet.setDisplayable(this);
	repaint();
    }

    void nextLevel() {
	// load level and reset stuff:
	level++;
	// level is raised before loadLevel, so the first call after newGame loads level 1.
	playfield.reset();
	playfield.loadLevel(level);
	player.resetPos();
	mode = MODE_LEVELSTART;
	cnt = 10;
    }

    public void paint(Graphics g) {
	try {
		g.setFont(font);
	    
		if (mode == MODE_PLAY) {
		// Frame rate from the gap since the previous play frame: a 50 ms gap gives 1000 / 50 = 20.
		// avgfps is the running mean of all values measured so far.
		fps = 1000 / (System.currentTimeMillis() - lasttime);
		lasttime = System.currentTimeMillis();
		maxfps = maxfps < fps ? fps : maxfps;
		minfps = minfps > fps ? fps : minfps;
		framecount++;
		totfps += fps;
		avgfps = totfps / framecount;
	    
		synchronized (instance) {
		    playfield.updateScreen(g);
		}
	
		if (godmode) {
			g.setColor(0x000000);
		    g.setClip(0, 0, screenWidth, screenHeight);
		    g.drawString(minfps + "< FPS >" + maxfps + "AV: " + avgfps, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT); // show
		    // fps
		}
		return;
	    }
	    g.setClip(0, 0, screenWidth, screenHeight);
	    g.setColor(BGCOLOR);
	    g.fillRect(0, 0, screenWidth, screenHeight);
	
	    g.setColor(0xffffff);
	
	    // Loading images:
	    if (mode == MODE_LOADING) {
		drawOutlinedString(g, Texts.str[62],screenWidth / 2, screenHeight / 2,
			Graphics.BOTTOM | Graphics.HCENTER);
		// Switching to LOADING2 and repainting lets the loading text reach the screen before the
		// next paint loads the images.
		mode = MODE_LOADING2;
		repaint();
	    } else if (mode == MODE_LOADING2) {
		drawOutlinedString(g, Texts.str[62],screenWidth / 2, screenHeight / 2,
			Graphics.BOTTOM | Graphics.HCENTER);
		Smallnums.loadImages();
		Player.loadImages();
		Enemies.loadImages();
		Playfield.loadImages();
		// Start level load:
		nextLevel();
	    } else if (mode == MODE_LEVELSTART) {
		Vector lines;
		if (Playfield.levelObjective == Playfield.OBJECTIVE_CLEAN)
		    lines = ScrollableScreen.wrapText(Texts.str[41]
			    + " " + level + ": " + Playfield.levelName + "\n"
			    + Texts.str[60], screenWidth, font);
		else
		    lines = ScrollableScreen.wrapText(Texts.str[41]
			    + " " + level + ": " + Playfield.levelName + "\n"
			    + Texts.str[61], screenWidth, font);
		// Centres the wrapped intro lines vertically and keeps the bottom row for the prompt. For
		// example, height 160 with a 16-pixel font gives 10 rows, and 3 lines give y = (10 - 1 -
		// 3) / 2 + 1 = 4. Their bottom edges then sit at 64, 80 and 96.
		int y = ((screenHeight / font.getHeight()) - 1 - lines.size()) / 2 + 1;
		for (int i = 0; i < lines.size(); i++) {
		    drawOutlinedString(g, (String) lines.elementAt(i),
			    screenWidth / 2, (i + y) * font.getHeight(),
			    Graphics.BOTTOM | Graphics.HCENTER);
		}
		drawOutlinedString(g, Texts.str[8], screenWidth / 2, screenHeight,
			Graphics.BOTTOM | Graphics.HCENTER);
	    } else if (mode == MODE_GAMEOVER) { // game over
		drawOutlinedString(g, Texts.str[43], screenWidth / 2, screenHeight / 2 - 2,
			Graphics.BOTTOM | Graphics.HCENTER);
		drawOutlinedString(g, Texts.str[42] + ": " + player.points, screenWidth / 2,
			screenHeight / 2 - 2 + font.getHeight(), Graphics.BOTTOM
				| Graphics.HCENTER);
	    } else if (mode == MODE_LEVELEND) { // level cleared
		drawOutlinedString(g, Texts.str[40], screenWidth / 2, screenHeight / 2 - 2,
			Graphics.BOTTOM | Graphics.HCENTER);
		drawOutlinedString(g, Texts.str[42] + ": "
			+ Integer.toString(player.points), screenWidth / 2, screenHeight / 2 - 2
			+ font.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
	    } else if (mode == MODE_GAMEEND) { // all levels completed
		drawOutlinedString(g, Texts.str[37], screenWidth / 2, screenHeight / 2 - 2,
			Graphics.BOTTOM | Graphics.HCENTER);
		drawOutlinedString(g, Texts.str[38], screenWidth / 2, screenHeight / 2 - 2
			+ font.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
		drawOutlinedString(g, Texts.str[39], screenWidth / 2, screenHeight / 2 - 2
			+ font.getHeight() * 2, Graphics.BOTTOM
			| Graphics.HCENTER);
	    }
	    // keyPressed waits for cnt to reach 0 in LEVELSTART and GAMEEND, and the checks below wait
	    // for it in LEVELEND.
	    if (cnt > 0) {
		cnt--;
	    }
	
	    // level end shown, start next level:
	    if (mode == MODE_LEVELEND && cnt == 0
		    && level < Playfield.levCount) {
		// More levels remain, so load the next one. The return skips the GAMEEND check in this
		// same paint.
		nextLevel();
		return;
	    }
	    if (mode == MODE_LEVELEND && cnt == 0
		    && level == Playfield.levCount) {
		// After the last level, level equals levCount, and GAMEEND is shown for 20 paints before a
		// key leads to showGameOver.
		mode = MODE_GAMEEND;
		cnt = 20;
	    }
	} catch (Exception e) {
		
	}
    }

    // ///////////////////////////////////////////////////////////////////////

    void resumeGame() {
	// Set true so that startGameUpdate, which runs only in PLAY, sets it back to false. In other
	// modes it stays true.
	GameScreen.playerpaused = true;
	GameMidlet.setDisplayable(this);
	if (mode == MODE_PLAY)
	    startGameUpdate();
    }

    void showGameOver(int points) {
	GameScreen.gamerunning = false;
	if (HighScores.isHighScore(points)) {
	    GameMidlet.setDisplayable(Keyboard.instance);
	} else {
	    menuScreen.showMenu();
	}
    }

    protected void showNotify() {
	if (hideNotifyOK) {
		// playerpaused still false means updates were running when the screen was hidden, so the
		// menu opens instead of play resuming.
		if (GameScreen.playerpaused == false) {
		    menuScreen.showMenu();
		} else {
		    if (mode == MODE_PLAY)
		    		startGameUpdate();
		}
	}
    }

    protected void sizeChanged(int newWidth, int newHeight) {
	screenWidth = newWidth;
	screenHeight = newHeight;
	// map reduced screen heights to their full heights:
	if (screenHeight == 146)
	    screenHeight = 160;
	if (screenHeight == 52)
	    screenHeight = 65;
	if (playfield != null) {
	    playfield.setDrawDimensions(newWidth, newHeight);
	}
    }

    void startGameUpdate() {
	GameScreen.playerpaused = false;
	try {
	    // A cancelled java.util.Timer cannot be reused, so each start makes a new one. Before the
	    // first start, the cancel throws NullPointerException, which is ignored.
	    gameUpdateTimer.cancel();
	} catch (Exception ex) {
	};
	try {
	    gameUpdateTimer = new Timer();
	    // One game step every 100 ms against repaints every 50 ms gives about two frames per step.
	    gameUpdateTimer.schedule(new GameUpdateTask(), 0, 100); // 100ms. = 10FPS
	} catch (Exception e) {
	}
    }

    void stopGameUpdate() {
	try {
	    gameUpdateTimer.cancel();
	} catch (Exception ex) {
	};
    }

    // ///////////////////////////////////////////////////////////////////////

    class FrameUpdateTask extends TimerTask {

	public void run() {
	    repaint();
	}
    }

    class GameUpdateTask extends TimerTask {

	public void run() {
	    // The task cancels itself as soon as mode leaves PLAY, so game steps stop even without
	    // stopGameUpdate.
	    if (mode != MODE_PLAY) {
		cancel();
	    } else {
		player.update();
		playfield.update();
	    }
	}
    }
}
