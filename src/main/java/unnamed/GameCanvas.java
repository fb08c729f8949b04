package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//
// Main canvas: dispatches drawing of the current screen and records key states
//
public final class GameCanvas extends Canvas {
    public static final int STATE_INIT = 0;
    // Set by the main thread once the game logic exists
    public static final int STATE_START = 1;

    public static final int STATE_MENU = 2;
    public static final int STATE_RACE = 3;
    public static final int STATE_IN_GAME_OPTIONS = 4;
    public static final int STATE_SPLASH = 5;
    public static final int STATE_TEXT = 6;
    public static final int STATE_SCORES = 7;
    public static final int STATE_INTRO = 8;
    public static final int STATE_KEYS = 11;
    public static final int STATE_LANGUAGE_MENU = 12;
    public static final int STATE_OPTIONS_MENU = 13;
    public static final int STATE_QUIT = -1;

    public static final int LOAD_NONE = 0;

    public GameCanvas() {
        System.out.println("Init Canv....");
    }

    // Current screen/mode
    public int state = STATE_INIT;

    // The loading screen shows while this is not LOAD_NONE
    public int loadState = LOAD_NONE;
    public int initPhase = 0;

    public int loadPhase = 0;

    // Keypad 
    public boolean[] keyDown = new boolean[300];
    /**
     * Negative key codes are stored here by their negation, positive ones in keyDown; either way a
     * code must lie within -299..299.
     */
    public boolean[] specialKeyDown = new boolean[300];
    /**
     * Indexed by getGameAction results; the MIDP game action constants all fit below 20.
     */
    public boolean[] gameActionDown = new boolean[20]; // from key actions

    // Game logic
    public RaceGame logic;

    // Input handling
    public InputHandler input;


    /**
     * serviceRepaints blocks until paint has run, so each call finishes one full frame before
     * returning.
     */
    public final void requestRepaint() {
        repaint(0, 0, logic.renderer.screenWidth, logic.renderer.screenHeight);
        serviceRepaints();
    }

    // Shows the loading screen while a long init goes on
    public final void runLoading() {
        requestRepaint();
    }

    public final void paint(Graphics g) {
        // If screen size not initialized, do nothing
        if (logic.renderer == null) {
            return;
        }

        // Special case for start state: clear the screen and go to the language menu
        if (state == STATE_START) {
            // The first frame in STATE_START only clears to black; the language loop starts
            // drawing on the following frame.
            state = STATE_LANGUAGE_MENU;
            initPhase = 0;

            g.setClip(0, 0, logic.renderer.screenWidth, logic.renderer.screenHeight);

            g.setColor(0, 0, 0);
            g.fillRect(0, 0, logic.renderer.screenWidth, logic.renderer.screenHeight);
            return;
        }

        // The Graphics object belongs to this paint call, so the renderer and projector get it
        // again every frame. Loading takes precedence over pause, and pause over the state
        // screens.
        logic.renderer.graphics = g;
        logic.projector.graphics = g;

        // Show current screen
        if (loadState != LOAD_NONE) {
            logic.loadLoop();
        } else if (logic.renderer.paused) {
            logic.pauseLoop();
        } else if (state == STATE_RACE) {
            logic.raceLoop();
        } else if (state == STATE_MENU) {
            logic.menuLoop();
        } else if (state == STATE_IN_GAME_OPTIONS) {
            logic.inGameOptionsLoop();
        } else if (state == STATE_SPLASH) {
            logic.splashLoop();
        } else if (state == STATE_TEXT) {
            logic.textLoop();

        } else if (state == STATE_SCORES) {
            logic.scoreLoop();
        } else if (state == STATE_INTRO) {
            logic.introLoop();
        } else if (state == STATE_KEYS) {
            logic.keysLoop();
        } else if (state == STATE_LANGUAGE_MENU) {
            logic.languageLoop();
        } else if (state == STATE_OPTIONS_MENU) {
            logic.optionsLoop();
        }

        // Drawn after every screen, including loading and pause: a white 30-pixel strip with the
        // last sound status.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, logic.renderer.screenWidth, 30);

        g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
        g.setColor(0x00000);
        g.drawString(logic.soundManager.lastStatus, 0, Font.SIZE_SMALL, Graphics.TOP | Graphics.LEFT);

    }


    public final void sizeChanged(int w, int h) {
        // The new width and height are not passed on; initDisplay takes the size itself.
        logic.renderer.initDisplay();
    }

    public final void keyReleased(int keyCode) {
        try {
            // The raw key state is recorded before getGameAction, so it survives a key code with
            // no game action. An out-of-range code is dropped by the catch.
            input.setKeyState(keyCode, false);
            gameActionDown[this.getGameAction(keyCode)] = false;
        } catch (Exception e) {
            // Unusable key code, ignore it
        }
    }

    public final void keyPressed(int keyCode) {
        try {
            input.setKeyState(keyCode, true);
            gameActionDown[this.getGameAction(keyCode)] = true;
        } catch (Exception e) {
            // Unusable key code, ignore it
        }
    }

    public final void showNotify() {
	    // Allow rendering engine to resume
        if ((logic != null) && (logic.renderer != null)) {
            // Restarting the frame timer keeps the time spent hidden from counting as one long
            // frame.
            logic.renderer.resetFrameTimer();
        }
    }

    public final void hideNotify() {
        // Make sure engine is paused properly!

        if ((logic != null) && (logic.mainApp.languageChosen)) {
        	// Pause Renderer
            if (logic.renderer != null) {
                // Pausing is skipped until a language is chosen, matching pauseApp.
                logic.renderer.pause();
            }
        }
    } // End hideNotify.

}
