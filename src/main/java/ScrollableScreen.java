/*
 * Draws one bordered box of rows inside the canvas held by MenuScreen.instance, as plain wrapped
 * text, a selectable menu or a high-score table, and turns key presses into scrolling or into
 * calls to GameMidlet.menuScreen.callBack with the screen id. Layout sizes and images are static,
 * so every screen shares them: sizeChanged sets the sizes and the constructor loads each image
 * once. Text comes in through setText, which wraps it with wrapText, or through the menu item
 * methods. paint recomputes maxRows on each call, and keyPressed scrolls against the value from
 * the last paint.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//Scrollable Text screen

class ScrollableScreen {

	// --- States ---
	final static byte SCREEN_TEXT = 0;
	/**
	 * In a high-score screen the texts hold two entries per row, a name and then a score, so
	 * rowCount is half their number.
	 */
	final static byte SCREEN_MENU = 1;
	final static byte SCREEN_HS = 2;

    /**
     * Wrap width in pixels; a menu is 5 pixels narrower to leave room for the selection marker in
     * front of each item.
     */
    protected int width;
    /**
     * Visible row count, set by paint from HEIGHT; keyPressed clamps topRow against it.
     */
    protected int maxRows;

    protected int itemCount;
	protected int selectedItem;

    protected int rowCount;
    /**
     * Index of the first row drawn; paint and the scroll indicators start from it.
     */
    protected int topRow;
	String title;

	protected byte screenType;
	/**
	 * Result codes by item position in texts; the code of the selected item is what callBack
	 * receives.
	 */
	protected int[] menuItemCodes;
	protected Vector texts;
	protected int screenid;

	/**
	 * Shared layout in pixels, set by sizeChanged: HEIGHT is the area below the logo,
	 * SCREEN_HEIGHT the whole canvas.
	 */
	static short WIDTH;
	static short HEIGHT;
	static short SCREEN_HEIGHT;
	static short MARGIN;
	static short CORNER;
	
	final static Font f = Font.getFont(0, 0, 0);
	/**
	 * Font height plus a 2 pixel gap between rows.
	 */
	final static int rowHeight = f.getHeight() + 2;
	final static int TEXTCOLOR = 0XFFFDE8;
	final static int SELECTEDTEXTCOLOR = 0XFFE900;
	final static int BGCOLOR = 0X3988CE;
	final static int BORDERCOLOR = 0XFFFFFF;
	
	/**
	 * Width of the rank column in a high-score table, measured on a two-digit rank.
	 */
	protected int hswidth = f.stringWidth("10. ");
	
	static Image bg_image;
	static Image logo;
	
	/**
	 * Shared images are loaded only while still null; a failed load leaves them null, and paint
	 * then skips them.
	 */
	protected ScrollableScreen(int screenid,
			String title,
			Image logoImage,
			Image backgroundImage,
			byte screenType)
	{
    	this.screenid = screenid;
    	try {
    	    if (bg_image == null) bg_image = Image.createImage("/bg_image.png");
    	} catch (IOException ioe){}
    	try {
    	    if (logo == null) logo = Image.createImage("/uptitle.png");
    	} catch (IOException ioe){}
		this.screenType = screenType;
		menuItemCodes = new int[10];
    	texts = new Vector();
    	this.title = title;
		// sizeChanged runs after the logo is loaded so that HEIGHT can subtract the logo's height.
		sizeChanged(MenuScreen.instance.getWidth(), MenuScreen.instance.getHeight());
	}

	protected ScrollableScreen() {
		;
	}

	void destroy()
	{
		texts.removeAllElements();
		title = null;
		if (texts != null) texts = null;
		if (menuItemCodes != null) menuItemCodes = null;
	}
    
    /**
     * Stores the code at the same index as the new text, and keeps rowCount and itemCount equal to
     * the item count.
     */
    void addMenuItem(String item, int itemCode)
    {
    	texts.addElement(item);
    	menuItemCodes[texts.size()-1] = itemCode;
    	rowCount = itemCount = texts.size();
    }

    /**
     * Items are appended but the code array is replaced whole, so the codes must line up with
     * positions in texts.
     */
    void setMenuItems(String[] items, int[] itemcodes)
    {
		for (int i=0; i < items.length; ++i) texts.addElement(items[i]);
		menuItemCodes = itemcodes;
    	rowCount = itemCount = texts.size();
	}

	/**
	 * Replaces the text of the first item whose code matches; with no match nothing changes.
	 */
	void changeMenuItem(String item, int itemCode)
    {
    	for (int i=0; i < texts.size(); i++)
    		if (menuItemCodes[i] == itemCode) {
    			texts.setElementAt(item, i);
    			break;
    		}
    }

    void setText(String text)
    {
    	try {
	    	width = (screenType == SCREEN_MENU) ? WIDTH - 4 * MARGIN - 5 : WIDTH - 4 * MARGIN;
			// Wrapping uses the same width formula as paint, so wrapped lines fit the drawn box.
			texts = wrapText(text, width, f);
			rowCount = texts.size();
			// In a menu every wrapped line is an item; a high-score text such as
			// "Ann\n500\nBob\n300" wraps to four lines and gives rowCount 2.
			if (screenType == SCREEN_MENU) itemCount = rowCount;
			else if (screenType == SCREEN_HS) rowCount /= 2;
    	}
    	catch (Exception e) { MenuScreen.debug = MenuScreen.debug + "setText Exception: " + e.toString() + '\n';} 
    }
    
    void keyPressed(int keyCode)
    {
    	int gameAction = 0;
    	try {
    		// An exception here leaves gameAction at 0, so only the raw key code checks can match.
    		gameAction = MenuScreen.instance.getGameAction(keyCode);
    	} 
    	catch (Exception e) { gameAction = 0; }
    	if (screenType == SCREEN_MENU)
    	{
    		// keyCode 0 picks the selected item just as FIRE or the 5 key does.
    		if (keyCode == 0)
   	        	GameMidlet.menuScreen.callBack(screenid, menuItemCodes[selectedItem]);
    		else if (gameAction == Canvas.UP) {
                // UP from the first item wraps to the last.
                if (selectedItem > 0)
                	selectedItem--;
                else
                	selectedItem = itemCount - 1;

                // Keeps the selection inside the window: with maxRows 5 and itemCount 9, wrapping
                // up from 0 to 8 sets topRow to 8 - 5 + 1 = 4.
                if (selectedItem < topRow) {
                    topRow = selectedItem;
                }
                else if (selectedItem > topRow + maxRows - 1) {
                    topRow = selectedItem - maxRows + 1;
                }
                // serviceRepaints makes the new frame draw before the method returns.
                MenuScreen.instance.repaint();
                MenuScreen.instance.serviceRepaints();
            }
    		else if (gameAction == Canvas.DOWN) {
    			// DOWN wraps through the modulo: with itemCount 4, item 3 goes to 0 and topRow
    			// follows it back to 0.
    			selectedItem++;
    			selectedItem %= itemCount;
                if (selectedItem < topRow) {
                    topRow = selectedItem;
                }
                else if (selectedItem > topRow + maxRows - 1) {
                    topRow = selectedItem-maxRows+1;
                }
                MenuScreen.instance.repaint();
                MenuScreen.instance.serviceRepaints();
    		}
    		else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5)
    			GameMidlet.menuScreen.callBack(screenid, menuItemCodes[selectedItem]);
    	}
    	else {
    		// In text and high-score screens, keyCode 0, FIRE or 5 report code 0 and reset topRow,
    		// so the screen opens at the top next time.
    		if (keyCode == 0) {
    			GameMidlet.menuScreen.callBack(screenid, 0);
    			topRow = 0;
    		}
    		else if (gameAction == Canvas.UP) {
                // Scrolling keeps topRow between 0 and rowCount - maxRows.
                if (topRow > 0) topRow--;
    	        MenuScreen.instance.repaint();
    	        MenuScreen.instance.serviceRepaints();
            }
    		else if (gameAction == Canvas.DOWN) {
    			if (topRow < rowCount - maxRows) topRow++;
    	        MenuScreen.instance.repaint();
    	        MenuScreen.instance.serviceRepaints();
    		}
        	else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
        		GameMidlet.menuScreen.callBack(screenid, 0);
        		topRow = 0;
        	}
    	}
    }
    
    /**
     * A held key repeats the press, so holding UP or DOWN keeps scrolling.
     */
    void keyRepeated(int keyCode) {
    	keyPressed(keyCode);
    }
    
    /**
     * Hook called after the rows are drawn and the clip reset; it draws nothing here.
     */
    protected void showSoftKeys(int screenType, Graphics g)
    {
    }
    
    void paint(Graphics g)
    {
        try {
        	width = (screenType == SCREEN_MENU) ? WIDTH - 4 * MARGIN - 5 : WIDTH - 4 * MARGIN;
        	// Four margins and two rows are taken from HEIGHT: with HEIGHT 280, MARGIN 6 and
        	// rowHeight 16, maxRows is 256 / 16 - 2 = 14.
        	maxRows = ((HEIGHT - 4*MARGIN) / rowHeight) - 2;

			g.setFont(f);		

	        // screen clear
			g.setColor(BGCOLOR);
			// The fill and the logo use canvas coordinates; the translate then moves y 0 to the
			// top of the area below the logo, and the last step of paint moves it back.
			g.fillRect(0, 0, WIDTH, SCREEN_HEIGHT);
			if (logo != null) g.drawImage(logo, WIDTH/2, 0, Graphics.TOP | Graphics.HCENTER);
			g.translate(0, SCREEN_HEIGHT - HEIGHT);
	        if (bg_image != null) g.drawImage(bg_image, WIDTH/2, HEIGHT/2, Graphics.VCENTER | Graphics.HCENTER);

			
			// border
			int i = 0;
			g.setColor(BORDERCOLOR);
			// The border runs from under the title row to one row above the bottom, where the
			// scroll arrows go.
			g.drawRoundRect(MARGIN, rowHeight + MARGIN, WIDTH - 2 * MARGIN, HEIGHT - 2 * rowHeight - 3 * MARGIN, CORNER, CORNER);
			
			// title
			g.setColor(TEXTCOLOR);
			g.drawString(title, WIDTH/2, 1, Graphics.TOP | Graphics.HCENTER);
	
			if (screenType == SCREEN_MENU) {
				g.setColor(TEXTCOLOR);
				// menu items
				g.setClip( MARGIN, rowHeight + MARGIN, WIDTH - 2 * MARGIN, HEIGHT-2*rowHeight-3*MARGIN);
				// i counts drawn rows and sets each row's y; the loop stops after maxRows + 1
				// rows, and the clip cuts whatever falls outside the border.
				for (int j = topRow; j < rowCount; j++) {
					if (selectedItem == j) {
						g.setColor(SELECTEDTEXTCOLOR);
						g.drawString((String)texts.elementAt(j), MARGIN * 2 + 2 + 5, rowHeight * (i+1) + MARGIN * 2, Graphics.TOP | Graphics.LEFT);
						// A 3 by 3 square left of the selected item marks it, in the selection
						// colour.
						g.fillRect(MARGIN * 2 + 1, rowHeight * (i+1) + MARGIN * 2 + rowHeight / 2 - 4, 3, 3);
						g.setColor(TEXTCOLOR);
					}
					else {
						g.drawString((String)texts.elementAt(j), MARGIN * 2 + 2 + 5, rowHeight * (i+1) + MARGIN * 2, Graphics.TOP | Graphics.LEFT);
					}
					i++;
					if (i > maxRows) break;
				}
				g.setClip(0, 0, WIDTH, HEIGHT);

				showSoftKeys(screenType, g);
				
			}
			else if (screenType == SCREEN_HS) {
				g.setClip( MARGIN, rowHeight + MARGIN, WIDTH - 2 * MARGIN, HEIGHT - 2 * rowHeight - 3 * MARGIN);
				for (int j = topRow; j < rowCount; j++) {
					// The rank is right-aligned and the name left-aligned at the same x, so the
					// two meet at the column edge; the score is right-aligned at the right margin.
					g.drawString(j+1+". ", 2 * MARGIN + hswidth , rowHeight * (i+1) + MARGIN * 2, Graphics.TOP | Graphics.RIGHT);
					g.drawString((String)texts.elementAt(j*2), 2 * MARGIN + hswidth, rowHeight * (i+1) + MARGIN * 2, Graphics.TOP | Graphics.LEFT);
					g.drawString((String)texts.elementAt(2 * j + 1), WIDTH - 2 * MARGIN, rowHeight * (i+1) + MARGIN * 2, Graphics.TOP | Graphics.RIGHT);
					i++;
					if (i > maxRows) break;
				}
				g.setClip(0, 0, WIDTH, HEIGHT);

				showSoftKeys(screenType, g);
				
			}
			else {
				g.setClip( MARGIN, rowHeight + MARGIN, WIDTH - 2 * MARGIN, HEIGHT-2*rowHeight-3*MARGIN);
				for (int j = topRow; j < rowCount; j++) { 
					g.drawString((String)texts.elementAt(j), MARGIN * 2, rowHeight * (i+1) + MARGIN * 2, Graphics.TOP | Graphics.LEFT);
					i++;
					if (i > maxRows) break;
				}
				g.setClip(0, 0, WIDTH, HEIGHT);
				
				showSoftKeys(screenType, g); 
			}
	
			// Scroll
			if (rowCount > maxRows)
			{
				g.setColor(TEXTCOLOR);
				// The thumb is the visible share of the track: with maxRows 10, rowHeight 16 and
				// rowCount 40 it is 160 * 10 / 40 = 40 pixels high and moves 4 pixels per row of
				// topRow.
				int h = maxRows * rowHeight * maxRows / rowCount;
				g.fillRect(WIDTH - 2, rowHeight + MARGIN * 2 + topRow * (maxRows * rowHeight) / rowCount, 2, h );
				
				// An up arrow shows when rows are hidden above, a down arrow when rows are hidden
				// below.
				if (topRow != 0) {
					int h1 = HEIGHT - rowHeight - MARGIN + 2;
					g.drawLine(WIDTH / 2, h1, WIDTH / 2 + 3, h1 + 3);
					g.drawLine(WIDTH / 2 ,h1, WIDTH / 2 - 3, h1 + 3);
					g.drawLine(WIDTH / 2 - 3, h1 + 3, WIDTH / 2 + 3, h1 + 3);
				}
	
				if (topRow + maxRows < rowCount)
				{
					g.drawLine(WIDTH / 2, HEIGHT - 1, WIDTH / 2 + 3, HEIGHT - 4);
					g.drawLine(WIDTH / 2, HEIGHT - 1, WIDTH / 2 - 3, HEIGHT - 4);
					g.drawLine(WIDTH / 2 - 3, HEIGHT - 4, WIDTH / 2 + 3, HEIGHT - 4);
				}
			}
			
			g.translate(0, HEIGHT - SCREEN_HEIGHT);
		}
		catch (Exception e) {
			MenuScreen.debug = MenuScreen.debug + "Exception in SS.paint: " + e.toString() + '\n';
		}
	}

	/**
	 * Margin and corner scale with the width: width 240 gives MARGIN 6 and CORNER 10. HEIGHT loses
	 * the logo's height only when the logo was loaded.
	 */
	static void sizeChanged(int width, int height) {
    	WIDTH = (short)width;
    	SCREEN_HEIGHT = (short)height;
    	CORNER = (short)(WIDTH / 22);
    	MARGIN = (short)(WIDTH / 40);
    	if (logo == null) HEIGHT = SCREEN_HEIGHT;
    	else HEIGHT = (short) (SCREEN_HEIGHT - logo.getHeight());
	}
	
	/**
	 * Splits the text at each newline into trimmed paragraphs, then fills lines word by word: t
	 * marks the line start, opos the last space that fit, and pos the next space. When the
	 * measured span is too wide, the line up to opos is emitted; a lone word that is too wide is
	 * cut at 90% of the width, in proportion to its characters, and ends with a hyphen. An empty
	 * paragraph yields an empty line.
	 */
	static Vector wrapText(String s, int width, Font font)
	{
		Vector texts = new Vector();
		int t = 0;
		int nl = 0;
	    int cpos = 0;
	    int pos = 0;
	    int cnt = 0;
	    int lwidth = 0;
	    boolean end = false;
	    
		while ( nl != s.length()) {
			nl = s.indexOf('\n', cpos);
			if (nl == -1) nl = s.length();

	    	String sub = "";
			try {
				sub = s.substring(cpos, nl).trim();
			}
			catch (Exception e) {
				MenuScreen.debug = MenuScreen.debug + "substring1: " + e.toString() + '\n';
			}		    
			cnt = 0;
			t = 0;
			pos = 0;
	    	end = false;
			int opos = 0;
		    while (true) {
				opos = pos;
		    	pos = sub.indexOf(' ', opos+1);

	    		if (pos == -1) {
	    			pos = sub.length();
	    			end = true;
	    		}
	    		cnt++;
	    		try {
	    		lwidth = font.substringWidth(sub, t, pos - t);
	    		}
	    		catch (Exception e) {
	    			MenuScreen. debug = MenuScreen.debug + "substringwidth: " + t + " " + pos + " " +  sub.length() + " " + e.toString() + '\n';
	    		}

			if (lwidth > width) {
				if (cnt > 1){
	    			texts.addElement(sub.substring(t, opos));
	    			t = opos + 1;
				}
				else {
					// a single word wider than the line: cut it and hyphenate
					int newt = t + ((pos - t) * (width * 9)) / (lwidth * 10);
		    		// For a 20-character word 200 pixels wide and width 100, the cut is t + 20 *
		    		// 900 / 2000 = t + 9, so 9 characters and a hyphen are emitted.
		    		texts.addElement(sub.substring(t, newt)+ "-");
		    		t = newt;
				}
	    		cnt = 0;
	    		// Measuring restarts from the new line start with the word count cleared.
	    		pos = t;
	    		continue;
			}
	    		
			if (end) {		
						    	
		    	texts.addElement(sub.substring(t, pos));
		    	break;
			}
		    }
		// The next paragraph starts past the newline, so text ending in a newline adds a final
		// empty line.
		cpos = nl + 1;
		}
		return texts;
	}
}
