import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A picture made of modules, frames and animations, read from the "/sprites" resource. The art is a
 * placeholder: a module is a coloured rectangle (a module of type 5 marks a projectile's launch
 * point and is not drawn). A frame is a list of parts (module, x, y, flags); an animation is a list
 * of steps (frame, duration in ms, flags). Flag 1 mirrors across the y axis, flag 2 across the x
 * axis. Text has no glyph art: it is drawn with the system font, and a font's module colours are
 * its palette.
 */
public class Sprite {
    static int[] tempBuffer = new int[64];
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final int[] bounds = new int[4];
    int[][] modules; // colour, width, height, type
    int[][] frames; // parts of four values: module, x, y, flags
    int[][] anims; // steps of three values: frame, duration, flags
    int frame; // the frame a Player2 with no animation draws
    private int palette;
    private int colorIndex = -1;
    private int transform = -1;

    /**
     * Reads the sprite whose header (list, index, modules, frames, animations) is the entry before
     * entry, and returns the entry after it.
     */
    final int load(int entry, int[] header) {
        modules = MathUtil.readRows(entry, header[2]);
        frames = MathUtil.readRows(entry += header[2], header[3]);
        anims = MathUtil.readRows(entry += header[3], header[4]);
        return entry + header[4];
    }

    final void draw(Graphics g, int f, int x, int y, int flags) {
        drawFrame(g, f, x, y, flags);
    }

    final void drawFrame(Graphics g, int f, int x, int y, int flags) {
        if (transform >= 0) {
            flags ^= transform;
        }
        for (int part = 0; part < getPartCount(f); part++) {
            int[] module = modules[getModule(f, part)];
            if (module[3] != 5) {
                getRect(f, part, bounds, flags);
                g.setColor(module[0]);
                g.fillRect(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
            }
        }
    }

    /**
     * The bounds of frame f drawn at (x, y): left, top, right, bottom.
     */
    final void drawFrame(int[] rect, int f, int x, int y, int flags) {
        int[] part = new int[4];
        rect[0] = rect[2] = x;
        rect[1] = rect[3] = y;
        for (int i = 0; i < getPartCount(f); i++) {
            getRect(f, i, part, flags);
            if (i == 0) {
                rect[0] = rect[2] = x + part[0];
                rect[1] = rect[3] = y + part[1];
            }
            rect[0] = Math.min(rect[0], x + part[0]);
            rect[1] = Math.min(rect[1], y + part[1]);
            rect[2] = Math.max(rect[2], x + part[0] + part[2]);
            rect[3] = Math.max(rect[3], y + part[1] + part[3]);
        }
    }

    final void getRectOffset(int[] rect, int f, int x, int y, int flags) {
        drawFrame(rect, f, x, y, flags);
    }

    /**
     * Part part of frame f as x, y, width, height, mirrored by the flags.
     */
    final void getRect(int f, int part, int[] rect, int flags) {
        int[] module = modules[getModule(f, part)];
        flags ^= frames[f][part * 4 + 3];
        rect[2] = module[1];
        rect[3] = module[2];
        rect[0] = (flags & 1) != 0 ? -getOffsetX(f, part) - rect[2] : getOffsetX(f, part);
        rect[1] = (flags & 2) != 0 ? -getOffsetY(f, part) - rect[3] : getOffsetY(f, part);
    }

    final int computeFrameLeft(int f) {
        drawFrame(bounds, f, 0, 0, 0);
        return bounds[0];
    }

    final int computeFrameTop(int f) {
        drawFrame(bounds, f, 0, 0, 0);
        return bounds[1];
    }

    final int computeFrameRight(int f) {
        drawFrame(bounds, f, 0, 0, 0);
        return bounds[2];
    }

    final int computeFrameBottom(int f) {
        drawFrame(bounds, f, 0, 0, 0);
        return bounds[3];
    }

    final int getModuleCount(int f) {
        return frames[f].length / 4;
    }

    final int getPartCount(int f) {
        return getModuleCount(f);
    }

    final int getModule(int f, int part) {
        return frames[f][part * 4];
    }

    final int getOffsetX(int f, int part) {
        return frames[f][part * 4 + 1];
    }

    final int getOffsetY(int f, int part) {
        return frames[f][part * 4 + 2];
    }

    final int getModuleType(int module) {
        return modules[module][3];
    }

    final int getFrameIndex(int anim, int step) {
        return anims[anim][step * 3];
    }

    final int getFlags(int anim, int step) {
        return anims[anim][step * 3 + 2];
    }

    final void setFrame(int f) {
        frame = f;
    }

    final void setPalette(int p) {
        palette = p;
    }

    final void setTransform(int flags) {
        transform = flags;
    }

    final void setColorIndex(int i) {
        colorIndex = i;
    }

    final void resetColorIndex() {
        colorIndex = -1;
    }

    final void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(FONT);
        g.setColor(modules[colorIndex >= 0 ? colorIndex : palette][0]);
        if ((anchor & Graphics.VCENTER) != 0) {
            // MIDP text takes no VCENTER
            anchor ^= Graphics.VCENTER;
            y -= FONT.getHeight() / 2;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        g.drawString(text, x, y, anchor);
    }

    /**
     * Breaks text into lines no wider than width, at spaces where it can. Element 0 is the line
     * count, then the end of each line.
     */
    final short[] wrapText(String text, int width, boolean flag) {
        short[] breaks = new short[text.length() + 1];
        int len = text.length();
        for (int start = 0; start < len;) {
            int end = start + 1;
            int cut = -1;
            while (end < len && text.charAt(end) != '\n' && FONT.substringWidth(text, start, end + 1 - start) <= width) {
                if (text.charAt(end) == ' ') {
                    cut = end;
                }
                end++;
            }
            if (end < len && text.charAt(end) != '\n' && cut > 0) {
                end = cut;
            }
            breaks[++breaks[0]] = (short) end;
            start = end < len && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
        }
        return breaks;
    }

    /**
     * Draws the lines of wrapText that fit in the box's height, the block anchored at (x, y).
     */
    final void drawWrappedText(Graphics g, String text, short[] breaks, int x, int y, int boxW, int boxH, int anchor,
            int lineHeight) {
        if (lineHeight <= 0) {
            lineHeight = FONT.getHeight();
        }
        int lines = Math.min(breaks[0], boxH / lineHeight);
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lines * lineHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lines * lineHeight / 2;
        }
        for (int i = 1, start = 0; i <= lines; start = breaks[i++]) {
            drawString(g, text.substring(start, breaks[i]).trim(), x, y, anchor & ~(Graphics.BOTTOM | Graphics.VCENTER));
            y += lineHeight;
        }
    }
}
