import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One rectangle of a sprite sheet's image, drawn with drawRegion.
 */
public final class SubImage {
	public Image image;
	public int x;
	public int y;
	public int width;
	public int height;

	public SubImage(Image image, int x, int y, int width, int height) {
		this.image = image;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Draws with its top-left corner at x, y.
	 */
	public final void draw(Graphics g, int x, int y) {
		draw(g, this.image, x, y, 0);
	}

	/**
	 * Anchor 0 means top-left.
	 */
	public final void draw(Graphics g, int x, int y, int anchor) {
		draw(g, this.image, x, y, anchor);
	}

	/**
	 * Draws the same rectangle taken from img, which is how recoloured copies of the sheet are
	 * drawn.
	 */
	public final void draw(Graphics g, Image img, int x, int y, int anchor) {
		g.drawRegion(img, this.x, this.y, this.width, this.height, 0, x, y,
				anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}
}
