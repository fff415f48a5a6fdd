import javax.microedition.lcdui.Displayable;

/**
 * Loads the frames of a pet state and builds the pet screen that animates them.
 */
public class StateAnimator extends Thread {

    private String state;
    private Tamagotchi owner;
    private Displayable previous;
    private boolean runAnimation;

    /**
     * When runAnimation is true, previous is made current again once the screen is built, so an
     * open menu or the game is not covered; otherwise the new pet screen is shown.
     */
    public StateAnimator(String state, Tamagotchi owner, Displayable previous, boolean runAnimation) {
        this.state = state;
        this.owner = owner;
        this.previous = previous;
        this.runAnimation = runAnimation;
    }

    public void run() {
        String paths[];
        int delay;
        int period;
        if (state.equals("happy")) {
            paths = Tamagotchi.hapFrames;
            delay = Tamagotchi.hapStartDelay;
            period = Tamagotchi.hapPeriod;
        } else if (state.equals("sad")) {
            paths = Tamagotchi.sadFrames;
            delay = Tamagotchi.sadStartDelay;
            period = Tamagotchi.sadPeriod;
        } else if (state.equals("hungry")) {
            paths = Tamagotchi.huFrames;
            delay = Tamagotchi.huStartDelay;
            period = Tamagotchi.huPeriod;
        } else if (state.equals("sick")) {
            paths = Tamagotchi.sickFrames;
            delay = Tamagotchi.sickStartDelay;
            period = Tamagotchi.sickPeriod;
        } else {
            paths = Tamagotchi.leftFrames;
            delay = Tamagotchi.leftStartDelay;
            period = Tamagotchi.leftPeriod;
        }
        PetCanvas canvas = new PetCanvas(owner.display, false, true);
        canvas.backgroundColor = 0xffffff;
        AnimationPainter painter = new AnimationPainter(canvas, paths, 0);
        canvas.painter = painter;
        canvas.addCommand(owner.menuCommand);
        canvas.setCommandListener(owner);
        owner.stateCanvas = canvas;
        owner.stateSprite = painter;
        owner.petCanvas = canvas;
        owner.actionTimer.schedule(painter, delay, period);
        if (runAnimation) {
            owner.display.setCurrent(previous);
        } else {
            owner.display.setCurrent(canvas);
        }
    }
}
