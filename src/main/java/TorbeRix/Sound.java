/*
 * Manages a fixed number of sound slots through one shared instance, loading audio resources from
 * the MIDlet's JAR into Mobile Media API players and driving their playback, volume and release by
 * slot index. `init` must run first: it sizes the parallel per-slot arrays (player, type, loop
 * flag, last volume) that every other instance method reads by index. `addSound` picks a free slot
 * and returns its index; `play`, `stop`, `pause`, `resume`, `volumeChange` and `delSound` then act
 * on that index or on all slots. Most per-slot calls swallow exceptions, so a bad index or missing
 * player leaves the state unchanged.
 */
package TorbeRix;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Джава-дружественный класс 'звуки'. Поддерживает одновременное воспроизведение нескольких звуков.
 */
public class Sound {

    /* ==================================================================================================
                                       Public constants
       ================================================================================================== */
    
    /**
     * Пустая строка.
     */
    public static final String N = "";
    
    /* ==================================================================================================
                                       Public data
       ================================================================================================== */

    /**
     * Максимальное колличество звуков.
     */
    public static final byte SOUND_MAX_NUMBER = 10;
    
    /**
     * Максимально возможное колличество одновременно проигрываемых звуков.
     */
    public static final byte MAX_SIMULTANEOUS = 1;
    
    /* ==================================================================================================
                                       Private data
       ================================================================================================== */
    
    /**
     * Переменная, хранящая величину доступности звуков.
     */
    private static final boolean SOUND_IS_AVAILABLE = true;
    
    /**
     * Минимальная величина уровня громкости в процентах.
     */
    private static final byte VOLUME_MIN = 0;
    
    /**
     * Максимальная величина уровня громкости в процентах.
     */
    private static final byte VOLUME_MAX = 100;
    
    /**
     * Количество уровней усиления/ослабления громкости звука.
     */
    private static final byte VOLUME_LEVELS = 5;

    /**
     * Category tags stored per slot in `types`; `volumeChange` matches slots against one of them.
     */
    public static final byte TYPE_MUSIC = 0;
    public static final byte TYPE_SFX = 1;
    public static final byte TYPE_ALL = 2;
    
    /**
     * Format codes chosen from the file extension by `getFormatFromName` and mapped to MIME types
     * in `playerCreate`.
     */
    public static final byte FORMAT_UNKNOWN = 0;
    public static final byte FORMAT_MID = 1;
    public static final byte FORMAT_MP3 = 2;
    public static final byte FORMAT_WAV = 3;
    public static final byte FORMAT_AMR = 4;

    /**
     * Lazily created by `getSingleton`, so every caller shares the same slots.
     */
    private static Sound instance = null;

    private MIDlet midlet;
    private boolean isInit = false;
    private Player [] players;
    private byte [] types;
    private boolean [] isLooped;
    private byte [] volumeLevels;
    private byte maxSoundsNumber;
    private byte maxSoundsSimultaneous;

    /* ==================================================================================================
                                       Public methods
       ================================================================================================== */
    
    public static Sound getSingleton() {
        if( instance == null )
            instance = new Sound();
        
        return instance;
    }

    /**
     * Each slot index below `maxN` addresses the same position in all four arrays, so these arrays
     * must stay the same length. Calling this again replaces the arrays without closing players
     * already held.
     */
    public void init( MIDlet m, byte maxN, byte maxSim ) {
        maxSoundsNumber = maxN;
        maxSoundsSimultaneous = maxSim;

        players = new Player[maxSoundsNumber];
        types = new byte[maxSoundsNumber];
        isLooped = new boolean[maxSoundsNumber];
        volumeLevels = new byte[maxSoundsNumber];

        for( int i=0 ; i<maxSoundsNumber ; i++ )
            isLooped[i] = false;

        midlet = m;
        isInit = true;
    }

    /**
     * Stops every slot, then closes and clears each player; if a close throws, the whole array is
     * dropped instead. After this, `init` is needed again before other calls.
     */
    public void dispose() {
        stop();

        try {
            for( int i=0 ; i<players.length ; i++ )
                delSound( i );
        } catch( Exception ex ) {
            players = null;
        }

        isInit = false;
    }

    public boolean isInitialized() {
        return isInit;
    }

    /**
     * Returns the first slot whose player is null, or -1 when all `maxSoundsNumber` slots are
     * taken or loading throws. The path is made absolute, so "click.wav" is looked up as
     * "/click.wav" from the JAR root. For an unrecognised extension the player stays null and the
     * stream is closed here, leaving the slot empty; later calls on it do nothing.
     */
    public int addSound( String soundFilename, byte type ) {
        int i;

        // Search a free slot for the sound
        for( i=0 ; i < maxSoundsNumber && players[i] != null ; i++ )
            ;           // Body is empty: searching completed

        if( i == maxSoundsNumber )
            return -1;

        types[i] = type;
        isLooped[i] = false;

        try {
            InputStream is = midlet.getClass().getResourceAsStream( soundFilename.startsWith("/") ? soundFilename : "/" + soundFilename );
            players[i] = playerCreate( is, getFormatFromName( soundFilename ) );
            if( players[i] == null && is != null )
                is.close();
        } catch( Exception ex ) {
            i = -1;
        }

        return i;
    }

    /**
     * Closing releases the player's resources; nulling the entry frees the slot for the next
     * `addSound`.
     */
    public void delSound( int index ) {
        try {
            if( players[index] != null ) {
                isLooped[index] = false;
                players[index].close();
                players[index] = null;
            }
        } catch( Exception ex ) {
            return;
        }
    }

    /**
     * A volume of zero or less means "muted", so nothing starts. The volume is remembered so
     * `resume` can restart the sound at the same level.
     */
    public void play( int index, byte volume, boolean loop ) {
        try{
            if( volume <= 0 )
                return;

            if( players[index] != null ) {
                isLooped[index] = loop;
                volumeLevels[index] = volume;

                players[index].prefetch();
                // The loop count may only be set while the player is not started; -1 loops until
                // stopped, 1 plays once.
                if( players[index].getState() != Player.STARTED )
                    players[index].setLoopCount( loop ? -1 : 1 );

                VolumeControl vc = ( VolumeControl ) players[index].getControl("VolumeControl");

                if( vc != null )
                    vc.setLevel( volume );

                players[index].start();
            }
        } catch( Exception ex ) {
            return;
        }
    }

    /**
     * Deallocating after stopping drops prefetched resources; `play` prefetches again before the
     * next start.
     */
    public void stop( int index ) {
        try {
            if ( players[index] != null )
            {
                players[index].stop();
                players[index].deallocate();
            }
        } catch( Exception ex ) {
            return;
        }
    }

    public void stop() {
        for( int i=0 ; i<players.length ; i++ )
            if( players[i] != null )
                stop( i );
    }

    /**
     * Stops the slot but keeps its loop flag, which `resume` uses to decide what to restart.
     */
    public void pause( int index ) {
        try {
            boolean tmpLooped = isLooped[index];

            stop( index );

            isLooped[index] = tmpLooped;
        } catch( Exception ex ) {
            return;
        }
    }

    public void pause() {
        for( int i=0 ; i<players.length ; i++ )
            if( players[i] != null ) {
                boolean tmpLooped = isLooped[i];

                stop( i );

                isLooped[i] = tmpLooped;
            }
    }

    /**
     * Only looped sounds are restarted, at their last volume; one-shot sound effects are not
     * replayed.
     */
    public void resume() {
        for( int i=0 ; i<players.length ; i++ )
            if( players[i] != null && isLooped[i] )
                play( i, volumeLevels[i], true );
    }

    public boolean isPlaying( int index ) {
        try {
            // An empty slot throws when dereferenced and is reported as not playing.
            return (players[index].getState() == Player.STARTED);
        } catch( Exception ex ) {
            return false;
        }
    }

    public int getPlaingSoundsNumber() {
        int n = 0;

        for( int i=0 ; i<players.length ; i++ )
            if( isPlaying( i ) )
                n++;

        return n;
    }

    public static byte getVolumeLevels() {
        return VOLUME_LEVELS;
    }

    public static byte getVolumeMin() {
        return VOLUME_MIN;
    }

    public static byte getVolumeMax() {
        return VOLUME_MAX;
    }

    /**
     * Steps up by (100-0)/5 = 20 and wraps: 80 becomes 100, while 100 becomes 120, which exceeds
     * the maximum and returns 0.
     */
    public static byte getVolumeIncreased( byte v ) {
        v += (VOLUME_MAX - VOLUME_MIN)/VOLUME_LEVELS;

        if( v > VOLUME_MAX )
            return VOLUME_MIN;

        return v;
    }

    /**
     * Steps down by 20 and wraps: 20 becomes 0, while 0 becomes -20 and returns 100.
     */
    public static byte getVolumeDecreased( byte v ) {
        v -= (VOLUME_MAX - VOLUME_MIN)/VOLUME_LEVELS;

        if( v < VOLUME_MIN )
            return VOLUME_MAX;

        return v;
    }

    /**
     * Only slots of the given type that are currently started are affected; a non-positive volume
     * stops them instead of muting. The argument is returned unchanged.
     */
    public byte volumeChange( byte type, byte newVolume ) {
        for( int i=0 ; i<players.length ; i++ )
            if( players[i] != null && types[i] == type && isPlaying( i ) ) {
                if( newVolume <= 0 )
                    stop( i );
                else {
                    VolumeControl vc = ( VolumeControl ) players[i].getControl("VolumeControl");

                    if( vc != null )
                        vc.setLevel( newVolume );
                }
            }
        return newVolume;
    }

    public static boolean getAvailability() {
        return SOUND_IS_AVAILABLE;
    }

    public static boolean getVolumeControlAvailability() {
        return SOUND_IS_AVAILABLE;
    }

    /* ==================================================================================================
                                       Private methods
       ================================================================================================== */

    private Sound() {
    }

    private int getFormatFromName( String name ) {
        if( name.endsWith( ".mid" ) )
            return FORMAT_MID;
        if( name.endsWith( ".wav" ) )
            return FORMAT_WAV;
        if( name.endsWith( ".mp3" ) )
            return FORMAT_MP3;
        if( name.endsWith( ".amr" ) )
            return FORMAT_AMR;

        return FORMAT_UNKNOWN;
    }

    /**
     * Returns null for an unknown format. A created player is realized and prefetched here so the
     * first `play` starts quickly; if either step fails the player is closed and the exception is
     * rethrown, which makes `addSound` return -1.
     */
    private Player playerCreate( InputStream is, int format ) throws Exception {
        Player player = null;

        switch( format ) {
            case FORMAT_UNKNOWN:
                break;

            case FORMAT_MID:
                player = Manager.createPlayer( is, "audio/midi");
                break;

            case FORMAT_WAV:
                player = Manager.createPlayer( is, "audio/x-wav");
                break;

            case FORMAT_MP3:
                player = Manager.createPlayer( is, "audio/mpeg");
                break;

            case FORMAT_AMR:
                player = Manager.createPlayer( is, "audio/amr");
                break;
        }

        if( player != null ) {
            player.setLoopCount( 1000 );
            try {
                player.realize();
                player.prefetch();
            } catch( Exception ex ) {
                player.close();
                throw ex;
            }
        }

        return player;
    }

}
