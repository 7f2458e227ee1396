/*
 * Draws numbers from a digit strip holding ten equal glyphs, 0 to 9 from the left, either onto a
 * given Graphics or into a new image. Each digit is drawn by clipping to one character cell and
 * shifting the strip left by digit times charWidth, so only that glyph shows. loadImages must run
 * first, since it loads the strip and sets the cell size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Smallnums {
	static int charWidth;
	static int charHeight;
	static int color = 0xFF000000;
	
	static Image mainim;
	
	static void drawNums(int num, Graphics g, int x, int y)
	{
	    drawNums(String.valueOf(num), g, x, y);
	}
	
	/**
	 * The caller's clip is saved and restored after drawing.
	 */
	static void drawNums(String str, Graphics g, int x, int y)
	{
		int ox = g.getClipX();
		int oy = g.getClipY();
		int ow = g.getClipWidth();
		int oh = g.getClipHeight();
	    int i;

	    for (i=0; i<str.length(); i++)
	    {
	      g.setClip(x + i*charWidth, y, charWidth, charHeight);
	      g.drawImage(mainim, x + i*charWidth - Character.digit(str.charAt(i), 10)*charWidth, y, Graphics.TOP | Graphics.LEFT);
	    }
	    g.setClip(ox, oy, ow, oh);
	}
	
	static Image drawNums(int num)
	{
		return drawNums(String.valueOf(num));
	}
	
	static Image drawNums(String str)
	{	
		// The new image is filled with color first, so the digits sit on that background.
		Image img = Image.createImage(charWidth * str.length(), charHeight);
		Graphics g = img.getGraphics();
		g.setColor(color);
        g.fillRect(0,0, charWidth * str.length(), charHeight);
		
		int i;
		for (i=0; i<str.length(); i++)
		{
		    g.setClip(i*charWidth, 0, charWidth, charHeight);
		    g.drawImage(mainim, i*charWidth - Character.digit(str.charAt(i), 10)*charWidth, 0, Graphics.TOP | Graphics.LEFT);
		}
	    return img;
	}
	
	static void drawNumsRight(String str, Graphics g, int xx, int y) // drawn from the right
	{
		int ox = g.getClipX();
		int oy = g.getClipY();
		int ow = g.getClipWidth();
		int oh = g.getClipHeight();

	    int i;
	    for (i=0; i<str.length(); i++)
	    {
	      // Digits are taken from the end of the string and placed leftward from xx, so the last
	      // digit ends at xx.
	      g.setClip(xx - charWidth*(i+1), y, charWidth, charHeight);
	      g.drawImage(mainim, xx - charWidth*(i+1) - Character.digit(str.charAt(str.length()-i-1), 10)*charWidth, y, Graphics.TOP | Graphics.LEFT);
	    }
	    g.setClip(ox, oy, ow, oh);
	}
	
	static void loadImages()
	{
		if (mainim == null) {
				mainim = ReadPackage.getImage("nummedium_2");
				charWidth = mainim.getWidth() / 10;
				charHeight = mainim.getHeight();
		}
	}
	
	static void setBGColor(int r, int g, int b)
	{
		// Packs the components as 0xRRGGBB; each must lie in 0 to 255.
		color = (r << 16) | (g << 8) | b;
	}
}
