/* Stand-in for the content server: image manipulation with the JDK's imaging. Not the real product. */
package com.brimeria.client;

import com.brimeria.datatypes.ImageManipulation;
import com.brimeria.general.ResourceException;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** Cuts first (in the stored image's pixels), then scales, then writes the image out. */
final class Imaging {
    private Imaging() {}

    static BinaryContent manipulate(byte[] bytes, String contentType, ImageManipulation m) throws ResourceException {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null)
                throw new ResourceException("The binary (" + contentType + ") is not an image");
            Iterator<ImageWriter> writers = m.getFileFormat() < 0 ? ImageIO.getImageWritersByMIMEType(contentType)
                : ImageIO.getImageWritersByFormatName(ImageManipulation.FILE_FORMATS[m.getFileFormat()]);
            if (!writers.hasNext())
                throw new ResourceException("No image writer for " + contentType);
            ImageWriter writer = writers.next();

            Rectangle cut = m.getCut();
            if (cut != null) {
                cut = cut.intersection(new Rectangle(image.getWidth(), image.getHeight()));
                if (cut.isEmpty())
                    throw new ResourceException("The cut rectangle lies outside the image");
                image = image.getSubimage(cut.x, cut.y, cut.width, cut.height);
            }
            int width = image.getWidth();
            int height = image.getHeight();
            if (m.getScaleX() > 0) {
                width = (int) Math.round(width * m.getScaleX());
                height = (int) Math.round(height * m.getScaleY());
            } else if (m.getPixelsX() > 0) {
                if (m.isMaintainRatio()) {
                    double factor = Math.min((double) m.getPixelsX() / width, (double) m.getPixelsY() / height);
                    width = (int) Math.round(width * factor);
                    height = (int) Math.round(height * factor);
                } else {
                    width = m.getPixelsX();
                    height = m.getPixelsY();
                }
            }
            String format = writer.getOriginatingProvider().getFormatNames()[0].toLowerCase();
            boolean alpha = !format.startsWith("jp") && !format.equals("bmp");
            BufferedImage out = new BufferedImage(Math.max(width, 1), Math.max(height, 1),
                alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, out.getWidth(), out.getHeight(), null);
            g.dispose();

            ImageWriteParam param = writer.getDefaultWriteParam();
            if ((m.getCompressionQuality() >= 0 || m.getCompressionFormat() >= 0) && param.canWriteCompressed()) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                String[] types = param.getCompressionTypes();
                int type = m.getCompressionFormat() < 0 ? 0 : m.getCompressionFormat();
                if (types != null) {
                    if (type >= types.length)
                        throw new ResourceException("No compression type " + type + " for " + format);
                    param.setCompressionType(types[type]);
                }
                if (m.getCompressionQuality() >= 0)
                    param.setCompressionQuality(m.getCompressionQuality() / 100f);
            }
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            ImageOutputStream ios = ImageIO.createImageOutputStream(result);
            try {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(out, null, null), param);
            } finally {
                writer.dispose();
                ios.close();
            }
            return new BinaryContent(result.toByteArray(), writer.getOriginatingProvider().getMIMETypes()[0]);
        } catch (IOException e) {
            throw new ResourceException("Cannot manipulate the image: " + e);
        }
    }
}
