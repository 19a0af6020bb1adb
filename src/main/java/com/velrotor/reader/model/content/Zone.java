/*
 * Holds a page polygon's refid, page, z position and path string, and parses the path into points
 * on demand for the subclasses that store zones as rows.
 */
package com.velrotor.reader.model.content;

import android.graphics.PointF;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A polygon on a page of a catalog. The path is "x1,y1 x2,y2 ..." in catalog page units.
 */
public abstract class Zone implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String refID;
    protected String path;
    protected int page;
    protected int zPosition;

    public Zone(String refID, String path, int page, int zPosition) {
        this.refID = refID;
        this.path = path;
        this.page = page;
        this.zPosition = zPosition;
    }

    public int getPage() {
        return page;
    }

    public String getRefID() {
        return refID;
    }

    /**
     * New points on every call, since callers move them in place. Pairs that are not numbers
     * are skipped.
     */
    public List<PointF> getPathPoints() {
        List<PointF> points = new ArrayList<PointF>();
        // A null path gives an empty list rather than null.
        if (path == null) {
            return points;
        }
        // Trimming first keeps leading whitespace from producing an empty first token, and tokens
        // are split on any run of whitespace. For example, " 1,2  3,4 x,5 6" gives (1,2) and
        // (3,4): "x,5" fails to parse and "6" has no comma. An empty path gives no points.
        for (String pair : path.trim().split("\\s+")) {
            String[] xy = pair.split(",");
            if (xy.length == 2) {
                try {
                    points.add(new PointF(Float.parseFloat(xy[0]), Float.parseFloat(xy[1])));
                } catch (NumberFormatException e) {
                    // not a point
                }
            }
        }
        return points;
    }
}
