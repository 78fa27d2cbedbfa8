/*
 * Plays short WAV effects and one MIDI track through the media API and keeps sound settings in the
 * record store. preloadSounds builds one realized player and volume control per effect file, in
 * parallel vectors indexed like soundFiles, and playSound and stopSounds address players by that
 * index. soundMode decides what may play: playMusic accepts modes 1, 3 and 5, while playSound
 * needs bit 2, so modes 2 and 3. volume is a percentage of maxVolume applied to every control, and
 * loadSettings and saveSettings persist soundMode and volume under the keys AM and sV.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager extends GameCore implements PlayerListener {
    private String[] soundFiles = new String[]{"/cheer.wav", "/miss.wav", "/ball.wav", "/goalaway.wav", "/boo.wav"};
    private String[] midiFiles = new String[]{"/footiechant.mid"};
    /**
     * Upper level for all controls; each control's actual level is this value scaled by the volume
     * percentage.
     */
    private int maxVolume = 100;
    public int volume = 50;
    /**
     * Last volume written to the store; -1 forces the next saveSettings to write it.
     */
    private int savedVolume = -1;
    private Vector players = new Vector(8);
    private Vector volumeControls = new Vector(8);
    private int activePlayers;
    public int savedSoundMode = -1;
    /**
     * Labels for modes 0 to 3, replaced by setSoundModeNames; mode 5 borrows label 2.
     */
    private static String[] soundModeNames = new String[4];
    public int soundMode = 5;
    private Player musicPlayer;
    private VolumeControl musicVolumeControl;
    private int musicIndex = -1;

    public final void preloadSounds() {
        for(int i = 0; i < this.soundFiles.length; ++i) {
            Player player = null;
            if ((player = createSoundPlayer(this.soundFiles[i])) != null) {
                try {
                    // The listener is the shared sound instance, whose playerUpdate counts active
                    // players.
                    player.addPlayerListener(sound);
                    player.realize();
                } catch (Exception e) {
                    player.close();
                    player = null;
                }
            }

            // A null is still added on failure so that vector positions stay aligned with
            // soundFiles.
            this.players.addElement(player);
            VolumeControl volumeControl = null;
            if (player != null) {
                volumeControl = (VolumeControl)player.getControl("javax.microedition.media.control.VolumeControl");
            }

            this.volumeControls.addElement(volumeControl);
        }

        this.applyVolume(this.maxVolume);
    }

    public final void loadSettings() {
        int firstRunMarker;
        // A nonzero fT marker means the settings were saved before.
        if ((firstRunMarker = loadIntFromStore("fT")) != 0) {
            this.savedSoundMode = this.soundMode = loadIntFromStore("AM");
            this.savedVolume = this.volume = loadIntFromStore("sV");
        } else {
            saveIntToStore(69, "fT");
            // Setting both saved copies to -1 makes saveSettings write the current values on first
            // run, which are mode 5 and volume 50 unless changed earlier.
            this.savedVolume = (this.savedSoundMode = -1);
            this.saveSettings();
        }

    }

    public final void saveSettings() {
        // Only values that differ from the last written ones are stored.
        if (this.savedVolume != this.volume) {
            this.savedVolume = this.volume;
            saveIntToStore(this.volume, "sV");
        }

        if (this.savedSoundMode != this.soundMode) {
            this.savedSoundMode = this.soundMode;
            saveIntToStore(this.soundMode, "AM");
        }

    }

    private int currentMusicLevel() {
        // Example: volume 50 with maxVolume 100 gives level 50.
        return this.volume * this.maxVolume / 100;
    }

    public final void setVolume(int level) {
        try {
            // values outside 0..100 wrap around
            if (level > 100) {
                level = 0;
            } else if (level < 0) {
                level = 100;
            }

            // Example: stepping up from 100 to 101 lands on 0, and stepping down from 0 to -1
            // lands on 100. A volume of 0 stops music too, and playMusic and playSound start
            // nothing while it stays 0.
            if (level != this.volume) {
                this.volume = level;
                if (this.volume == 0) {
                    this.stopSounds(true);
                } else {
                    this.applyVolume(this.maxVolume);
                }
            }
        } catch (Exception e) {
        }

    }

    private void applyVolume(int maxLevel) {
        this.maxVolume = maxLevel;
        // Example: volume 75 with maxLevel 100 sets every control to 75; null controls are
        // skipped.
        int level = maxLevel * this.volume / 100;
        for(int i = 0; i < this.volumeControls.size(); ++i) {
            VolumeControl control;
            if ((control = (VolumeControl)this.volumeControls.elementAt(i)) != null) {
                control.setLevel(level);
            }
        }

        if (this.musicVolumeControl != null) {
            this.musicVolumeControl.setLevel(level / 1);
        }

    }

    public final void stopSounds(boolean withMusic) {
        if (withMusic) {
            this.stopMusic();
        }

        for(int i = 0; i < this.players.size(); ++i) {
            Player player;
            // State 0 is Player.CLOSED, so closed players are not stopped; stop failures are
            // ignored.
            if ((player = (Player)this.players.elementAt(i)) != null && player.getState() != 0) {
                try {
                    player.stop();
                } catch (Exception e) {
                }
            }
        }

    }

    public final void prefetchSounds() {
        for(int i = 0; i < this.players.size(); ++i) {
            Player player;
            if ((player = (Player)this.players.elementAt(i)) != null) {
                try {
                    player.prefetch();
                } catch (Exception e) {
                }
            }
        }

    }

    public final void playMusic(int index) {
        if (this.volume > 0) {
            if (this.soundMode == 1 || this.soundMode == 3 || this.soundMode == 5) {
                try {
                    // For the same index, the existing player is restarted unless it is already
                    // STARTED (400); any other index replaces the player.
                    if (this.musicPlayer != null && this.musicIndex == index) {
                        if (this.musicPlayer.getState() != 400) {
                            this.musicPlayer.start();
                        }
                    } else {
                        this.stopMusic();
                        // midiFiles has one entry, so any index other than 0 throws and ends in
                        // the catch below.
                        this.musicPlayer = createMidiPlayer(this.midiFiles[index]);
                        if (this.musicPlayer != null) {
                            this.musicIndex = index;
                            this.musicPlayer.realize();
                            this.musicPlayer.prefetch();
                            this.musicVolumeControl = (VolumeControl)this.musicPlayer.getControl("javax.microedition.media.control.VolumeControl");
                            if (this.musicVolumeControl != null) {
                                this.musicVolumeControl.setLevel(this.currentMusicLevel() / 1);
                            }

                            this.musicPlayer.start();
                        }
                    }
                } catch (Exception e) {
                    // Closing the player and clearing the index force the next call to build a new
                    // player.
                    this.stopMusic();
                }

            }
        }
    }

    private void stopMusic() {
        if (this.musicPlayer != null) {
            try {
                this.musicPlayer.stop();
            } catch (Exception e) {
            }

            // Stop errors are ignored, but deallocate and close still run, and the index is reset
            // so a later playMusic builds a fresh player.
            this.musicPlayer.deallocate();
            this.musicPlayer.close();
            this.musicPlayer = null;
            this.musicVolumeControl = null;
            this.musicIndex = -1;
        }

    }

    public final void playSound(int index) {
        // Bit 2 is set in modes 2 and 3, so effects stay silent in modes 0, 1 and 5.
        if ((this.soundMode & 2) != 0) {
            if (this.volume > 0) {
                Player player;
                // elementAt is outside the try, so index must be one of the five preloaded sounds.
                if ((player = (Player)this.players.elementAt(index)) != null) {
                    try {
                        // A sound already in the STARTED state (400) is not restarted, and the
                        // call is dropped.
                        if (player.getState() != 400) {
                            player.prefetch();
                            player.setLoopCount(1);
                            player.start();
                        }
                    } catch (Exception e) {
                    }
                }

            }
        }
    }

    private static Player createSoundPlayer(String path) {
        InputStream stream = null;
        // getClass on a String gives String.class, so the leading slash makes the path absolute
        // among the resources.
        if ((stream = path.getClass().getResourceAsStream(path)) != null) {
            try {
                Player player = null;
                return player = Manager.createPlayer(stream, "audio/x-wav");
            } catch (Exception e) {
            }
        }

        return null;
    }

    private static Player createMidiPlayer(String path) {
        InputStream stream = null;
        if ((stream = path.getClass().getResourceAsStream(path)) != null) {
            try {
                Player player;
                return player = Manager.createPlayer(stream, "audio/midi");
            } catch (Exception e) {
            }
        }

        return null;
    }

    public final void drawVolumeBar(Graphics g, int x, int y, int width, int height) {
        int barSegmentWidth = width / 4;
        // Each lit segment stands for 25 percent: volume 50 lights 2 of 4 segments, and 99 lights
        // 3.
        int volumeLevel = this.volume / 25;
        g.setColor(16777215);
        for(int i = 0; i < 4; ++i) {
            if (i >= volumeLevel) {
                g.setColor(8355711);
                // Segments are spaced width/4 apart, drawn 2 pixels narrower than that, and inset
                // 2 pixels top and bottom.
                g.fillRect(x + i * barSegmentWidth, y + 2, barSegmentWidth - 2, height - 4);
                g.setColor(7303023);
                g.drawRect(x + i * barSegmentWidth, y + 2, barSegmentWidth - 2, height - 4);
            } else {
                g.setColor(16777215);
                g.fillRect(x + i * barSegmentWidth, y + 2, barSegmentWidth - 2, height - 4);
                g.setColor(15724527);
                g.drawRect(x + i * barSegmentWidth, y + 2, barSegmentWidth - 2, height - 4);
            }
        }

    }

    public final void playerUpdate(Player player, String eventType, Object eventData) {
        if (eventType == PlayerListener.STARTED) {
            ++this.activePlayers;
        } else if (eventType == PlayerListener.END_OF_MEDIA || eventType == PlayerListener.STOPPED) {
            --this.activePlayers;
        }

    }

    public final void setSoundMode(int mode) {
        // Out-of-range modes wrap: above 2 (except 5) gives 0, and below 0 gives 2, so stepping
        // through 0 to 2 cycles.
        if (mode > 2 && mode != 5) {
            mode = 0;
        }

        if (mode < 0) {
            mode = 2;
        }

        if (this.soundMode != mode) {
            this.soundMode = mode;
            // Mode 1 silences only the effects and keeps the music; modes 0 and 2 also stop the
            // music.
            if (this.soundMode == 1) {
                this.stopSounds(false);
            } else if (this.soundMode == 0 || this.soundMode == 2) {
                this.stopSounds(true);
            } else if (this.soundMode == 1) {
                this.stopMusic();
            }
        }

    }

    public final String soundModeName() {
        // Mode 5 shares the label of mode 2; other modes index the names directly.
        return this.soundMode == 5 ? soundModeNames[2] : soundModeNames[this.soundMode];
    }

    public static void setSoundModeNames(String[] names) {
        soundModeNames = names;
    }
}
