import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one sound resource at a time. A failure to play is logged, never thrown.
 */
public class SoundPlayer {

    private Player player = null;

    public void play(String file, String type) {
        play(file, type, 1);
    }

    /**
     * A new sound stops the one before; a loopCount of -1 repeats it until stopped.
     */
    public synchronized void play(String file, String type, int loopCount) {
        stop();
        try {
            InputStream in = getClass().getResourceAsStream(file);
            player = Manager.createPlayer(in, type);
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception ex) {
            Tamagotchi.logError(ex.toString());
        }
    }

    public synchronized void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
