/*
 * Loads the language list and the string table of the current language from resource files.
 * setLanguage picks currentLang, reading the list on first use, and readLangFile then fills str
 * from texts.<lang>.txt. The string file starts with a count line and a charset line, followed by
 * one string per line.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;

// ----------- T E X T S -------------

// Creates the "str" array
final class Texts 
{
	static String[] str;
	static int LANG_COUNT = 5;
	static String[] availableLangs;
	static String currentLang;
	static String[] langCodes;

	/**
	 * Reads at most 200 bytes of the list; each line is a display name, a comma and a two-letter
	 * code, so "English,en" gives the name "English" and the code "en". LANG_COUNT shrinks to the
	 * number of lines found before no comma is left.
	 */
	private static void loadLanguages()
	{
		InputStream is = GameMidlet.instance.getClass().getResourceAsStream("/languages.txt");
		DataInputStream dis = new DataInputStream(is);
		byte[] buf = new byte[200];
		
		String langString = null;
		
		try {
			dis.read(buf);
			dis.close();
			langString = new String(buf, "ISO8859_1");
		} catch (Exception e)
		{
			GameMidlet.setDisplayable(new Alert("", "exception in loadLanguages: " + e.toString(), null, null));
			MenuScreen.debug = MenuScreen.debug + "Exception loading langugage: " + e.toString() + "\n";
		}
		
		availableLangs = new String[LANG_COUNT];
		langCodes = new String[LANG_COUNT];
 
		for (int i=0; i < LANG_COUNT; i++) {
			if (langString.indexOf(',') == -1) {
				LANG_COUNT = i;
				break;
			}
			langCodes[i] = langString.substring(langString.indexOf(',')+1, langString.indexOf(',')+3);
			availableLangs[i] = langString.substring(0, langString.indexOf(','));
			// A last line with no newline ends the list.
			langString = langString.indexOf('\n') == -1 ? "" : langString.substring(langString.indexOf('\n')+1, langString.length());
		}
	}
	// Read the texts.<lang>.txt string file
	static boolean readLangFile()
	{		
		// Reads the whole resource, doubling the buffer when it is full and trimming it to the
		// bytes read at end of stream.
		int pos = 0;
		int strcount = 0;
		byte[] buf = new byte[2000];
		InputStream is = GameMidlet.instance.getClass().getResourceAsStream("/texts." + currentLang + ".txt");
		DataInputStream dis = new DataInputStream(is);
		int lenRead = 0;
		
		try {
			while( true )
			{
				// A full buffer is doubled, so that read never asks for 0 bytes.
				if (pos == buf.length) {
					byte[] bigger = new byte[buf.length * 2];
					System.arraycopy(buf, 0, bigger, 0, pos);
					buf = bigger;
				}
				lenRead = dis.read(buf, pos, buf.length - pos);
				if (lenRead == -1) {
					byte[] dobuf = new byte[pos];
					System.arraycopy(buf, 0, dobuf, 0, pos);
					buf = dobuf;
					break;
				}
				else
					pos += lenRead;
			}
			// Close input stream
			dis.close();
		} catch (Exception t) {
			strcount = 0;
			buf = new byte[0];
			GameMidlet.setDisplayable(new Alert("", "Exception reading langugage stream: " + t.toString(), null, null));
			MenuScreen.debug = MenuScreen.debug + "Exception reading langugage stream: " + t.toString() + "\n";
		}
		
		String sbuf;
		String charset = "";
		try {
			sbuf = new String(buf);
			// pos is the end of the second header line; for example "3\nUTF-8\nA\nB\nC" gives
			// count 3, charset UTF-8 and the strings A, B and C.
			pos = sbuf.indexOf('\n', sbuf.indexOf('\n')+1);
			// Read number of string entries
			strcount = Integer.parseInt(sbuf.substring(0, sbuf.indexOf('\n')).trim());
			str = new String[strcount];
			charset = sbuf.substring(sbuf.indexOf('\n')+1, pos).trim();
			if (!(charset == "ISO8859_1")) sbuf = new String(buf, charset);
		}
		catch (Exception e) {
			GameMidlet.setDisplayable(new Alert("", "header. pos= " + pos + " enc: " + charset + 
					"strcount: "+strcount, null, null));
		
			str = new String[strcount];
			sbuf = "";	
		}
		int j = 0;
		try {	
			// Each string runs from after pos to the next newline; pos then stays on that newline,
			// and trim removes it from the next string. The last string takes the rest of the
			// text.
			for(j = 0, pos++; j < strcount - 1; j++) {
				str[j] = sbuf.substring(pos, sbuf.indexOf("\n", pos + 1)).trim();
				pos = sbuf.indexOf("\n", pos + 1);
			}		
			str[j] = sbuf.substring(pos).trim();
		} catch (Exception e) {
			MenuScreen.debug = MenuScreen.debug + "Exception loading langugage: " + e.toString() + "\n";
			MenuScreen.debug = MenuScreen.debug + "count='" + j + "' pos='" + pos + "' len='" + sbuf.length() + "'\n";
			// After a failure, the entries from the failing one up to the second-to-last are set
			// to "-".
			for(int i = j; i < strcount - 1; i++) {
				str[i] = "-";
			}
		}
		return true;
	}
	
	/**
	 * Tries the requested code, then the x-default-locale application property, then the first two
	 * letters of the device locale; with no match it falls back to the first listed language.
	 */
	static void setLanguage(String lang)
	{
		if (availableLangs == null) loadLanguages();
		if (lang != null) {
			for (int i=0; i < LANG_COUNT; i++) {
				if (lang.equals(langCodes[i])) {
					currentLang = lang;
					return;
				}
			}
		}
		lang = GameMidlet.instance.getAppProperty("x-default-locale");
		if (lang != null) {			
			for (int i=0; i < LANG_COUNT; i++) {
				if (lang.equals(langCodes[i])) {
					currentLang = lang;
					return;
				}
			}
		}
		lang = System.getProperty("microedition.locale");
		if (lang != null) {
			lang = lang.substring(0,2);
			for (int i=0; i < LANG_COUNT; i++) {
				if (lang.equals(langCodes[i])) {
					currentLang = lang;
					return;
				}
			}
		}
		currentLang = langCodes[0];
	}
}
