package unnamed;

import Lanrivan.MainPRG;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Holds up to 15 players. Only currentSound is tracked as playing, and index 0 stands for none. A
 * sound at index 0 is therefore never treated as current by isCurrentPlaying or by the priority
 * check.
 */
public final class SoundManager {
    // Number of supported sounds
    private static final int SOUND_COUNT = 15;

    private int currentSound = 0;
    private VolumeControl[] volumeControls = new VolumeControl[SOUND_COUNT];
    private byte[] priorities = new byte[SOUND_COUNT];

    // Players
    public Player[] players = new Player[SOUND_COUNT];

    // Enable/disable sound support
    public boolean enabled = true;

    // Current volume
    public int volume = 50;

    public String lastStatus = "";

    public SoundManager(GameRenderer renderer) {
        if (MainPRG.debugLog) {
            System.out.println("Init Sound....");
        }
    }

    // Set volume for sound
    public final void setVolume(int soundIndex, int volume) {
        if (!enabled) {
            return;
        }

        // A no-op when disabled or when this sound has no volume control.
        if (volumeControls[soundIndex] != null) {
            volumeControls[soundIndex].setLevel(volume);
        }
    }

    // Set priority for sound
    public final void setPriority(int soundIndex, int value) {
        priorities[soundIndex] = (byte) value;
    }

    // Load sound file
    public final void load(int soundIndex, String file, int priority) {
        // Reloading an index releases its old player first.
        if (players[soundIndex] != null) {
            release(soundIndex);
        }
        // Only the first six bytes are read to pick the type. "AMR" at bytes 2 to 4 selects
        // audio/amr, anything else MIDI. A short file reads -1 there and falls back to MIDI.
        int[] buffer = new int[6];
        String contentType = "audio/midi";
        System.out.println("OK_03");
        try {
            // The name is lowercased before lookup, so resource names must be lowercase.
            InputStream is = this.getClass().getResourceAsStream(file.toLowerCase());
            for (int a = 0; a < 6; a++) {
                buffer[a] = is.read();
            }
            is.close();
            if (buffer[2] == 'A' && buffer[3] == 'M') {
                if (buffer[4] == 'R') {
                    contentType = "audio/amr";
                }
                System.out.println("OK_03f AMR");
            }
            is = this.getClass().getResourceAsStream(file.toLowerCase());
            // A fresh stream is opened because the header read consumed and closed the first one.
            players[soundIndex] = Manager.createPlayer(is, contentType);
            players[soundIndex].realize();
            System.out.println("OK_05b");
            // Get volume control if needed
            try {
                volumeControls[soundIndex] = (VolumeControl) players[soundIndex].getControl("VolumeControl");
            } catch (Exception e) {
                volumeControls[soundIndex] = null;
            }
            System.out.println("OK_06");
            // A single sound without a volume control turns off setVolume for every sound.
            if (volumeControls[soundIndex] == null) {
                enabled = false;
            }

            // Pre-fetch the sound
            players[soundIndex].prefetch();
            System.out.println("OK_07");
            if (MainPRG.debugLog) {
                System.out.println("Load Successful - " + soundIndex);
            }
        } catch (Exception e) {
            if (MainPRG.debugLog) {
                System.out.println("NoSound " + file + " " + e.toString() + " >> " + players[soundIndex]);
            }
            // On any failure the slot is emptied and its priority is left unchanged.
            release(soundIndex);
            return;
        }

        priorities[soundIndex] = (byte) priority;

    }

    // Check if a sound is playing. If the player is null, return false
    public final boolean isPlaying(int soundIndex) {
        // Only the current sound can report playing; any other index returns false even if its
        // player is started.
        if (soundIndex != currentSound) {
            return false;
        }

        if (players[soundIndex] == null) {
            return false;
        }

        if (players[soundIndex].getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    // Call isPlaying with the current sound being saved
    private boolean isCurrentPlaying() {
        if (currentSound != 0) {
            return isPlaying(currentSound);
        } else {
            return false;
        }
    }

    // Release resources
    private void release(int soundIndex) {
        Player p;

        if ((p = players[soundIndex]) != null) {
            stop(soundIndex);
            p.deallocate();
            p.close();
            players[soundIndex] = null;

        } // End of player release.
    } // End release.

    // Stop the sound
    public final void stop(int soundIndex) {
        // Check if sound exists
        Player p;

        if ((p = players[soundIndex]) != null) {
            // currentSound is cleared before stopping; a MediaException from stop is ignored.
            if (currentSound == soundIndex) {
                currentSound = 0;
            }
            try {
                p.stop();

            } catch (MediaException mediaError) {
            }
        } // End of 'p != null'
    } // End stop.

    // Play the sound
    public final boolean play(int soundIndex, int volume) {
        // While muted, nothing is played but true is returned, so callers treat it as success.
        if (this.volume == 0) {
            // Sound is muted
            return true;
        }
        Player p;

        if ((p = players[soundIndex]) == null) {
            // Invalid player
            return false;
        }

        // Ignore if there's no volume
        if (this.volume == 0) {
            if (isCurrentPlaying()) {
                stop(currentSound);
            }
            currentSound = 0;
            return false;
        }

        // Ignore if the requested sound is already playing
        if (isPlaying(soundIndex)) {
            return false;
        }

        // If another sound is playing, stop it
        if ((currentSound > 0) && (currentSound != soundIndex) && isPlaying(currentSound)) {
            // Do priorities
            if (priorities[currentSound] > priorities[soundIndex]) {
                // A request with lower priority is refused while a higher one plays. Equal
                // priority replaces it: with the current sound at 3, a new 2 is refused and a new
                // 3 plays.
                return false;
            }

            stop(currentSound);
            currentSound = 0;
        }

        // Stop requested sound if it is already playing
        if (soundIndex == currentSound) {
            stop(currentSound);
        }

        // Play the sound.
        try {
            // Set the volume
            setVolume(soundIndex, volume);

            // Start it!
            p.start();
            // The volume argument goes to the volume control, while this.volume only acts as the
            // mute switch.
            currentSound = soundIndex;
            if (MainPRG.debugLog) {
                System.out.println("Play Successful - " + soundIndex);
            }
            lastStatus = "success play:" + soundIndex;
            return true;
        } catch (Exception e) {
            //Could not play sound
            this.currentSound = 0;
            // The failure text goes to lastStatus, which the canvas draws every frame.
            System.out.println("Play Exception - " + soundIndex);
            lastStatus = "error play:" + soundIndex + " " + e.getMessage();
            return false;
        }
    } // End play.
} // End SoundManager.
