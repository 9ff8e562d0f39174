/*
 * Renders one slice of a 3D raw volume as an RGB picture, painting the pixels of chosen labels in
 * colormap colors, either over each whole region (fill) or only along its border (outline). Each
 * render allocates a bilevel mask and an RGB image sized to the chosen plane and stores both as
 * the last images for the getters and PNG writers. It then loops over the labels, and the mask
 * marks pixels already colored so that later passes leave them alone. Rendering needs a labels
 * volume; without one, fill and outline return null.
 */
package edu.ucla.ccb.graphshifts.image;

import java.io.IOException;

import net.sourceforge.jiu.codecs.CodecMode;
import net.sourceforge.jiu.codecs.InvalidFileStructureException;
import net.sourceforge.jiu.codecs.PNGCodec;
import net.sourceforge.jiu.codecs.UnsupportedTypeException;
import net.sourceforge.jiu.codecs.WrongFileFormatException;
import net.sourceforge.jiu.data.MemoryBilevelImage;
import net.sourceforge.jiu.data.MemoryRGB24Image;
import net.sourceforge.jiu.data.PixelImage;
import net.sourceforge.jiu.ops.MissingParameterException;
import net.sourceforge.jiu.ops.OperationFailedException;

/**
 * Draws colored fills or outlines of labeled regions over a gray slice of a
 * raw 3D image.
 */
public class ImageOutliner {

    /**
     * XY fixes z and yields a w by h image; XZ fixes y and yields w by d with x across; ZY fixes x
     * and yields d by h with z across. Any value that is neither XZ nor ZY, null included, falls
     * to the XY branch.
     */
    public static enum Orientation {
        XY, XZ, ZY
    }

    /**
     * Labels volume read at the same (x, y, z) as raw; while it is null, fill and outline return
     * null.
     */
    Image3PixelAccess labels = null;
    Image3PixelAccess raw;

    Colormap cmap;

    /**
     * Cached from raw in the constructor and used as the loop bounds of every render; setRaw does
     * not refresh them.
     */
    int w;
    int h;
    int d;
    /**
     * Both are replaced at the start of every fill or outline call, before any pixel is drawn.
     */
    MemoryBilevelImage lastEdgeImage = null;
    MemoryRGB24Image lastOutlineImage = null;

    public ImageOutliner(Image3PixelAccess raw, Colormap cmap) {
        this(raw, null, cmap);
    }

    public ImageOutliner(Image3PixelAccess raw, Image3PixelAccess labels, Colormap cmap) {
        this.raw = raw;
        this.labels = labels;
        this.cmap = cmap;
        this.w = raw.getWidth();
        this.h = raw.getHeight();
        this.d = raw.getDepth();
    }

    /**
     * XY-plane test with a wider reach: true if a pixel one or two steps away along x or y, or one
     * of the four diagonal neighbours, holds a different label. Positions outside the volume are
     * skipped, so lying on the image edge alone never makes a pixel a border.
     */
    private boolean checkBorder2(Image3PixelAccess labels, int label, int x, int y, int z) {
        int w = labels.getWidth();
        int h = labels.getHeight();

        boolean isBorder = false;

        // check adjacency cell up to 2
        if (x > 0 && labels.getPixelInt(x - 1, y, z) != label) {
            isBorder = true;
        } else if (x > 1 && labels.getPixelInt(x - 2, y, z) != label) {
            isBorder = true;
        } else if (y > 0 && labels.getPixelInt(x, y - 1, z) != label) {
            isBorder = true;
        } else if (y > 1 && labels.getPixelInt(x, y - 2, z) != label) {
            isBorder = true;
        } else if (x < w - 1 && labels.getPixelInt(x + 1, y, z) != label) {
            isBorder = true;
        } else if (x < w - 2 && labels.getPixelInt(x + 2, y, z) != label) {
            isBorder = true;
        } else if (y < h - 1 && labels.getPixelInt(x, y + 1, z) != label) {
            isBorder = true;
        } else if (y < h - 2 && labels.getPixelInt(x, y + 2, z) != label) {
            isBorder = true;
        }
        // diagonal 1
        else if (x > 0 && y > 0 && labels.getPixelInt(x - 1, y - 1, z) != label) {
            isBorder = true;
        } else if (x > 0 && y < h - 1 && labels.getPixelInt(x - 1, y + 1, z) != label) {
            isBorder = true;
        } else if (x < w - 1 && y > 0 && labels.getPixelInt(x + 1, y - 1, z) != label) {
            isBorder = true;
        } else if (x < w - 1 && y < h - 1 && labels.getPixelInt(x + 1, y + 1, z) != label) {
            isBorder = true;
        }
        return isBorder;
    }
    
    /**
     * XY-plane 8-neighbour test: the else-if chain stops at the first in-range neighbour whose
     * label differs. Example: at x = 0 the three left-hand checks are skipped, so a region
     * touching the left edge gets no border there.
     */
    private boolean checkBorderXY_1(Image3PixelAccess labels, int label, int x, int y, int z) {
        int w = labels.getWidth();
        int h = labels.getHeight();

        boolean isBorder = false;

        // check directly adjacent cells
        if (x > 0 && labels.getPixelInt(x - 1, y, z) != label) {
            isBorder = true;
        } else if (y > 0 && labels.getPixelInt(x, y - 1, z) != label) {
            isBorder = true;
        } else if (x < w - 1 && labels.getPixelInt(x + 1, y, z) != label) {
            isBorder = true;
        } else if (y < h - 1 && labels.getPixelInt(x, y + 1, z) != label) {
            isBorder = true;
        }
        // diagonal 1
        else if (x > 0 && y > 0 && labels.getPixelInt(x - 1, y - 1, z) != label) {
            isBorder = true;
        } else if (x > 0 && y < h - 1 && labels.getPixelInt(x - 1, y + 1, z) != label) {
            isBorder = true;
        } else if (x < w - 1 && y > 0 && labels.getPixelInt(x + 1, y - 1, z) != label) {
            isBorder = true;
        } else if (x < w - 1 && y < h - 1 && labels.getPixelInt(x + 1, y + 1, z) != label) {
            isBorder = true;
        }
        return isBorder;
    }
    /**
     * Same 8-neighbour test in the plane of fixed y, stepping in x and z; depth is read from the
     * labels volume.
     */
    private boolean checkBorderXZ_1(Image3PixelAccess labels, int label, int x, int y, int z) {
        int w = labels.getWidth();
        int d = labels.getDepth();

        boolean isBorder = false;

        // check directly adjacent cells
        if (x > 0 && labels.getPixelInt(x - 1, y, z) != label) {
            isBorder = true;
        } else if (z > 0 && labels.getPixelInt(x, y, z - 1) != label) {
            isBorder = true;
        } else if (x < w - 1 && labels.getPixelInt(x + 1, y, z) != label) {
            isBorder = true;
        } else if (z < d - 1 && labels.getPixelInt(x, y, z + 1) != label) {
            isBorder = true;
        }
        // diagonal 1
        else if (x > 0 && z > 0 && labels.getPixelInt(x - 1, y, z - 1) != label) {
            isBorder = true;
        } else if (x > 0 && z < d - 1 && labels.getPixelInt(x - 1, y, z + 1) != label) {
            isBorder = true;
        } else if (x < w - 1 && z > 0 && labels.getPixelInt(x + 1, y, z - 1) != label) {
            isBorder = true;
        } else if (x < w - 1 && z < d - 1 && labels.getPixelInt(x + 1, y, z + 1) != label) {
            isBorder = true;
        }
        return isBorder;
    }
    /**
     * Same 8-neighbour test in the plane of fixed x, stepping in z and y.
     */
    private boolean checkBorderZY_1(Image3PixelAccess labels, int label, int x, int y, int z) {
        int h = labels.getHeight();
        int d = labels.getDepth();

        boolean isBorder = false;

        // check directly adjacent cells
        if (z > 0 && labels.getPixelInt(x, y, z - 1) != label) {
            isBorder = true;
        } else if (y > 0 && labels.getPixelInt(x, y - 1, z) != label) {
            isBorder = true;
        } else if (z < d - 1 && labels.getPixelInt(x, y, z + 1) != label) {
            isBorder = true;
        } else if (y < h - 1 && labels.getPixelInt(x, y + 1, z) != label) {
            isBorder = true;
        }
        // diagonal 1
        else if (z > 0 && y > 0 && labels.getPixelInt(x, y - 1, z - 1) != label) {
            isBorder = true;
        } else if (z > 0 && y < h - 1 && labels.getPixelInt(x, y + 1, z - 1) != label) {
            isBorder = true;
        } else if (z < d - 1 && y > 0 && labels.getPixelInt(x, y - 1, z + 1) != label) {
            isBorder = true;
        } else if (z < d - 1 && y < h - 1 && labels.getPixelInt(x, y + 1, z + 1) != label) {
            isBorder = true;
        }
        return isBorder;
    }

    public Image3PixelAccess getLabels() {
        return labels;
    }

    public MemoryBilevelImage getLastEdgeImage() {
        return lastEdgeImage;
    }

    public MemoryRGB24Image getLastOutlineImage() {
        return lastOutlineImage;
    }

    public Image3PixelAccess getRaw() {
        return raw;
    }

    /**
     * Every pixel whose label is in labelList is colored; each other pixel gets its raw gray.
     * Slice must be a valid index on the fixed axis. With an empty labelList no pass runs, so the
     * result stays all white rather than gray.
     */
    public PixelImage fill(int slice, Orientation orient, int[] labelList) {
        if (labels == null) {
            return null;
        }
        MemoryBilevelImage edge;
        MemoryRGB24Image image;
        // Image dimensions follow the Orientation mapping: the first argument is the horizontal
        // axis of the output.
        if (orient == Orientation.XZ) {
            edge = new MemoryBilevelImage(w, d);
            image = new MemoryRGB24Image(w, d);
        } else if (orient == Orientation.ZY) {
            edge = new MemoryBilevelImage(d, h);
            image = new MemoryRGB24Image(d, h);
        } else { // default XY
            edge = new MemoryBilevelImage(w, h);
            image = new MemoryRGB24Image(w, h);
        }
        this.lastEdgeImage = edge;
        this.lastOutlineImage = image;

        // In the mask, black means not yet colored and white means colored by some earlier label.
        edge.clear(0); // all black
        // The white background only survives where no pass runs; each pass rewrites every
        // uncolored pixel with gray.
        setWhite(image);
        for (int i = 0; i < labelList.length; i++) {

            int label = labelList[i];

            // Packed ARGB; setRGBSample keeps only the red, green and blue bytes.
            int color = cmap.getColorAsIntARGB(label);

            if (orient == Orientation.XZ) {
                int y = slice;
                for (int z = 0; z < d; z++) {
                    for (int x = 0; x < w; x++) {
                        // Skipping colored pixels keeps a later label's gray pass from painting
                        // over an earlier label's color. A duplicate label in the list just
                        // repeats the gray write on uncolored pixels.
                        if (!edge.isWhite(x, z)) {
                            // was not already color filled, use gray
                            setGRAYRGBSample(raw.getPixelInt(x, y, z), image, x, z);
                            if (labels.getPixelInt(x, y, z) == label) {
                                // is filling the current cell, colorize
                                setRGBSample(color, image, x, z);
                                edge.putWhite(x, z); // don't draw other gray
                            }
                        }
                    }
                }
            } else if (orient == Orientation.ZY) {
                // In ZY the output column is z and the row is y, so image and mask are indexed (z,
                // y) while the volume is read at (x, y, z).
                int x = slice;
                for (int y = 0; y < h; y++) {
                    for (int z = 0; z < d; z++) {
                        if (!edge.isWhite(z, y)) {
                            // was not already color filled, use gray
                            setGRAYRGBSample(raw.getPixelInt(x, y, z), image, z, y);
                            if (labels.getPixelInt(x, y, z) == label) {
                                // is filling the current cell, colorize
                                setRGBSample(color, image, z, y);
                                edge.putWhite(z, y); // don't draw other gray
                            }
                        }
                    }
                }
            } else { // default XY
                int z = slice;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        if (!edge.isWhite(x, y)) {
                            // was not already color filled, use gray
                            setGRAYRGBSample(raw.getPixelInt(x, y, z), image, x, y);
                            if (labels.getPixelInt(x, y, z) == label) {
                                // is filling the current cell, colorize
                                setRGBSample(color, image, x, y);
                                edge.putWhite(x, y); // don't draw other gray
                            }
                        }
                    }
                }
            }
        }
        return image;

    }

    /**
     * Like fill, but a pixel of a listed label is colored only if its in-plane 8-neighbourhood
     * holds another label, so interiors stay gray. The volume edge does not count as a border, so
     * regions reaching the edge show no line there.
     */
    public PixelImage outline(int slice, Orientation orient, int[] labelList) {
        if (labels == null) {
            return null;
        }

        MemoryBilevelImage edge;
        MemoryRGB24Image image;
        if (orient == Orientation.XZ) {
            edge = new MemoryBilevelImage(w, d);
            image = new MemoryRGB24Image(w, d);
        } else if (orient == Orientation.ZY) {
            edge = new MemoryBilevelImage(d, h);
            image = new MemoryRGB24Image(d, h);
        } else { // default XY
            edge = new MemoryBilevelImage(w, h);
            image = new MemoryRGB24Image(w, h);
        }
        this.lastEdgeImage = edge;
        this.lastOutlineImage = image;

        edge.clear(0); // all black
        setWhite(image);
        for (int i = 0; i < labelList.length; i++) {

            int label = labelList[i];

            int color = cmap.getColorAsIntARGB(label);

            if (orient == Orientation.XZ) {
                int y = slice;
                for (int z = 0; z < d; z++) {
                    for (int x = 0; x < w; x++) {
                        if (!edge.isWhite(x, z)) {
                            // was not already color filled, use gray
                            setGRAYRGBSample(raw.getPixelInt(x, y, z), image, x, z);
                            // The label match comes first, so the neighbour scan runs only on
                            // pixels of the current label.
                            if (labels.getPixelInt(x, y, z) == label
                                    && checkBorderXZ_1(labels, label, x, y, z)) {
                                // is on the border of the current cell, colorize
                                setRGBSample(color, image, x, z);
                                edge.putWhite(x, z); // don't draw other gray
                            }
                        }
                    }
                }
            } else if (orient == Orientation.ZY) {
                // ZY output is again indexed (z, y), matching the mask sized d by h above.
                int x = slice;
                for (int y = 0; y < h; y++) {
                    for (int z = 0; z < d; z++) {
                        if (!edge.isWhite(z, y)) {
                            // was not already color filled, use gray
                            setGRAYRGBSample(raw.getPixelInt(x, y, z), image, z, y);
                            if (labels.getPixelInt(x, y, z) == label
                                    && checkBorderZY_1(labels, label, x, y, z)) {
                                // is on the border of the current cell, colorize
                                setRGBSample(color, image, z, y);
                                edge.putWhite(z, y); // don't draw other gray
                            }
                        }
                    }
                }
            } else { // default XY
                int z = slice;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        if (!edge.isWhite(x, y)) {
                            // was not already color filled, use gray
                            setGRAYRGBSample(raw.getPixelInt(x, y, z), image, x, y);
                            if (labels.getPixelInt(x, y, z) == label
                                    && checkBorderXY_1(labels, label, x, y, z)) {
                                // is on the border of the current cell, colorize
                                setRGBSample(color, image, x, y);
                                edge.putWhite(x, y); // don't draw other gray
                            }
                        }
                    }
                }
            }
        }
        return image;

    }

    /**
     * The raw value goes unscaled into all three channels, so shades come out right only for raw
     * samples already in the 0 to 255 channel range.
     */
    private void setGRAYRGBSample(int gray, MemoryRGB24Image rgb, int x, int y) {
        rgb.putSample(0, x, y, gray);
        rgb.putSample(1, x, y, gray);
        rgb.putSample(2, x, y, gray);
    }

    /**
     * Takes effect on the next fill or outline; passing null makes both return null.
     */
    public void setLabels(Image3PixelAccess labels) {
        this.labels = labels;
    }

    public void setRaw(Image3PixelAccess raw) {
        this.raw = raw;
    }

    /**
     * Unpacks the color bytes, masking before shifting so the sign bit of the alpha byte cannot
     * leak in. Example: 0xFF3366CC gives red 51, green 102, blue 204, and alpha 0xFF is dropped.
     */
    private void setRGBSample(int packed, MemoryRGB24Image rgb, int x, int y) {
        rgb.putSample(0, x, y, (0xff0000 & packed) >> 16);
        rgb.putSample(1, x, y, (0xff00 & packed) >> 8);
        rgb.putSample(2, x, y, (0xff & packed));
    }

    /**
     * Sets every channel of every pixel to 255 so the image starts white.
     */
    private void setWhite(MemoryRGB24Image image) {

        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                setGRAYRGBSample(255, image, x, y);
            }
        }
    }

    /**
     * Writes the image as PNG; any codec failure is thrown to the caller after the file is closed.
     */
    private void writeImage(String path, PixelImage image) throws IOException,
            InvalidFileStructureException, MissingParameterException, UnsupportedTypeException,
            WrongFileFormatException, OperationFailedException {
        PNGCodec codec = new PNGCodec();
        // The codec saves to the given path; the process call does the encoding.
        codec.setFile(path, CodecMode.SAVE);
        codec.setImage(image);
        // The finally block closes the file even when encoding throws, and the exception still
        // reaches the caller.
        try {
            codec.process();
        } finally {
            codec.close();
        }
    }

    /**
     * Writes the mask from the most recent render, white where a pixel was colored. Nothing is
     * written if no render has happened yet. Any failure is printed to standard error and not
     * rethrown, so the caller cannot tell whether the file was written.
     */
    public void writeLastEdgeImage(String path) {
        try {
            if (lastEdgeImage != null) {
                writeImage(path, lastEdgeImage);
            }

        } catch (Exception e) {
            System.err.println("error while writing the edge image to " + path);
            e.printStackTrace();
        }
    }

    /**
     * Writes the RGB image from the most recent fill or outline. Like the edge writer, it does
     * nothing before the first render and only prints errors.
     */
    public void writeLastOutlineImage(String path) {
        try {
            if (lastOutlineImage != null) {
                writeImage(path, lastOutlineImage);
            }

        } catch (Exception e) {
            System.err.println("error while writing the outline image to " + path);
            e.printStackTrace();
        }
    }

}
