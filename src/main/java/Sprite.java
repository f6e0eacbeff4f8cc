import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite made from a pack's definition {frameWidth, frameHeight, frameCount}. Its frames stand
 * side by side in one image; the art is missing, so that image is a blank grey placeholder.
 */
public class Sprite {
    /** Position in the world, 16.16 fixed point. */
    public int x;
    public int y;
    public int frame;
    public boolean visible = true;
    /** Drawn in screen space, not less the camera. */
    public boolean ignoreCamera;
    /** Repeated across the screen's width. */
    public boolean tiled;

    private final int frameWidth;
    private final int frameHeight;
    private final int frameCount;
    private final Image image;

    public Sprite(int[] definition) {
        frameWidth = definition[0];
        frameHeight = definition[1];
        frameCount = definition[2];
        // The frames lie side by side. For example, {10, 8, 2} gives a 20 by 8 image.
        image = Image.createImage(frameWidth * frameCount, frameHeight);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0x666666);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
    }

    public void setPosition(int fixedX, int fixedY) {
        x = fixedX;
        y = fixedY;
    }

    public int getWidth() {
        return frameWidth;
    }

    public int getHeight() {
        return frameHeight;
    }

    public int getFrameCount() {
        return frameCount;
    }

    /** Draws the current frame at its position less the camera, unless it is invisible. */
    public void paint(Graphics graphics) {
        if (!visible) {
            return;
        }
        int screenX = GameCanvas.fromFixed(x);
        int screenY = GameCanvas.fromFixed(y);
        if (!ignoreCamera) {
            // The camera is in pixels while x and y are fixed point, hence the conversion first.
            screenX -= GameCanvas.getInstance().cameraX;
            screenY -= GameCanvas.getInstance().cameraY;
        }
        if (!tiled) {
            paintAt(graphics, screenX, screenY);
            return;
        }
        // Java's % keeps the sign of screenX, so the result lies between -frameWidth and
        // frameWidth. A positive rest is moved one frame left so that the first tile starts at or
        // before 0. For example, with frameWidth 10, 23 gives 3 and then -7, while -23 gives -3.
        screenX %= frameWidth;
        if (screenX > 0) {
            screenX -= frameWidth;
        }
        for (; screenX < GameCanvas.width; screenX += frameWidth) {
            paintAt(graphics, screenX, screenY);
        }
    }

    /** Draws the current frame at these screen pixels. */
    public void paintAt(Graphics graphics, int screenX, int screenY) {
        // The source x is frame * frameWidth. frame must lie from 0 to frameCount - 1, or the
        // region falls outside the image and drawRegion throws.
        graphics.drawRegion(image, frame * frameWidth, 0, frameWidth, frameHeight, javax.microedition.lcdui.game.Sprite.TRANS_NONE, screenX, screenY, Graphics.TOP | Graphics.LEFT);
    }

    /** {x, y, width, height} of the frame's content inside the frame: all of it for blank art. */
    public int[] getFrameBounds(int frame) {
        return new int[] { 0, 0, frameWidth, frameHeight };
    }

    public boolean collidesWith(Sprite other) {
        int[] bounds = getFrameBounds(frame);
        int[] otherBounds = other.getFrameBounds(other.frame);
        // Compares world pixels, so the camera and ignoreCamera play no part.
        int left = GameCanvas.fromFixed(x) + bounds[0];
        int top = GameCanvas.fromFixed(y) + bounds[1];
        int otherLeft = GameCanvas.fromFixed(other.x) + otherBounds[0];
        int otherTop = GameCanvas.fromFixed(other.y) + otherBounds[1];
        // Edges come from widths. For example, 10 wide at 0 and at 10 meet at 10 and do not
        // collide.
        return intersects(left, top, left + bounds[2], top + bounds[3], otherLeft, otherTop, otherLeft + otherBounds[2], otherTop + otherBounds[3]);
    }

    /** Whether the two rectangles overlap; edges that only touch do not. */
    public static boolean intersects(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        // Strict comparisons treat the rectangles as half-open.
        return left1 < right2 && left2 < right1 && top1 < bottom2 && top2 < bottom1;
    }
}
