package solnotra;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.function.IntUnaryOperator;

/**
 * Static effects on BufferedImages. The colour effects change the image in place and keep each
 * pixel's alpha; resize and rotate return a new image.
 */
public class ImageEffects {

    /** Factor applied to each channel by darkenImage (the same as java.awt.Color.darker()). */
    private static final double DARKEN_FACTOR = 0.7;

    private ImageEffects() {
    }

    /**
     * Turns the image to shades of grey, using the luma weights 0.299 red, 0.587 green and 0.114 blue.
     *
     * @param image the image to change
     */
    public static void generateGreyscaleImage(BufferedImage image) {
        mapPixels(image, p -> {
            // The weights add up to 1.0, so the grey always falls within 0 to 255 and the clamp
            // only absorbs rounding. Pure red (255, 0, 0) gives 0.299 * 255 = 76.2, so grey 76.
            int grey = clamp(0.299 * red(p) + 0.587 * green(p) + 0.114 * blue(p));
            return argb(alpha(p), grey, grey, grey);
        });
    }

    /**
     * Gives the image a sepia (brown, aged photograph) tone.
     *
     * @param image the image to change
     */
    public static void generateSepiaImage(BufferedImage image) {
        mapPixels(image, p -> {
            int r = red(p);
            int g = green(p);
            int b = blue(p);
            // Each row of weights adds up to more than 1 (0.393 + 0.769 + 0.189 = 1.351 for red).
            // White would give 344 red before the clamp caps it at 255, so bright areas saturate.
            return argb(alpha(p), clamp(0.393 * r + 0.769 * g + 0.189 * b),
                    clamp(0.349 * r + 0.686 * g + 0.168 * b), clamp(0.272 * r + 0.534 * g + 0.131 * b));
        });
    }

    /**
     * Inverts the red, green and blue channels of every pixel (each becomes 255 minus itself).
     *
     * @param image the image to change
     */
    public static void invertImageColour(BufferedImage image) {
        mapPixels(image, p -> argb(alpha(p), 255 - red(p), 255 - green(p), 255 - blue(p)));
    }

    /**
     * Darkens every pixel by scaling its red, green and blue channels by 0.7.
     *
     * @param image the image to change
     */
    public static void darkenImage(BufferedImage image) {
        // The cast truncates, so 255 becomes 178 (178.5 rounded down). Repeated calls approach
        // black. The result never leaves 0 to 255, so no clamp is needed.
        mapPixels(image, p -> argb(alpha(p), (int) (red(p) * DARKEN_FACTOR),
                (int) (green(p) * DARKEN_FACTOR), (int) (blue(p) * DARKEN_FACTOR)));
    }

    /** Replaces every ARGB pixel of the image, in place, by the function's result for it. */
    private static void mapPixels(BufferedImage image, IntUnaryOperator f) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // getRGB and setRGB work in default ARGB whatever the image type. For images
                // without alpha, getRGB reports alpha 255.
                image.setRGB(x, y, f.applyAsInt(image.getRGB(x, y)));
            }
        }
    }

    /**
     * Scales the image to a new size with bilinear interpolation.
     *
     * @param image  the source image
     * @param width  the new width in pixels (at least 1)
     * @param height the new height in pixels (at least 1)
     * @return the new image
     */
    public static BufferedImage resizeImage(BufferedImage image, int width, int height) {
        BufferedImage out = new BufferedImage(width, height, typeFor(image));
        Graphics2D g = out.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, width, height, null);
        } finally {
            // Released even when drawImage throws.
            g.dispose();
        }
        return out;
    }

    /**
     * Rotates the image clockwise about its centre. The new image is as large as the rotated image's
     * bounding box; the uncovered corners are transparent, or black when the image has no alpha.
     *
     * @param image   the source image
     * @param degrees the angle in degrees, clockwise
     * @return the new image
     */
    public static BufferedImage rotateImage(BufferedImage image, int degrees) {
        double radians = Math.toRadians(degrees);
        double sin = Math.abs(Math.sin(radians));
        double cos = Math.abs(Math.cos(radians));
        int w = image.getWidth();
        int h = image.getHeight();
        // The absolute values make the box correct in every quadrant. A 100x50 image at 90 degrees
        // gives cos 0 and sin 1, so 50x100. At 45 degrees it gives round(106.07) = 106 each way.
        int newWidth = (int) Math.round(w * cos + h * sin);
        int newHeight = (int) Math.round(w * sin + h * cos);

        // BufferedImage rejects a zero width or height, so each side is at least 1.
        BufferedImage out = new BufferedImage(Math.max(1, newWidth), Math.max(1, newHeight), typeFor(image));
        Graphics2D g = out.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            AffineTransform t = new AffineTransform();
            // The steps apply to each source point in reverse order: move the source centre to the
            // origin, rotate, then move it to the centre of the new image. Since y points down, a
            // positive angle turns clockwise.
            t.translate(newWidth / 2.0, newHeight / 2.0);
            t.rotate(radians);
            t.translate(-w / 2.0, -h / 2.0);
            g.drawImage(image, t, null);
        } finally {
            g.dispose();
        }
        return out;
    }

    /** ARGB for images with alpha, RGB otherwise (so the result can still be saved as JPEG). */
    private static int typeFor(BufferedImage image) {
        return image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
    }

    private static int alpha(int p) {
        // The mask drops the sign bits, so an alpha of 255 reads as 255 and not -1.
        return (p >>> 24) & 0xff;
    }

    private static int red(int p) {
        return (p >> 16) & 0xff;
    }

    private static int green(int p) {
        return (p >> 8) & 0xff;
    }

    private static int blue(int p) {
        return p & 0xff;
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    private static int argb(int a, int r, int g, int b) {
        // Every channel must already lie within 0 to 255. A larger value would spill into the next
        // channel's bits, which is why the effects clamp or scale down first.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
