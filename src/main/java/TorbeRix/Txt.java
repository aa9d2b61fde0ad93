/*
 * Loads localized strings and a font's character list from a binary resource, maps characters to
 * glyph indices, and measures, wraps and draws text with glyph frames from the current Anim font.
 * The constructor reads the font characters and language names, and loadLanguage rereads the same
 * resource to fill the text table for one language; both rebuild the character lookup table. The
 * measuring and drawing instance methods read fontCurrent, so setFont must be called before them.
 * The static methods wrap and draw in the same way, but with the device default Font and
 * Graphics.drawString instead of glyph frames.
 */
package TorbeRix;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Txt {
	public static final String N = "";
	public static final String EXT = ".sts";

	/** [index][char] */
	private char[][] texts;

	/**
	 * Language names in resource order, one per language block; a name's index is the lang
	 * argument of loadLanguage.
	 */
	private char[][] langNames;

	/**
	 * Characters the font has glyphs for, in glyph order: a character's glyph index is its
	 * position here.
	 */
	private char[] fontChars;

	/** Conversion table charcode to fonttable index. */
	short[] fontTable = null;

	/**
	 * Font used by every measuring and drawing instance method; it stays null until setFont is
	 * called.
	 */
	private Anim fontCurrent;

	/**
	 * Cap on the length of fontTable; characters whose codes fall outside the table go to the
	 * linear search in getCharId.
	 */
	public static final int FONT_TABLE_MAX_SIZE = 200;

	/**
	 * Reads one modified-UTF-8 string with its two-byte length prefix, as DataInputStream.readUTF
	 * defines.
	 */
	char[] readString(DataInputStream in) throws IOException {
		return in.readUTF().toCharArray();
	}

	/**
	 * Reads the header, the font characters and each language name, skipping every language's
	 * texts. Any exception ends reading and leaves the later fields null. A missing resource makes
	 * the stream wrap null, so the first read throws and is caught.
	 */
	public Txt(MIDlet midlet, String resource) {
		DataInputStream in = new DataInputStream(
				midlet.getClass().getResourceAsStream(resource));
		try {
			// skip the file header
			in.readChar();
			in.readChar();
			in.readChar();
			in.readByte();
			in.readByte();
			in.readByte();

			// The font characters follow the 9-byte header, and the next byte gives the number of
			// languages.
			this.fontChars = readString(in);
			this.langNames = new char[in.readByte()][];

			// skip the language table header
			in.readChar();
			in.readChar();
			in.readChar();
			// Language table header of three chars and a short; loadLanguage reads this same short
			// as the text count.
			in.readShort();

			for (int i = 0; i < this.langNames.length; i++) {
				this.langNames[i] = readString(in);
				// Each language block holds a UTF name, an int byte size and that many bytes of
				// texts, so skipping by the size lands on the next name.
				in.skipBytes(in.readInt());
			}

			// Reached only when every read above succeeds; an exception skips it.
			this.fontTableInit();

		} catch (Exception xc) {
			// missing or malformed resource: fields stay unset
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
				in = null;
			}
		}
	}

	/**
	 * Rereads the resource from the start and replaces texts with the strings of language lang,
	 * counted from 0. Blocks before lang are skipped by their sizes, and the loop stops after
	 * block lang; langNames is not changed.
	 */
	public void loadLanguage(MIDlet midlet, String resource, int lang) {
		DataInputStream in = new DataInputStream(
				midlet.getClass().getResourceAsStream(resource));
		try {
			// skip the file header
			in.readChar();
			in.readChar();
			in.readChar();
			in.readByte();
			in.readByte();
			in.readByte();

			this.fontChars = readString(in);
			// The language count is not needed here, because the loop stops at lang.
			in.readByte();

			// skip the text table header
			in.readChar();
			in.readChar();
			in.readChar();

			// Every language block holds this many strings in the same order, so an index names
			// the same text in every language.
			int textCount = in.readShort();

			this.texts = null;
			this.texts = new char[textCount][];

			for (int i = 0; i <= lang; i++) {
				in.readUTF(); // language name
				int size = in.readInt();
				// For lang 2, blocks 0 and 1 are skipped, block 2 is read, and then the loop ends.
				if (lang > i) {
					in.skipBytes(size);
				} else {
					for (int j = 0; j < textCount; j++) {
						// Turns each stored backslash-n pair into a real newline, which the
						// wrapping and region drawing methods treat as a line break.
						String sa = replaceAll(in.readUTF(), "\\n", "\n");
						this.texts[j] = sa.toCharArray();
					}
				}
			}

		} catch (Exception xc) {
			// missing or malformed resource: keep what was read
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
				in = null;
			}
		}

		// Runs after the stream is closed, whether or not reading succeeded, and rebuilds
		// fontTable from the fontChars just read.
		this.fontTableInit();
	}

	/**
	 * Builds a direct lookup from character code to glyph index. Its length is the largest code in
	 * fontChars plus one, capped at FONT_TABLE_MAX_SIZE; for example, characters up to 'z' (122)
	 * give 123 slots. A slot holds -1 when the font has no glyph for that code. If a character
	 * appears twice, its slot keeps the later position.
	 */
	private void fontTableInit() {
		int table_maxval = 0;
		for (int i = 0; i < fontChars.length; i++) {
			if (table_maxval < fontChars[i]) {
				table_maxval = fontChars[i];
			}
		}
		table_maxval++;
		if (table_maxval > FONT_TABLE_MAX_SIZE) {
			table_maxval = FONT_TABLE_MAX_SIZE;
		}
		fontTable = null;
		fontTable = new short[table_maxval];
		int init_flag = 0;
		// Sets every slot to -1; the loop ends when the write past the last slot throws.
		try {
			do {
				fontTable[init_flag] = -1;
				init_flag++;
			} while (true);
		} catch (ArrayIndexOutOfBoundsException e) {
			// end of table reached
		}
		for (int i = 0; i < fontChars.length; i++) {
			char ch = fontChars[i];
			// Codes beyond the capped table are left to getCharId's linear search.
			if (ch >= fontTable.length)
				continue;
			fontTable[ch] = (short) i;
		}
	}

	public int getLanguageCount() {
		return this.langNames.length;
	}

	public char[] getLanguageName(int lang) {
		return this.langNames[lang];
	}

	public String getTextAsString(int idx) {
		return new String(this.texts[idx]);
	}

	public char[] getText(int idx) {
		return this.texts[idx];
	}

	/**
	 * Changes the entry for the current language only; the next loadLanguage replaces the whole
	 * table.
	 */
	public void setText(char[] str, int ind) {
		texts[ind] = str;
	}

	/**
	 * Returns 'a' when no font characters were loaded.
	 */
	public char getChar(int idx) {
		if (this.fontChars != null)
			return this.fontChars[idx];
		else
			return 'a';
	}

	/**
	 * Looks in the direct table first, then searches fontChars linearly, and for an absent
	 * character returns the index of '?', or 0 when '?' is absent too. Every path that returns
	 * gives a non-negative index.
	 */
	public int getCharId(char chSym) {
		if (fontTable != null) {
			if ((chSym < fontTable.length) && (fontTable[chSym] >= 0)) {
				return (int) fontTable[chSym];
			}
		}
		int charId;
		try {
			// The search has no bound check; running off the end of the array throws, and the
			// catch below supplies the fallback.
			for (charId = 0; fontChars[charId] != chSym; charId++)
				;
			return charId;
		} catch (ArrayIndexOutOfBoundsException e) {
			// The '?' test ends the recursion: when '?' itself is missing this gives -1, and 0 is
			// returned.
			charId = (chSym == '?') ? -1 : getCharId('?');
			if (charId > -1) {
				return charId;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Glyph width without spacing; a space uses the font's space width and a newline has none.
	 */
	public int getCharWidth(char ch) {
		if (ch == ' ') {
			return this.fontCurrent.getFontSpaceWidth();
		} else if ((ch == '\n') || getCharId(ch) < 0) {
			return 0;
		}
		return this.fontCurrent.getFrameWidth(getCharId(ch), 0);
	}

	/**
	 * Each character adds its width plus the font spacing, and a newline adds only the spacing;
	 * for example, glyph width 6 and spacing 1 give 7.
	 */
	public int getCharWidthWithFontSpacing(char ch) {
		if (ch == ' ') {
			return this.fontCurrent.getFontSpaceWidth()
					+ fontCurrent.getFontSpacing();
		} else if ((ch == '\n') || getCharId(ch) < 0) {
			return fontCurrent.getFontSpacing();
		}
		return this.fontCurrent.getFrameWidth(getCharId(ch), 0)
				+ fontCurrent.getFontSpacing();
	}

	/**
	 * Includes the spacing after the last character as well; a null text gives 0.
	 */
	public int getTextWidth(char[] text) {
		int width = 0;
		if (text == null) {
			return width;
		}
		for (int i = 0; i < text.length; i++) {
			width += getCharWidthWithFontSpacing(text[i]);
		}
		return width;
	}

	/**
	 * Measures only the first len characters, so len must not exceed text.length.
	 */
	public int getTextWidth(char[] text, int len) {
		int width = 0;

		if (text == null)
			return width;

		for (int i = 0; i < len; i++) {
			width += getCharWidthWithFontSpacing(text[i]);
		}
		return width;
	}

	public int getTextWidth(int idx) {
		return getTextWidth(getText(idx));
	}

	public void setFont(Anim font) {
		this.fontCurrent = font;
	}

	public Anim getFont() {
		return this.fontCurrent;
	}

	/**
	 * Replaces only the first occurrence and returns sa itself when there is none.
	 */
	public String replace(String sa, String sSrch, String sRep) {
		int idx = sa.indexOf(sSrch);
		if (idx < 0) {
			return sa;
		}
		String sb = new StringBuffer().append(sa.substring(0, idx)).append(
				sRep).append(sa.substring(idx + sSrch.length(), sa.length()))
				.toString();
		return sb;
	}

	/**
	 * Scans left to right, resuming just after each match. For example, "a\\nb" with "\\n"
	 * replaced by a newline matches at 1, appends "a" and a newline, resumes at 3 and appends "b".
	 * sSrch must be non-empty, because an empty match would not advance ddi.
	 */
	public static String replaceAll(String sa, String sSrch, String sRep) {
		StringBuffer sdest = new StringBuffer();
		int ddi = 0;
		int idx;
		do {
			if ((idx = sa.indexOf(sSrch, ddi)) < 0) {
				sdest.append(sa.substring(ddi, sa.length()));
				break;
			}
			sdest.append(sa.substring(ddi, idx));
			sdest.append(sRep);
			ddi = idx + sSrch.length();
		} while (true);
		return sdest.toString();
	}

	/**
	 * The 5 subtracted from maxWidth leaves a margin, so lines are wrapped to 5 less than the
	 * width given.
	 */
	public char[][] splitText(char[] text, char splitSymbol, int maxWidth) {
		Vector vt = splitTextToVect(text, splitSymbol, maxWidth - 5);
		char[][] ch = new char[vt.size()][];
		for (int i = 0; i < ch.length; i++) {
			ch[i] = ((String) vt.elementAt(i)).toCharArray();
		}
		return ch;
	}

	/**
	 * Walks the text word by word, each word ending at the next splitSymbol or newline. A word
	 * joins the current line while the line still fits. The line is stored when the next word
	 * would overflow it or at a newline, and a word wider than maxWidth on its own is broken up by
	 * splitWord. textWidth keeps the running width, so the line is never measured again.
	 */
	Vector splitTextToVect(char[] text, char splitSymbol, int maxWidth) {
		Vector vt = new Vector();
		String textTmp = null;
		String text2;
		String text3 = new String(text);
		int textWidth = 0;
		int len = text3.length();
		int i = 0;
		int j;

		while (i < len) {
			j = text3.indexOf(splitSymbol, i);
			if (j < 0) {
				j = text3.length();
			}
			int k = text3.indexOf('\n', i);
			if (k < 0) {
				k = text3.length();
			}

			// Whichever separator is nearer ends the word. At the end of the text both are len, so
			// j == k and the last line is stored below.
			j = Math.min(j, k);
			text2 = text3.substring(i, j);
			int wordWidth = getTextWidth(text2.toCharArray());
			if (textTmp == null) {
				textTmp = text2;
				textWidth = wordWidth;
				// Full-width pieces of an overlong word go straight into vt, and its remainder
				// starts the line.
				if (textWidth > maxWidth) {
					textTmp = splitWord(vt, text2, maxWidth);
					textWidth = getTextWidth(textTmp.toCharArray());
				}
			} else {
				// Joining adds space width and spacing between the two words. Each word's
				// width already ends with its own trailing spacing.
				if (((textWidth
						+ fontCurrent.getFontSpaceWidth() + fontCurrent
						.getFontSpacing()) + wordWidth) > maxWidth) {
					vt.addElement(textTmp);
					textTmp = null;
					textTmp = new String(text2);
					textWidth = wordWidth;
					if (textWidth > maxWidth) {
						textTmp = splitWord(vt, text2, maxWidth);
						textWidth = getTextWidth(textTmp.toCharArray());
					}
				} else {
					// For example, line width 40, space 3, spacing 1 and a word of 20 give 64,
					// which fits a maxWidth of 64, so textWidth becomes 64.
					textTmp = new StringBuffer().append(textTmp).append(
							splitSymbol).append(text2).toString();
					textWidth += (fontCurrent.getFontSpaceWidth()
							+ fontCurrent.getFontSpacing() + wordWidth);
				}
			}
			if (j == k) {
				vt.addElement(textTmp);
				textTmp = null;
				textWidth = 0;
			}
			// Steps past the separator itself.
			i = j + 1;
		}

		// Only a text that ends in splitSymbol reaches here with a pending line, since its last
		// word is not closed by j == k; for example, "ab " ends the loop with "ab" still pending.
		if (textWidth > 0) {
			vt.addElement(textTmp);
			textTmp = null;
		}

		return vt;
	}

	/**
	 * Cuts the word wherever the running width with spacing passes maxWidth. Every piece but the
	 * last goes into vt, and the last is returned. For example, with widths of 7 and maxWidth 20,
	 * the third character brings the width to 21, so the first two are stored and the count
	 * restarts at 7.
	 */
	private String splitWord(Vector vt, String text, int maxWidth) {
		int len = text.length();
		char[] src = text.toCharArray();
		int i = 0;
		int width = 0;
		for (int k = 0; k < len; k++) {
			int t = getCharWidthWithFontSpacing(src[k]);
			width += t;

			if (width > maxWidth) {
				vt.addElement(new String(src, i, k - i));
				i = k;
				width = t;
			}
		}
		return new String(src, i, len - i);
	}

	public int drawText(Graphics g, int idx, int x, int y, int anchor) {
		return drawText(g, getText(idx), x, y, anchor);
	}

	/**
	 * The anchor shifts x by the glyph width and y by the font height, so x,y is the anchored
	 * point; a space or newline draws nothing.
	 */
	public void drawChar(Graphics g, char ch, int x, int y, int anchor) {
		if ((ch == ' ') || (ch == '\n'))
			return;

		if ((anchor & Graphics.RIGHT) > 0)
			x -= getCharWidth(ch);
		else if ((anchor & Graphics.HCENTER) > 0)
			x -= getCharWidth(ch) >> 1;

		if ((anchor & Graphics.BOTTOM) > 0)
			y -= fontCurrent.getFontHeight();
		else if ((anchor & Graphics.VCENTER) > 0)
			y -= fontCurrent.getFontHeight() >> 1;

		int i = getCharId(ch);
		if (i >= 0) {
			this.fontCurrent.drawFrame(g, i, 0, x, y, 0);
		}
	}
	
	/**
	 * Same as drawChar but takes a glyph index, so no lookup is done; a negative id shifts the
	 * position but draws nothing.
	 */
	public void drawCharId(Graphics g, int charId, int x, int y, int anchor) {
		if ((anchor & Graphics.RIGHT) > 0)
			x -= fontCurrent.getFrameWidth(charId, 0);
		else if ((anchor & Graphics.HCENTER) > 0)
			x -= fontCurrent.getFrameWidth(charId, 0) >> 1;

		if ((anchor & Graphics.BOTTOM) > 0)
			y -= fontCurrent.getFontHeight();
		else if ((anchor & Graphics.VCENTER) > 0)
			y -= fontCurrent.getFontHeight() >> 1;

		if (charId >= 0) {
			this.fontCurrent.drawFrame(g, charId, 0, x, y, 0);
		}
	}

	/**
	 * Draws left to right from the anchored start, advancing by frame width plus spacing, or by
	 * space width plus spacing for a space. Newlines are skipped, so everything stays on one line.
	 * Returns the advance in pixels, which differs from getTextWidth only by the spacing that
	 * getTextWidth counts for each newline.
	 */
	public int drawText(Graphics g, char[] text, int x, int y, int anchor) {
		int tmp;

		if ((anchor & Graphics.RIGHT) > 0)
			x -= getTextWidth(text);
		else if ((anchor & Graphics.HCENTER) > 0)
			x -= getTextWidth(text) >> 1;

		if ((anchor & Graphics.BOTTOM) > 0)
			y -= fontCurrent.getFontHeight();
		else if ((anchor & Graphics.VCENTER) > 0)
			y -= fontCurrent.getFontHeight() >> 1;
		int tmpX = x;
		tmp = 0;

		for (int i = 0; i < text.length; i++) {
			char ch = text[i];

			if (ch != '\n') {
				if (ch == ' ') {
					x += (this.fontCurrent.getFontSpaceWidth() + fontCurrent
							.getFontSpacing());
					continue;
				}
				int c = getCharId(ch);
				if (c < 0)
					continue;
				this.fontCurrent.drawFrame(g, c, 0, x, y, 0);
				x += (this.fontCurrent.getFrameWidth(c, 0) + fontCurrent
						.getFontSpacing());
			}
		}
		return x - tmpX;
	}

	/**
	 * Same as the full-array drawText, but both the anchor width and the loop use only the first
	 * len characters.
	 */
	public int drawText(Graphics g, char[] text, int len, int x, int y,
			int anchor) {
		int tmp;

		if ((anchor & Graphics.RIGHT) > 0) {
			x -= getTextWidth(text, len);
		} else if ((anchor & Graphics.HCENTER) > 0) {
			x -= getTextWidth(text, len) >> 1;
		}

		if ((anchor & Graphics.BOTTOM) > 0) {
			y -= this.fontCurrent.getFontHeight();
		} else if ((anchor & Graphics.VCENTER) > 0)
			y -= this.fontCurrent.getFontHeight() >> 1;

		int tmpX = x;
		tmp = 0;

		for (int i = 0; i < len; i++) {
			char ch = text[i];

			if (ch != '\n') {
				if(ch == ' '){
					x += (this.fontCurrent.getFontSpaceWidth() + this.fontCurrent
							.getFontSpacing());
					continue;
				}
				int c = getCharId(ch);
				if (c < 0)
					continue;
				this.fontCurrent.drawFrame(g, c, 0, x, y, 0);
				x += (this.fontCurrent.getFrameWidth(c, 0)
						+ this.fontCurrent.getFontSpacing());
			}
		}
		return x - tmpX;
	}

	/**
	 * len comes after y here but before x in the overload it calls.
	 */
	public int drawText(Graphics g, int idx, int x, int y, int len, int anchor) {
		return drawText(g, getText(idx), len, x, y, anchor);
	}

	/**
	 * Draws already wrapped lines one font height apart inside the box x,y,w,h, clipped to both
	 * the box and the caller's clip, which is restored at the end. offset shifts every line; lines
	 * above the clip are skipped, and drawing stops once the next line would start below it.
	 */
	public void drawTextInRegion(Graphics g, char[][] lines, int x, int y, int w,
			int h, int offset, int anchor) {

		int clipX, clipY, clipW, clipH;
		int cpX, cpY, cpW, cpH, cpAnchor;

		/* Save the current clip */
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();
		clipX = g.getClipX();
		clipY = g.getClipY();

		cpX = (x > clipX) ? x : clipX;
		cpY = (y > clipY) ? y : clipY;
		int hh = ((y + h) < (clipY + clipH)) ? (y + h - cpY) : ((clipY + clipH) - cpY);
		cpW = ((x + w) < (clipX + clipW)) ? (x + w - cpX) : ((clipX + clipW) - cpX);

		cpH = ((y + h) < (clipY + clipH)) ? (y + h - cpY) : ((clipY + clipH) - cpY);
		g.setClip(cpX, cpY, cpW, cpH);

		// Raw anchor bits: 1 is Graphics.HCENTER, 8 is Graphics.RIGHT and 4 is Graphics.LEFT. x
		// moves to the box centre or right edge, and drawText then anchors each line at that
		// point, top-aligned because no vertical bit is set.
		if ((anchor & 1) == 1) {
			cpAnchor = 1;
			x += w >> 1;
		} else if ((anchor & 8) == 8) {
			cpAnchor = 8;
			x += w;
		} else {
			cpAnchor = 4;
		}

		for (int i = 0; i < lines.length; i++) {
			if (y + offset + fontCurrent.getFontHeight() > cpY) {
				drawText(g, lines[i], x, y + offset, cpAnchor);
			}
			offset += fontCurrent.getFontHeight();
			if (y + offset > cpY + hh) {
				break;
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	/**
	 * Wraps and draws one string in a single pass. For each line it adds up glyph widths plus
	 * spacing until the width reaches w after a space, a newline or the end of the text. The line
	 * is cut before the last space seen, newLineEndPos, and lastSpacePosition holds the width up
	 * to that point for alignment. Lines go down one font height at a time while offset stays
	 * below h.
	 */
	public void drawTextInRegion(Graphics g, char[] str, int x, int y, int w,
			int h, int offset, int anchor) {
		int length = str.length;
		int textOffset = 0;
		int newLineBeginPos = 0;
		int newLineEndPos = 0;
		int textWidth = 0;
		int isFinished = 0; // 0 - false, 1 - true
		int clipX, clipY, clipW, clipH;
		int cpX, cpY, cpW, cpH;

		/* Save the current clip */
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();
		clipX = g.getClipX();
		clipY = g.getClipY();

		cpX = (x > clipX) ? x : clipX;
		cpY = (y > clipY) ? y : clipY;

		cpW = ((x + w) < (clipX + clipW)) ? (x + w - cpX) : ((clipX + clipW) - cpX);
		cpH = ((y + h) < (clipY + clipH)) ? (y + h - cpY) : ((clipY + clipH) - cpY);
		g.setClip(cpX, cpY, cpW, cpH);

		while (offset < h) {
			// XOR with itself sets the width to zero for the new line.
			textWidth ^= textWidth;
			/* Searching for new line */
			int lastSpacePosition = -1;
			int pos = newLineBeginPos;
			for (;;) {
				// Width alone breaks a line only once a space has been seen, so a word without
				// spaces keeps extending the line past w.
				if (textWidth >= w && lastSpacePosition != -1)
					break;
				if (pos == length) {
					lastSpacePosition = textWidth;
					newLineEndPos = pos - 1;
					isFinished = 1;
					break;
				}
				char c = str[pos];
				if (c == '\n') {
					newLineEndPos = pos - 1;
					lastSpacePosition = textWidth;
					break;
				}
				if (c == ' ') {
					newLineEndPos = pos - 1;
					// Line width up to here, including the spacing
					// after the last word
					lastSpacePosition = textWidth;
				}
				textWidth += getCharWidth(c);
				textWidth += fontCurrent.getFontSpacing();
				pos++;
			}

			/* New line is found with size - lastSpacePosition */
			/* Aligning */
			if ((anchor & 8) != 0) {
				// Right alignment: w 100 and line width 70 start the line at x + 30.
				textOffset = w - lastSpacePosition;
			} else if ((anchor & 1) != 0) {
				// Centring: 100 >> 1 minus 70 >> 1 gives an offset of 15.
				textOffset = (w >> 1) - (lastSpacePosition >> 1);
			} else {
				textOffset ^= textOffset; // Align left
			}

			// Lines lying wholly above y are still measured for position but not drawn.
			if (offset + fontCurrent.getFontHeight() > 0) {
				/* Drawing the substring */
				for (int i = newLineBeginPos; i <= newLineEndPos; i++) {
					char c = str[i];
					if (c != ' ')
						fontCurrent.drawFrame(g, getCharId(c), 0, x
								+ textOffset, y + offset, 0);
					textOffset += getCharWidth(c);
					textOffset += fontCurrent.getFontSpacing();
				}
			}
			if (isFinished != 0)
				break;
			offset += fontCurrent.getFontHeight();
			// Adding 2 skips the space or newline that ended the line, since newLineEndPos is the
			// last character before it.
			newLineBeginPos = newLineEndPos + 2;
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}

	public void drawTextInRegion(Graphics g, int idx, int x, int y, int w,
			int h, int offset, int anchor) {
		drawTextInRegion(g, getText(idx), x, y, w, h, offset, anchor);
	}

	/**
	 * Wraps words like splitTextToVect, but measures with the device default Font and checks the
	 * whole joined string against maxWidth. A word wider than maxWidth stays whole on its own
	 * line. An empty first word leaves textWidth 0, so the next word replaces it instead of
	 * joining it; for example, a leading separator is dropped.
	 */
	static Vector splitSystemTextToVect(String text, char splitSymbol,
			int maxWidth) {
		Font f = Font.getDefaultFont();

		Vector vt = new Vector();
		String textTmp = null;
		String text2;
		int textWidth = 0;
		int len = text.length();
		int i = 0;
		int j;

		while (i < len) {
			j = text.indexOf(splitSymbol, i);
			if (j < 0)
				j = text.length();
			int k = text.indexOf('\n', i);
			if (k < 0)
				k = text.length();
			j = Math.min(j, k);
			text2 = text.substring(i, j);
			if (textWidth == 0) {
				textTmp = text2;
				textWidth = f.stringWidth(text2);
			} else if (f.stringWidth(new StringBuffer().append(textTmp).append(
					splitSymbol).append(text2).toString()) > maxWidth) {
				vt.addElement(textTmp);
				textTmp = null;
				textTmp = new String(text2);
				textWidth = f.stringWidth(text2);
			} else {
				textTmp = new StringBuffer().append(textTmp).append(
						splitSymbol).append(text2).toString();
				textWidth = f.stringWidth(new StringBuffer().append(textTmp)
						.append(splitSymbol).append(text2).toString());
			}
			if (j == k) {
				vt.addElement(textTmp);
				textTmp = null;
				textWidth = 0;
			}
			i = j + 1;
		}

		if (textWidth > 0) {
			vt.addElement(textTmp);
			textTmp = null;
		}
		return vt;
	}

	public static String[] splitSystemText(String text, char splitSymbol,
			int maxWidth) {
		Vector vt = splitSystemTextToVect(text, splitSymbol, maxWidth);
		String[] ch = new String[vt.size()];
		for (int i = 0; i < ch.length; i++) {
			ch[i] = (String) vt.elementAt(i);
		}
		return ch;
	}

	/**
	 * Draws the lines with the default font and Graphics.drawString, like the glyph-font version.
	 * When anchor has bit 2 (Graphics.VCENTER) and the lines fit, it also centres the block
	 * vertically; for example, h 100 and three lines of 20 move y down by 20.
	 */
	public static void drawSystemTextInRegion(Graphics g, String[] lines,
			int x, int y, int w, int h, int offset, int anchor) {
		int clipX, clipY, clipW, clipH;
		int cpX, cpY, cpW, cpH, cpAnchor;

		/* Save the current clip */
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();
		clipX = g.getClipX();
		clipY = g.getClipY();

		cpX = (x > clipX) ? x : clipX;
		cpY = (y > clipY) ? y : clipY;
		int hh = ((y + h) < (clipY + clipH)) ? (y + h - cpY) : ((clipY + clipH) - cpY);
		cpW = ((x + w) < (clipX + clipW)) ? (x + w - cpX) : ((clipX + clipW) - cpX);

		cpH = ((y + h) < (clipY + clipH)) ? (y + h - cpY) : ((clipY + clipH) - cpY);
		g.setClip(cpX, cpY, cpW, cpH);

		if ((anchor & 2) == 2
				&& Txt.getSystemTextHeigth(lines) < h) {
			y += (h - Txt.getSystemTextHeigth(lines)) / 2;
		}

		if ((anchor & 1) == 1) {
			cpAnchor = Graphics.TOP | Graphics.HCENTER;
			x += w >> 1;
		} else if ((anchor & 8) == 8) {
			cpAnchor = Graphics.TOP | Graphics.RIGHT;
			x += w;
		} else {
			cpAnchor = Graphics.TOP | Graphics.LEFT;
		}

		for (int i = 0; i < lines.length; i++) {
			if (y + offset + Font.getDefaultFont().getHeight() > cpY) {
				g.drawString(lines[i], x, y + offset, cpAnchor);
			}
			offset += Font.getDefaultFont().getHeight();
			if (y + offset > cpY + hh) {
				break;
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Lines times default font height, with no extra leading between lines.
	 */
	public static int getSystemTextHeigth(String[] lines) {
		return lines.length * Font.getDefaultFont().getHeight();
	}

	/**
	 * Returns -1 when no font characters have been loaded.
	 */
	public int getFontCharsLength() {
		if(fontChars != null) return fontChars.length;
		else return -1;
	}
}
