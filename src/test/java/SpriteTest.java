/*
 * Checks Sprite's overlap test and its camera-relative painting, using sprites with 10 by 8
 * frames, two frames each. Device.boot creates the canvas, whose camera fields paint reads.
 */
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SpriteTest {
    /**
     * A fresh mutable MIDP image starts filled white, so any pixel the grey placeholder frame does
     * not cover reads as this value.
     */
    private static final int BLANK = 0xffffff;

    @BeforeClass
    public static void start() throws Exception {
        // The sound prompt leaves the camera alone.
        Device.boot();
    }

    private static Sprite sprite(int x, int y) {
        Sprite sprite = new Sprite(new int[] {10, 8, 2});
        sprite.setPosition(GameCanvas.toFixed(x), GameCanvas.toFixed(y));
        return sprite;
    }

    @Test
    public void spritesCollideOnlyWhereTheyOverlap() {
        // At (9,7) the second box spans 9 to 19 by 7 to 15 and overlaps the first box's 0 to 10 by
        // 0 to 8 by one pixel. At (10,0) or (0,8) the edges only touch, which does not count.
        assertTrue(sprite(0, 0).collidesWith(sprite(9, 7)));
        assertFalse(sprite(0, 0).collidesWith(sprite(10, 0)));
        assertFalse(sprite(0, 0).collidesWith(sprite(0, 8)));
        assertFalse(sprite(0, 0).collidesWith(sprite(30, 30)));
        assertTrue(Sprite.intersects(0, 0, 10, 10, 5, 5, 15, 15));
        assertFalse(Sprite.intersects(0, 0, 10, 10, 10, 0, 20, 10));
        assertFalse(Sprite.intersects(0, 0, 10, 10, 20, 20, 30, 30));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so the value compares with 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void paintDrawsTheFrameLessTheCameraUnlessItIgnoresIt() {
        GameCanvas.getInstance().cameraX = 20;
        GameCanvas.getInstance().cameraY = 10;
        Image screen = Image.createImage(60, 60);
        Sprite sprite = sprite(30, 30);
        sprite.frame = 1;
        sprite.paint(screen.getGraphics());
        // (30,30) less the camera (20,10) puts the frame at (10,20), covering 10 to 19 by 20 to
        // 27.
        assertTrue(pixel(screen, 10, 20) != BLANK);
        assertTrue(pixel(screen, 19, 27) != BLANK);
        assertEquals(BLANK, pixel(screen, 20, 20));
        assertEquals(BLANK, pixel(screen, 9, 20));
        assertEquals(BLANK, pixel(screen, 30, 30));

        screen = Image.createImage(60, 60);
        sprite.ignoreCamera = true;
        sprite.paint(screen.getGraphics());
        // Ignoring the camera, the frame stays at (30,30), so (40,38) just outside it and the old
        // spot (10,20) stay white.
        assertTrue(pixel(screen, 30, 30) != BLANK);
        assertTrue(pixel(screen, 39, 37) != BLANK);
        assertEquals(BLANK, pixel(screen, 40, 38));
        assertEquals(BLANK, pixel(screen, 10, 20));
    }
}
