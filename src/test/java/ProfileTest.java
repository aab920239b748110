import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The profile download: the settings point the game at the stand-in server on this machine. */
public class ProfileTest {
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        server = ProfileServer.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        File jad = File.createTempFile("profile", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), ("Server-Url: " + base + "\nProfile-Url: " + base + "profile\n").getBytes("UTF-8"));
        GameHarness.set(GameHarness.class, "jad", jad.getPath());
        System.setOut(new PrintStream(new TeeStream(System.out), true));
        GameHarness.begin();
    }

    /** The title loads, the profile comes from the server and is stored; a later start reads it back. */
    @Test
    public void titleFetchesAndStoresProfile() throws Exception {
        GameHarness.waitUntil(() -> Session.profile != null && Session.profile.userId.length() > 0, "profile fetched");
        String userId = Session.profile.userId;
        assertEquals(base + "profile", Session.profile.url);
        Session.profile = null;
        Session.loadProfile();
        assertEquals(userId, Session.profile.userId);
        assertEquals(base + "profile", Session.profile.url);
    }

    /** With no server answering, the callback's failure path runs and the game goes on to the menu. */
    @Test
    public void noServerRunsFailurePath() throws Exception {
        GameHarness.waitUntil(() -> Session.profile != null && Session.profile.userId.length() > 0, "profile fetched");
        server.stop(0);
        Session.profile = null;
        Session.start(MainMIDlet.instance);
        GameHarness.waitUntil(() -> log.toString().contains("profile download failed"), "onFailure");
        GameHarness.toMenu();
        int frame = GameCanvas.frameCount;
        GameHarness.waitUntil(() -> GameCanvas.frameCount > frame + 5, "game going on");
    }

    private static final class TeeStream extends java.io.OutputStream {
        private final PrintStream out;

        TeeStream(PrintStream out) {
            this.out = out;
        }

        @Override
        public synchronized void write(int b) {
            out.write(b);
            log.write(b);
        }
    }
}
