/*
 * Returns images by name, first as a standalone PNG resource and, if that fails with an
 * IOException, from the pack resource res.pak. The pack is read once into memory as a name table
 * plus decoded images, and any failure yields null.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// resource package reader...

final class ReadPackage {
    /**
     * Filled by loadPak; pakNames being null means the pack has not been read yet.
     */
    private static int pakCount = 0;
    private static String[] pakNames;
    private static Image[] pakImages;

    /**
     * Any exception other than the first IOException, including one from the pack lookup, ends in
     * null.
     */
    static Image getImage(String filename) {
	try {
	    try {
		return Image.createImage("/" + filename + ".png");
	    } catch(IOException e) {
		return readImageFromPak(filename);
	    }
	} catch(Exception e) {

	}
	return null;
    }

    /**
     * Pack layout: an entry count, then per entry a 20-byte name padded for trim and two ints,
     * then the image data blocks in entry order, each posB[i] bytes long.
     */
    private static void loadPak() {
	try {
	    InputStream is
		= GameMidlet.instance.getClass().getResourceAsStream("res.pak");
	    DataInputStream dis = new DataInputStream(is);
	    pakCount = dis.readInt();
	    byte[] name = new byte[20];
	    pakNames = new String[pakCount];
	    int[] posA = new int[pakCount];
	    int[] posB = new int[pakCount];
	    pakImages = new Image[pakCount];
	    for(int i = 0; i < pakCount; i++) {
		dis.readFully(name);
		pakNames[i] = new String(name).trim();
		posA[i] = dis.readInt();
		posB[i] = dis.readInt();
	    }		

	    GameMidlet.splashScreen.progress();

	    for(int i = 0; i < pakCount; i++) {
		byte[] imageData = new byte[posB[i]];
		dis.readFully(imageData);
		pakImages[i] = Image.createImage(imageData, 0, imageData.length);
	    }
	    dis.close();
	} catch(Exception e) {
	}
    }

    /**
     * Linear search by name after appending .png; misses and failures are logged to
     * MenuScreen.debug and return null.
     */
    private static Image readImageFromPak(String filename) {
	try {
	    if(pakNames == null) {
		loadPak();
	    }
	    if(! filename.endsWith(".png")) {
		filename += ".png";
	    }
	    for(int i = 0; i < pakCount; i++) {
		if(filename.equals(pakNames[i])) {
		    if(pakImages[i] == null) {
			MenuScreen.debug += "filename found, but image is null: "
			    + filename + "\n";
		    }
		    return pakImages[i];
		}
	    }
	    MenuScreen.debug += "No such file found in PAK: " + filename + "\n";
	} catch(Exception e) {
	    MenuScreen.debug += "Exception in readImageFromPAK: " 
		+ e.toString() + "\n";
	}
	return null;
    }

}
