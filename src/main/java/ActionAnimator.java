/**
 * Loads the frames of an action (feed, play, wash or medic), builds its full-screen canvas and
 * hands it to the MIDlet to show with its sound.
 */
public class ActionAnimator extends Thread {

    private String action;
    private Tamagotchi owner;

    public ActionAnimator(String action, Tamagotchi owner) {
        this.action = action;
        this.owner = owner;
    }

    /**
     * Picks the frames, start delay and period for the action, builds a canvas whose painter loads
     * those frames, stores both on the owner, then starts the timer and hands the canvas over to
     * be shown with sound.
     */
    public void run() {
        String paths[];
        int delay;
        int period;
        int first = 0;
        if (action.equals("feed")) {
            paths = Tamagotchi.feedFrames;
            delay = Tamagotchi.feedStartDelay;
            period = Tamagotchi.feedPeriod;
        } else if (action.equals("play")) {
            paths = Tamagotchi.playFrames;
            delay = Tamagotchi.playStartDelay;
            period = Tamagotchi.playStartDelay;
            // The play painter starts at frame playOffset, not at frame 0.
            first = Tamagotchi.playOffset;
        } else if (action.equals("wash")) {
            paths = Tamagotchi.washFrames;
            delay = Tamagotchi.washStartDelay;
            period = Tamagotchi.washPeriod;
        } else {
            paths = Tamagotchi.medFrames;
            delay = Tamagotchi.medStartDelay;
            period = Tamagotchi.medPeriod;
        }
        PetCanvas canvas = new PetCanvas(owner.display, true, true);
        canvas.backgroundColor = 0xffffff;
        // The frames are loaded here, on this thread; a failed load leaves the canvas blank.
        AnimationPainter painter = new AnimationPainter(canvas, paths, first);
        canvas.painter = painter;
        // CareTest finds the action screen by reading these owner fields.
        if (action.equals("feed")) {
            owner.feedCanvas = canvas;
            owner.feedPainter = painter;
        } else if (action.equals("play")) {
            owner.playCanvas = canvas;
            owner.playPainter = painter;
        } else if (action.equals("wash")) {
            owner.washCanvas = canvas;
            owner.washPainter = painter;
        } else {
            owner.medicCanvas = canvas;
            owner.medicPainter = painter;
        }
        // The first frame step comes after delay ms, and then one every period ms.
        owner.purgeTimer.schedule(painter, delay, period);
        owner.playAnimationSound(canvas);
    }
}
