import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in one colour, drawn with a MIDP system font: "main14pt" is the medium font, any other
 * name the small one.
 */
public final class BitmapFont {
	public int lineHeight;
	// Wrapped line count of the text last drawn by drawClippedText.
	public int lineCount;
	public int accentColor = 0xFFFF00;
	public int baseColor;
	private int color;
	private Font font;

	public BitmapFont(String fontName, int rgb) {
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				"main14pt".equals(fontName) ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
		lineHeight = font.getHeight();
		baseColor = rgb;
		color = rgb;
	}

	/**
	 * Later text is drawn in rgb, usually accentColor and then baseColor again.
	 */
	public final void setColor(int rgb) {
		color = rgb;
	}

	public final int measureWidth(StringBuffer text) {
		return font.stringWidth(text.toString());
	}

	/**
	 * One line with its top at y: anchor 1 centres it on x, any other value starts it at x.
	 */
	public final void drawText(Graphics g, StringBuffer text, int x, int y, int anchor) {
		drawLine(g, text.toString(), x, y, anchor == 1);
	}

	/**
	 * Word-wraps text to width and draws the lines from y down, lineGap pixels further apart than
	 * lineHeight, each centred on x or starting at x. With draw false it only counts. Returns the
	 * line count.
	 */
	public final int drawWrapped(Graphics g, StringBuffer text, int x, int y, int width,
			int lineGap, boolean draw, boolean centre) {
		Vector lines = wrap(text, width);
		if (draw) {
			for (int i = 0; i < lines.size(); i++) {
				drawLine(g, (String) lines.elementAt(i), x, y + i * (lineHeight + lineGap), centre);
			}
		}
		return lines.size();
	}

	/**
	 * Word-wraps text to width and draws at most maxLines lines from firstLine on; line i has its
	 * top at y + i * lineHeight, so callers scroll by moving y. Sets lineCount to the line
	 * count.
	 */
	public final void drawClippedText(Graphics g, StringBuffer text, int x, int y, int width,
			int firstLine, int maxLines) {
		Vector lines = wrap(text, width);
		lineCount = lines.size();
		for (int i = Math.max(firstLine, 0); i < lines.size() && i < firstLine + maxLines; i++) {
			drawLine(g, (String) lines.elementAt(i), x, y + i * lineHeight, false);
		}
	}

	public final void reset() {
		lineCount = 0;
	}

	private void drawLine(Graphics g, String line, int x, int y, boolean centre) {
		g.setFont(font);
		g.setColor(color);
		g.drawString(line, x, y, Graphics.TOP | (centre ? Graphics.HCENTER : Graphics.LEFT));
	}

	/**
	 * Splits at '\n', then breaks each part between words; a word wider than width is broken
	 * between characters. An empty part gives an empty line.
	 */
	private Vector wrap(StringBuffer text, int width) {
		Vector lines = new Vector();
		String all = text.toString().replace('\r', ' ');
		int start = 0;
		while (true) {
			int end = all.indexOf('\n', start);
			String part = end < 0 ? all.substring(start) : all.substring(start, end);
			String line = "";
			int i = 0;
			while (i < part.length()) {
				if (part.charAt(i) == ' ') {
					i++;
					continue;
				}
				int j = part.indexOf(' ', i);
				if (j < 0) {
					j = part.length();
				}
				String word = part.substring(i, j);
				String joined = line.length() == 0 ? word : line + " " + word;
				if (font.stringWidth(joined) <= width) {
					line = joined;
					i = j;
				} else if (line.length() > 0) {
					lines.addElement(line);
					line = "";
				} else {
					int k = i + 1;
					while (k < j && font.stringWidth(part.substring(i, k + 1)) <= width) {
						k++;
					}
					lines.addElement(part.substring(i, k));
					i = k;
				}
			}
			lines.addElement(line);
			if (end < 0) {
				return lines;
			}
			start = end + 1;
		}
	}
}
