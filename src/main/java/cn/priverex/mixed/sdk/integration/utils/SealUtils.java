/*
 * Draws a square seal in red on a transparent background and encodes it as PNG through ImageUtils.
 * It has three parts: a ring, a five-pointed star in the center, and the name placed one character
 * at a time along an arc centered on the top of the ring. All geometry derives from SIZE and the
 * font metrics.
 */
package cn.priverex.mixed.sdk.integration.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * 企业印章生成工具类
 */
public class SealUtils {
    /**
     * Width and height in pixels; the center, ring, star radii and text radius all scale from it.
     */
    private static final int SIZE = 300;

    /**
     * 生成企业印章：红色圆环，名称沿上半圆排列，中间五角星，透明背景
     *
     * @param name 企业名称
     * @return PNG 图片数据
     * @throws IOException
     */
    public static byte[] genSealData(String name) throws IOException {
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.RED);
        double center = SIZE / 2.0;

        // 圆环
        int ringWidth = 10;
        g.setStroke(new BasicStroke(ringWidth));
        // Inset by half the stroke width so the 10-pixel stroke, centered on the oval path, stays
        // inside the image.
        g.drawOval(ringWidth / 2, ringWidth / 2, SIZE - ringWidth, SIZE - ringWidth);

        // 五角星
        double outer = SIZE * 0.16;
        // With outer = 300 * 0.16 = 48 pixels, the inner radius is about 18.3.
        double inner = outer * 0.382;
        Polygon star = new Polygon();
        // Ten vertices alternate outer and inner radius 36 degrees apart, starting at -90 degrees
        // so one point faces straight up.
        for (int i = 0; i < 10; i++) {
            double r = (i % 2 == 0) ? outer : inner;
            double angle = -Math.PI / 2 + i * Math.PI / 5;
            star.addPoint((int) Math.round(center + r * Math.cos(angle)), (int) Math.round(center + r * Math.sin(angle)));
        }
        g.fillPolygon(star);

        // 名称沿上半圆排列
        g.setFont(new Font(Font.SERIF, Font.BOLD, 36));
        FontMetrics metrics = g.getFontMetrics();
        // The baseline radius subtracts the ring width, an 8-pixel gap and the ascent so glyph
        // tops stay inside the ring.
        double textRadius = center - ringWidth - 8 - metrics.getAscent();
        int count = name.length();
        // The arc grows 0.38 radians per character, capped at 1.2π (216 degrees); four characters
        // span 1.52 radians.
        double span = Math.min(Math.PI * 1.2, count * 0.38);
        // Starting half the span before -90 degrees centers the arc on the top of the circle.
        double start = -Math.PI / 2 - span / 2;
        for (int i = 0; i < count; i++) {
            // One character sits at the top; otherwise count - 1 gaps split the span evenly, and
            // the special case avoids dividing by zero.
            double angle = count == 1 ? -Math.PI / 2 : start + span * i / (count - 1);
            String ch = name.substring(i, i + 1);
            // Each character draws on its own copy of the context, so translations and rotations
            // don't accumulate.
            Graphics2D cg = (Graphics2D) g.create();
            cg.translate(center + textRadius * Math.cos(angle), center + textRadius * Math.sin(angle));
            // Rotating by angle + π/2 lays the baseline tangent to the circle with the glyph tops
            // facing outward.
            cg.rotate(angle + Math.PI / 2);
            // Shifts left by half the glyph width so the character is centered on its point of the
            // arc.
            cg.drawString(ch, -metrics.stringWidth(ch) / 2, 0);
            cg.dispose();
        }
        g.dispose();
        return ImageUtils.toImageData(image, ImageUtils.IMAGE_TYPE.PNG);
    }
}
