import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;

/* Game Effects Manager. 
 * Class that can play sounds, turn on backlights, play music and other game sound effects.
 */
 
final class HALEffects {

	// Player settings:
	static boolean sound=true;
	static boolean light=true;
	static boolean vibra=true;
	static boolean bgmusic=true;
	static boolean backlight=true;
	
	// Sound effects:
	private static javax.microedition.media.Player[] effectPlayers = new javax.microedition.media.Player[3];
	private static javax.microedition.media.Player titleMusicPlayer;
	
	// Get info about hardware features:
	static boolean hasSound=true;
	static boolean hasLighteffects=false;
	static boolean hasBacklight=false;
	static boolean hasVibra = true;
	static boolean hasBGMusic=false;
	
	// Initialize all sound effects and music
	static void init() {
		// effect 1: load sound from .amr
		try {
			// Each effect first tries the AMR resource and falls back to the MIDI one. A slot
			// stays null if both fail; playSound skips it when releasing and only logs the
			// exception when that effect itself is played.
			InputStream inp = GameMidlet.instance.getClass().getResourceAsStream("/sound1.amr");
	        effectPlayers[0]= Manager.createPlayer(inp,null);
		    effectPlayers[0].realize();
		} catch(Exception ex) {
			// .amr failed:
			try {
				InputStream inp = GameMidlet.instance.getClass().getResourceAsStream("/sound1.mid");
		        effectPlayers[0] = Manager.createPlayer(inp,null);
			    effectPlayers[0].realize();
			} catch (Exception ex2) {
				// .mid failed:
				MenuScreen.debug+="Effects.init: "+ex2;
	        }
		}

		// effect 2: load sound from .amr
		try {
			InputStream inp = GameMidlet.instance.getClass().getResourceAsStream("/sound2.amr");
	        effectPlayers[1]= Manager.createPlayer(inp,null);
		    effectPlayers[1].realize();
		} catch(Exception ex) {
			// .amr failed:
			try {
				InputStream inp = GameMidlet.instance.getClass().getResourceAsStream("/sound2.mid");
	            effectPlayers[1] = Manager.createPlayer(inp,null);
			    effectPlayers[1].realize();
			} catch (Exception ex2) {
				// .mid failed:
				MenuScreen.debug+="Effects.init: "+ex2;
	        }
		}

		// effect 3: load sound from .amr
		try {
			InputStream inp = GameMidlet.instance.getClass().getResourceAsStream("/sound3.amr");
	        effectPlayers[2]= Manager.createPlayer(inp,null);
		    effectPlayers[2].realize();
		} catch(Exception ex) {
			// .amr failed:
			try {
				InputStream inp = GameMidlet.instance.getClass().getResourceAsStream("/sound3.mid");
	            effectPlayers[2] = Manager.createPlayer(inp,null);
			    effectPlayers[2].realize();
			} catch (Exception ex2) {
				// .mid failed:
				MenuScreen.debug+="Effects.init: "+ex2;
	        }
		}
		
		// Music title
		try {
			InputStream inp = GameMidlet.instance.getClass().getResourceAsStream("/title.mid");
	        titleMusicPlayer = Manager.createPlayer(inp,null);
	        titleMusicPlayer.realize();
		} catch(Exception ex) {
			MenuScreen.debug+="Effects.init: "+ex;
		}
	}

	// light effect (no implementation)
	static void lightEffect(int effect) {
		// This has no effect beyond the flag checks. hasLighteffects is false, so it returns at
		// once.
		if (hasLighteffects==false) return;
		if (light==false) return;
	}

	// background music (no implementation)
	static void playBGMusic(int music) {
		if (hasBGMusic==false) return;
		if (bgmusic==false) return;
	}

	// effect: 0..2
	static void playSound(int effect) {
		if (hasSound==false) return;
		if (sound==false) return;
		try {
			// release the other effect players:
			if (effect!=0 && effectPlayers[0]!=null) effectPlayers[0].deallocate();
			if (effect!=1 && effectPlayers[1]!=null) effectPlayers[1].deallocate();
			if (effect!=2 && effectPlayers[2]!=null) effectPlayers[2].deallocate();
			effectPlayers[effect].start();
		} catch(Exception ex) {
			MenuScreen.debug+="Effects.play: "+ex;
		}
	}

	static void playTitleMusic(int music) {
		if (hasSound==false) return;
		if (sound==false) return;
		try {
			titleMusicPlayer.start();
		} catch(Exception ex) {
			MenuScreen.debug+="Effects.playtitle: "+ex;
		}
	}

	static void setBackLight(boolean on) {
		if (hasBacklight==false) return;
		if (backlight==false) return;
	}

	static void stopBGMusic(int music) {
		if (hasBGMusic==false) return;
		if (bgmusic==false) return;
	}

	static void stopSound(int effect) {
		if (hasSound==false) return;
		if (sound==false) return;
		try {
			effectPlayers[effect].stop();
		} catch(Exception ex) {
		}
	}

	/**
	 * The player is deallocated after stopping to free audio resources. The next start has to
	 * reacquire them.
	 */
	static void stopTitleMusic(int music) {
		if (hasSound==false) return;
		if (sound==false) return;
		try {
			titleMusicPlayer.stop();
			titleMusicPlayer.deallocate();
		} catch(Exception ex) {
		}
	}
	
	
	// Vibra
	// Vibrate for 200 ms:
	static void vibrate(int effect) {
		if (hasVibra==false) return;
		if (vibra==false) return;
		Display.getDisplay(GameMidlet.instance).vibrate(200);
	}
}
