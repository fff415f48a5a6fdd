import java.util.TimerTask;

import javax.microedition.lcdui.Image;

/**
 * Steps a canvas through its frames, one frame each time the timer runs it.
 */
public class AnimationPainter extends TimerTask {

    private PetCanvas canvas;
    private Image frames[];
    private int frame;

    public AnimationPainter(PetCanvas canvas, Image image, int frame) {
        this.canvas = canvas;
        this.frames = new Image[] {image};
        this.frame = frame;
    }

    /**
     * Loads one frame a path; a repeated path repeats its frame. A failure is logged and leaves
     * the canvas blank.
     */
    public AnimationPainter(PetCanvas canvas, String paths[], int frame) {
        this.canvas = canvas;
        this.frame = frame;
        try {
            Image loaded[] = new Image[paths.length];
            for (int i = 0; i < paths.length; i++) {
                loaded[i] = Image.createImage(paths[i]);
            }
            frames = loaded;
        } catch (Exception ex) {
            Tamagotchi.logError(ex.toString());
        }
    }

    public Image currentFrame() {
        Image shown[] = frames;
        if (shown == null) {
            return null;
        }
        return shown[frame % shown.length];
    }

    public void run() {
        Image shown[] = frames;
        if (shown == null) {
            return;
        }
        frame = (frame + 1) % shown.length;
        canvas.repaint();
    }

    public void dispose() {
        cancel();
        frames = null;
    }
}
