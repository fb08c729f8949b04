/*
 * Starts the game as a MIDlet. The constructor builds the canvas and its game logic, then starts a
 * max-priority thread. That thread's run loop sets the canvas to its start state and links the
 * logic back to this MIDlet. It then keeps forcing repaints, each of which runs one screen's loop
 * inside paint, until the canvas state becomes quit, and then ends the MIDlet. pauseApp does
 * nothing until languageChosen is set.
 */
package Lanrivan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameRenderer;
import unnamed.RaceGame;

public class MainPRG extends MIDlet implements Runnable {
    public GameCanvas canvas;
    public Display display;
    public boolean languageChosen = false;
    public Thread gameThread;
    public String version = "";
    public static boolean debugLog = true;
    public GameRenderer renderer;

    public MainPRG() {
        System.out.println("MainPRG....");
        try {
            if (canvas == null) {
                display = Display.getDisplay(this);
                canvas = new GameCanvas();
                canvas.logic = new RaceGame(canvas);
                renderer = canvas.logic.renderer;
                // Reads the MIDlet-Version attribute from the application descriptor or manifest;
                // the result is null when the attribute is absent.
                version = this.getAppProperty("MIDlet-Version");
            }

            if (gameThread == null) {
                System.out.println("Creating Thread....");
                gameThread = new Thread(this);
                System.out.println("Starting Thread....");

                canvas.setFullScreenMode(true);
                Thread.yield();
                canvas.setFullScreenMode(true);
                Thread.yield();

                gameThread.start();
                System.out.println("Priority Thread to MAX....");
                // The priority is raised after start, so the thread may briefly run at normal
                // priority.
                gameThread.setPriority(Thread.MAX_PRIORITY);
            }
        } catch (Exception e) {
            // Any construction failure is rethrown unchecked, carrying only the exception's text.
            throw new RuntimeException(e.toString());
        }
    }

    public void startApp() {
        System.out.println("StartApp....");
        try {
            display.setCurrent(canvas);
        } catch (Exception e) {
        }
    }

    public void run() {
        System.out.println("Thread Started....");
        // logic is assigned in the constructor before the thread starts, so this loop normally
        // exits at once.
        while (canvas.logic == null) {
            System.out.println("Initializing....");
        }

        // paint reacts to STATE_START by clearing the screen and switching to the language menu.
        canvas.state = GameCanvas.STATE_START;
        // The back reference lets the logic reach this MIDlet, e.g. hideNotify reads
        // mainApp.languageChosen through it.
        canvas.logic.mainApp = this;

        // requestRepaint calls serviceRepaints, which blocks until paint has run, so each pass
        // drives exactly one frame.
        while (canvas.state != GameCanvas.STATE_QUIT) {
            Thread.yield();
            canvas.requestRepaint();
        }
        destroyApp(false);
    }

    public void pauseApp() {
        // Before a language is chosen, a pause request leaves the display and renderer untouched.
        if (!languageChosen) {
            return;
        }

        System.out.println("Pause....");
        
        if (display != null) {
            display.setCurrent(null);
        }

        if (renderer != null) {
            renderer.paused = true;
        }
    }


    public void destroyApp(boolean unconditional) {
        System.out.println("Destroy....");
        this.notifyDestroyed();
    }

    public static void quitApp() {
        System.out.println("Quit....");
    }
    public void exitApp() {
        System.out.println("Exit....");
        this.notifyDestroyed();
    }
}
