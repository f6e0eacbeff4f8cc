import javax.microedition.lcdui.Graphics;

/**
 * A screen run by GameCanvas.runScene: once a frame update() reads the keys and moves the scene on,
 * then render() draws it. The scene runs while running is true.
 */
public abstract class Scene {
    /**
     * runScene sets this true on start. A scene clears it to make runScene return after the
     * current frame.
     */
    protected boolean running;

    public abstract void update();

    public abstract void render(Graphics graphics);
}
