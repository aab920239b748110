/*
 * Holds at most one Player: open closes the current one before building the next, and a failed
 * open leaves none. Volume is clamped to 0..5 bars and applied as VolumeControl level volume * 20,
 * so 3 bars is 60.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The sound manager: one looping track at a time from "/sound/<name>.mid", volume 0 to 5 bars.
 */
public final class Sound {
    public static int volume = 3;
    public static boolean soundOn = true;
    private static Player player = null;

    public static final void open(String name, int loops) {
        close();
        try {
            player = Manager.createPlayer(GameUtil.class.getResourceAsStream("/sound/" + name + ".mid"), "audio/midi");
            player.realize();
            // loops goes to setLoopCount, where -1 repeats forever; the volume is set before start
            // so playback begins at the stored level.
            player.setLoopCount(loops);
            setVolume(volume);
            player.start();
        } catch (Exception e) {
            GameUtil.log("sound " + name + " " + e);
            player = null;
        }
    }

    public static final void setVolume(int value) {
        volume = value < 0 ? 0 : value > 5 ? 5 : value;
        // soundOn is false only at 0 bars; 7 clamps to 5 and -2 clamps to 0.
        soundOn = volume > 0;
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * 20);
            }
        }
    }

    private static final void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static final void shutdown() throws MIDletStateChangeException {
        close();
        MainMIDlet.instance.destroyApp(true);
    }
}
