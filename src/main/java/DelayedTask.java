/**
 * Shows an action screen for a while, then brings the pet screen back.
 */
public class DelayedTask extends Thread {

    private Tamagotchi owner;
    private PetCanvas canvas;
    private int delay;

    public DelayedTask(Tamagotchi owner, PetCanvas canvas, int delay) {
        this.owner = owner;
        this.canvas = canvas;
        this.delay = delay;
    }

    public void run() {
        owner.showCanvas(canvas);
        try {
            Thread.sleep(delay);
        } catch (InterruptedException ex) {
        }
        owner.refreshAnimation();
    }
}
