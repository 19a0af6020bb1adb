/*
 * Turns a page vector file into Glyph objects through three calls a reader makes in order.
 * readSizeInformation takes the first line, and parseOffSetAndSize splits it into numbers.
 * parseContent then skips an offset and reads each remaining line into a colour, an optional
 * offset and a Path. Glyphs with the same colour text share one Paint.
 */
package com.velrotor.reader.parsers;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a page vector file (format in README): a header line "count,bytes,stride,reserved",
 * then one glyph a line, "RRGGBB|AARRGGBB offsetX offsetY path", where the path is made of
 * M x y, L x y, Q x1 y1 x y, C x1 y1 x2 y2 x y and Z.
 */
public final class PageParser {

    private PageParser() {
    }

    /**
     * Reads the header line, at most buffer.length characters, without its line end.
     */
    public static String readSizeInformation(Reader reader, char[] buffer) throws IOException {
        int length = 0;
        int c;
        // Stops at a newline, at the end of the stream or when the buffer is full. With a
        // 16-character buffer, a longer header is cut after 16 characters and the rest stays in
        // the reader. A \r before the newline is kept.
        while (length < buffer.length && (c = reader.read()) != -1 && c != '\n') {
            buffer[length++] = (char) c;
        }
        return new String(buffer, 0, length);
    }

    /**
     * Fills sizes with the header's comma separated numbers.
     *
     * @throws NumberFormatException when the header does not hold sizes.length numbers
     */
    public static void parseOffSetAndSize(int[] sizes, String header) {
        // trim drops a trailing \r and spaces, so "120,4096,2,0" fills an int[4] with 120, 4096, 2
        // and 0. Any other count of values throws.
        String[] values = header.trim().split(",");
        if (values.length != sizes.length) {
            throw new NumberFormatException("Invalid vector header: " + header);
        }
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = Integer.parseInt(values[i].trim());
        }
    }

    /**
     * Adds the glyphs that follow the header (of headerLength characters, already read), after
     * skipping offset characters.
     *
     * @throws IOException on a line that is not a glyph
     */
    public static void parseContent(Reader reader, List<Glyph> glyphs, int headerLength, int offset) throws IOException {
        // The skipped characters are not parsed; reading starts right after them.
        reader.skip(offset);
        BufferedReader lines = new BufferedReader(reader);
        // Paints are cached by their colour text, so glyphs of one colour share a Paint, and a
        // change to one affects all of them.
        Map<String, Paint> paints = new HashMap<String, Paint>();
        String line;
        while ((line = lines.readLine()) != null) {
            if (line.trim().length() == 0) {
                continue;
            }
            String[] tokens = line.trim().split("\\s+");
            try {
                Glyph glyph = new Glyph();
                glyph.paint = paints.get(tokens[0]);
                if (glyph.paint == null) {
                    glyph.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    glyph.paint.setStyle(Paint.Style.FILL);
                    long color = Long.parseLong(tokens[0], 16);
                    // Six hex digits get full alpha, so FF0000 becomes 0xFFFF0000. Eight digits
                    // are taken as AARRGGBB, so 80FF0000 is red at about half alpha. Parsing as a
                    // long keeps alpha values above 7F from overflowing.
                    glyph.paint.setColor((int) (tokens[0].length() == 6 ? color | 0xFF000000L : color));
                    paints.put(tokens[0], glyph.paint);
                }
                float offsetX = Float.parseFloat(tokens[1]);
                float offsetY = Float.parseFloat(tokens[2]);
                // A zero offset leaves pathOffset null, which marks a path that is not moved.
                if (offsetX != 0 || offsetY != 0) {
                    glyph.pathOffset = new PointF(offsetX, offsetY);
                }
                glyph.path = parsePath(tokens, 3);
                glyphs.add(glyph);
            } catch (RuntimeException e) {
                throw new IOException("Invalid glyph: " + line, e);
            }
        }
    }

    private static Path parsePath(String[] tokens, int start) {
        Path path = new Path();
        int i = start;
        while (i < tokens.length) {
            // Each command consumes its own count of numbers: M 0 0 L 160 0 Z takes 2, 2 and 0.
            // Too few numbers end in an ArrayIndexOutOfBoundsException.
            String command = tokens[i++];
            if ("M".equals(command)) {
                path.moveTo(number(tokens, i), number(tokens, i + 1));
                i += 2;
            } else if ("L".equals(command)) {
                path.lineTo(number(tokens, i), number(tokens, i + 1));
                i += 2;
            } else if ("Q".equals(command)) {
                path.quadTo(number(tokens, i), number(tokens, i + 1), number(tokens, i + 2), number(tokens, i + 3));
                i += 4;
            } else if ("C".equals(command)) {
                path.cubicTo(number(tokens, i), number(tokens, i + 1), number(tokens, i + 2),
                        number(tokens, i + 3), number(tokens, i + 4), number(tokens, i + 5));
                i += 6;
            } else if ("Z".equals(command)) {
                path.close();
            } else {
                throw new IllegalArgumentException("Unknown path command " + command);
            }
        }
        return path;
    }

    private static float number(String[] tokens, int index) {
        return Float.parseFloat(tokens[index]);
    }
}
