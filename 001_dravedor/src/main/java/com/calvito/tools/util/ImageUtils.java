/*
 * Rescales image bytes of any format ImageIO can read into PNG bytes of exactly the requested
 * size.
 */
package com.calvito.tools.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * 图片处理
 */
public class ImageUtils {

	/** 缩放为指定宽高的PNG图片 */
	public static byte[] zoomToPNGImage(byte[] imageData, int width, int height) throws IOException {
		// ImageIO.read returns null when no installed reader recognizes the data, so that case is
		// turned into an IOException.
		BufferedImage source = ImageIO.read(new ByteArrayInputStream(imageData));
		if (source == null) {
			throw new IOException("无法识别的图片格式");
		}
		// A width or height of zero or less makes this constructor throw IllegalArgumentException.
		// ARGB keeps source transparency.
		BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = target.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// The image is stretched to fill the target without keeping its aspect ratio; a 200×100
		// source drawn into 64×64 is squeezed horizontally.
		graphics.drawImage(source, 0, 0, width, height, null);
		graphics.dispose();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ImageIO.write(target, "png", output);
		return output.toByteArray();
	}
}
