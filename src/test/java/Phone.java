import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless phone, in this JVM, and acts on it as
 * a player would: commands, list selections and keys, each handled on the phone's event thread.
 */
final class Phone {

    static Tamagotchi midlet;

    private Phone() {
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Starts the MIDlet (again, after an exit) and waits for its pet screen.
     */
    static Tamagotchi start() throws Exception {
        Tamagotchi before = midlet;
        if (before == null) {
            Headless.main(new String[] {"--appclassloader", "system", "Tamagotchi"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor("a new MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Tamagotchi
                && MIDletBridge.getCurrentMIDlet() != before);
        midlet = (Tamagotchi) MIDletBridge.getCurrentMIDlet();
        waitFor("the pet screen", () -> midlet.petCanvas != null && current() == midlet.petCanvas);
        return midlet;
    }

    /**
     * Closes the MIDlet if it runs, as the phone does, stores the given pet (a new one when
     * null) and sound on, and starts it again.
     */
    static Tamagotchi restart(GameListener pet) throws Exception {
        if (midlet != null) {
            Tamagotchi closing = midlet;
            MIDletBridge.getMIDletAccess(closing).destroyApp(true);
            waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() != closing);
            RecordStore.deleteRecordStore("tamagotchi");
            RecordStore.deleteRecordStore("sounds");
            if (pet != null) {
                RecordStore rs = RecordStore.openRecordStore("tamagotchi", true);
                byte[] data = pet.toBytes();
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
            }
        } else if (pet != null) {
            start();
            return restart(pet);
        }
        return start();
    }

    /**
     * A pet born now with the given happiness, sadness, hunger, cleanliness and health.
     */
    static GameListener pet(int happiness, int sadness, int hunger, int cleanliness, int health) {
        GameListener pet = new GameListener(null);
        pet.happiness = happiness;
        pet.sadness = sadness;
        pet.hunger = hunger;
        pet.cleanliness = cleanliness;
        pet.health = health;
        return pet;
    }

    static Displayable current() {
        return midlet.display.getCurrent();
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * Runs the action on the event thread and waits until it and everything queued before it
     * has been handled.
     */
    static void onEventThread(Runnable action) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        midlet.display.callSerially(() -> {
            action.run();
            done.countDown();
        });
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not answer");
        }
    }

    static void command(Command c) throws Exception {
        Displayable d = current();
        onEventThread(() -> access().commandAction(c, d));
    }

    /**
     * Selects an entry of the list showing, whose title must be the one given.
     */
    static void select(String title, int index) throws Exception {
        waitFor("the list " + title, () -> current() instanceof List && title.equals(current().getTitle()));
        List list = (List) current();
        onEventThread(() -> {
            list.setSelectedIndex(index, true);
            access().commandAction(List.SELECT_COMMAND, list);
        });
    }

    static void press(int keyCode) throws Exception {
        onEventThread(() -> access().keyPressed(keyCode));
        onEventThread(() -> { });
    }

    static void release(int keyCode) throws Exception {
        onEventThread(() -> access().keyReleased(keyCode));
        onEventThread(() -> { });
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void waitForTitle(String title) throws Exception {
        waitFor("the screen " + title, () -> current() != null && title.equals(current().getTitle()));
    }

    /**
     * Opens the main menu from the pet screen.
     */
    static void menu() throws Exception {
        waitFor("the pet screen", () -> current() == midlet.petCanvas);
        command(midlet.menuCommand);
        waitForTitle("Menu");
    }

    static GameListener savedPet() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("tamagotchi", true);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return new GameListener(null, data);
    }

    /**
     * Moves the saved pet's clock back by ms, as if that much time had passed since the save.
     */
    static void shiftSavedTime(long ms) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("tamagotchi", true);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 5; i++) {
            out.writeInt(in.readInt());
        }
        out.writeLong(in.readLong() - ms);
        out.writeLong(in.readLong() - ms);
        out.writeBoolean(in.readBoolean());
        byte[] data = bytes.toByteArray();
        rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    /**
     * Exits through the given main-menu entry (4 Sleep & Exit, 5 Exit) and waits until the
     * MIDlet has gone.
     */
    static void exitThrough(int entry) throws Exception {
        menu();
        select("Menu", entry);
        waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /**
     * Opens Menu > Status from the pet screen and reads the widths of its five bars (happiness,
     * sadness, hunger, cleanliness, health), then goes back to the pet screen.
     */
    static int[] statusBars() throws Exception {
        menu();
        select("Menu", 1);
        waitFor("the status page", () -> current() == midlet.statusCanvas && midlet.statusPainter != null);
        Image page = midlet.statusPainter.currentFrame();
        int[] bars = new int[5];
        int[] row = new int[100];
        for (int bar = 0; bar < 5; bar++) {
            page.getRGB(row, 0, 100, 14, 13 + 16 * bar, 100, 1);
            while (bars[bar] < 100 && (row[bars[bar]] & 0xffffff) == 0x000099) {
                bars[bar]++;
            }
        }
        command(midlet.backCommand);
        waitForTitle("Menu");
        command(midlet.backCommand);
        return bars;
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
