/*
 * Draws label text at a position and anchor through the drawString inherited from Sprite.
 */
import javax.microedition.lcdui.Graphics;

public final class LabelPainter extends Sprite{
	public final void drawLabel(int labelId, Graphics g, String text, int x, int y, int anchor) {
		drawString(g, text, x, y, anchor);
	}
}
