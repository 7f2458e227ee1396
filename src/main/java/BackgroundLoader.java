import javax.microedition.lcdui.Alert;

/**
 * Starts its own thread on construction, so creating an instance is enough to run the whole
 * loading sequence off the caller's thread.
 */
final class BackgroundLoader 
implements Runnable{

	//Constructor call
	BackgroundLoader(){
		try {
			(new Thread (this)).start();
		} catch (Exception e) {
			// Only a failure to start the thread lands here; it is shown as an alert and also
			// appended to the debug log.
			GameMidlet.setDisplayable(new Alert("","Exception in backgroundloader: " 
					+ e.toString(),null,null));
			MenuScreen.debug += "Exception in backgroundloader: " 
				+ e.toString() + "\n";
		} 
	}	

	//Code to run in thread.
	public synchronized void run(){
		try{
			//Initialize various classes
			GameMidlet.splashScreen.progress();
			HALEffects.init();
			GameMidlet.splashScreen.progress();
			Keyboard.init();
			GameMidlet.splashScreen.progress();
			GameMidlet.loadSettings();
			GameMidlet.splashScreen.progress();
			//Load language texts
			Texts.setLanguage(GameMidlet.selectedLang);
			// Must run before the key setup below, which reads Texts.str entries 44 to 55.
			Texts.readLangFile();
			//Set actions and default keys
			KeySetup.setActionsAndKeys(
					new String[]{Texts.str[44], Texts.str[45], Texts.str[46], 
							Texts.str[47], Texts.str[48], Texts.str[49], Texts.str[50]},
					new String[]{Texts.str[51], Texts.str[52], Texts.str[53], 
							Texts.str[54], Texts.str[55], "7", "0"},
					new int[]{0,0,0,0,0,55,48},
					new int[]{1,6,
							2,5,
							8,0,0});
			//Load Highscores
			GameMidlet.splashScreen.progress();
			HighScores.loadHighScores();
			//Create menu screen
			GameMidlet.menuScreen = new MenuScreen();			
			//Tell the splashscreen painter-method that we are ready to proceed.
			GameMidlet.splashScreen.LoadingReady = true;
			//Play menu music
			HALEffects.playTitleMusic(0);
		}catch(Exception e){
			// Any failure stops loading, so LoadingReady stays false and the splash screen never
			// proceeds; an alert shows why.
			GameMidlet.setDisplayable(new Alert("","Exception in backgroundloader.run: "
					+ e.toString(),null,null));
			MenuScreen.debug += "Exception in backgroundloader.run: " + e.toString()+ "\n";
		}
	}
	
}
