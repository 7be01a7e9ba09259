import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers on {@link #graphics}, the game's data resources, and integer and fixed point
 * arithmetic.
 *
 * A data resource is text: each line is one entry of whitespace-separated integers (0x for hex),
 * a line that starts with a space or tab continues the entry above it, an empty line is an empty
 * entry and a line that starts with '#' is a comment.
 */
public abstract class MathUtil extends GameCore {
    static Graphics graphics;
    static String[] entries;
    private static String[] texts;
    private static int alphaColor;
    private static final Random random = new Random();
    private static final int FIXED_BITS = 16;

    MathUtil(Object first, Object second) {
        super(first, second);
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static void setDrawColor(int argb) {
        graphics.setColor(argb & 0xFFFFFF);
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        graphics.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    static void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        graphics.fillArc(x, y, w, h, startAngle, arcAngle);
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void setAlphaColor(int argb) {
        alphaColor = argb;
    }

    /**
     * Blends the colour of setAlphaColor over the rectangle, one row at a time.
     */
    static void fillAlphaRect(Graphics g, int x, int y, int w, int h) {
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = alphaColor;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    /**
     * Reads a data resource into {@link #entries}.
     */
    static void openResource(String name) {
        Vector lines = new Vector();
        try {
            InputStream in = MathUtil.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            for (int start = 0, end; start < text.length(); start = end + 1) {
                end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                if (line.startsWith("#")) {
                    continue;
                }
                if ((line.startsWith(" ") || line.startsWith("\t")) && !lines.isEmpty()) {
                    line = lines.lastElement() + line;
                    lines.removeElementAt(lines.size() - 1);
                }
                lines.addElement(line);
            }
        } catch (Exception e) {
            throw new RuntimeException("resource " + name + ": " + e);
        }
        entries = new String[lines.size()];
        lines.copyInto(entries);
    }

    /**
     * The values of entry i, each cut to a byte.
     */
    static byte[] readResource(int i) {
        int[] values = readValues(i);
        byte[] data = new byte[values.length];
        for (int j = 0; j < values.length; j++) {
            data[j] = (byte) values[j];
        }
        return data;
    }

    static int[] readValues(int i) {
        String line = entries[i].replace('\t', ' ').trim();
        Vector values = new Vector();
        for (int start = 0, end; start < line.length(); start = end + 1) {
            end = line.indexOf(' ', start);
            if (end < 0) {
                end = line.length();
            }
            String token = line.substring(start, end).trim();
            if (token.length() > 0) {
                values.addElement(token.startsWith("0x") ? new Integer((int) Long.parseLong(token.substring(2), 16))
                        : Integer.valueOf(token));
            }
        }
        int[] result = new int[values.size()];
        for (int j = 0; j < result.length; j++) {
            result[j] = ((Integer) values.elementAt(j)).intValue();
        }
        return result;
    }

    /**
     * Entries first..first+count-1 of the open resource.
     */
    static int[][] readRows(int first, int count) {
        int[][] rows = new int[count][];
        for (int i = 0; i < count; i++) {
            rows[i] = readValues(first + i);
        }
        return rows;
    }

    static void closeResource() {
        entries = null;
    }

    /**
     * Loads the text resource: one text a line, "id text".
     */
    static void loadTexts(String name) {
        openResource(name);
        texts = new String[1000];
        for (int i = 0; i < entries.length; i++) {
            int space = entries[i].indexOf(' ');
            if (space > 0) {
                texts[Integer.parseInt(entries[i].substring(0, space))] = entries[i].substring(space + 1);
            }
        }
        closeResource();
    }

    /**
     * The text with this id, or null where there is none.
     */
    static String getString(int id) {
        return id >= 0 && id < texts.length ? texts[id] : null;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int sqrt(int n) {
        return (int) Math.sqrt(n);
    }

    /**
     * A random number from lo to hi, both included.
     */
    static int randomBetween(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    static int toFixed(int n) {
        return n << FIXED_BITS;
    }

    static int toInt(int fixed) {
        return fixed >> FIXED_BITS;
    }

    static int addFixed(int a, int b) {
        return a + b;
    }

    static int subFixed(int a, int b) {
        return a - b;
    }

    static int divFixed(int a, int b) {
        return (int) (((long) a << FIXED_BITS) / b);
    }

    /**
     * Degrees to a fixed point angle in radians.
     */
    static int angleOf(int degrees) {
        return (int) (degrees * Math.PI / 180 * (1 << FIXED_BITS));
    }

    static int sinOf(int angle) {
        return (int) (Math.sin((double) angle / (1 << FIXED_BITS)) * (1 << FIXED_BITS));
    }
}
