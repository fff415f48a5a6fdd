import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen that shows one image centred on a plain colour: the wait and splash screens.
 */
public class ImageCanvas extends Canvas {

    public int backgroundColor = 0xffffff;
    /**
     * Told when this canvas is shown; the splash uses it to move loading on.
     */
    public Tamagotchi listener = null;
    private Image image;

    public ImageCanvas(String path) {
        try {
            image = Image.createImage(path);
        } catch (Exception ex) {
            Tamagotchi.logError(ex.toString());
        }
    }

    protected void paint(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (image != null) {
            g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    protected void showNotify() {
        if (listener != null) {
            listener.onCanvasShown(this);
        }
    }

    public void release() {
        image = null;
    }
}
