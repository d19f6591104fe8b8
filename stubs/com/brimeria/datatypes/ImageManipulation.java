/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.datatypes;

import java.awt.Rectangle;
import java.io.Serializable;

/**
 * What to do to an image before the server hands it out: scale (by factors, or to a pixel size,
 * the last call wins), cut out a rectangle, and write it in a file format with a compression type
 * and quality. Values out of range are refused with IllegalArgumentException.
 */
public class ImageManipulation implements Serializable {
    /** File formats by index, as ImageIO names them. */
    public static final String[] FILE_FORMATS = {"png", "jpeg", "gif", "bmp"};

    private double scaleX;
    private double scaleY;
    private int pixelsX;
    private int pixelsY;
    private boolean maintainRatio;
    private Rectangle cut;
    private int compressionQuality = -1;
    private int fileFormat = -1;
    private int compressionFormat = -1;

    public void scaleImage(double factor) {
        scaleImage(factor, factor);
    }

    public void scaleImage(double factorX, double factorY) {
        if (!(factorX > 0) || !(factorY > 0) || Double.isInfinite(factorX) || Double.isInfinite(factorY))
            throw new IllegalArgumentException("Scale factors must be positive: " + factorX + ", " + factorY);
        scaleX = factorX;
        scaleY = factorY;
        pixelsX = pixelsY = 0;
    }

    public void scaleImageByPixels(int width, int height, boolean keepRatio) {
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException("Pixel sizes must be positive: " + width + "x" + height);
        pixelsX = width;
        pixelsY = height;
        maintainRatio = keepRatio;
        scaleX = scaleY = 0;
    }

    public void cutImage(int x, int y, int width, int height) {
        if (x < 0 || y < 0 || width <= 0 || height <= 0)
            throw new IllegalArgumentException("Bad cut rectangle " + x + "," + y + " " + width + "x" + height);
        cut = new Rectangle(x, y, width, height);
    }

    /** 0 (smallest) to 100 (best). */
    public void setCompressionQuality(int quality) {
        if (quality < 0 || quality > 100)
            throw new IllegalArgumentException("Compression quality must be 0 to 100: " + quality);
        compressionQuality = quality;
    }

    /** An index into FILE_FORMATS. */
    public void setFileFormat(int format) {
        if (format < 0 || format >= FILE_FORMATS.length)
            throw new IllegalArgumentException("No file format " + format);
        fileFormat = format;
    }

    /** An index into the compression types that the format's image writer offers. */
    public void setCompressionFormat(int format) {
        if (format < 0)
            throw new IllegalArgumentException("No compression type " + format);
        compressionFormat = format;
    }

    /** 0 when not scaled by factors. */
    public double getScaleX() {
        return scaleX;
    }

    public double getScaleY() {
        return scaleY;
    }

    /** 0 when not scaled to a pixel size. */
    public int getPixelsX() {
        return pixelsX;
    }

    public int getPixelsY() {
        return pixelsY;
    }

    public boolean isMaintainRatio() {
        return maintainRatio;
    }

    /** Null when nothing is cut. */
    public Rectangle getCut() {
        return cut == null ? null : new Rectangle(cut);
    }

    /** -1 when not set, as for the two below. */
    public int getCompressionQuality() {
        return compressionQuality;
    }

    public int getFileFormat() {
        return fileFormat;
    }

    public int getCompressionFormat() {
        return compressionFormat;
    }
}
