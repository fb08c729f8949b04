package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import Lanrivan.MainPRG;

// Runs the real MIDlet under MicroEmulator's headless device and drives its canvas like a player's keypad
public final class Game {
    /**
     * Device profile handed to the headless host by --device on every launch.
     */
    public static final String PROFILE = "org/microemu/device/default/lanrivan.xml";
    public static final int SOFT_LEFT = -21;
    public static final int SOFT_RIGHT = -22;

    // What the game printed to System.err: the host prints there the exceptions thrown in paint()
    private static final ByteArrayOutputStream ERRORS = new ByteArrayOutputStream();

    public final MainPRG midlet;
    public final GameCanvas canvas;
    public final RaceGame logic;

    private Game(MainPRG midlet) {
        this.midlet = midlet;
        canvas = midlet.canvas;
        logic = canvas.logic;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    // Starts the MIDlet with empty record stores and waits for the language screen
    public static Game start() throws Exception {
        // MicroEmulator keeps file record stores under user.home/.microemulator: a fresh one for each test JVM
        File home = new File("target/home").getAbsoluteFile();
        // Emptied before user.home points at it, so no record store left by an earlier run is read
        // back by this start.
        delete(home);
        System.setProperty("user.home", home.getPath());
        // The old stream is kept so everything still reaches the console while a copy is captured.
        final PrintStream err = System.err;
        // ERRORS is static and never cleared, so errors() covers every launch in this JVM,
        // restarts included.
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                ERRORS.write(b);
                err.write(b);
            }
        }, true));
        return launch(null);
    }

    /**
     * Children go first because File.delete fails on a directory that still has entries; listFiles
     * gives null for a plain or missing file, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    // Exit in the main menu, then the MIDlet started again: what it saved is read back
    public Game restart() throws Exception {
        press(SOFT_LEFT);
        // Waits up to 10 s for the old game thread to end, so the two MIDlets never run at once.
        midlet.gameThread.join(10000);
        return launch(midlet);
    }

    /**
     * previous is null on the first start; on a restart it keeps the old MIDlet, still reported as
     * current, from being taken for the new one.
     */
    private static Game launch(final MainPRG previous) throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--device", PROFILE, "--propertiesjad", "lanrivan.jad",
                    "Lanrivan.MainPRG"});
            }
        });
        // Daemon, so the host thread never keeps the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        waitFor(new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() instanceof MainPRG && MIDletBridge.getCurrentMIDlet() != previous;
            }
        }, 10000);
        final Game game = new Game((MainPRG) MIDletBridge.getCurrentMIDlet());
        game.waitForState(GameCanvas.STATE_LANGUAGE_MENU);
        return game;
    }

    /**
     * Polls every 20 ms. The condition is checked before the deadline, so it is always tried at
     * least once, and an exception it throws ends the wait.
     */
    public static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    public void waitFor(Condition condition) throws Exception {
        waitFor(condition, 40000);
    }

    public void waitForState(final int state) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                // Settled in the state: no load running and initPhase at 1, so a test never acts
                // in the middle of a transition.
                return canvas.state == state && canvas.loadState == GameCanvas.LOAD_NONE && canvas.initPhase == 1;
            }
        });
    }

    // The exceptions printed to System.err (the host prints there those thrown in paint()), less the
    // MidiUnavailableException the host prints, and plays on, where the machine has no audio line
    public String errors() {
        StringBuffer found = new StringBuffer();
        String[] lines = ERRORS.toString().split("\n");
        for (int i = 0; i < lines.length; i++) {
            // Only the headline of each trace counts: tab-indented frames and "Caused by" lines
            // are left out.
            if ((lines[i].indexOf("Exception") >= 0 || lines[i].indexOf("Error") >= 0) && !lines[i].startsWith("\t")
                && lines[i].indexOf("MidiUnavailableException") < 0 && !lines[i].startsWith("Caused by")) {
                found.append(lines[i]).append('\n');
            }
        }
        return found.toString();
    }

    // Holds a key past one frame (the game samples keys once a frame), then lets it go
    public void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        Thread.sleep(250);
        canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    public void fire() throws Exception {
        press(canvas.getKeyCode(Canvas.FIRE));
    }

    // Language picked, splash and intro skipped: the main menu is up
    public void toMenu() throws Exception {
        fire();
        waitForState(GameCanvas.STATE_INTRO);
        fire();
        waitForState(GameCanvas.STATE_MENU);
    }

    // Start in the main menu: the loading screen, then the race waiting for the right soft key
    public void startRace() throws Exception {
        fire();
        // Waiting for the load to begin first keeps the next wait from passing on the race state
        // before loading has started.
        waitFor(new Condition() {
            public boolean holds() {
                return canvas.state == GameCanvas.STATE_RACE && canvas.loadState != GameCanvas.LOAD_NONE;
            }
        });
        waitForState(GameCanvas.STATE_RACE);
    }
}
