/*
 * Resizes and renders raster images with Java2D and encodes them through ImageIO. scaleImage
 * decodes the bytes, works out the scaled size and the canvas size, and draws the image centered.
 * graphicsGeneration measures text on a scratch image before drawing it on a canvas sized to fit.
 * Both end in toImageData, which SealUtils also calls.
 */
package cn.priverex.mixed.sdk.integration.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * 图片工具类
 */
public class ImageUtils {

    /**
     * Constant names double as ImageIO format names after lowercasing, so PNG becomes "png".
     */
    public enum IMAGE_TYPE {
        PNG
    }

    /**
     * 缩放图片
     *
     * @param imageData       原图片数据
     * @param type            输出图片格式
     * @param width           目标宽度
     * @param height          目标高度
     * @param keepAspectRatio 是否保持宽高比（按比例缩放到目标范围之内）
     * @param fill            保持宽高比时，是否把图片补齐到目标宽高（居中）
     * @param fillColor       补齐部分的背景色，null 为透明
     * @return 缩放后的图片数据
     * @throws IOException
     */
    public static byte[] scaleImage(byte[] imageData, IMAGE_TYPE type, int width, int height, boolean keepAspectRatio,
            boolean fill, Color fillColor) throws IOException {
        // ImageIO.read yields null when no reader recognises the bytes, and the size reads below
        // then throw NullPointerException.
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(imageData));
        int scaledWidth = width;
        int scaledHeight = height;
        if (keepAspectRatio) {
            // The smaller scale factor makes both dimensions fit; 400x200 into 100x100 gives
            // min(0.25, 0.5) = 0.25, so 100x50.
            double ratio = Math.min((double) width / source.getWidth(), (double) height / source.getHeight());
            // Clamped to at least 1 pixel because a very thin source can round to 0, which
            // BufferedImage rejects.
            scaledWidth = Math.max(1, (int) Math.round(source.getWidth() * ratio));
            scaledHeight = Math.max(1, (int) Math.round(source.getHeight() * ratio));
        }
        // The canvas is the full target only when filling with aspect kept; otherwise it equals
        // the scaled size and the draw offsets become 0.
        int canvasWidth = keepAspectRatio && fill ? width : scaledWidth;
        int canvasHeight = keepAspectRatio && fill ? height : scaledHeight;

        // ARGB keeps unfilled areas transparent when fillColor is null.
        BufferedImage target = new BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = target.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        if (fillColor != null) {
            g.setColor(fillColor);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
        }
        // Centers the scaled image; the 100x50 example on a 100x100 canvas is drawn at (0, 25).
        g.drawImage(source, (canvasWidth - scaledWidth) / 2, (canvasHeight - scaledHeight) / 2, scaledWidth,
                scaledHeight, null);
        g.dispose();
        return toImageData(target, type);
    }

    /**
     * 生成个人签名图片：透明背景上的深色文字
     *
     * @param text 签名文字
     * @return PNG 图片数据
     * @throws IOException
     */
    public static byte[] graphicsGeneration(String text) throws IOException {
        Font font = new Font(Font.SERIF, Font.BOLD, 48);
        // Font metrics need a Graphics, so the text is measured on a 1x1 scratch image before the
        // real canvas size is known.
        BufferedImage measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D mg = measure.createGraphics();
        FontMetrics metrics = mg.getFontMetrics(font);
        // Adds 10 pixels of padding on each side, matching the drawing offset below.
        int width = metrics.stringWidth(text) + 20;
        int height = metrics.getHeight() + 20;
        mg.dispose();

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        g.setColor(new Color(20, 20, 20));
        // drawString positions the baseline, so the ascent is added to the top padding to keep
        // glyphs inside the canvas.
        g.drawString(text, 10, 10 + metrics.getAscent());
        g.dispose();
        return toImageData(image, IMAGE_TYPE.PNG);
    }

    static byte[] toImageData(BufferedImage image, IMAGE_TYPE type) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The lowercase constant name selects the encoder; if ImageIO.write finds no writer it
        // returns false and the array stays empty.
        ImageIO.write(image, type.name().toLowerCase(), out);
        return out.toByteArray();
    }
}
