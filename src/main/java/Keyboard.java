import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Name entry for a new high score: a grid of letters with a delete cell and an OK cell, moved
 * over with the joystick and picked with fire or 5. It is made before the texts are loaded, so
 * the texts are read when it paints.
 */
final class Keyboard extends HALCanvas {

	static Keyboard instance;

	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final int COLUMNS = 7;
	// The letters, then the delete cell, then the OK cell.
	private static final int CELLS = LETTERS.length() + 2;
	private static final int DELETE = LETTERS.length();
	private static final int OK = LETTERS.length() + 1;
	// A table row holds the name in one line.
	private static final int MAX_NAME = 10;

	private static String name = "";
	private static int cursor;

	static void init() {
		instance = new Keyboard();
	}

	protected void keyPressed(int keyCode) {
		int gameAction = 0;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {
		}
		// Moves wrap around the 28 cells, a 7-by-4 grid. Left from A (0) gives OK (27); up from A
		// gives (0 + 28 - 7) % 28 = 21, V.
		if (gameAction == LEFT)
			cursor = (cursor + CELLS - 1) % CELLS;
		else if (gameAction == RIGHT)
			cursor = (cursor + 1) % CELLS;
		else if (gameAction == UP)
			cursor = (cursor + CELLS - COLUMNS) % CELLS;
		else if (gameAction == DOWN)
			cursor = (cursor + COLUMNS) % CELLS;
		else if (gameAction == FIRE || keyCode == Canvas.KEY_NUM5)
			pick();
		repaint();
	}

	private static void pick() {
		if (cursor == OK) {
			// OK with an empty name does nothing.
			if (name.length() == 0)
				return;
			HighScores.addHighScore(name, Player.points);
			HighScores.saveHighScores();
			// Name and cursor are reset because they are static and the next entry reuses this
			// instance.
			name = "";
			cursor = 0;
			MenuScreen.instance.showHighScores();
		} else if (cursor == DELETE) {
			if (name.length() > 0)
				name = name.substring(0, name.length() - 1);
		} else if (name.length() < MAX_NAME) {
			name += LETTERS.charAt(cursor);
		}
	}

	public void paint(Graphics g) {
		final int rowHeight = ScrollableScreen.rowHeight;
		g.setFont(ScrollableScreen.f);
		g.setColor(ScrollableScreen.BGCOLOR);
		g.fillRect(0, 0, width, height);
		g.setColor(ScrollableScreen.TEXTCOLOR);
		g.drawString(Texts.str[56], width / 2, rowHeight, Graphics.TOP | Graphics.HCENTER);
		g.drawString(Texts.str[42] + ": " + Player.points, width / 2, rowHeight * 2, Graphics.TOP | Graphics.HCENTER);
		g.setColor(ScrollableScreen.BORDERCOLOR);
		// The box is one row high, 3/4 of the width and centred, starting half a row below row 3.
		g.drawRect(width / 8, rowHeight * 3 + rowHeight / 2 - 1, width * 3 / 4, rowHeight);
		g.setColor(ScrollableScreen.SELECTEDTEXTCOLOR);
		g.drawString(name + "_", width / 2, rowHeight * 3 + rowHeight / 2, Graphics.TOP | Graphics.HCENTER);
		// The integer division leaves a margin at the right. For example, a width of 176 gives
		// 25-pixel cells and 1 pixel spare.
		int cellWidth = width / COLUMNS;
		int top = rowHeight * 5;
		for (int i = 0; i < CELLS; i++) {
			String label = i == OK ? "OK" : i == DELETE ? "<" : LETTERS.substring(i, i + 1);
			int x = (i % COLUMNS) * cellWidth;
			// The 28 cells fill four rows of seven, starting at row 5.
			int y = top + (i / COLUMNS) * rowHeight;
			if (i == cursor) {
				g.setColor(ScrollableScreen.SELECTEDTEXTCOLOR);
				g.drawRect(x + 1, y, cellWidth - 2, rowHeight - 1);
			} else {
				g.setColor(ScrollableScreen.TEXTCOLOR);
			}
			g.drawString(label, x + cellWidth / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
