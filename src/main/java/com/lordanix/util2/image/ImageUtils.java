/*
 * Reads a picture from a file, optionally cuts out a rectangle, scales it to fit a box, and writes
 * the result as a JPEG at a chosen quality. A typical call path is openImage, then crop, then
 * resize, then saveImageAsJPEG. All methods are static, and they share no state.
 */
package com.lordanix.util2.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * 图片读取、裁剪、缩放和JPEG保存
 */
public class ImageUtils {

	public enum FitType {
		// 保持宽高比，整张图缩放到目标宽高之内
		KEEP_ASPECT_RATIO_AND_KEEP_FULL_IMGAGE
	}

	/**
	 * Throws IOException when the file is no readable picture.
	 */
	public static BufferedImage openImage(File file) throws IOException {
		// ImageIO.read returns null when no installed reader recognises the file, so that null
		// becomes an IOException here and callers never receive a null image.
		BufferedImage img = ImageIO.read(file);
		if (img == null) {
			throw new IOException("not a picture: " + file.getPath());
		}
		return img;
	}

	public static BufferedImage crop(BufferedImage img, int x, int y, int width, int height) {
		// getSubimage shares pixel data with the source and throws a RasterFormatException when
		// the rectangle reaches past the picture's edges.
		return img.getSubimage(x, y, width, height);
	}

	/**
	 * Draws the picture onto RGB (white where it is transparent), so a palette or alpha picture
	 * can be saved as JPEG.
	 */
	public static BufferedImage resize(BufferedImage img, int width, int height, FitType fitType) {
		// The smaller ratio makes both sides fit. For example, 400x300 into 100x100 gives
		// min(0.25, 0.333) = 0.25, so the output is 100x75. A ratio above 1 enlarges the picture,
		// so 50x50 becomes 100x100.
		double scale = Math.min((double) width / img.getWidth(), (double) height / img.getHeight());
		// The floor of 1 stops a very thin picture from rounding to a zero width or height, which
		// the BufferedImage constructor would reject.
		int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(img.getHeight() * scale));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// The white background colour fills any transparent pixels, because the RGB target has no
		// alpha channel.
		g.drawImage(img, 0, 0, w, h, Color.WHITE, null);
		g.dispose();
		return out;
	}

	/**
	 * @param quality 0-100
	 */
	public static void saveImageAsJPEG(BufferedImage img, File file, int quality) throws IOException {
		// next() throws NoSuchElementException if no JPEG writer is installed.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// The float divisor maps 0-100 onto ImageIO's 0.0-1.0 scale without integer division, so
		// 80 becomes 0.8.
		param.setCompressionQuality(quality / 100f);
		// Both streams close before the finally block disposes the writer, even when write fails.
		try (OutputStream os = new FileOutputStream(file);
				ImageOutputStream ios = ImageIO.createImageOutputStream(os)) {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(img, null, null), param);
		} finally {
			writer.dispose();
		}
	}
}
