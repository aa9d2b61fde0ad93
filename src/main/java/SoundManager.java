/*
 * Keeps a fixed pool of MMAPI players, addressed by slot number, behind a lazily created
 * singleton. init must run first because it sizes the arrays that every other method indexes. load
 * fills the first empty slot from a resource and returns its index, play and setVolumeAll act on
 * running players, and stopAll and closeAll release them. A slot is free again once its entry is
 * null.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class SoundManager {
    private static SoundManager instance;
    private Player[] players;
    private byte[] types;
    private boolean[] playing;
    private byte[] volumes;
    private byte maxPlayers;
    private MIDlet midlet;

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    private SoundManager() {
    }

    public final void init(MIDlet midlet, byte maxPlayers, byte flags) {
        this.maxPlayers = maxPlayers;
        this.players = new Player[maxPlayers];
        this.types = new byte[maxPlayers];
        this.playing = new boolean[maxPlayers];
        this.volumes = new byte[maxPlayers];

        for (int i = 0; i < maxPlayers; ++i) {
            this.playing[i] = false;
        }

        this.midlet = midlet;
    }

    public final void closeAll() {
        // Stops everything first, then drops each reference and clears its playing flag, so every
        // slot is free again for load.
        this.stopAll();

        try {
            for (int i = 0; i < this.players.length; ++i) {
                try {
                    if (this.players[i] != null) {
                        this.playing[i] = false;
                        this.players[i].close();
                        this.players[i] = null;
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            this.players = null;
        }
    }

    public final int load(String path, byte type) {
        int format = 0;

        int slot;
        Player player;
        // first free slot
        for (slot = 0; slot < this.maxPlayers && this.players[slot] != null; ++slot) {
        }

        // A full pool returns -1 without touching any slot.
        if (slot == this.maxPlayers) {
            return -1;
        } else {
            this.types[slot] = 0;
            this.playing[slot] = false;

            InputStream stream = null;
            try {
                // A leading slash is added when missing, so the name resolves from the root of the
                // JAR instead of relative to the MIDlet class's package.
                stream = this.midlet.getClass().getResourceAsStream(path.startsWith("/") ? path : "/" + path);
                // The format is chosen by file extension only. An unknown extension stores null,
                // so the returned slot stays free for the next load.
                if (path.endsWith(".mid")) {
                    format = 1;
                } else if (path.endsWith(".wav")) {
                    format = 3;
                } else if (path.endsWith(".mp3")) {
                    format = 2;
                } else if (path.endsWith(".amr")) {
                    format = 4;
                }

                switch (format) {
                    case 1:
                        player = Manager.createPlayer(stream, "audio/midi");
                        break;
                    case 2:
                        player = Manager.createPlayer(stream, "audio/mpeg");
                        break;
                    case 3:
                        player = Manager.createPlayer(stream, "audio/x-wav");
                        break;
                    case 4:
                        player = Manager.createPlayer(stream, "audio/amr");
                        break;
                    default:
                        player = null;
                        closeStream(stream);
                }

                if (player != null) {
                    // Realizing and prefetching here moves decoding and resource allocation out of
                    // play.
                    player.setLoopCount(1000);
                    player.realize();
                    player.prefetch();
                }
                this.players[slot] = player;
            } catch (Exception e) {
                closeStream(stream);
                slot = -1;
            }

            return slot;
        }
    }

    private static void closeStream(InputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception ignored) {
        }
    }

    public final void play(int index, byte volume, boolean loop) {
        // A volume of 0 or less skips playback and leaves the player and its flags unchanged.
        if (volume > 0) {
            try {
                if (this.players[index] != null) {
                    this.playing[index] = true;
                    this.volumes[index] = volume;
                    // Prefetched again because stop deallocates the player; with loop set, the loop
                    // count of -1 then repeats it until it is stopped, otherwise it plays once.
                    this.players[index].prefetch();
                    this.players[index].setLoopCount(loop ? -1 : 1);
                    // VolumeControl is optional in MMAPI, so the level is set only when the player
                    // offers one.
                    VolumeControl control = (VolumeControl) this.players[index].getControl("VolumeControl");
                    if (control != null) {
                        control.setLevel(volume);
                    }

                    this.players[index].start();
                }
            } catch (Exception ignored) {
            }

        }
    }

    private void stop(int index) {
        try {
            // Deallocating after stop releases the prefetched resources; failures are ignored so
            // one bad player cannot block the rest.
            if (this.players[index] != null) {
                this.players[index].stop();
                this.players[index].deallocate();
            }
        } catch (Exception ignored) {
        }

    }

    public final void stopAll() {
        for (int i = 0; i < this.players.length; ++i) {
            if (this.players[i] != null) {
                this.stop(i);
            }
        }

    }

    public final boolean isStarted(int index) {
        // Any exception, including an empty slot or an out-of-range index, counts as not started.
        boolean started = false;

        try {
            // 400 is Player.STARTED
            started = this.players[index].getState() == 400;
        } catch (Exception e) {
            started = false;
        }

        return started;
    }

    public final byte setVolumeAll(byte current, byte volume) {
        for (int i = 0; i < this.players.length; ++i) {
            // Only started players of type 0 are affected, and load gives every slot type 0. A
            // volume of 0 or less stops them rather than muting, and the given volume is returned
            // unchanged.
            if (this.players[i] != null && this.types[i] == 0 && this.isStarted(i)) {
                if (volume <= 0) {
                    this.stop(i);
                } else {
                    VolumeControl control = (VolumeControl) this.players[i].getControl("VolumeControl");
                    if (control != null) {
                        control.setLevel(volume);
                    }
                }
            }
        }

        return volume;
    }
}
