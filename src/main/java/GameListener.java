import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TimerTask;

/**
 * The pet itself: its values, the tick that runs every statusSaveInterval, and the state name
 * handed to the MIDlet.
 */
public class GameListener extends TimerTask {

    public int happiness;
    public int sadness;
    public int hunger;
    public int cleanliness;
    public int health;
    public long startTime;
    /**
     * The time of the last tick.
     */
    public long currentTime;

    private Tamagotchi owner;
    private boolean sleeping = false;
    private boolean animationCleared = false;

    /**
     * A new pet, born now.
     */
    public GameListener(Tamagotchi owner) {
        this.owner = owner;
        newPet();
    }

    /**
     * A saved pet. After Sleep & Exit the time away is skipped and he wakes; after a plain Exit
     * he kept on living, so one tick is run for every whole interval since the last one.
     */
    public GameListener(Tamagotchi owner, byte[] data) throws IOException {
        this.owner = owner;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        happiness = in.readInt();
        sadness = in.readInt();
        hunger = in.readInt();
        cleanliness = in.readInt();
        health = in.readInt();
        startTime = in.readLong();
        currentTime = in.readLong();
        sleeping = in.readBoolean();
        long now = System.currentTimeMillis();
        if (sleeping) {
            long away = now - currentTime;
            startTime += away;
            currentTime += away;
            sleeping = false;
        } else {
            while (now - currentTime >= Tamagotchi.statusSaveInterval) {
                tick();
                currentTime += Tamagotchi.statusSaveInterval;
            }
        }
    }

    private void newPet() {
        happiness = 10000;
        sadness = 0;
        hunger = 0;
        cleanliness = 10000;
        health = 10000;
        startTime = System.currentTimeMillis();
        currentTime = startTime;
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(happiness);
        out.writeInt(sadness);
        out.writeInt(hunger);
        out.writeInt(cleanliness);
        out.writeInt(health);
        out.writeLong(startTime);
        out.writeLong(currentTime);
        out.writeBoolean(sleeping);
        out.close();
        return bytes.toByteArray();
    }

    /**
     * One interval of life. Once he has left, nothing changes any more.
     */
    private void tick() {
        if (health <= 0) {
            return;
        }
        hunger = Math.min(hunger + 150, 22000);
        cleanliness = Math.max(cleanliness - 100, 0);
        happiness = Math.max(happiness - 100, 0);
        if (hunger > 15000 || cleanliness < 2000) {
            health = Math.max(health - 100, 0);
            sadness += 100;
        } else {
            health = Math.min(health + 50, 10000);
            sadness -= 100;
        }
    }

    private String stateName() {
        if (health <= 0) {
            return "left";
        } else if (health < 3000) {
            return "sick";
        } else if (hunger > 15000) {
            return "hungry";
        } else if (happiness < 4000 || sadness > 5000) {
            return "sad";
        }
        return "happy";
    }

    public void run() {
        tick();
        currentTime += Tamagotchi.statusSaveInterval;
        owner.savePetState(this, "tamagotchi");
        if (!animationCleared || owner.display.getCurrent() == owner.petCanvas) {
            start();
        }
    }

    /**
     * Hands the current state to the MIDlet, which shows it on the pet screen.
     */
    public void start() {
        owner.setPetState(stateName());
    }

    /**
     * The milliseconds from now to the next tick.
     */
    public long initialDelay(int interval) {
        return interval - (System.currentTimeMillis() - currentTime);
    }

    public void clearAnimation() {
        animationCleared = true;
    }

    public void resumeAnimation() {
        animationCleared = false;
    }

    public void prepareMedic() {
        health = Math.min(health + 5000, 10000);
    }

    public void prepareWash() {
        cleanliness = 10000;
    }

    /**
     * A won train robbery brings food and cheer; a lost one only sadness.
     */
    public void onResult(boolean won) {
        if (won) {
            hunger = Math.max(hunger - 8000, 0);
            happiness += 3000;
        } else {
            sadness += 1000;
        }
    }

    public void sleep() {
        sleeping = true;
    }

    public void resetPet() {
        newPet();
        owner.savePetState(this, "tamagotchi");
        resumeAnimation();
        start();
    }
}
