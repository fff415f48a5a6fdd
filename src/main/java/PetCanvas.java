/*
 * Paints the pet, action and status screens: each repaint fills the screen with backgroundColor
 * and then draws the painter's current frame, centred or at the top-left corner. Each timer run of
 * the painter steps its frame and calls repaint, so the image shown follows the painter's counter.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The pet, action and status screens: a plain colour with the painter's current frame on it.
 */
public class PetCanvas extends Canvas {

    public int backgroundColor = 0xffffff;
    public AnimationPainter painter = null;
    private boolean centred;

    public PetCanvas(Display display, boolean fullScreen, boolean centred) {
        this.centred = centred;
        setFullScreenMode(fullScreen);
    }

    protected void paint(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        // With no painter, or with frames that failed to load, only the colour is painted.
        if (painter == null) {
            return;
        }
        Image frame = painter.currentFrame();
        if (frame == null) {
            return;
        }
        if (centred) {
            g.drawImage(frame, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
}
