import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * The game's key table and its setup screen. Entry i of each array belongs to action i: 0 up,
 * 1 down, 2 left, 3 right, 4 bomb, 5 special bomb, 6 menu. A key code of 0 means that the action
 * has no key of its own and is reached through its game action.
 */
final class KeySetup extends ScrollableScreen {

	static String[] actionNames;
	static String[] keyNames;
	static int[] keyCodes;
	static int[] gameActions;

	// Row i shows action i under the code FIRST_ROW_CODE + i; the back row added by MenuScreen is 3.
	private static final int FIRST_ROW_CODE = 10;
	// The action whose row waits for its new key, or -1.
	private static int waiting = -1;

	KeySetup(int screenid, String title, Image logoImage, Image backgroundImage, byte screenType) {
		super(screenid, title, logoImage, backgroundImage, screenType);
		// waiting is static, so a new screen must not inherit a row from an earlier one that was
		// still waiting.
		waiting = -1;
		for (int i = 0; i < actionNames.length; i++)
			addMenuItem(rowText(i), FIRST_ROW_CODE + i);
	}

	/**
	 * Keeps the arrays as the key table; saved key codes and names then take the defaults' place.
	 */
	static void setActionsAndKeys(String[] actions, String[] names, int[] codes, int[] actionsOfKeys) {
		actionNames = actions;
		keyNames = names;
		keyCodes = codes;
		gameActions = actionsOfKeys;
		// The saved record overwrites the caller's arrays in place. With no record they keep the
		// defaults. A record that ends early leaves the later actions at their defaults.
		byte[] data = SingleItemDB.load("Keys");
		if (data == null)
			return;
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			// Each action is stored as an int code, then a UTF name, in action order, as
			// saveSettings writes them.
			for (int i = 0; i < keyCodes.length; i++) {
				keyCodes[i] = dis.readInt();
				keyNames[i] = dis.readUTF();
			}
			dis.close();
		} catch (Exception e) {
			MenuScreen.debug += "Exception loading keys: " + e.toString() + "\n";
		}
	}

	static void saveSettings() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			for (int i = 0; i < keyCodes.length; i++) {
				dos.writeInt(keyCodes[i]);
				dos.writeUTF(keyNames[i]);
			}
			dos.close();
			SingleItemDB.save("Keys", baos.toByteArray());
		} catch (Exception e) {
			MenuScreen.debug += "Exception saving keys: " + e.toString() + "\n";
		}
	}

	/**
	 * Choosing an action row makes the next key that action's key; that key does nothing else.
	 */
	void keyPressed(int keyCode) {
		if (waiting >= 0) {
			// The key is taken as it is, even fire or 5, and is not passed on to the menu.
			keyCodes[waiting] = keyCode;
			keyNames[waiting] = MenuScreen.instance.getKeyName(keyCode);
			changeMenuItem(rowText(waiting), FIRST_ROW_CODE + waiting);
			waiting = -1;
		} else {
			int gameAction = 0;
			// A code that maps to no game action may throw; it is treated as 0.
			try {
				gameAction = MenuScreen.instance.getGameAction(keyCode);
			} catch (Exception e) {
			}
			int code = menuItemCodes[selectedItem];
			// Only action rows wait for a key. The back row, code 3, and every other key go to the
			// scrolling screen.
			if ((gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) && code >= FIRST_ROW_CODE) {
				waiting = code - FIRST_ROW_CODE;
				changeMenuItem(actionNames[waiting] + ": ?", code);
			} else {
				super.keyPressed(keyCode);
				return;
			}
		}
		// The changed row is painted before the handler returns.
		MenuScreen.instance.repaint();
		MenuScreen.instance.serviceRepaints();
	}

	private static String rowText(int action) {
		return actionNames[action] + ": " + keyNames[action];
	}
}
