/*
 * Turns key events into pressed flags stored in the canvas arrays and answers queries on them. It
 * also builds typed text by multi-tap. GameCanvas key handlers call setKeyState, and game code
 * polls isPressed, which merges a game action with a keypad digit and, on some screens, a special
 * code. Passing consume clears those flags so one press acts once. applyMultiTap is meant to be
 * called repeatedly; its timer counts calls, not time, and decides whether a repeated digit cycles
 * the last character or appends a new one.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

//
// This class handles the input handling
//
public final class InputHandler {
    /**
     * Owner of the keyDown, specialKeyDown and gameActionDown arrays that every method here reads
     * and writes.
     */
    public GameCanvas canvas;

    /**
     * Set to 10 on each digit press and lowered by one per applyMultiTap call down to -10;
     * reaching 0 resets lastKey.
     */
    public int multiTapTimer = 0;
    /**
     * Digit last used in multi-tap, or -1 after a timeout or backspace; the starting 60 matches no
     * digit, so the first press always appends.
     */
    public int lastKey = 60;


    public InputHandler(GameCanvas c) {
        System.out.println("Init Input....");
        canvas = c;
    }

    // Checks a game control (1 left, 2 right, 3 up, 4 down, 5 fire, 6 game A, 8 extra key),
    // optionally consuming the keys that triggered it
    public final boolean isPressed(int gameControl, boolean consume) {
        // Handle various key states
        if (gameControl == 1) {
            // Left counts if either the LEFT game action or keypad 4 is down.
            if (canvas.gameActionDown[Canvas.LEFT] || getKeyState(Canvas.KEY_NUM4)) {
                if (consume) {
                    // Consuming clears both sources, otherwise the still-set one would report the
                    // press again next poll.
                    consumeKey(Canvas.LEFT);
                    setKeyState(Canvas.KEY_NUM4, false);
                }
                return true;
            }
        } else if (gameControl == 2) {
            if (canvas.gameActionDown[Canvas.RIGHT] || getKeyState(Canvas.KEY_NUM6)) {
                if (consume) {
                    consumeKey(Canvas.RIGHT);
                    setKeyState(Canvas.KEY_NUM6, false);
                }
                return true;
            }
        } else if (gameControl == 3) {
            if (canvas.gameActionDown[Canvas.UP] || getKeyState(Canvas.KEY_NUM2)) {
                if (consume) {
                    consumeKey(Canvas.UP);
                    setKeyState(Canvas.KEY_NUM2, false);
                }
                return true;
            }
        } else if (gameControl == 4) {
            if (canvas.gameActionDown[Canvas.DOWN] || getKeyState(Canvas.KEY_NUM8)) {
                if (consume) {
                    consumeKey(Canvas.DOWN);
                    setKeyState(Canvas.KEY_NUM8, false);
                }
                return true;
            }
        } else if (gameControl == 5) {
            // Code -21 counts as fire only when GameRenderer.isSmallScreen is set.
            if (canvas.gameActionDown[Canvas.FIRE] || getKeyState(Canvas.KEY_NUM5) || (getKeyState(-21) && GameRenderer.isSmallScreen)) {
                if (consume) {
                    consumeKey(Canvas.FIRE);
                    setKeyState(Canvas.KEY_NUM5, false);
                    setKeyState(-21, false);
                }
                return true;
            }
        } else if (gameControl == 6) {
            // Likewise, code -20 counts for game A only on small screens.
            if (canvas.gameActionDown[Canvas.GAME_A] || getKeyState(Canvas.KEY_NUM7) || (getKeyState(-20) && GameRenderer.isSmallScreen)) {
                if (consume) {
                    consumeKey(Canvas.GAME_A);
                    setKeyState(Canvas.KEY_NUM7, false);
                    setKeyState(-20, false);
                }
                return true;
            }
        } else if (gameControl == 8) {
            // Control 8 has no game-action path: only code -12, and only when the screen is not
            // small.
            if (getKeyState(-12) && !GameRenderer.isSmallScreen) {
                if (consume) {
                    setKeyState(-12, false);
                }
                return true;
            }
        }

        // Unknown control numbers, such as 7, and unpressed controls both return false.
        return false;
    } // End isPressed.


    // Set key state
    public final void setKeyState(int keyCode, boolean value) {
        // Positive codes index keyDown; zero and negative codes index specialKeyDown by their
        // negation, e.g. -21 uses index 21. Indexes of 300 or more throw
        // ArrayIndexOutOfBoundsException, which the GameCanvas key handlers catch.
        if (keyCode > 0) {
            canvas.keyDown[keyCode] = value;
        } else {
            canvas.specialKeyDown[-keyCode] = value;
        }
    }

    // Get a key state
    public final boolean getKeyState(int keyCode) {
        // Uses the same mapping as setKeyState, so codes outside ±299 throw here too.
        if (keyCode > 0) {
            return canvas.keyDown[keyCode];
        } else {
            return canvas.specialKeyDown[-keyCode];
        }
    }

    // Consume all game key binds
    private void consumeKey(int action) {
        // Clears only the game-action flag; callers clear the matching raw key flags themselves.
        canvas.gameActionDown[action] = false;
    }

    // Clear all key binds
    public final void clearAllKeys() {
        // Resets all three flag arrays, so any key held across the call must be pressed again to
        // register.
        for (int keyBind = 0; keyBind < canvas.gameActionDown.length; keyBind++) {
            canvas.gameActionDown[keyBind] = false;
        }

        for (int keyCode = 0; keyCode < canvas.keyDown.length; keyCode++) {
            canvas.keyDown[keyCode] = false;
        }
        for (int keyCode = 0; keyCode < canvas.specialKeyDown.length; keyCode++) {
            canvas.specialKeyDown[keyCode] = false;
        }
    }

    // Returns a pressed key
    public final int lastKeyCode() {
        // Positive codes are scanned first in ascending order, so the lowest held positive code
        // wins over any special key.
        for (int key = 0; key < canvas.keyDown.length; key++) {
            if (canvas.keyDown[key]) {
                return key;
            }
        }
        for (int key = 0; key < canvas.specialKeyDown.length; key++) {
            if (canvas.specialKeyDown[key]) {
                // Special keys come back negated, restoring the original code, e.g. index 12
                // returns -12.
                return -key;
            }
        }
        // Zero means nothing is held; a set specialKeyDown[0] also yields 0, since -0 is 0.
        return 0;
    }


    // This applies multi-tap character entry to a certain buffer.
    public final String applyMultiTap(String buffer) {
        String start = "";
        String end = "";
        int len = buffer.length();

        // Position in text field to add character into
        if (len > 0) {
            // Splits off the last character: for "AB", start is "A" and end is "B"; both stay
            // empty for an empty buffer.
            start = buffer.substring(0, len - 1);
            end = buffer.substring(len - 1, len);
        }

        // Reset inter character timer                            
        if (multiTapTimer > -10) {
            // Runs on every call before keys are checked. After a digit, ten calls with no new
            // digit bring the timer to 0 and reset lastKey, so the next press of that digit
            // appends.
            multiTapTimer--;

            if (multiTapTimer == 0) {
                lastKey = -1;
            }
        }

        // Key 0 appends a space on a first press, then toggles the last character between space
        // and "0": "AB" becomes "AB ", then "AB0", then "AB ".
        if (getKeyState(Canvas.KEY_NUM0)) {
            // Clearing the flag applies each press once, even though this method is called every
            // frame.
            setKeyState(Canvas.KEY_NUM0, false);
            multiTapTimer = 10;

            if (lastKey != 0) {
                lastKey = 0;
                return start + end + " ";
            }

            if (end.compareTo(" ") == 0) {
                return start + "0";
            }

            // Back to first element
            return start + " ";
        }


        // Key 1 appends ".", then cycles the last character through ".", "1" and space.
        if (getKeyState(Canvas.KEY_NUM1)) {
            setKeyState(Canvas.KEY_NUM1, false);
            multiTapTimer = 10;

            if (lastKey != 1) {
                lastKey = 1;
                return start + end + ".";
            }

            if (end.compareTo(".") == 0) {
                return start + "1";
            }

            if (end.compareTo("1") == 0) {
                return start + " ";
            }

            // Back to first element
            return start + ".";
        }


        // Key 2 cycles A, B, C, 2 and Ç. With buffer "A" and lastKey 2, end is "A", so the result
        // is "B"; any unmatched last character is replaced by "A".
        if (getKeyState(Canvas.KEY_NUM2)) {
            setKeyState(Canvas.KEY_NUM2, false);
            multiTapTimer = 10;

            if (lastKey != 2) {
                lastKey = 2;
                return start + end + "A";
            }

            if (end.compareTo("A") == 0) {
                return start + "B";
            }

            if (end.compareTo("B") == 0) {
                return start + "C";
            }

            if (end.compareTo("C") == 0) {
                return start + "2";
            }

            if (end.compareTo("2") == 0) {
                return start + "\u00c7";
            }

            // Back to first element
            return start + "A";
        }

        // Key 3 cycles D, E, F and 3.
        if (getKeyState(Canvas.KEY_NUM3)) {
            setKeyState(Canvas.KEY_NUM3, false);
            multiTapTimer = 10;

            if (lastKey != 3) {
                lastKey = 3;
                return start + end + "D";
            }

            if (end.compareTo("D") == 0) {
                return start + "E";
            }

            if (end.compareTo("E") == 0) {
                return start + "F";
            }

            if (end.compareTo("F") == 0) {
                return start + "3";
            }

            // Back to first element
            return start + "D";
        }


        if (getKeyState(Canvas.KEY_NUM4)) {
            setKeyState(Canvas.KEY_NUM4, false);
            multiTapTimer = 10;

            if (lastKey != 4) {
                lastKey = 4;
                return start + end + "G";
            }

            if (end.compareTo("G") == 0) {
                return start + "H";
            }

            if (end.compareTo("H") == 0) {
                return start + "I";
            }

            if (end.compareTo("I") == 0) {
                return start + "4";
            }

            // Back to first element
            return start + "G";
        }

        // Key 5 cycles J, K, L and 5.
        if (getKeyState(Canvas.KEY_NUM5)) {
            setKeyState(Canvas.KEY_NUM5, false);
            multiTapTimer = 10;

            if (lastKey != 5) {
                lastKey = 5;
                return start + end + "J";
            }

            if (end.compareTo("J") == 0) {
                return start + "K";
            }

            if (end.compareTo("K") == 0) {
                return start + "L";
            }

            if (end.compareTo("L") == 0) {
                return start + "5";
            }

            // Back to first element
            return start + "J";
        }


        // Key 6 cycles M, N, O, 6 and Ñ.
        if (getKeyState(Canvas.KEY_NUM6)) {
            setKeyState(Canvas.KEY_NUM6, false);
            multiTapTimer = 10;

            if (lastKey != 6) {
                lastKey = 6;
                return start + end + "M";
            }

            if (end.compareTo("M") == 0) {
                return start + "N";
            }

            if (end.compareTo("N") == 0) {
                return start + "O";
            }

            if (end.compareTo("O") == 0) {
                return start + "6";
            }

            if (end.compareTo("6") == 0) {
                return start + "\u00d1";
            }

            // Back to first element
            return start + "M";
        }


        // Key 7 cycles P, Q, R, S and 7.
        if (getKeyState(Canvas.KEY_NUM7)) {
            setKeyState(Canvas.KEY_NUM7, false);
            multiTapTimer = 10;

            if (lastKey != 7) {
                lastKey = 7;
                return start + end + "P";
            }

            if (end.compareTo("P") == 0) {
                return start + "Q";
            }

            if (end.compareTo("Q") == 0) {
                return start + "R";
            }

            if (end.compareTo("R") == 0) {
                return start + "S";
            }

            if (end.compareTo("S") == 0) {
                return start + "7";
            }

            // Back to first element
            return start + "P";
        }


        // Key 8 cycles T, U, V and 8.
        if (getKeyState(Canvas.KEY_NUM8)) {
            setKeyState(Canvas.KEY_NUM8, false);
            multiTapTimer = 10;

            if (lastKey != 8) {
                lastKey = 8;
                return start + end + "T";
            }

            if (end.compareTo("T") == 0) {
                return start + "U";
            }

            if (end.compareTo("U") == 0) {
                return start + "V";
            }

            if (end.compareTo("V") == 0) {
                return start + "8";
            }

            // Back to first element                
            return start + "T";
        }

        // Key 9 cycles W, X, Y, Z and 9.
        if (getKeyState(Canvas.KEY_NUM9)) {
            setKeyState(Canvas.KEY_NUM9, false);
            multiTapTimer = 10;

            if (lastKey != 9) {
                lastKey = 9;
                return start + end + "W";
            }

            if (end.compareTo("W") == 0) {
                return start + "X";
            }

            if (end.compareTo("X") == 0) {
                return start + "Y";
            }

            if (end.compareTo("Y") == 0) {
                return start + "Z";
            }

            if (end.compareTo("Z") == 0) {
                return start + "9";
            }

            // Back to first element                  
            return start + "W";
        }


        // Star acts as backspace. Resetting lastKey makes the next digit append rather than
        // rewrite the new last character.
        if (getKeyState(Canvas.KEY_STAR)) {
            setKeyState(Canvas.KEY_STAR, false);

            // Acts as backspace                    
            lastKey = -1;

            // A one-character or empty buffer becomes "".
            if (len > 1) {
                return buffer.substring(0, len - 1);
            }

            return "";
        } // End of '*' press.

        // Only the first held key, in the order 0 to 9 then star, is handled per call; other held
        // keys stay set for later calls.
        return buffer;
    } // End applyMultiTap.

} // End InputHandler.
