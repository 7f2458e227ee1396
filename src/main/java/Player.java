/*
 * Holds the single player's state in static fields and advances it one tick at a time. Each update
 * either finishes the dying animation or collects whatever lies on the current cell, moves the
 * player toward tile centres according to held or buffered input, places bombs and marks the cells
 * it leaves in the trace. The playfield and game screen fields must be set before resetPos or
 * update runs. encode and decode store the same fields in the same order, so the two must change
 * together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

final class Player {
    /**
     * Pixel position; adding TILESIZE/2 gives the point that update uses to find the grid cell.
     */
    static int x, y;
    static int fx, fy;
    /**
     * Grid cell from the previous update; a change against fx/fy writes a trace mark.
     */
    static int lastFX, lastFY;
    static int face;
    static int step;
    static int startX, startY;
    static int lives, bombs, flames, speed;
    static boolean powerUp;
    static int points;
    static int bonus;
    /**
     * Ticks of invulnerability: kill returns early while this is positive, and update counts it
     * down once per normal tick.
     */
    static int invinc;
    static byte mode;

    static Image[][] images;
    static Image[] imagesD;

    static byte extra;
    static byte exCnt;
    static boolean fireExtraOnce;

    // Buffer playerinput inbetween (e.g. predict a turn before the turn point has reached)
    static boolean fireOnce;
    static boolean moveUpOnce;
    static boolean moveRightOnce;
    static boolean moveLeftOnce;
    static boolean moveDownOnce;


    static boolean killedByTouch = false;


    static final int NONE = 0;

    static final byte MODE_NORMAL = 0;
    static final byte MODE_DYING = 1;
    static final byte MODE_DEAD = 2;

    static final byte FACE_DOWN = 0;
    static final byte FACE_LEFT = 1;
    static final byte FACE_UP = 2;
    static final byte FACE_RIGHT = 3;

    /**
     * update wraps the walking counter step back to 0 when it reaches this table's length of 8.
     */
    static final int[] STEPS = {0, 1, 2, 1, 0, 3, 4, 3};

    /**
     * Held input flags; the matching Once flags keep a press until one update has used it.
     */
    static boolean moveUp, moveRight, moveDown, moveLeft, fire, fireExtra;

    static GameScreen gameScreen;
    static Playfield playfield;

    Player(GameScreen screen) {
	gameScreen = screen;
    }

    /**
     * Reads the fields in exactly the order encode writes them; a short or failing stream returns
     * false, leaving the fields read so far already overwritten.
     */
    static boolean decode(InputStream i) {
	try {
	    DataInputStream d=new DataInputStream(i);
	    x = d.readInt();
	    y = d.readInt();
	    fx = d.readInt();
	    fy = d.readInt();
	    face = d.readInt();
	    step = d.readInt();
	    startX = d.readInt();
	    startY = d.readInt();
	    lastFX = d.readInt();
	    lastFY = d.readInt();
	    lives  = d.readInt();
	    bombs  = d.readInt();
	    flames = d.readInt();
	    speed  = d.readInt();
	    points = d.readInt();
	    bonus  = d.readInt();
	    invinc = d.readInt();
	    mode = d.readByte();
	    extra = d.readByte();
	    exCnt = d.readByte();
	    // skipping fireExtraOnce

	    return true;
	} catch (IOException io) {
	    return false;
	}
    }

    /**
     * Writes the fields in the order decode expects; powerUp, the input flags and fireExtraOnce
     * are not stored.
     */
    static boolean encode(OutputStream o) {
	try {
	    DataOutputStream d=new DataOutputStream(o);
	    d.writeInt(x);
	    d.writeInt(y);
	    d.writeInt(fx);
	    d.writeInt(fy);
	    d.writeInt(face);
	    d.writeInt(step);
	    d.writeInt(startX);
	    d.writeInt(startY);
	    d.writeInt(lastFX);
	    d.writeInt(lastFY);
	    d.writeInt(lives );
	    d.writeInt(bombs );
	    d.writeInt(flames);
	    d.writeInt(speed );
	    d.writeInt(points);
	    d.writeInt(bonus );
	    d.writeInt(invinc);
	    d.writeByte(mode);
	    d.writeByte(extra);
	    d.writeByte(exCnt);
	    // skipping fireExtraOnce

	    return true;
	} catch (IOException io) {
	    return false;
	}
    }

    /**
     * While dying, step runs 0 to 19, so step / 5 selects frames 0 to 3 (step 12 gives frame 2);
     * otherwise the frame alternates between the two images of the current facing.
     */
    static Image getImage() {
	if(mode == MODE_DYING) {
	    return imagesD[step / 5];
	} else {
	    return images[face][step % 2];
	}
    }

    /**
     * Each call resets bonus to 20 and adds to the running points.
     */
    static void givePoints(int basicPoints) {
	bonus = 20;
	points += basicPoints;
    }


    /**
     * Ignored while invinc is positive; otherwise starts the 20-tick dying sequence that update
     * runs.
     */
    static void kill(boolean fromTouch) {
	if(invinc > 0) { return; }

	HALEffects.playSound(2);
	HALEffects.vibrate(0);
	mode = MODE_DYING;
	step = 0;
	killedByTouch = fromTouch;

	// A kill by fire marks the player's own tile with fire type FLAME2; a kill by touch leaves the
	// tile unchanged.
	if(!killedByTouch) {
	    Playfield.firetype[y / Playfield.TILESIZE][x / Playfield.TILESIZE]
		= Playfield.FLAME2;
	}

    }

    /**
     * Loads each image set only once; an image that cannot be found stays null.
     */
    static void loadImages() {
	if(images == null) {
	    images = new Image[4][2];
	    for(int a = 0; a < 4; a++) {
		for(int b = 0; b < 2; b++) {
		    images[a][b] = ReadPackage.getImage("aikia" + a + "" + b);
		}
	    }
	}

	if(imagesD == null) {
	    imagesD = new Image[4];
	    for(int a = 0; a < 4; a++) {
		imagesD[a] = ReadPackage.getImage("die" + (a+1));
	    }
	}
    }


    /**
     * Starting values for a new game; resetPos then places the player at startX/startY.
     */
    static void reset() {
	points = 0;
	startX = startY = 0;
	lives = 3;
	bombs = 3;
	flames = 2;
	speed = 6;
	extra = Playfield.BRANCHBOMB;
	exCnt = 2;

	resetPos();
    }

    /**
     * Puts the player back on its start cell and clears every input flag, so a key held during
     * death does not carry over.
     */
    static void resetPos() {
	x = startX;
	y = startY;
	fx = lastFX = playfield.getGridX(x);
	fy = lastFY = playfield.getGridY(y);

	face = FACE_DOWN;
	step = 0;
	speed = 6;
	mode = MODE_NORMAL;
	powerUp = false;
	fireExtra = fire = false;
	moveUp = moveRight = moveDown = moveLeft = false;

	// Buffer input inbetween
	moveUpOnce = moveRightOnce = moveDownOnce = moveLeftOnce = false;
	fireOnce = fireExtraOnce = false;
    }


    static void update() {
	// A dead player keeps forcing the screen into MODE_GAMEOVER on every update.
	if(mode == MODE_DEAD) {
	    gameScreen.mode = GameScreen.MODE_GAMEOVER;
	    return;
	}

	// Dying lasts 20 ticks; then one life is lost, and with lives 1 the count reaches 0 and the
	// player becomes dead, otherwise it respawns with 40 ticks of invulnerability and loses its
	// extra.
	if(mode == MODE_DYING) {
	    step++;
	    if(step == 20) {
		lives--;
		if(lives > 0) {
		    extra = 0;
		    exCnt = 0;
		    playfield.trace[fy][fx] = -1;
		    resetPos();
		    invinc = 40;
		} else {
		    mode = MODE_DEAD;
		    gameScreen.mode = GameScreen.MODE_GAMEOVER;
		}
	    }
	    return;
	}


	if(invinc > 0) { invinc--; }

	int offsetX = 0;
	int offsetY = 0;
	// Cell and offset are taken at the tile's centre point, so an offset of TILESIZE/2 on an axis
	// means the player is centred on that axis.
	fx = playfield.getGridX(x + Playfield.TILESIZE/2);
	fy = playfield.getGridY(y + Playfield.TILESIZE/2);

	offsetX = (x + Playfield.TILESIZE/2) % Playfield.TILESIZE;
	offsetY = (y + Playfield.TILESIZE/2) % Playfield.TILESIZE;

	int moveStep = 0;
	// The loop body ends in break, so it runs once per update.
	while(true) {
	    byte k = playfield.passThrough(fx, fy, true);
	    // Flame and bomb counts stop growing at 7.
	    if(k == Playfield.POWER_FLAME && flames < 7) {
		flames++;
	    } else if(k == Playfield.POWER_BOMB && bombs < 7) {
		bombs++;
	    } else if(k == Playfield.EFF_EXIT) {
		gameScreen.levelClear();
	    } else if(k == Playfield.EFF_BURN) {
		if(!gameScreen.godmode) { kill(false); }
	    } else if(k == Playfield.GOLD) {
		givePoints(50);
	    } else if(k >= Playfield.POWER_RINGBOMB
	      && k <= Playfield.POWER_HUGEBOMB) {
		// extras lie in the field 6 above their own type
		if(extra == k - 6) {
		    // Picking up the same extra again adds 3 uses; a different one replaces it with 3.
		    exCnt += 3;
		} else {
		    exCnt = 3;
		    extra = (byte)(k - 6);
		}
	    }
	    break;
	}

	if(powerUp) {
	    bombs++;
	    flames++;
	    powerUp = false;
	}


	// ==== Check Player movement ====

	synchronized(GameScreen.instance) {
	    // Vertical input is checked first; the horizontal check is a separate if, so both axes can
	    // move in one tick.
	    if(moveDown || moveDownOnce) {
		face = FACE_DOWN;
		moveDownOnce = moveUpOnce = moveLeftOnce = moveRightOnce = false;

		// Above the centre of a column, the player steps only up to the centre and stops there,
		// whether or not the next cell is open; with offsetX == TILESIZE/2 + 3 and speed 6, the
		// sideways slide below moves x by min(6, 3) = 3 and lands exactly on centre.
		if(offsetX == Playfield.TILESIZE/2 && offsetY < Playfield.TILESIZE/2) {
		    y += Math.min(speed, Playfield.TILESIZE/2 - offsetY);
		    moveStep = 1;
		} else if(playfield.isPassable(fx, fy + 1, -2)) {
		    if(offsetX == Playfield.TILESIZE/2) { // we are in the center
			y += speed;
		    } else if(offsetX > Playfield.TILESIZE/2){    // move left
			x -= Math.min(speed, offsetX - Playfield.TILESIZE/2);
		    } else {
			x += Math.min(speed, Playfield.TILESIZE/2 - offsetX);
		    }
		    moveStep = 1;
		}


	    } else if(moveUp || moveUpOnce) {
		face = FACE_UP;
		moveDownOnce = moveUpOnce = moveLeftOnce = moveRightOnce = false;

		if(offsetX == Playfield.TILESIZE/2 && offsetY > Playfield.TILESIZE/2) {
		    y -= Math.min(speed, offsetY - Playfield.TILESIZE/2);
		    moveStep = 1;
		} else if(playfield.isPassable(fx, fy - 1, -2)) {
		    if(offsetX == Playfield.TILESIZE/2) { // we are in the center
			y -= speed;
		    } else if(offsetX > Playfield.TILESIZE/2){    // move left
			x -= Math.min(speed, offsetX - Playfield.TILESIZE/2);
		    } else {
			x += Math.min(speed, Playfield.TILESIZE/2 - offsetX);
		    }
		    moveStep = 1;
		}

	    }

	    if(moveRight || moveRightOnce) {
		face = FACE_RIGHT;
		moveDownOnce = moveUpOnce = moveLeftOnce = moveRightOnce = false;

		if(offsetY == Playfield.TILESIZE/2 && offsetX < Playfield.TILESIZE/2) {
		    x += Math.min(speed, Playfield.TILESIZE/2 - offsetX);
		    moveStep = 1;
		} else if(playfield.isPassable(fx + 1, fy, -2)) {
		    if(offsetY == Playfield.TILESIZE/2) { // we are in the center
			x += speed;
		    } else if(offsetY > Playfield.TILESIZE/2){    // move up
			y -= Math.min(speed, offsetY - Playfield.TILESIZE/2);
		    } else {
			y += Math.min(speed, Playfield.TILESIZE/2 - offsetY);
		    }
		    moveStep = 1;
		}

	    } else if(moveLeft || moveLeftOnce) {
		face = FACE_LEFT;
		moveDownOnce = moveUpOnce = moveLeftOnce = moveRightOnce = false;

		if(offsetY == Playfield.TILESIZE/2 && offsetX > Playfield.TILESIZE/2) {
		    x -= Math.min(speed, offsetX - Playfield.TILESIZE/2);
		    moveStep = 1;
		} else if(playfield.isPassable(fx - 1, fy, -2)) {
		    if(offsetY == Playfield.TILESIZE/2) { // we are in the center
			x -= speed;
		    } else if(offsetY > Playfield.TILESIZE/2){    // move up
			y -= Math.min(speed, offsetY - Playfield.TILESIZE/2);
		    } else {
			y += Math.min(speed, Playfield.TILESIZE/2 - offsetY);
		    }
		    moveStep = 1;
		}

	    }
	}

	// The walking counter advances only when some move happened; 7 goes to 8 and wraps to 0.
	if(moveStep == 1) {
	    step++;
	    if(step == STEPS.length) { step = 0; }
	}


	// ==== Check Bomb Placement ====

	if(fire || fireOnce) {
	    // An ordinary bomb takes priority over an extra bomb in the same tick.
	    playfield.setBomb(Playfield.BOMB, fx, fy, 0x20);
	    fireOnce = false;
	} else if(fireExtra || fireExtraOnce) {

	    // Only the extras RINGBOMB to HUGEBOMB can be placed as bombs; exCnt drops only if setBomb
	    // succeeds.
	    if(extra == Playfield.POWERBOMB
	      || extra == Playfield.RINGBOMB
	      || extra == Playfield.BRANCHBOMB
	      || extra == Playfield.HUGEBOMB) {
		// exCnt drops only when setBomb reports that a bomb was placed; at zero the extra is
		// cleared.
		if(playfield.setBomb(extra, fx, fy, 0x20)) {
		    exCnt--;
		}
		if(exCnt == 0) {
		    extra = 0;
		}
	    }

	    fireExtraOnce = false;
	}


	// ==== Update grid position ====
	fx = playfield.getGridX(x + Playfield.TILESIZE/2);
	fy = playfield.getGridY(y + Playfield.TILESIZE/2);
	
	
	// ==== Update trace ====
	if(fx != lastFX) {
	    // The mark left on the previous cell uses the same values as the FACE constants: 3 moving
	    // right, 1 left, 0 down, 2 up.
	    playfield.trace[lastFY][lastFX] 
		= (lastFX < fx) ? (byte) 3 : (byte) 1;
	}
	// After a diagonal cell change this vertical mark overwrites the horizontal one.
	if(fy != lastFY) {
	    playfield.trace[lastFY][lastFX]
		= (lastFY < fy) ? (byte) 0 : (byte) 2;
	}

	lastFX = fx;
	lastFY = fy;
    }


}
