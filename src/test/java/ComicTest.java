import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real Comic MIDlet in MicroEmulator's headless mode and uses it through the host, as a
 * user does: keys in, the screen read back by painting the current Displayable.
 */
public class ComicTest {

    private static final int RED = 0xFF0000, GREEN = 0x00A000, BLUE = 0x0000FF;

    private static final String CLASSES = new File("target/classes").getAbsolutePath();

    /** Starts Comic from the given folders and waits for frame 0. */
    private void start(String appClassPath) throws Exception {
        Headless.main(new String[] { "--appclasspath", appClassPath, "Comic" });
        // Keys are only sent once frame 0 is painted, so none reach the host before Comic shows.
        waitForColour(RED);
    }

    private boolean comicRunning() {
        return MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Comic");
    }

    /** The colour the screen shows in the middle of the 101x80 frame, or -1 when Comic is not on. */
    private int colour() {
        // -1 never equals a 24-bit colour, so a wait keeps polling until Comic is on screen.
        if (!comicRunning())
            return -1;
        Image screen = Image.createImage(Comic.LOPHNOTE_WIDTH, Comic.LOPHNOTE_HEIGHT);
        MIDletBridge.getMIDletAccess().getDisplayAccess().paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, Comic.LOPHNOTE_WIDTH / 2, Comic.LOPHNOTE_HEIGHT / 2, 1, 1);
        // getRGB returns ARGB, so the alpha byte is masked off to compare with the 24-bit
        // constants.
        return rgb[0] & 0xFFFFFF;
    }

    private void waitForColour(int expected) throws Exception {
        // Polls every 50 ms for up to 10 s, then asserts with the last colour seen.
        long end = System.currentTimeMillis() + 10000;
        int seen = colour();
        while (seen != expected && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            seen = colour();
        }
        assertTrue("screen shows " + Integer.toHexString(seen) + ", expected "
                + Integer.toHexString(expected), seen == expected);
    }

    private void waitForEnd() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (comicRunning() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue("the MIDlet is still running", !comicRunning());
    }

    private void key(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    @Test
    public void eachKeyReleaseShowsTheNextFrameAndTheLastKeyEnds() throws Exception {
        start(CLASSES);
        key(Canvas.KEY_NUM5);
        waitForColour(GREEN);
        key(Canvas.KEY_NUM5);
        // frame 2 is the only entry of dat1.met
        waitForColour(BLUE);
        key(Canvas.KEY_NUM5);
        waitForEnd();
    }

    @Test
    public void keyMinus12Quits() throws Exception {
        start(CLASSES);
        key(-12);
        waitForEnd();
    }

    @Test
    public void aBadChecksumEndsTheMIDlet() throws Exception {
        File damaged = Files.createTempDirectory("comic").toFile();
        byte[] dat1 = Files.readAllBytes(new File(CLASSES, "dat1.met").toPath());
        // dat1.met: an 8-byte table, then frame 2's key and checksum; change a payload byte
        dat1[8 + 3 + 20] ^= 1;
        Files.write(new File(damaged, "dat1.met").toPath(), dat1);
        // The damaged folder comes first on the class path so its dat1.met is found before the one
        // in target/classes, while the Comic classes still load from CLASSES.
        start(damaged.getAbsolutePath() + File.pathSeparator + CLASSES);
        // frame 2 is loaded while frame 1 is shown, so this key ends the MIDlet
        key(Canvas.KEY_NUM5);
        waitForEnd();
    }
}
