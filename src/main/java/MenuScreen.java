/*
 * Runs the game's menus as one canvas that hosts a single ScrollableScreen at a time, kept in a
 * static array indexed by screen id, with currentScreenId marking the active one. Each show method
 * builds a fresh screen for its id, fills it with localized text or menu items whose ids it
 * chooses, and calls showScreen to put this canvas on the display and repaint. Paint and key
 * events are forwarded to the active screen. callBack receives a screen id and an item id, clears
 * the finished screen and picks the next one. Diagnostic notes collect in a static string that a
 * hidden menu entry can display.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuScreen extends HALCanvas {


  
	/**
	 * When true, showMenu adds the "Debug info" entry with id 8; keyPressed flips it once the
	 * whole cheatCode sequence has been typed.
	 */
	private static boolean debugMode = false;
  // Key sequence that toggles the debug menu entry
  private static final int[] cheatCode = {'1', '9', '3', '7', '1', '9'};
  /**
   * Position of the next expected key in cheatCode; it returns to 0 after a complete match or a
   * wrong key.
   */
  private static int cheatIndex;
	/**
	 * Errors and events that arrive while no screen is set are appended here, each ending in a
	 * newline, and showDebug displays the result.
	 */
	static String debug = ""; // used for debugging



	/**
	 * Screen ids double as indexes into screens, so every id must stay below that array's length
	 * of 11.
	 */
	private static final int SCREEN_ABOUT              = 1;
	private static final int SCREEN_DEBUG              = 10;


	
	private static final int SCREEN_HELP               = 2;
	private static final int SCREEN_MESSAGE_ERROR      = 4;
	private static final int SCREEN_HIGHSCORE_MENU     = 3; 
	private static final int SCREEN_HIGHSCORES         = 5;
	private static final int SCREEN_MESSAGE_TEXT      = 7;
	private static final int SCREEN_LANGUAGE           = 8;
	private static final int SCREEN_KEYS               = 9;
	
 
	private static final int SCREEN_MAIN               = 0;
	private static final int SCREEN_OPTIONS            = 6;
    
  /**
   * The paint and key handlers forward to this screen; each show method sets it before storing its
   * new screen under it.
   */
  private static int currentScreenId;
	/**
	 * callBack nulls the slot of the screen being left, so paint or key events that arrive before
	 * the next show method only add a note to debug.
	 */
	private static ScrollableScreen[] screens = new ScrollableScreen[11];

  private static Image menuBackground;
  private static Image menuLogo;
  
	/**
	 * Created once in the constructor; showMenu reads its gamerunning flag to decide whether to
	 * offer Resume.
	 */
	static GameScreen gameScreen;



	// --- Public functions ----

  MenuScreen() {
    // Publishes this canvas through the static instance field before anything else in the
    // constructor runs.
    instance = this;
    // Any non-empty value of this application property turns off the exit dialog; a missing or
    // empty value keeps it.
    String noExitConfirmation = GameMidlet.instance.getAppProperty("x-no-exit-confirmation");
    if (noExitConfirmation != null && !noExitConfirmation.equals(""))
      confirmExit = false;
    HighScores.init();



    // A failed background load is ignored and leaves bg_image unchanged, while a failed logo load
    // is added to debug.
    try{
      ScrollableScreen.bg_image = Image.createImage("/bg_image.png");
    }catch(IOException e){}

    try {
      ScrollableScreen.logo = Image.createImage("/uptitle.png");
    }
    catch(IOException e) {
      debug += "uptitle: "+e;
    }
	

		// Splash progress advances once before and once after GameScreen is built.
		GameMidlet.splashScreen.progress();
		gameScreen = new GameScreen(this);
		GameMidlet.splashScreen.progress();
  }
    
  /**
   * Dispatches first on the screen that made the choice, then on the item id that screen gave the
   * entry. Most branches null the current slot before showing the next screen, but the sound,
   * vibra and key-setup items leave the options screen in its slot.
   */
  void callBack(int screenID, int menuItem) {
    
    switch(screenID) {
      
    case SCREEN_MAIN:
      // The main menu slot is cleared for every item, including exit and debug.
      screens[ currentScreenId ] = null;
      switch(menuItem) {
      case 1:
        // Starting or resuming a game drops the shared ScrollableScreen images before GameScreen
        // takes over.
        ScrollableScreen.bg_image = null;
        ScrollableScreen.logo = null;
        newGame();
        break;
      case 2:
        ScrollableScreen.bg_image = null;
        ScrollableScreen.logo = null;
        resumeGame();
        break;
      case 3:
        // When uploads are disabled, the high-score submenu is skipped and the local table is
        // shown directly.
        if (HighScores.uploadsDisabled) {
          showHighScores();
        } else {
          showHighScoreMenu();
        }
        break;
      case 4: 
        showHelp();
        break;
      case 5:
        showOptions();
        break;
      case 6:
        showAbout();
        break;
      case 7:
        // Title music stops before either the form or the quit. With confirmExit set, a Form
        // replaces the canvas, and an extra warning is appended while a game is running.
        HALEffects.stopTitleMusic(0);
        if (confirmExit) {
          Form fm = new Form(Texts.str[6]+"?");
          fm.append(Texts.str[57]);
          if (gameScreen.gamerunning) {
            fm.append(" "+Texts.str[63]);
          }
	
          fm.setCommandListener(new ExitListener());
          fm.addCommand(new Command(Texts.str[58],Command.OK,1));
          fm.addCommand(new Command(Texts.str[59],Command.CANCEL,2));
          GameMidlet.setDisplayable(fm);
        }
        else
          GameMidlet.quitApp();
        break;	
      case 8:
        showDebug();
        break;
		
      }
      break;
    case SCREEN_OPTIONS:
      switch(menuItem) {
      case 1:
        // Toggling rewrites the item's label in place with the on or off word (str[17] or str[18])
        // and repaints, so the options screen stays current. Turning sound off also stops the
        // title music.
        HALEffects.sound = !HALEffects.sound;
        if (HALEffects.sound)
          screens[currentScreenId].changeMenuItem(Texts.str[14] + " " + Texts.str[17], 1);
        else {
          screens[currentScreenId].changeMenuItem(Texts.str[14] + " " + Texts.str[18], 1);
          HALEffects.stopTitleMusic(0);
        }
        repaint();
        break;
      case 2:
        HALEffects.vibra = !HALEffects.vibra;
        if (HALEffects.vibra)
          screens[currentScreenId].changeMenuItem(Texts.str[15] + " " + Texts.str[17], 2);
        else
          screens[currentScreenId].changeMenuItem(Texts.str[15] + " " + Texts.str[18], 2);
        repaint();
        break;
      case 4:
        screens[currentScreenId] = null;
        showLanguages();
        break;
      // The options slot is left set here; it is rebuilt anyway when key setup returns through
      // showOptions.
      case 9:
        showKeySetup();
        break;
      // Any other item, including Back (id 3), returns to the main menu.
      default:
        screens[ currentScreenId ] = null;
        showMenu();
        break;
      }
      break;
    case SCREEN_HIGHSCORE_MENU:
      screens[currentScreenId] = null;
      switch(menuItem) {
      case 1:
        showHighScores();
        break;
      case 2:
        // Item 2 shows the uploading message before starting the fetch. Item 4 does the same for
        // an upload, unless uploaded[0] is set, in which case only the uploaded notice appears.
        showUploading();
        HighScores.fetchGlobalHiscores();
        break;
      case 3:
        showMenu();
        break;
      case 4:
        if (HighScores.uploaded[0])
          showUploaded();
        else { 
          showUploading();
          HighScores.uploadHighScore();
        }
        break;
      }
      break;
    case SCREEN_ABOUT:
    case SCREEN_HELP:
		case SCREEN_DEBUG:
      screens[currentScreenId] = null;
      showMenu();
      break;
    // Error, global-score and global-position views all use SCREEN_MESSAGE_ERROR, so closing any
    // of them returns the same way as the local table.
    case SCREEN_MESSAGE_ERROR:
    case SCREEN_HIGHSCORES:
      screens[currentScreenId] = null;
      if (HighScores.uploadsDisabled)
        showMenu();
      else
        showHighScoreMenu();
      break;
    // Closing the uploading or uploaded message calls cancelUpload before returning to the
    // submenu.
    case SCREEN_MESSAGE_TEXT:
      screens[currentScreenId] = null;
      HighScores.cancelUpload();
      showHighScoreMenu();
      break;
    // menuItem indexes langCodes directly, which matches the ids 0 to LANG_COUNT-1 given by
    // showLanguages; picking the third entry passes 2 and selects langCodes[2].
    case SCREEN_LANGUAGE:
      screens[currentScreenId] = null;
      // If language not changed, take no action
      if(Texts.currentLang != Texts.langCodes[menuItem]) {
        Texts.setLanguage(Texts.langCodes[menuItem]);
        Texts.readLangFile();
	GameMidlet.selectedLang = Texts.langCodes[menuItem];
      }
      showOptions();
      break;
    case SCREEN_KEYS:
      screens[currentScreenId] = null;
      showOptions();
      break;
    default:
      // Unknown screen ids are only logged, and no screen change happens.
      debug += "callBack: invalid screenid="+screenID+". menuid="+menuItem+"\n";
    }
  }
  
  /**
   * Saves settings first, then high scores; being static, it needs no menu instance.
   */
  static void cleanUp() {
    GameMidlet.saveSettings();
    HighScores.saveHighScores();
  }

  public void hideNotify() {
  }
  
  public void keyPressed(int keyCode) {
    // Each key either advances the match, restarts it at 1 when it equals the first code, or
    // resets it to 0. For example, keys 1, 9, 1 leave cheatIndex at 1. Completing all six toggles
    // debugMode and rebuilds the main menu from any screen, and the final key is then forwarded to
    // that new menu like every other key.
    if( keyCode == cheatCode[cheatIndex] ) {
      cheatIndex++;
      if (cheatIndex == cheatCode.length) {
	cheatIndex = 0;
	debugMode = !debugMode;
	showMenu();
      }
    }
    else if (keyCode == cheatCode[0])
      cheatIndex = 1;
    else
      cheatIndex = 0;
    
    if (screens[currentScreenId] != null) {
      screens[currentScreenId].keyPressed(keyCode);
    } else {
      debug += "keyPressed: Currentscreen is null\n";
    }
  }

  public void keyRepeated(int keyCode) {
    if (screens[currentScreenId] != null) {
      screens[currentScreenId].keyRepeated(keyCode);
    }
    else {
      debug += "keyRepeated: Currentscreen is null\n";
    }
  }

  /**
   * Marks the player paused and removes the QuickSave record before GameScreen starts a new game.
   */
  void newGame() {
    HALEffects.stopTitleMusic(0);
    gameScreen.playerpaused = true;
    SingleItemDB.delete("QuickSave");
    gameScreen.newGame();
  }

  public void paint(Graphics g) {
    if (screens[currentScreenId] != null) {
      screens[currentScreenId].paint(g);
    }
    else {
      debug += "paint: Currentscreen is null\n";
    }
  }

  void resumeGame() {
    HALEffects.stopTitleMusic(0);
    gameScreen.resumeGame();
  }

	// --- Private Functions ----

  private void showAbout() {
    currentScreenId = SCREEN_ABOUT;
    screens[currentScreenId] = new ScrollableScreen(
      currentScreenId, 
      Texts.str[5], 
      menuLogo, 
      menuBackground, 
      ScrollableScreen.SCREEN_TEXT
    );
    // Lines are joined with newlines. A missing MIDlet-Version property is null in MIDP and would
    // print as "null" through string concatenation.
    screens[currentScreenId].setText(
      Texts.str[28] + '\n' +
      Texts.str[29] + ' ' + GameMidlet.instance.getAppProperty("MIDlet-Version") + '\n'+
      Texts.str[30] + '\n' +
      Texts.str[31] + '\n' +
      Texts.str[32]
    ); 
    showScreen(screens[currentScreenId]);
  }


  /**
   * Starts true; the constructor clears it when the no-exit-confirmation property is set.
   */
  private static boolean confirmExit = true;
  
  /**
   * An OK-type command quits. Any other command rebuilds the main menu, and showScreen then puts
   * this canvas back in place of the form.
   */
  class ExitListener implements CommandListener {
    public void commandAction(Command c, Displayable s) {
      if (c.getCommandType() == Command.OK) {
	GameMidlet.quitApp();
      }
      else {
	showMenu();
      }
    }

  }

  private void showDebug() {
    // callBack treats SCREEN_DEBUG like About and Help, so closing the debug view goes back to the
    // main menu.
    currentScreenId = SCREEN_DEBUG;
    screens[currentScreenId] = new ScrollableScreen(
      currentScreenId, 
      "Debug", 
      menuLogo, 
      menuBackground, 
      ScrollableScreen.SCREEN_TEXT
    );
    // The screen receives the debug string as it is now; later notes appear only after the screen
    // is reopened.
    screens[currentScreenId].setText(debug);
    showScreen(screens[currentScreenId]);
  }

  /**
   * Shows str[24] followed by HighScores.err under the error id, so closing it follows the error
   * path in callBack.
   */
  void showErr() {
    currentScreenId = SCREEN_MESSAGE_ERROR;
    screens[currentScreenId] = new ScrollableScreen(
      currentScreenId, 
      "", 
      menuLogo, 
      menuBackground, 
      ScrollableScreen.SCREEN_TEXT
    );

    screens[currentScreenId].setText(Texts.str[24]+ " "+ HighScores.err);
    showScreen(screens[currentScreenId]);
  }
  
  /**
   * Uses the error id with the SCREEN_HS layout, so closing the global list returns like the local
   * table does.
   */
  void showGlobalHS() {
    currentScreenId = SCREEN_MESSAGE_ERROR;
    screens[currentScreenId] = new ScrollableScreen(
      currentScreenId, 
      Texts.str[20],
      menuLogo, 
      menuBackground, 
      ScrollableScreen.SCREEN_HS
    );
    screens[currentScreenId].setText(HighScores.getGlobalScores());
    showScreen(screens[currentScreenId]);
  }

  void showGlobalPos() {
    currentScreenId = SCREEN_MESSAGE_ERROR;
    screens[currentScreenId] = new ScrollableScreen(
      currentScreenId, 
      Texts.str[2],
      menuLogo, 
      menuBackground, 
      ScrollableScreen.SCREEN_TEXT
    );
    screens[currentScreenId].setText(Texts.str[25]+ " "+ HighScores.globalPos);
    showScreen(screens[currentScreenId]);
  }
  /**
   * Item ids don't follow display order: the upload entry has id 4 but sits before Back (id 3),
   * since callBack switches on the id, not the position.
   */
  private void showHighScoreMenu() {
    currentScreenId = SCREEN_HIGHSCORE_MENU;
    screens[currentScreenId] = new ScrollableScreen(
      currentScreenId, 
      Texts.str[2], 
      menuLogo, 
      menuBackground,
      ScrollableScreen.SCREEN_MENU
    );
    screens[currentScreenId].addMenuItem(Texts.str[19], 1);
    screens[currentScreenId].addMenuItem(Texts.str[20], 2);

    screens[currentScreenId].addMenuItem(Texts.str[21], 4);    

    screens[currentScreenId].addMenuItem(Texts.str[7], 3);
    showScreen(screens[currentScreenId]);
  }
  
  private void showHelp() {
    currentScreenId = SCREEN_HELP;
    screens[currentScreenId] = new ScrollableScreen(
      currentScreenId, 
      Texts.str[3], 
      menuLogo, 
      menuBackground, 
      ScrollableScreen.SCREEN_TEXT
    );
    screens[currentScreenId].setText(
      Texts.str[33]+" "+
      Texts.str[34]+" "+
	  Texts.str[35]+" "+
      Texts.str[36]
    );
    showScreen(screens[currentScreenId]);
  }
  
  /**
   * Builds ten name and score pairs, each value on its own line ("name\nscore\n"), for ranks 0 to
   * 9.
   */
  void showHighScores() {
    currentScreenId = SCREEN_HIGHSCORES;
    screens[currentScreenId] = new ScrollableScreen(
      currentScreenId, 
      Texts.str[19], 
      menuLogo, 
      menuBackground, 
      ScrollableScreen.SCREEN_HS
    );
    String txt = "";
    for (int i = 0; i < 10; i++) {      
      txt = txt + HighScores.getName(i) +
	"\n" + HighScores.getScore(i) +"\n";
    }
    screens[currentScreenId].setText(txt);
    showScreen(screens[currentScreenId]);
  }

  /**
   * Uses KeySetup in place of a plain ScrollableScreen, with one added item whose id is 3.
   */
  void showKeySetup() {
    currentScreenId = SCREEN_KEYS;
    screens[currentScreenId] = new KeySetup(
      currentScreenId, 
      Texts.str[26], 
      menuLogo, 
      menuBackground, 
      ScrollableScreen.SCREEN_MENU
    );
    screens[currentScreenId].addMenuItem(Texts.str[13], 3);
    showScreen(screens[currentScreenId]);
  }

  
  private void showLanguages() {
    currentScreenId = SCREEN_LANGUAGE;
    screens[currentScreenId] = new ScrollableScreen(
      currentScreenId, 
      Texts.str[12], 
      menuLogo, 
      menuBackground, 
      ScrollableScreen.SCREEN_MENU
    );
    // Item ids equal array positions, which callBack relies on for indexing langCodes.
    for (int i = 0; i < Texts.LANG_COUNT; i++)
      screens[currentScreenId].addMenuItem(Texts.availableLangs[i], i);
    showScreen(screens[currentScreenId]);
  }

  /**
   * Resume (id 2) heads the list only while a game is running; the debug entry (id 8) comes last,
   * only in debugMode.
   */
  void showMenu() {
    currentScreenId = SCREEN_MAIN;
    screens[currentScreenId] = new ScrollableScreen(
      currentScreenId, 
      Texts.str[7], 
      menuLogo, 
      menuBackground, 
      ScrollableScreen.SCREEN_MENU
    );
    if (gameScreen.gamerunning)
      screens[currentScreenId].addMenuItem(Texts.str[1], 2);
    screens[currentScreenId].addMenuItem(Texts.str[0], 1);
    screens[currentScreenId].addMenuItem(Texts.str[2], 3);
    screens[currentScreenId].addMenuItem(Texts.str[3], 4);
    screens[currentScreenId].addMenuItem(Texts.str[4], 5);
    screens[currentScreenId].addMenuItem(Texts.str[5], 6);
    screens[currentScreenId].addMenuItem(Texts.str[6], 7);
    if (debugMode)
      screens[currentScreenId].addMenuItem("Debug info", 8);
    showScreen(screens[currentScreenId]);
  }
  
  public void showNotify() {
  }

  /**
   * The parameter is not used: the screen painted is whatever screens[currentScreenId] holds, so
   * callers must set both before calling. serviceRepaints makes the paint finish before this
   * returns.
   */
  void showScreen(ScrollableScreen s) {

    GameMidlet.setDisplayable (this);
    repaint();
    serviceRepaints();
  }
  
  /**
   * Sound and vibra entries appear only when hasSound and hasVibra are set. Language (4), keys (9)
   * and Back (3) always appear.
   */
  private void showOptions() {
    currentScreenId = SCREEN_OPTIONS;
    screens[currentScreenId] = new ScrollableScreen(
      currentScreenId, 
      Texts.str[4], 
      menuLogo, 
      menuBackground, 
      ScrollableScreen.SCREEN_MENU
    );
    String txt;
    //snd on/off
    if (HALEffects.hasSound) {
      if(HALEffects.sound)
	txt=(Texts.str[14]+" "+ Texts.str[17]);
      else
	txt=(Texts.str[14]+" "+ Texts.str[18]);
      screens[currentScreenId].addMenuItem(txt, 1);
    }
    if (HALEffects.hasVibra) {
      //vib on/off
      if(HALEffects.vibra)
	txt=(Texts.str[15]+" "+ Texts.str[17]);
      else
	txt=(Texts.str[15]+" "+ Texts.str[18]);
      screens[currentScreenId].addMenuItem(txt, 2);
    }
    //language
    screens[currentScreenId].addMenuItem(Texts.str[12], 4);
    screens[currentScreenId].addMenuItem(Texts.str[26], 9);
    //back
    screens[currentScreenId].addMenuItem(Texts.str[7], 3);
    showScreen(screens[currentScreenId]);
  }

  /**
   * Shares SCREEN_MESSAGE_TEXT with the uploading message, so closing either calls cancelUpload in
   * callBack.
   */
  private void showUploaded() {
    currentScreenId = SCREEN_MESSAGE_TEXT;
    screens[currentScreenId] = new ScrollableScreen(
      currentScreenId, 
      "", 
      menuLogo, 
      menuBackground, 
      ScrollableScreen.SCREEN_TEXT
    ); 

    screens[currentScreenId].setText(Texts.str[22]);
		showScreen(screens[currentScreenId]);
  }

  /**
   * Shown just before an upload or fetch begins; its id makes closing it cancel the upload.
   */
  private void showUploading() {
    currentScreenId = SCREEN_MESSAGE_TEXT;
    screens[currentScreenId] = new ScrollableScreen(
      currentScreenId, 
      "", 
      menuLogo,
      menuBackground, 
      ScrollableScreen.SCREEN_TEXT
    ); 

	
    screens[currentScreenId].setText(Texts.str[23]);
		showScreen(screens[currentScreenId]);


  }


  
  /**
   * Passes the new canvas size on to ScrollableScreen's static layout.
   */
  public void sizeChanged(int w,int h){
    ScrollableScreen.sizeChanged(w,h);
  }
  
	// --- Variables ----
	
  static MenuScreen instance;



}
