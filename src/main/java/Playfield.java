/*
 * Holds one tile-based level in static byte grids and runs the bombs, flames, switches, gates and
 * spawners on it. The constructor reads the level list, loadLevel parses one entry into the grids
 * and passes enemy entries to the shared Enemies object, and update advances every timer by one
 * tick. In update, bombs count down and launch Fire projectiles from a fixed pool, and setFlame
 * turns each tile those projectiles reach into a burning tile. updateScreen draws the tiles,
 * enemies, player, flames and a status bar around the player. All grids are static and shared by
 * every instance, loadImages sets TILESIZE and must run before drawing, and loadLevel and update
 * call into the static player and enemies fields, which are assigned outside this class.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Playfield {
    /**
     * Period of the pAnim counter and of each spawner's timer: a spawner tries to add an enemy
     * every 120 update calls.
     */
    private static final int ANIM_CYCLE = 120;
    // map constants
    static final byte  EMPTY = 0;
    static final byte  ROAD1 = 1;
    static final byte  ROAD2 = 2;
    static final byte  ROAD3 = 3;
    static final byte  ROAD4 = 4;
    static final byte  ROAD5 = 5;
    static final byte  ROAD6 = 6;
    static final byte  ROAD7 = 7;
    static final byte  ROAD8 = 8;
    static final byte  ROAD9 = 9;
    /**
     * Tile codes from WALL upward are refused by setBomb, and setFlame treats most of them as
     * stopping the fire.
     */
    static final byte  WALL = 10;
    static final byte  BRICK = 11;
    static final byte  ROCK = 12;
    static final byte  CLOSED_DOOR = 13;
    static final byte  OPEN_DOOR = 14;
    static final byte  SPAWNER = 15;
    static final byte  SWITCH_OFF = 16;
    static final byte  SWITCH_ON = 17;
    static final byte  SGATEV_CLOSED = 18;
    static final byte  SGATEV_OPEN = 19;
    static final byte  SGATEH_CLOSED = 20;
    static final byte  SGATEH_OPEN = 21;
    static final byte  CHEST = 22;
    static final byte  FLAME = 23;
    static final byte  TREASURE = 24;
    /**
     * Bomb kinds are stored in firetype, not grid; any firetype value above FLAME counts as a bomb
     * in isBomb, isPassable, setBomb and setFlame.
     */
    static final byte  BOMB = 25;
    static final byte  RINGBOMB = 26;
    static final byte  POWERBOMB = 27;
    static final byte  BRANCHBOMB = 28;
    static final byte  HUGEBOMB = 29;
    /**
     * Power-up icon codes. A chest's cnt holds one of these or GOLD, and a POWERUP tile is drawn
     * with allImages[cnt].
     */
    static final byte  POWER_BOMB = 30;
    static final byte  POWER_FLAME = 31;
    static final byte  POWER_RINGBOMB = 32;
    private static final byte  POWER_ICON5 = 33;
    private static final byte  POWER_ICON6 = 34;
    static final byte  POWER_HUGEBOMB = 35;
    static final byte  POWERUP = 36;
    static final byte  GOLD = 37;
    static final byte  FLAME2 = 38;
    // Effects
    static final byte  EFF_NONE = 0;
    /**
     * passThrough returns these in the same byte as GOLD and the power-up codes taken from cnt.
     */
    static final byte  EFF_EXIT = 11;
    static final byte  EFF_BURN = 10;
    // Objectives
    static final byte  OBJECTIVE_NONE = 0;
    /**
     * loadLevel picks OBJECTIVE_CLEAN unless the map holds an open door. Under CLEAN, levelClear
     * is set once no spawner and no enemy remains, and closed doors then open.
     */
    static final byte  OBJECTIVE_COLLECT = 1;
    static final byte  OBJECTIVE_CLEAN = 2;
    // Fire types
    static final byte FIRE_STRAIGHT = 1;
    private static final byte FIRE_EMPTY = 0;
    private static final byte FIRE_DELAYED = 3;
    private static final byte FIRE_SPREAD = 4;
    /**
     * Tile codes indexed [y][x]; each level character minus 'A' gives the code.
     */
    static byte[][] grid;
    /**
     * Level string and read cursor consumed by readLevelChar.
     */
    private static String levelText;
    private static int levelTextPos;
    /**
     * Pixel size of a tile; loadImages replaces it with the grass image height, and all pixel/grid
     * conversions divide or multiply by it.
     */
    static int TILESIZE = 16;
    private static final int MAX_FIRES = 28;
    /**
     * Fixed pool of MAX_FIRES moving fires; a slot whose type is FIRE_EMPTY is free.
     */
    private static Fire[] fires;
    /**
     * Every slot below this index is in use, because addFire stores the slot it just took and
     * removeFire lowers it to a freed slot.
     */
    static int firstEmpty;
    static Image[] allImages;
    static Image[] chfireImages; 
    static Image[] bombImages;
    static Image[] flameImages;
    static Image[] flame2Images;
    static Image[] icons;
    static int width;
    static int height;
    /**
     * Switches burnt during a tick OR their group bits in here; update moves the mask into
     * switchActivationId at its start, so gates toggle one tick after the switch burns.
     */
    static int nextSwitchActivationId;
    static int switchActivationId;
    static int pAnim;
    /**
     * Bombs now on the field; setBomb compares it with player.bombs, and each explosion lowers it.
     */
    static int bombs;
    /**
     * Per-tile timer: a bomb's fuse counts down to 0, while a flame starts at -power and counts up
     * until update clears it at 10.
     */
    static byte[][] firemap;
    /**
     * Per-tile value whose meaning depends on the tile: wall neighbour mask, rock wear count,
     * chest contents, spawner timer, switch group bit, gate group mask, or the power-up code of a
     * POWERUP tile.
     */
    static byte[][] cnt;
    static byte levelObjective;
    /**
     * Filled with -1 when a level is loaded or reset.
     */
    static byte[][] trace;
    /**
     * 0 for nothing, FLAME for a burning tile, and a bomb code above FLAME for a placed bomb.
     */
    static byte[][] firetype;
    static Player player;
    static Enemies enemies;
    static String levelName;
    /**
     * One level string per line of levels.txt after the count line.
     */
    private static String[] levelEntries;
    static int drawWidth;
    static int drawHeight;
    static int levCount = 0;
    /**
     * Indexed by tile code, with 39 entries for codes 0 through FLAME2; walls, bricks, rocks, the
     * closed door, spawners, switches and closed gates are false.
     */
    static boolean[] passableTiles = { true, true, true, true, true,
	true, true, true, true, true, false, false, false, false, true,
	false, false, false, false, true, false, true, true, true, true, true, false,
	false, false, false, false, true, true, true, true, true, true, true, true };
    static boolean levelClear;
    /* Occupied map */
    static byte[][] occ;

    Playfield(int width, int height) {
	//reading levels.txt
     	readLevelList();
	/*
	  Assign width and height
	*/
	this.width = width;
	this.height = height;
	
	allocateMaps(width, height);
	// The pool is filled once here; later code only flips slot types between free and used.
	fires = new Fire[MAX_FIRES];
	for (int i = 0; i < MAX_FIRES; i++) {
	    fires[i] = new Fire();
	}
	clearFires();
	pAnim = 0;
    }

    /**
     * Reads levels.txt: the first line gives the level count and the following lines become
     * levelEntries.
     */
    private void readLevelList() {
	try { 
	    InputStream resourceStream = GameMidlet.instance.getClass().getResourceAsStream("/levels.txt");
	    Reader reader = new InputStreamReader(resourceStream);
	    int curChar, cPos;
	    int len;
	    char[] readBuffer = new char[1000];
	    int bufEnd = 0, bufStart = 0;
	    boolean first = true;
	    // Starts at 1 so the loop runs long enough to read the count line, which then replaces it.
	    levCount = 1;
	    cPos = 0;
	    while (cPos < levCount) {
		// Appends after the buffered text; len is -1 once the stream has ended.
		if ((len = reader.read(readBuffer, bufEnd, readBuffer.length - bufEnd)) !=  -1) {
		    bufEnd += len;
		}
		int i;
		for (i = bufStart; i < bufEnd; i++) {
		    curChar = readBuffer[i];
		    if (curChar == '\n') {
			break;
		    }
		}
		// No newline yet: read on, unless the stream has ended or the buffer is full.
		if (i == bufEnd && len > 0) {
		    continue;
		}
		// Drops the newline and the character before it, as with CRLF endings: "3\r\n" gives i = 2
		// and a string of length 1, "3".
		String result = new String(readBuffer, bufStart, i - 1 - bufStart);
		int pos = 0;
		// Moves the unread remainder to the buffer start so the next read appends after it.
		for (int j = i + 1; j < bufEnd; j++, pos++) {
		    readBuffer[pos] = readBuffer[j];
		}
		bufEnd = pos;
		bufStart = 0;
		if (first) {
		    levCount = Integer.parseInt(result);
		    levelEntries = new String[levCount];
		    first = false;
		} else {
		    levelEntries[cPos++] = result;
		}
	    }
	    reader.close();
	} catch (Exception e) {
	    System.err.println("Exception in ReadLevels: ");
	    e.printStackTrace();
	}
    }
    
    /**
     * Scans from firstEmpty for a free slot and returns its index, or -1 when all 28 slots are
     * busy, in which case the fire is simply not created.
     */
    int addFire(final byte type, int x, int y, int xsp, int ysp, byte cnt) {
	int i = firstEmpty;
	while (i < MAX_FIRES && fires[i].type !=  FIRE_EMPTY) {
	    i++;
	}
	if (i ==  MAX_FIRES) {
	    return  -1;
	}
	fires[i].type = type;
	fires[i].x = x;
	fires[i].y = y;
	fires[i].xsp = xsp;
	fires[i].ysp = ysp;
	fires[i].cnt = cnt;
	firstEmpty = i;
	return  i;
    }

    /**
     * Integer division, truncating toward zero: x = 40 with TILESIZE 16 gives column 2, and x = -8
     * gives column 0.
     */
    int getGridX(int x) {
	return  x / TILESIZE;
    }

    int getGridY(int y) {
	return  y / TILESIZE;
    }

    boolean isBomb(int x, int y) {
	if (x < 0 || x >= width || y < 0 || y >= height) {
	    return false;
	}
	return firetype[y][x] > FLAME;
    }
    
    /**
     * No bounds check; callers must pass a tile inside the map.
     */
    boolean isOccupied(int x, int y) {
	return occ[y][x] != 0;
    }
    
    /**
     * Off-map tiles and tiles holding a bomb are impassable; otherwise the tile code indexes
     * passableTiles.
     */
    boolean isPassable(int x, int y, int _c) {
	if (x < 0 || x >= width || y < 0 || y >= height) {
	    return false;
	}
	if (firetype[y][x] > FLAME) { //bomb
	    return false;
	}
	return passableTiles[grid[y][x]];
    }
  
    /**
     * Loads each image set only while its array is still null, so repeated calls cost nothing.
     * allImages[0] is the grass drawn for EMPTY.
     */
    static void loadImages() {
	if (allImages == null) {
	    allImages = new Image[45];
	    allImages[0] = ReadPackage.getImage("grass1");  
	    // Tile size follows the art, so every pixel/grid conversion depends on this being called
	    // first.
	    TILESIZE = allImages[0].getHeight();
	    allImages[WALL] = ReadPackage.getImage("mountain");
	    allImages[BRICK] = ReadPackage.getImage("tree2");
	    allImages[CLOSED_DOOR] = ReadPackage.getImage("door1");
	    allImages[OPEN_DOOR] = ReadPackage.getImage("door2");
	    allImages[SPAWNER] = ReadPackage.getImage("lair");
	    allImages[ROCK] = ReadPackage.getImage("tree1");
	    allImages[SWITCH_OFF] = ReadPackage.getImage("switch1");
	    allImages[SWITCH_ON] = ReadPackage.getImage("switch2");
	    allImages[SGATEV_CLOSED] = ReadPackage.getImage("sgate0");
	    allImages[SGATEV_OPEN] = ReadPackage.getImage("sgate1");
	    allImages[SGATEH_CLOSED] = ReadPackage.getImage("sgate2");
	    allImages[SGATEH_OPEN] = ReadPackage.getImage("sgate3");
	    allImages[CHEST] = ReadPackage.getImage("chest");
	    allImages[ROAD1] = ReadPackage.getImage("road1");
	    allImages[ROAD2] = ReadPackage.getImage("road2");
	    // Road codes 3 to 9 reuse the grass image.
	    allImages[ROAD3] = allImages[0];
	    allImages[ROAD4] = allImages[0];
	    allImages[ROAD5] = allImages[0];
	    allImages[ROAD6] = allImages[0];
	    allImages[ROAD7] = allImages[0];
	    allImages[ROAD8] = allImages[0];
	    allImages[ROAD9] = allImages[0];
	    allImages[TREASURE] = ReadPackage.getImage("treasure");
	    allImages[POWER_BOMB] = ReadPackage.getImage("poweri1");
	    allImages[POWER_FLAME] = ReadPackage.getImage("poweri2");
	    allImages[POWER_RINGBOMB] = ReadPackage.getImage("poweri4");
	    allImages[POWER_ICON5] = ReadPackage.getImage("poweri5");
	    allImages[POWER_ICON6] = ReadPackage.getImage("poweri6");
	    allImages[POWER_HUGEBOMB] = ReadPackage.getImage("poweri7");
	    // Burning tiles are drawn from flameImages in updateScreen, not from this slot.
	    allImages[FLAME] = null;
	    allImages[POWERUP] = ReadPackage.getImage("power0");
	    allImages[GOLD] = ReadPackage.getImage("power1");
	    allImages[FLAME2] = ReadPackage.getImage("power2");
    	}
	if (flameImages == null) {
	    flameImages = new Image[4];
	    flame2Images = new Image[6];
	    flame2Images[0] = ReadPackage.getImage("w5");
	    flame2Images[1] = ReadPackage.getImage("w4");
	    flame2Images[2] = ReadPackage.getImage("w2");
	    flame2Images[3] = ReadPackage.getImage("w1");
	    flame2Images[4] = ReadPackage.getImage("w3");
	    flame2Images[5] = ReadPackage.getImage("w6");
	    flameImages[0] = ReadPackage.getImage("w6");
	    flameImages[1] = ReadPackage.getImage("w5");
	    flameImages[2] = ReadPackage.getImage("w4");
	    flameImages[3] = ReadPackage.getImage("w5");
	}
	if (bombImages == null) {
	    bombImages = new Image[2];
	    bombImages[0] = ReadPackage.getImage("fire1");
	    bombImages[1] = ReadPackage.getImage("fire2");
	}
	if (chfireImages == null) {
	    chfireImages = new Image[2];
	    chfireImages[0] = ReadPackage.getImage("chestf1");
	    chfireImages[1] = ReadPackage.getImage("chestf2");
	}
	if (icons == null) {
	    icons = new Image[4];
	    // Only the first four icons fit the array, so icon1 to icon4 are loaded.
	    for (int i = 0; i < 12 ; i++) {
		if (i < icons.length) {
		    icons[i] = ReadPackage.getImage("icon" + (i + 1));
		}
	    }
	}
    }
    
    /**
     * levelNumber is 1-based and is clamped to the last entry. Parse errors are printed and leave
     * the level partly loaded.
     */
    void loadLevel(int levelNumber) {
        try  {
	    // Level format: <width>;<height>;<name>; then width times height
	    // tile characters, then an optional enemy section M...M and an
	    // optional trigger section T...T, each holding entries ended by ';'
	    int ch;
            levelNumber--;
	    if (levelNumber >= levelEntries.length) {
		levelNumber = levelEntries.length - 1;
	    }
	    setLevelText(levelEntries[levelNumber]);
	    StringBuffer temp = new StringBuffer();
	    while ((ch = readLevelChar()) != ';') {
		temp.append((char)ch);
	    }
	    width = Integer.parseInt(temp.toString());
	    temp = new StringBuffer();
	    while ((ch = readLevelChar()) != ';') {
		temp.append((char)ch);
	    }
	    height = Integer.parseInt(temp.toString());
	    levelName = "";
	    while ((ch = (char)readLevelChar()) != ';') {
		levelName += (char)ch;
	    }
	    allocateMaps(width, height);
	    levelObjective = OBJECTIVE_CLEAN;
	    for (int i = 0; i < height; i++) {
		for (int j = 0; j < width; j++) {
		    // For example 'K' - 'A' = 10, a WALL.
		    grid[i][j] = (byte)(((byte)readLevelChar()) - ('A'));
		    trace[i][j] = -1;
		    firemap[i][j] = 0;
		    firetype[i][j] = 0;
		    // One open door on the map removes the clear-all objective.
		    if (grid[i][j] ==  OPEN_DOOR) {
			levelObjective = OBJECTIVE_NONE;
		    }
		}
	    }
	    // Clears previous enemies before this level's enemy entries are decoded.
	    enemies.reset();
	    int c = 0;
	    // The character after the tiles decides whether an enemy section, a trigger section, or
	    // neither follows.
	    ch = readLevelChar();
	    if (ch == 'M') {
		c = 1;
		StringBuffer enemyBuf;
		while (c !=  0) {
		    enemyBuf = new StringBuffer();
		    // Entries end with ';' and a lone 'M' closes the section.
		    while ((ch = readLevelChar()) != ';') {
			if (ch ==  'M') {
			    /*
			     * End of Enemies
			     */
			    c = 0;
			    break;
			} else{
			    enemyBuf.append((char)ch);
			}
		    }
		    if (c !=  0) {
			enemies.decode(enemyBuf.toString());
		    }
		}
		// Reads the character after the enemy section so a trigger section can still follow it.
		ch = readLevelChar();
	    }
	    if (ch == 'T') {
		c = 1;
		StringBuffer tBuffer;
		// Bit for the next switch group, doubled per switch. As a byte it gives 1 to 64 for the
		// first seven switches, -128 for the eighth and 0 after that.
		byte count = 1;
		while (c !=  0) {
		    tBuffer = new StringBuffer();
		    while ((ch = readLevelChar()) != ';') {
			if (ch ==  'T') {
			    /*
			     * End of triggers
			     */
			    c = 0;
			    break;
			} else {
			    tBuffer.append((char)ch);
			}
		    }
		    if (c == 0) {
			break;
		    }
		    String entry = tBuffer.toString();
		    // A malformed entry, including an empty one whose charAt(0) throws, is reported and
		    // skipped while parsing continues.
		    try {
		    	// Chest/rock contents: "c3,4:37" sets cnt[4][3] to 37, which is GOLD.
		    	if (entry.charAt(0) == 'c') {
			    int endPos = entry.indexOf(',');
			    int secondPos = entry.indexOf(':');
			    int srcXPos = Integer.parseInt(entry.substring(1, endPos));
			    int srcYPos = Integer.parseInt(entry.substring(endPos + 1, secondPos));
			    int cVal = Integer.parseInt(entry.substring(secondPos + 1)); 
			    cnt[srcYPos][srcXPos] = (byte)cVal;
			}
			// a switch and the gates it toggles, stored as follows:
			// s<switch x>,<switch y>:<gate x>,<gate y>,<gate x>,<gate y>...
			// e.g.: s2,3:5,6
			// the switch gets the group bit, every gate has it added
			else if (entry.charAt(0) == 's') {
			    // Trace for "s2,3:5,6": the switch is (2,3); the loop reads the gate 5,6 and ends
			    // when lastEnd reaches the length 7.
			    entry = entry.substring(1);
			    int endPos = entry.indexOf(',');
			    int secondPos = entry.indexOf(':');
			    int lastEnd = 0;
			    int srcXPos = Integer.parseInt(entry.substring(0, endPos));
			    int srcYPos = Integer.parseInt(entry.substring(endPos + 1, secondPos));
			    int gateXPos, gateYPos;
			    while (lastEnd != entry.length()) {		
				endPos = entry.indexOf(',', secondPos + 1);
				lastEnd = entry.indexOf(',', endPos + 1);
				if (lastEnd ==  -1) {
				    lastEnd = entry.length();
				}
				gateXPos = Integer.parseInt(entry.substring(secondPos +1, endPos));
				gateYPos = Integer.parseInt(entry.substring(endPos + 1, lastEnd));
				secondPos = lastEnd;
				// Added rather than assigned, so a gate listed under several switches carries
				// several group bits.
				cnt[gateYPos][gateXPos] += count;
			    }
			    cnt[srcYPos][srcXPos] = count;
			    count *= 2;
			}
		    } catch (Exception e) {
			System.err.println("Playfield.loadlevel");
			e.printStackTrace();
		    }
		}
	    }
	    // Each wall's cnt is its neighbour mask; for example, walls below and to the right give 1
	    // + 8 = 9.
	    for (int y = 0; y < height; y++) {
		for (int x = 0; x < width; x++) {
		    if (grid[y][x] ==  WALL) {
			byte isEdge = 0;
			/* Set counter to the sum of adjacent walls
			   0 4 0
			   2 - 8
			   0 1 0
			 */
			if (y < height - 1 && grid[y + 1][x] ==  WALL) {
			    isEdge++;
			}
			if (x > 0 && grid[y][x - 1] ==  WALL) {
			    isEdge += 2;
			}
			if (y > 0 && grid[y - 1][x] ==  WALL) {
			    isEdge += 4;
			}
			if (x < width - 1 && grid[y][x + 1] ==  WALL) {
			    isEdge += 8;
			}
			cnt[y][x] = isEdge;
		    }
		}
	    }
	    // Runs after the grids are filled so the player starts on the new map.
	    player.resetPos();
	    levelClear = false;
	} catch (Exception e) {
	    e.printStackTrace();
	    System.err.println("Playfield.loadlevel2");
	}
    }

    /**
     * New arrays start at zero; switch masks are cleared so no gate toggles on the first tick.
     */
    private void allocateMaps(int width, int height) {
	grid = new byte[height][width];
	cnt = new byte[height][width];
	occ = new byte[height][width];
	trace = new byte[height][width];
	firemap = new byte[height][width];
	firetype = new byte[height][width];
	switchActivationId = 0;
	nextSwitchActivationId = 0;
    }

    void occupy(int x, int y) {
	occ[y][x] = 2;
    }

    private void setLevelText(String text) {
	levelText = text;
	levelTextPos = 0;
    }

    /**
     * Reports what the tile at (x, y) does to the player; with pickUp false, items are left in
     * place and give EFF_NONE.
     */
    byte passThrough(int x, int y, boolean pickUp) {
	/*
	 * Player is passing over an area.
	 */
	byte e = grid[y][x];
	// Standing on a burning tile reports EFF_BURN, which the caller takes as a hit, before any
	// pickup is checked.
	if (firetype[y][x] ==  FLAME) {
	    return EFF_BURN;
	}
	switch (e) {
	case TREASURE:
	    if (!pickUp) {
		return EFF_NONE;
	    }
	    grid[y][x] = EMPTY;
	    return GOLD;
	case OPEN_DOOR:
	    return EFF_EXIT;
	case POWERUP:
	    if (!pickUp) {
		return EFF_NONE;
	    }
	    // The power-up code that setFlame left in cnt when the chest opened.
	    byte ret = cnt[y][x];
	    grid[y][x] = EMPTY;
	    System.out.println("bonus: " + ret);
	    return ret;
	default:
	}
	return EFF_NONE;
    }

    /**
     * Returns -1 once the level string is used up.
     */
    private int readLevelChar() {
	char ch = 0;
	if (levelTextPos >= levelText.length()) {
	    return  -1;
	}
	ch = levelText.charAt(levelTextPos++);
	return ch;
    }

    /**
     * Lowering firstEmpty keeps the rule that every slot below it is in use.
     */
    private void removeFire(int id) {
	fires[id].type = FIRE_EMPTY;
	if (firstEmpty > id) {
	    firstEmpty = id;
	}
    }

    /**
     * occ and the fire pool are left unchanged.
     */
    void reset() {
	/*
	 * Clears grid, cnt, trace and the fire maps.
	 */
	for (int y = 0; y < height; y++) {
	    for (int x = 0; x < width; x++) {
		grid[y][x] = EMPTY;
		cnt[y][x] = 0;
		trace[y][x] =  -1;
		firemap[y][x] = 0;
		firetype[y][x] = 0;
	    }
	}
	bombs = 0;
    }

    private void clearFires() {
	for (int i = 0; i < MAX_FIRES; i++) {
	    fires[i].type = FIRE_EMPTY;
	}
	firstEmpty = 0;
    }

    /**
     * The fuse in counter is lowered once per update, so a counter of 30 explodes on the 30th
     * tick. Roads and grass are the only tiles that accept a bomb.
     */
    boolean setBomb(byte type, int x, int y, int counter) {
	if (bombs >= player.bombs) {
	    return false;
	}
	if (grid[y][x] > ROAD9 || firetype[y][x] > FLAME ) {
	   //we don't set bombs where we cannot even step in
	    return false;
	}
	firetype[y][x] = type;
	firemap[y][x] = (byte)counter;
	bombs++;
	return true;
    }

    void setDrawDimensions(int width, int height) {
	drawWidth = width;
	drawHeight = height;
    }

    /**
     * Burning tiles get firemap = -power, which update raises by one per tick; from -1 it reaches
     * 10 after eleven ticks and is then cleared.
     */
    boolean setFlame(int x, int y, int power, boolean onlyCheck) {
	/*
	  spawn a flame at x, y with counter power.
	  it returns whether the fire should stop at this tile.
	  if onlyCheck is true, rocks are not worn down and the fire
	  goes on through bombs and spawners.
	*/
	if (x < 0 || x >= width || y < 0 || y >= height) {
	    return true;
	}
	byte e = grid[y][x];
	if (firetype[y][x] >  FLAME) { // bomb
	    // A flame reaching a bomb shortens its fuse to at most 1 + power (2 for power 1), which
	    // chains explosions.
	    firemap[y][x] = (byte)Math.min(firemap[y][x], (byte)(1 + power));
	    if (onlyCheck) {
		return false;
	    } else {
		return true;
	    }
	} else if (e < WALL || e ==  POWERUP) {
	    firetype[y][x] = FLAME;
	    firemap[y][x] =  (byte)( -power);
	    return false;
	} else if (e ==  BRICK) {
	    firetype[y][x] = FLAME;
	    firemap[y][x] =  (byte)( -power);
	    return true;
	} else if (e ==  CHEST) {
	    firetype[y][x] = FLAME;
	    firemap[y][x] =  (byte)( -power);
	    // Opening a chest leaves TREASURE for GOLD, or otherwise a POWERUP whose code stays in
	    // cnt.
	    if (cnt[y][x] ==  GOLD) {
		grid[y][x] = TREASURE;
	    } else {
		grid[y][x] = POWERUP;
	    }
	    return false;
	} else if (e ==  ROCK) {
	    firetype[y][x] = FLAME;
	    firemap[y][x] =  (byte)( -power);
	    // The wear count stops at 2; update removes the rock when its flame ends with the count at
	    // 2.
	    if (cnt[y][x] !=  2 && !onlyCheck) {
		cnt[y][x]++;
	    }
	    return true;
	} else if (e ==  SPAWNER) {
	    // Points are given on every call that reaches a spawner, once per fire per tick.
	    player.givePoints(10);
	    firetype[y][x] = FLAME;
	    firemap[y][x] =  (byte)( -power);
	    if (onlyCheck) {
		return false;
	    }
	} else if (e == SGATEH_OPEN || e == SGATEV_OPEN) {
	    /*
	      the fire burns in an open gate and goes on
	    */
	    firetype[y][x] = FLAME;
	    firemap[y][x] =  (byte)( -power);
	    return false;
	} else if (e == SWITCH_OFF || e == SWITCH_ON) {
	    firetype[y][x] = FLAME;
	    firemap[y][x] =  (byte)( -power);
	    // ORs the switch's group bit into the mask that update applies to gates next tick, and
	    // flips the switch itself.
	    nextSwitchActivationId |= cnt[y][x];
	    if (e == SWITCH_OFF) {
		grid[y][x] = SWITCH_ON;
	    } else {
		grid[y][x] = SWITCH_OFF;
	    }
	}
	// Any other tile, such as a wall, a door, a closed gate or a treasure, stops the fire without
	// burning.
	return true;
    }

    /**
     * Runs one game tick. It scans the tiles, then moves the fires, then updates the enemies, and
     * finally checks the clear-all objective; any exception is printed and ends the tick early.
     */
    void update() {
        try {
	    int spawnerCnt = 0;
	    // Applies the switch bits gathered in the previous tick and starts collecting new ones.
	    switchActivationId = nextSwitchActivationId;
	    nextSwitchActivationId = 0;
	    for (int x = 0; x < width; x++) {
		for (int y = 0; y < height; y++) {
		    if (occ[y][x] > 0) {
			occ[y][x]--;
		    }
		    byte e = grid[y][x];
		    /* Checks for bombsetting, flame spreading etc. */
		    if (firetype[y][x] ==  FLAME || firetype[y][x] ==  FLAME2) {
			if (firemap[y][x] >= 10) {
			    /*
			     * the flame has burnt out
			    */
			    firetype[y][x] = 0;
			    // Bricks, spawners and fully worn rocks vanish only when their flame burns out,
			    // not when they are hit.
			    if (e ==  ROCK && cnt[y][x] ==  2
				|| e ==  SPAWNER
				|| e ==  BRICK) {
				/*
				 * worn-out rock, spawner or brick is destroyed.
				 */
				grid[y][x] = EMPTY;
			    }

			} else {
			    firemap[y][x]++;
			}
		    } else if (firetype[y][x] >  FLAME && firetype[y][x] != FLAME2 && firetype[y][x] != RINGBOMB) {
			firemap[y][x]--;
			if (firemap[y][x] ==  0) { // Bomb spawns an explosion
			    HALEffects.playSound(0);
			    bombs--;
			    firemap[y][x] = 0;
			    int t;
			    // A HUGEBOMB launches no fires here; only its own tile is turned into a flame.
			    if (firetype[y][x] == HUGEBOMB) {
				setFlame(x, y, 1, false);
				firetype[y][x] = FLAME;
			    } else {
				if (firetype[y][x] ==  BOMB) {
				    t = FIRE_STRAIGHT;
				} else if (firetype[y][x] ==  BRANCHBOMB) {
				    t = FIRE_SPREAD;
				} else {
				    t = FIRE_DELAYED;
				}
				// Four fires leave the bomb's pixel position and move one tile per tick. Their
				// count is lowered before the first tile is burnt, so player.flames 2 gives count
				// 3 and reaches tiles 1 and 2 away.
				addFire((byte) t, x * TILESIZE, y * TILESIZE, -TILESIZE, 0, (byte) (player.flames + 1));
				addFire((byte) t, x * TILESIZE, y * TILESIZE, TILESIZE, 0, (byte) (player.flames + 1));
				addFire((byte) t, x * TILESIZE, y * TILESIZE, 0, -TILESIZE, (byte) (player.flames + 1));
				addFire((byte) t, x * TILESIZE, y * TILESIZE, 0, TILESIZE, (byte) (player.flames + 1));
				firetype[y][x] = FLAME;
			    }
			}
		    } else if (firetype[y][x] ==  RINGBOMB) {
			// ringbomb code.
			firemap[y][x]--;
			if (firemap[y][x] ==  0) {
			    bombs--;
			    // Burns the border of the 5x5 square around the bomb, distance 2 on each side;
			    // corners are hit twice.
			    for (int t = -2; t <= 2; t++) {
				setFlame(x - 2, y + t, 1, false);
				setFlame(x + 2, y + t, 1, false);
				setFlame(x + t, y - 2, 1, false);
				setFlame(x + t, y + 2, 1, false);
			    }
			    firetype[y][x] = FIRE_EMPTY;
			    firemap[y][x] = FIRE_EMPTY;
			}
		    }
		    if (e ==  CLOSED_DOOR) {
			if (levelClear) {
			    grid[y][x] = OPEN_DOOR;
			}
		    } else if (e >= SGATEV_CLOSED && e <= SGATEH_OPEN) {
			/*
			 * small gate
			 */
			if ((cnt[y][x] & switchActivationId) != 0) {
			    switch (e) {
			    case SGATEV_CLOSED:
				grid[y][x] = SGATEV_OPEN;
				break;
			    case SGATEV_OPEN:
				grid[y][x] = SGATEV_CLOSED;
				break;
			    case SGATEH_CLOSED:
				grid[y][x] = SGATEH_OPEN;
				break;
			    case SGATEH_OPEN:
				grid[y][x] = SGATEH_CLOSED;
				break;
			    default:
			    }
			}

		    } else if (e ==  SPAWNER) {
			spawnerCnt++;
			cnt[y][x]++;
			// The timer restarts even when the tile is occupied, so a blocked spawner waits
			// another full cycle.
			if (cnt[y][x] ==  ANIM_CYCLE) {
			    cnt[y][x] = 0;
			    if (!isOccupied(x, y)) {
				/*
				  add enemy
				*/
				enemies.addEnemy(Enemies.BLOB, x, y, Enemies.FACE_DOWN, Enemies.THINKING, 0);
			    }
			}
		    }
		}
	    }
	    Fire fire;
	    for (int i = 0 ; i < MAX_FIRES; i++) {
		if (fires[i].type ==  FIRE_EMPTY) {
		    continue;
		}
		fire = fires[i];
		// Moves first and then lowers the count, so a fire never burns its own start tile.
		fire.x += fire.xsp;
		fire.y += fire.ysp;
		fire.cnt--;
		if (fire.cnt ==  0) {
		    /* flame dies out */
		    removeFire(i);
		    continue;
		}
		int gx = getGridX(fire.x);
		int gy = getGridY(fire.y);
		if (fire.type ==  FIRE_STRAIGHT) {
		    /* 
		       normal fire
		    */
		    if (setFlame(gx, gy, 1, false) )  {
			removeFire(i);
			continue;
		    }
		} else if (fire.type ==  FIRE_SPREAD) {
		    /*
		      branching fire
		     */
		    if (fire.cnt >  1) {
			/* moving horizontally it branches vertically
			 * and the other way round.
			*/
			if (fire.xsp !=  0) {
			    if (isPassable(gx, gy + 1, -1)) {
				addFire(FIRE_STRAIGHT, fire.x,
					fire.y, 0, TILESIZE,
					(byte)(fire.cnt - 2 ));
			    }
			    if (isPassable(gx, gy - 1, -1)) {
				addFire(FIRE_STRAIGHT, fire.x,
					fire.y, 0,  -TILESIZE,
					(byte)(fire.cnt - 2 ));
			    }
			}
			if (fire.ysp !=  0) {
			    if (isPassable(gx + 1, gy, -1)) {
				addFire(FIRE_STRAIGHT, fire.x,
					fire.y, TILESIZE, 0,
					(byte)(fire.cnt - 2 ));
			    }
			    if (isPassable(gx - 1, gy, -1)) {
				addFire(FIRE_STRAIGHT, fire.x,
					fire.y,  -TILESIZE,
					0, (byte)(fire.cnt - 2 ));
			    }
			}
		    }
		    if (setFlame(gx, gy, 1, false) )  {
			removeFire(i);
			continue;
		    }
		} else if (fire.type ==  FIRE_DELAYED) {
		    /*
		      delayed fire.
		    */
		    if (setFlame(gx, gy, 1, true) )  {
			removeFire(i);
			continue;				
		    }
		}
	    }
	    int alive = enemies.update();
	    // Live enemies plus spawners; zero under OBJECTIVE_CLEAN clears the level and opens doors
	    // on the next tick.
	    spawnerCnt += alive;
	    if (levelObjective ==  OBJECTIVE_CLEAN && spawnerCnt ==  0) {
		levelClear = true;
	    }
	} catch(Exception e) {
	    System.err.println("exception in update " + e.toString());
	    e.printStackTrace();
	}

    }


 /**
  * Draws a status bar in the top TILESIZE rows and the playfield below it, scrolled to centre the
  * player. Errors are printed and the rest of the frame is skipped.
  */
 void updateScreen(Graphics g) {
       int cblock = 0;

     try {
	int playfieldHeight = drawHeight - TILESIZE; 
	int scrollx, scrolly;
	g.setColor(0x60d0ff);
	g.fillRect(0, 0, drawWidth, drawHeight);
	g.setColor(0xffffff);
	g.drawRect(0, 0, drawWidth - 1, TILESIZE - 1);
	int cx = player.x + TILESIZE/2;
	int cy = player.y + TILESIZE/2;

	// Example: drawWidth 176, TILESIZE 16, a 20-tile (320 px) map and player.x 300 give scrollx
	// 220, clamped to 320 - 176 = 144.
	scrollx = cx - drawWidth / 2;
	scrolly = cy - playfieldHeight / 2;
 	// A map no wider than the screen is not scrolled.
 	if (scrollx > 0 && drawWidth < grid[0].length * TILESIZE) {
	    if (scrollx + drawWidth > grid[0].length * TILESIZE) {
		scrollx = grid[0].length * TILESIZE - drawWidth;
	    }
	} else {
	    scrollx = 0;
	}
 	if (scrolly > 0 && playfieldHeight < grid.length * TILESIZE) {
	    if (scrolly + playfieldHeight > grid.length * TILESIZE) {
		scrolly = grid.length * TILESIZE - playfieldHeight;
	    }
	} else {
	    scrolly = 0;
	}

	int startGridX = scrollx / TILESIZE;
	int startGridY = scrolly / TILESIZE;
	// Two extra tiles cover the partly visible columns at both edges; the checks below cut the
	// count at the map edge, for example 9 + 13 > 20 gives 11 columns.
	int endGridX = drawWidth / TILESIZE + 2;
	int endGridY = playfieldHeight / TILESIZE + 2;
	int startX = -(scrollx % TILESIZE);
	int startY = -(scrolly % TILESIZE);

	if (startGridX + drawWidth / TILESIZE + 2 > grid[0].length) {
	    endGridX = grid[0].length - startGridX;
	}
	if (startGridY + playfieldHeight / TILESIZE + 2 > grid.length) {
	    endGridY = grid.length - startGridY;
	}
	
	int x = 0;
	int y = 0;
	// Keeps tiles out of the status bar row.
	g.setClip(0, TILESIZE, drawWidth, playfieldHeight);
	for (x = 0; x < endGridX; x++) {
	    for (y = 0; y < endGridY; y++) {
		byte e = grid[startGridY + y][startGridX + x];
		if (e == POWERUP) {
		    g.drawImage(allImages[EMPTY], startX + x * TILESIZE, TILESIZE + startY + y * TILESIZE, Graphics.TOP | Graphics.LEFT);
		    // Grass first, then the power-up icon whose code is kept in cnt.
		    g.drawImage(allImages[cnt[startGridY + y][startGridX + x]], startX + x * TILESIZE, TILESIZE + startY + y * TILESIZE, Graphics.TOP | Graphics.LEFT);
		} else {
		    // Codes above ROCK are items drawn over ground, so the grass is drawn first under them.
		    if (e > ROCK) {
			//draw below item
			g.drawImage(allImages[EMPTY], startX + x * TILESIZE, TILESIZE + startY + y * TILESIZE, Graphics.TOP | Graphics.LEFT);
		    }
		    g.drawImage(allImages[e], startX + x * TILESIZE, TILESIZE + startY + y * TILESIZE, Graphics.TOP | Graphics.LEFT);
		}
	    }
	}

	// Enemies get the scroll offset shifted down by the status bar and by half a tile.
	enemies.updateGraphics(-scrollx + TILESIZE/2, TILESIZE  - scrolly + TILESIZE/2, drawWidth, drawHeight + TILESIZE, g);			
	if (player.mode ==  Player.MODE_DYING && !player.killedByTouch) {
	    // A dying player is clipped to its tile and sinks by TILESIZE * step / 20.
	    g.setClip(player.x - scrollx, TILESIZE + player.y - scrolly, TILESIZE, TILESIZE);
	    g.drawImage(player.getImage(), player.x - scrollx + TILESIZE / 2, TILESIZE + player.y - scrolly + TILESIZE / 2 + (TILESIZE * player.step / 20), Graphics.VCENTER | Graphics.HCENTER);
	} else if (player.invinc % 3 < 2) {
	    g.drawImage(player.getImage(), player.x - scrollx + TILESIZE / 2, TILESIZE  + player.y - scrolly + TILESIZE/2,  Graphics.VCENTER | Graphics.HCENTER);
	}

	try {
	    g.setClip(0, TILESIZE, drawWidth, playfieldHeight);
	    for (x = 0; x < endGridX; x++) {
		for (y = 0; y < endGridY; y++) {
		    if (firetype[startGridY + y][startGridX + x] >  0) {
			if (firetype[startGridY + y][startGridX + x] ==  FLAME) {
			    if (grid[startGridY + y][startGridX + x] ==  TREASURE || grid[startGridY + y][startGridX + x] ==  POWERUP) {
				// Burning chests alternate two images by the parity of the flame counter.
				g.drawImage(chfireImages[(1 + firemap[startGridY + y][startGridX + x]) % 2], startX + x * TILESIZE, TILESIZE  + startY + y * TILESIZE, Graphics.TOP | Graphics.LEFT);
			    } else {
				// Flame counters run from -1 up to 9, so (1 + firemap) / 3 stays between 0 and 3
				// and fits flameImages.
				g.drawImage(flameImages[(1 + firemap[startGridY + y][startGridX + x]) / 3], startX + x * TILESIZE, TILESIZE + startY + y * TILESIZE, Graphics.TOP | Graphics.LEFT);
			    }
			} else if (firetype[startGridY + y][startGridX + x] ==  FLAME2) {
			    g.drawImage(flame2Images[firemap[startGridY + y][startGridX + x] / 2], startX + x * TILESIZE, TILESIZE + startY + y * TILESIZE, Graphics.TOP | Graphics.LEFT);
			} else {
			    // The fuse picks the image, switching every two ticks: firemap 7 gives index 1, 5
			    // gives 0.
			    g.drawImage(bombImages[(firemap[startGridY + y][startGridX + x] % 4) / 2], startX + x * TILESIZE, TILESIZE + startY + y * TILESIZE, Graphics.TOP | Graphics.LEFT);
			}
		    }
		}

	    }
	} catch(Exception e) {
	    System.err.println("exception in draw fires. " + firemap[startGridY + y][startGridX + x] + " " + firetype[startGridY + y][startGridX + x] );
        }
	
	if (MenuScreen.gameScreen.godmode) {
	    g.setColor(0, 0, 0);
	    g.setClip(0, TILESIZE, drawWidth, 30);
 	    g.drawString("Cheater!", 0, TILESIZE, Graphics.TOP | Graphics.LEFT);
	}

	g.setColor(0xFFFFFF);
	g.setClip(0, 0, drawWidth, TILESIZE);
	// Left to right: lives minus one, bomb limit and flame range, each after its icon; points are
	// right-aligned at the far edge.
	cblock = 1;
	// Icons are centred vertically in the status bar.
	g.drawImage(icons[0], cblock, TILESIZE/2, Graphics.VCENTER | Graphics.LEFT);
	cblock += icons[0].getWidth() + 1;
	Smallnums.drawNums(player.lives - 1, g, cblock, TILESIZE / 2 - Smallnums.charHeight / 2);
	cblock += Smallnums.charWidth + 1;
	g.drawImage(icons[1], cblock, TILESIZE / 2, Graphics.VCENTER | Graphics.LEFT); 
	cblock += icons[1].getWidth() + 1;
	Smallnums.drawNums(player.bombs, g, cblock, TILESIZE / 2 - Smallnums.charHeight / 2);
	cblock += Smallnums.charWidth + 1;
	g.drawImage(icons[2], cblock, TILESIZE / 2, Graphics.VCENTER | Graphics.LEFT);
	cblock += icons[2].getWidth() + 1;
	Smallnums.drawNums(player.flames, g, cblock, TILESIZE / 2 - Smallnums.charHeight / 2);
	Smallnums.drawNumsRight(Integer.toString(player.points), g, drawWidth - 2, TILESIZE / 2 - Smallnums.charHeight / 2 );
	// Wraps at ANIM_CYCLE to drive frame-based animation.
	pAnim++;
	if (pAnim ==  ANIM_CYCLE) {
	    pAnim = 0;
	}

    } catch(Exception e) {
	System.err.println("exception in updatescreen " + e.toString());
    }
	
  }
    

    /**
     * A moving fire: pixel position, pixel step per tick and remaining ticks in cnt; type
     * FIRE_EMPTY marks the slot free.
     */
    class Fire {
	static final int DATA_LENGTH = 18;
	byte  type;
	int x, y, xsp, ysp;
	byte  cnt;
    }

}
