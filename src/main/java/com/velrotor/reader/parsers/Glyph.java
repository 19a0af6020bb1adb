/*
 * Plain data that PageParser fills. pathOffset is set only for a non-zero offset, and paint may be
 * shared.
 */
package com.velrotor.reader.parsers;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

/**
 * A filled shape of a page's vector text, in 1/16 pixel of a backdrop 1024 pixels wide.
 */
public class Glyph {

    public Path path;

    /**
     * Null when the path is not moved.
     */
    public PointF pathOffset;

    public Paint paint;
}
