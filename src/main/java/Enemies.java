/*
 * Keeps a fixed pool of monsters on a tile grid and runs them frame by frame. Level strings pass
 * through decode into addEnemy, which fills the first free slot. For every occupied slot, update
 * checks contact with the player and burning tiles, lets the enemy's type choose a direction
 * (random stroll, charge along a clear line, follow the playfield trace, chase, or cast fire),
 * then moves it pixel by pixel until its span is used up. Dying enemies count down and free their
 * slot, and updateGraphics draws the same slots with the images from loadImages. The pool, the
 * playfield and the player are static, shared by every instance.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Enemies {		
	/**
	 * canMove, canISeeThePlayer, decode and update all dereference this, so it must be set before
	 * any of them runs.
	 */
	static Playfield playfield;
	private static Enemy[] enemies;
	
	/**
	 * Pixels moved per frame, indexed by the type constants; index 3 (TROLL) gives 3.
	 */
	final static byte[] enemySpeeds= {0,4,2,3,1,2,0,3,2};

	/**
	 * Burn hits each type can take, indexed like enemySpeeds; a troll starts with 3.
	 */
	final static byte[] enemyHits= { 
		0,1,1,3,3,1,0,3,1,
	};

	/**
	 * Score passed to player.givePoints when an enemy of that type dies, e.g. 30 for a troll.
	 */
	final static int[] enemyPoints= { 
		0,7,5,30,8,20,0,20,10,
	};	
	
	private static Random random=new Random();
	
	final static int[] STEPS5 = {0, 1, 2, 1, 0, 3, 4, 3};
	
	/**
	 * A mode value compared against Enemy.mode, not a type, although it shares the number 5 with
	 * MAGE.
	 */
	static final byte FROZEN = 5;
	static final byte NONE=0;
	static final byte GHOST=1;
	static final byte BLOB=2;
	static final byte TROLL=3;
	static final byte BUG=4;
	static final byte MAGE=5;
	static final byte PLAYER=6;
	static final byte YETI=7;
	static final byte BLUE_BUG=8;
	
	final static byte IMMOBILE=1;
	
	final static byte MOVING=0;
	final static byte DYING=3;
	final static byte THINKING=2;
	final static byte CASTING=4;
	
	final static byte NORMAL=6;
	
	/**
	 * Faces run 0 down, 1 left, 2 up, 3 right, so adding 1 modulo 4 is a clockwise quarter turn on
	 * screen and adding 2 reverses; turn relies on this order.
	 */
	final static byte NO_FACE=-1;
	final static byte FACE_LEFT=1;
	final static byte FACE_RIGHT=3;
	final static byte FACE_UP=2;
	final static byte FACE_DOWN=0;
	
	/**
	 * Every slot below this index is occupied: addEnemy only moves it to the slot it just filled,
	 * and removeEnemy lowers it when a lower slot is freed.
	 */
	static int firstEmpty;

	/**
	 * One pooled slot; a type of NONE marks it free, and slots are reused in place.
	 */
	class Enemy {
		static final int DATA_LENGTH = 25;
		boolean hasMoved=false;
		
		/**
		 * Walk-cycle counter in 0..3, advanced by updateGraphics only on frames where hasMoved is
		 * set.
		 */
		int animID=0;
		
		byte type=0;           // see enemy constants
		
		int x, y; 
		/* x, y determine real position. */
		
		int span;
		/* Pixels to travel until the movement is complete. */
		
		byte invinc;
		/* Frames of invincibility left after a hit; the enemy blinks meanwhile. */
		
		byte speed;
		/* Enemy speed. */
		
		byte step;
		/* Step cycle for looped animation, also used as a timer. */
		
		byte face;
		/* Direction where the enemy is facing */
		
		byte hits;
		/* Bullet/magic hits left before the enemy dies. */
		
		byte state;
		/* State of the enemy: MOVING, THINKING, DYING. */
		
		int power;
		/* "Mana" counter, used by the mage. */
		
		byte mode;
		boolean immaterial;
	}
	
	/**
	 * The pool and its size are static, so a new instance replaces the pool every other instance
	 * sees.
	 */
	Enemies(int n) {
		numEnemies = n;
		enemies = new Enemy[n];
		for(int i=0; i<n; i++) enemies[i]=new Enemy();
		reset();
	}
	
	/**
	 * Fills the first free slot at or above firstEmpty and returns its index, or -1 when all
	 * numEnemies slots are taken; x and y are pixels.
	 */
	int addEnemy(byte type, int x, int y, byte face, byte state, byte speed, byte step, byte mode, byte hits, int span, byte invinc, int power, boolean immaterial) {
		int i;
		for(i=firstEmpty; i<numEnemies && enemies[i].type != NONE; i++);
		if (i==numEnemies) return -1;
		enemies[i].type=type;
		enemies[i].x=x;
		enemies[i].y=y;
		enemies[i].face=face;
		enemies[i].state=state;
		enemies[i].speed=speed;
		enemies[i].step=step;
		enemies[i].mode=mode;
		enemies[i].hits=hits;
		enemies[i].span=span;
		enemies[i].invinc=invinc;
		enemies[i].power=power;
		enemies[i].immaterial=immaterial;
		firstEmpty=i;
		return i;
	}
	
	int addEnemy(byte type, int gridX, int gridY, byte face, byte state, int mcNumber) {
		// Grid coordinates become pixels, and speed and hits come from the per-type tables, so
		// type must lie in 0..8; a BLOB at grid (3,4) gets speed 2 and one hit.
		return addEnemy(type, gridX*Playfield.TILESIZE, gridY*Playfield.TILESIZE, face, state, enemySpeeds[type], (byte) 0, NORMAL, enemyHits[type], 0, (byte)0, 0, false);
	}
	
	// Returns the direction towards the player if there is a clear straight line to him, else NO_FACE.
	byte canISeeThePlayer(int gx, int gy) {
		// Returns NO_FACE (-1) when the player is on the same tile, off both the row and column,
		// dead, or any tile between is impassable. Both end tiles are included in the check.
		if (player.mode==Player.MODE_DEAD) return NO_FACE;
		if (player.fx==gx) {
			if (player.fy==gy) return NO_FACE;
			// Scans from the smaller row to the larger; a player at row 2 and an enemy at row 5
			// checks rows 2 to 5 and answers FACE_UP.
			int i1=player.fy, i2=gy, type=FACE_UP;
			if (player.fy>gy) {i1=gy; i2=player.fy; type=FACE_DOWN;} 
			for(int i=i1; i<=i2; i++) {
				if (!playfield.isPassable(gx, i, -1)) return NO_FACE; 
			}
			return (byte) type;
		} else if (player.fy==gy) {
			int i1=player.fx, i2=gx, type=FACE_LEFT;
			if (player.fx>gx) {i1=gx; i2=player.fx; type=FACE_RIGHT;} 
			for(int i=i1; i<=i2; i++) {
				if (!playfield.isPassable(i, gy, -1)) return NO_FACE; 
			}
			return (byte) type;
		} else return NO_FACE;
	}

	/**
	 * True when the tile one step in dir is passable for enemy i and not marked occupied; NO_FACE
	 * is refused.
	 */
	boolean canMove(int gridX, int gridY, int dir, int i) {
		int dx, dy;
		if (dir == NO_FACE) return false;
		dx = (dir == FACE_LEFT? -1: dir == FACE_RIGHT? 1: 0);
		dy = (dir == FACE_UP? -1: dir == FACE_DOWN? 1: 0);
		return playfield.isPassable(gridX+dx, gridY+dy, i) && ! playfield.isOccupied(gridX+dx, gridY+dy);	
	}

	/**
	 * Expects "col,row,type"; "3,4,2" places a blob at column 3, row 4, facing down and thinking.
	 * A string that fails to parse is reported and leaves t at NONE, so the stored slot stays
	 * free.
	 */
	void decode(String data) {
		int col=0, row=0, i, j; 
		byte t = NONE;
		try {
			i=data.indexOf(',');
			j=data.indexOf(',',i+1);
			col=Integer.parseInt(data.substring(0,i));
			row=Integer.parseInt(data.substring(i+1,j));
			t=(byte)Integer.parseInt(data.substring(j+1));
		} catch (Exception e) { System.err.println("Enemies.decode"); e.printStackTrace(); }
		if (t==PLAYER) {
			player.startX=col*Playfield.TILESIZE;
			player.startY=row*Playfield.TILESIZE;
		} else addEnemy(t, col, row, FACE_DOWN, THINKING, 0);
	}
	private byte previousDirection(byte direction) {
		if (direction == 0) return 3;
		else
			return (byte) (direction - 1);
	}
	
	private byte nextDirection(byte direction) {
		if (direction == 3) return 0;
		else
			return (byte) (direction + 1);
	}
	
	/**
	 * Tries straight ahead, a randomly chosen side, the other side, then reversing, and returns
	 * the first open one or NO_FACE. With rnd set and ahead open, it turns to the first side with
	 * chance 1 in 4, otherwise to the other with chance 1 in 4, so with both sides open it goes
	 * straight 9 times in 16.
	 */
	byte getRandomStrollDirection(int gridX, int gridY, byte face, boolean rnd) {		
		int factor = (Math.abs(random.nextInt()) % 2 == 0 ? 1 : -1);
		boolean[] okDir = new boolean[4];
		okDir[0]=canMove(gridX, gridY, face, -1);
		okDir[1]=canMove(gridX, gridY, turn(face, factor), -1);
		okDir[2]=canMove(gridX, gridY, turn(face, -factor), -1);
		okDir[3]=canMove(gridX, gridY, turn(face, 2), -1);
		if (! okDir[0]) {
			if (! okDir[1]) {
				if (! okDir[2]) {
					if (! okDir[3]) return NO_FACE;
					return turn(face, 2);
				}
				return turn(face, -factor);
			}
			return turn(face, factor);
		}
		if (!rnd) return face;
		if (okDir[1] && (Math.abs(random.nextInt())%4)==0) return turn(face, factor);
		if (okDir[2] && (Math.abs(random.nextInt())%4)==0) return turn(face, -factor);	
		return face;
	}
	
	static Image[] ghostIm, blobIm, bugIm, bugbIm, trollIm, mageIm, yetiIm;
	
	/**
	 * Loads two frames per image array only while that array is null, so repeated calls reuse
	 * them; updateGraphics needs this to have run.
	 */
	static void loadImages() {
		if (Enemies.ghostIm==null) {
			Enemies.ghostIm=new Image[2];
			Enemies.ghostIm[0]=ReadPackage.getImage("enemy40");
			Enemies.ghostIm[1]=ReadPackage.getImage("enemy41");
		}
		if (Enemies.blobIm==null) {
			Enemies.blobIm=new Image[2];
			Enemies.blobIm[0]=ReadPackage.getImage("enemy60");
			Enemies.blobIm[1]=ReadPackage.getImage("enemy61");
		}
		if (Enemies.bugIm==null) {
			Enemies.bugIm=new Image[2];
			Enemies.bugIm[0]=ReadPackage.getImage("enemy30");
			Enemies.bugIm[1]=ReadPackage.getImage("enemy31");
		}
		if (Enemies.bugbIm==null) {
			Enemies.bugbIm=new Image[2];
			Enemies.bugbIm[0]=ReadPackage.getImage("enemy20");
			Enemies.bugbIm[1]=ReadPackage.getImage("enemy21");
		}
		if (Enemies.trollIm==null) {
			Enemies.trollIm=new Image[2];
			Enemies.trollIm[0]=ReadPackage.getImage("enemy70");
			Enemies.trollIm[1]=ReadPackage.getImage("enemy71");
		}
		if (Enemies.mageIm==null) {
			Enemies.mageIm=new Image[2];
			Enemies.mageIm[0]=ReadPackage.getImage("enemy10");
			Enemies.mageIm[1]=ReadPackage.getImage("enemy11");
		}
		if (Enemies.yetiIm==null) {
			Enemies.yetiIm=new Image[2];
			Enemies.yetiIm[0]=ReadPackage.getImage("enemy50");
			Enemies.yetiIm[1]=ReadPackage.getImage("enemy51");
		}
	}
	
	/**
	 * Lowering firstEmpty keeps the rule that no free slot lies below it.
	 */
	private void removeEnemy(int i) {
		enemies[i].type=NONE;
		if (firstEmpty>i) firstEmpty=i;
	}

	void reset() {
		for(int i=0; i<numEnemies; i++) enemies[i].type=NONE;
		activeEnemies=0;
		firstEmpty=0;
	}
	
	/**
	 * Adds factor and wraps once into 0..3, enough for a face in 0..3 and factor in -3..3;
	 * turn(FACE_RIGHT, 1) gives 4, wrapped to 0, FACE_DOWN.
	 */
	byte turn(byte direction, int factor) {
		byte x;
		x = (byte) (direction + factor);
		if (x > 3) x -= 4;
		if (x < 0) x += 4;
		return x;
	}
	
	static int activeEnemies;
	static int numEnemies;
	static Player player;
	
	/**
	 * Returns how many slots were occupied at the start of the frame, dying ones included, even if
	 * freed during it.
	 */
	int update() {
		int numberOfAliveEnemies=0;
		final int hTS=Playfield.TILESIZE / 2;
		for(int i=0; i<numEnemies; i++) {
			if (enemies[i].type == NONE) continue;
			numberOfAliveEnemies++;
			Enemy enemy=enemies[i];
			// The cell is taken at the sprite's centre, half a tile in from x and y.
			int gridX=playfield.getGridX(enemy.x+hTS), gridY=playfield.getGridY(enemy.y+hTS);
			
			// Offset of the centre within its tile, taken before moving; an enemy aligned on the
			// grid has dx equal to hTS.
			int dy=(enemy.y+hTS)%Playfield.TILESIZE, dx=(enemy.x+hTS)%Playfield.TILESIZE;

			if (enemy.invinc>0) enemy.invinc--;
			
			if (enemy.state != DYING) {
				// Checks Player
				if (gridX==player.fx && gridY==player.fy && player.mode != Player.MODE_DYING && player.mode != Player.MODE_DEAD) {
					if (!MenuScreen.gameScreen.godmode) player.kill(true);
				}
				
				// Checks Fire
				byte tileCode=playfield.passThrough(gridX, gridY, false);
				// EFF_BURN hurts enemies; invinc then gives 15 frames of immunity so one fire
				// tile does not hit every frame. A yeti is first frozen for 70 frames and only
				// dies if hit again while frozen.
				if (tileCode==Playfield.EFF_BURN && enemy.invinc == 0) {
					if(enemy.type==YETI) {
						if (enemy.mode==FROZEN) {
							enemy.state=DYING;
							// The flame goes on the tile of the top-left corner, which can differ
							// from gridX, gridY while the enemy is between tiles.
							playfield.firetype[enemy.y/Playfield.TILESIZE][enemy.x/Playfield.TILESIZE]=Playfield.FLAME2;
							enemy.step=0;
							enemy.mode=NORMAL;
							player.givePoints(enemyPoints[enemy.type]);
							HALEffects.playSound(1);
							// A yeti's hits is not decremented on this path, so its death is
							// handled here rather than by the hits check below.
							enemy.span=1;
						} else {
							enemy.mode=FROZEN;
							enemy.step=70;
						}
					} else enemy.hits--;
					enemy.invinc=15;
					if (enemy.hits == 0) {
						enemy.state=DYING;
						playfield.firetype[enemy.y/Playfield.TILESIZE][enemy.x/Playfield.TILESIZE]=Playfield.FLAME2;
						enemy.step=0;
						player.givePoints(enemyPoints[enemy.type]);
						HALEffects.playSound(1);
						enemy.span=0;
					}
				}
			// An enemy set DYING by fire just above still runs its type logic this frame.
			switch (enemy.type) {
			case Enemies.GHOST :
			    enemy.step++;
			    if (enemy.step == 8) enemy.step=0;
			    if (enemy.state==THINKING) {
			      // Ghosts only try the way they face; when blocked they pick a new face and stay
			      // THINKING until a later frame.
			      if (canMove(gridX, gridY, enemy.face, i)) {
			        enemy.state=MOVING; enemy.span=Playfield.TILESIZE;
			      } else {
					enemy.face=getRandomStrollDirection(gridX, gridY, enemy.face, true);
			      }
			    }
			    break;
			  case TROLL :
			    if (enemy.state==THINKING) {
			      // Speed rises as hits are lost: 3 hits gives 3, 2 gives 4, 1 gives 5.
			      enemy.speed=(byte)(6-enemy.hits);
			      byte d = getRandomStrollDirection(gridX, gridY, enemy.face, true);
			      if (d!=NO_FACE) {
			        enemy.face=d; 
			        enemy.state=MOVING;
			        enemy.span=Playfield.TILESIZE;
			      }
			      // Sight overrides the stroll: the troll faces the player and charges the whole
			      // distance at speed 5, e.g. 3*TILESIZE for a player three tiles away. No state
			      // is set here, so the charge only runs if the stroll already set MOVING.
			      d = canISeeThePlayer(gridX, gridY);
				  if (d!=NO_FACE) {
			        enemy.speed=5; 
			        enemy.face=d;
			        if (d==FACE_DOWN || d==FACE_UP) 
			          enemy.span=Math.abs(player.fy-gridY);
			        else enemy.span=Math.abs(player.fx-gridX);
			        enemy.span*=Playfield.TILESIZE;
			      }
			    }
			    if (enemy.state != MOVING) enemy.step=0;
			    else {
			      enemy.step++;
			      if (enemy.step==8) enemy.step=0;
			    }
			    break;
			  case BUG : case BLUE_BUG  :
			    if (enemy.state==THINKING) {
			      byte d = getRandomStrollDirection(gridX, gridY, enemy.face, true);
			      if (d!=NO_FACE) {
			        enemy.face=d;
			        enemy.state=MOVING; enemy.span=Playfield.TILESIZE;
			      }
			    }
			    break;
			  case YETI :
				  // A frozen yeti counts step down from the 70 set by a burn and becomes NORMAL at
				  // zero; it cannot move meanwhile, since walking requires NORMAL.
				  if (enemy.mode==FROZEN) {
					  enemy.step--;
					  if (enemy.step==0) {
						  enemy.step=0;
						  enemy.mode=NORMAL;
					  }
				  } else {
					  if (enemy.state==THINKING) {
						  byte d;
					    	byte future;
							// With -1 the yeti strolls; otherwise it follows the stored direction
							// only if that tile is open, else it waits THINKING.
							future=playfield.trace[gridY][gridX];
							if (future==-1) d=getRandomStrollDirection(gridX, gridY, enemy.face, true);
							else {
								if (canMove(gridX, gridY, future, i)) d=future;
								else d=NO_FACE;
							}
						  if (d!=NO_FACE) {
						        enemy.face=d; 
						        enemy.state=MOVING;
						        enemy.span=Playfield.TILESIZE;
						    }
					  }
				    if (enemy.state != MOVING) enemy.step=0;
				    else {
				      enemy.step++;
				      if (enemy.step==16) enemy.step=0;
				    }				  
				  }
			    break;
			  case MAGE:
				  if (enemy.power<30) enemy.power++;
				  // Casting starts only when the current face already points at a visible player;
				  // the DYING check matters for a mage burned just above.
				  if (enemy.state!=DYING && enemy.face==canISeeThePlayer(gridX, gridY) && enemy.mode!=CASTING) {
					  enemy.mode=CASTING;
					  enemy.step=15;
				  }
				  // step is the casting timer: set to 15 and decremented at once, it reaches 13 on
				  // the second frame, when fire is launched along the face, and at 0 the mage
				  // returns to NORMAL.
				  if (enemy.mode==CASTING) {
					  enemy.step--;
					  if (enemy.step==13) { // Cast spell!
						  int dx2=(enemy.face==FACE_LEFT?-1: enemy.face==FACE_RIGHT?1:0);
						  int dy2=(enemy.face==FACE_UP?-1:enemy.face==FACE_DOWN? 1:0);
						  playfield.addFire(Playfield.FIRE_STRAIGHT, gridX*Playfield.TILESIZE, gridY*Playfield.TILESIZE, dx2*Playfield.TILESIZE, dy2*Playfield.TILESIZE, (byte) 4);
						  enemy.power=0;
					  } else if (enemy.step == 0) {
						  enemy.mode=NORMAL;
					  } 
				  } else {
					  if (enemy.state==THINKING) {
				    	byte d = getRandomStrollDirection(gridX, gridY, enemy.face, true);
						  if (d!=NO_FACE) {
						        enemy.face=d; 
						        enemy.state=MOVING;
						        enemy.span=Playfield.TILESIZE;
						    }
					  }
					  if (enemy.state != MOVING) enemy.step=0;
					  else {
						  enemy.step++;
						  if (enemy.step==8) enemy.step=0;
					  }
				  }
				  break;
			  case BLOB :
				  enemy.step++;
				  if (enemy.step==8) enemy.step=0;
				  // Blob speed is redrawn each frame in 1..3.
				  enemy.speed=(byte)(1+Math.abs(random.nextInt())%3);
				  if (enemy.state==THINKING) {
					  int distX = player.fx - gridX;
					  int distY = player.fy - gridY;
					  int f1 = (distX == 0? NO_FACE : distX > 0? FACE_RIGHT : FACE_LEFT);
					  int f2 = (distY == 0? NO_FACE : distY > 0? FACE_DOWN : FACE_UP);

					  // The blob tries the axis with the larger distance to the player first, then
					  // the other; a zero distance gives NO_FACE, which canMove refuses.
					  if (Math.abs(distX) < Math.abs(distY)) {
					  	// Player 1 right and 3 up: f1=FACE_RIGHT and f2=FACE_UP swap because 1<3,
					  	// so UP is tried first; equal distances keep horizontal first.
					  	int tmp = f1;
					  	f1 = f2;
					  	f2 = tmp;
					  }
					  if (canMove(gridX, gridY, f1, i)) {
					  	enemy.state=MOVING;
					  	enemy.face=(byte)f1;
					  	enemy.span=Playfield.TILESIZE;
					  } else if (canMove(gridX, gridY, f2, i)) {
					  	enemy.state=MOVING;
					  	enemy.face=(byte)f2;
					  	enemy.span=Playfield.TILESIZE;
					  }
				  }
			  }
			  // Move
			  enemy.hasMoved=false;
			  // Frozen yetis and casting mages stay put even between tiles, because only NORMAL
			  // mode walks.
			  if (enemy.state == MOVING && enemy.mode == NORMAL) { 
				  // Clamping to span keeps the last step from passing the tile line.
				  int mov=Math.min(enemy.speed, enemy.span);
				  if (mov != 0) enemy.hasMoved=true;
				  
				  switch(enemy.face) {
				    case FACE_DOWN : 
				      if (!playfield.isPassable(playfield.getGridX(enemy.x+hTS), playfield.getGridY(enemy.y+Playfield.TILESIZE), i)) { 
				        // The tile just past the leading edge is checked. When it is blocked, the
				        // enemy reverses with span equal to its offset r past the last tile line,
				        // or a full tile when r is 0; r=3 gives span 3, which realigns it.
				        enemy.face=FACE_UP; enemy.span=(dy>hTS?dy-hTS:dy+hTS);
				      }
				      else {
				        enemy.y+=mov; enemy.span-=mov; 
				        if (enemy.span <= 0) enemy.state=THINKING; 
				      }
				      break; 
				    case FACE_LEFT : 
				      if (!playfield.isPassable(playfield.getGridX(enemy.x-1), playfield.getGridY(enemy.y+hTS), i)) { 
				        // Reversing right uses TILESIZE-r, the distance to the next tile line, a
				        // full tile when aligned.
				        enemy.face=FACE_RIGHT; enemy.span=(dx<hTS?hTS-dx:hTS*3-dx);
				      }
				      else {
				        enemy.x-=mov; enemy.span-=mov; 
				        if (enemy.span <= 0) enemy.state=THINKING;
				      }
				      break;
				    case FACE_UP : 
				      if (!playfield.isPassable(playfield.getGridX(enemy.x+hTS), playfield.getGridY(enemy.y-1), i)) { 
				        // Reversing down likewise uses TILESIZE-r.
				        enemy.face=FACE_DOWN; enemy.span=(dy<hTS?hTS-dy:hTS*3-dy);
				      }
				      else {
				        enemy.y-=mov; enemy.span-=mov;
				        if (enemy.span <= 0) enemy.state=THINKING; 
				      }
				      break;
				    case FACE_RIGHT : 
				      if (!playfield.isPassable(playfield.getGridX(enemy.x+Playfield.TILESIZE), playfield.getGridY(enemy.y+hTS), i)) { 
				        // Reversing left uses r, as in the FACE_DOWN case.
				        enemy.face=FACE_LEFT; enemy.span=(dx>hTS?dx-hTS:dx+hTS);
				      }
				      else {
				        enemy.x+=mov; enemy.span-=mov; 
				        if (enemy.span <= 0) enemy.state=THINKING;
				      }
				      break;
				  }
			  } 
			  if (enemy.type == BLOB) {
				// Marks the tile held at frame start as occupied, which canMove checks before any
				// enemy steps there.
				playfield.occupy(gridX, gridY);
			  }
			} else {
			  // Dying lasts 21 frames: step counts 0 to 20, then the next frame frees the slot.
			  if (enemy.step < 20)
			    enemy.step++;
			  else {
			    removeEnemy(i);
			  }
			}
	    }
		return numberOfAliveEnemies;
	}
	
	/**
	 * Draws each occupied slot shifted by xSh, ySh, skipping sprites more than 8 pixels outside
	 * the maxX by maxY area.
	 */
	void updateGraphics(int xSh, int ySh, int maxX, int maxY, Graphics g) {
		Image[] im=Enemies.ghostIm;
		for(int i=0; i<numEnemies; i++) {
			if (enemies[i].type == NONE) continue;
			Enemy enemy=enemies[i];
			// im[animID>>1] shows frame 0 for animID 0 and 1 and frame 1 for 2 and 3, so the image
			// changes every two moving frames.
			if (enemy.hasMoved) enemy.animID=(enemy.animID+1)%4;
			if (enemy.type == GHOST) im=Enemies.ghostIm;
			else if (enemy.type==TROLL) im=Enemies.trollIm;
			else if (enemy.type == BUG || enemy.type == BLUE_BUG) im=(enemy.type==BUG?Enemies.bugIm : Enemies.bugbIm);
			else if (enemy.type==YETI) {
				if (enemy.mode==FROZEN) {
					im=Enemies.yetiIm;
				} else {
					if (enemy.state==THINKING) {
						im=Enemies.yetiIm;
					} else {
						im=Enemies.yetiIm;
					}
				}
			} else if (enemy.type==MAGE) {
				im=Enemies.mageIm;
			} else if (enemy.type==BLOB) {
				im=Enemies.blobIm;
			}
			int x=enemy.x+xSh;
			int y=enemy.y+ySh;
			if (x>-8 && x<maxX+8 && y>-8 && y<maxY+8) {
				// Skipping odd invinc values makes a hit enemy blink; a dying enemy is drawn on
				// every frame.
				if (enemy.invinc%2==0 || enemy.state==DYING)
					if (enemy.state==DYING) {
						// Clips to one tile around the draw point and slides the image down by
						// TILESIZE*step/20, half a tile at step 10 and a full tile at 20, then
						// restores the full play-area clip.
						g.setClip(x-Playfield.TILESIZE/2, y-Playfield.TILESIZE/2, Playfield.TILESIZE, Playfield.TILESIZE);
						g.drawImage(im[enemy.animID>>1], x, y + Playfield.TILESIZE*enemy.step/20,Graphics.HCENTER|Graphics.VCENTER);
						g.setClip(0, 0, Playfield.drawWidth, Playfield.drawHeight);
					}
					else {
						g.drawImage(im[enemy.animID>>1], x, y,Graphics.HCENTER|Graphics.VCENTER);
					} 
			}
		}
	}
}
