import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * comic viewer.
 */
public class Comic extends MIDlet implements CommandListener, Runnable {

    // ---------------------------------------------------------------------------
    // PROPERTIES

    int offset = 0;
    /**
     * Read from chunk 0 of dat0.met by loadHeader; the playback loop runs this many frames.
     */
    int frameCount = 0;
    /**
     * Entry i caches the entry count of dat<i>.met, and -1 means not read yet. Only 40 files can
     * be indexed.
     */
    int chunkSizes[] = new int[40];
    int frameIndex;

    /**
     * MIDlet's state, also known as the current screen it is displaying
     */
    private int state;
    /** the game canvas if one exists for the current screen */
    public Canvas canvas;
    /**
     * Graphics buffer onto which all drawing is drawn before being blitted to
     * the screen.
     */
    private Graphics graphics = null;
    /**
     * Hard-coded table mapping screen names to screen classes and their
     * parameters.
     */
    private int[] screenTable = { 0x04E200B0, 0x0000040A, 0x00000000,
            0x0000100B, 0x00000000, 0x0000100C };

    private Frame frame;

    /** The image that will be shown each frame. */
    private Image buffer;

    /** Whether dialog should be shown. */
    private boolean textActive;
    /** Array containing the dialog, in pieces to be shown each time. */
    private Vector lines;
    /** The part of the dialog currently being shown. */
    private int lineIndex;

    /**
     * Limits advancing to one line per release. paintText clears it after each repaint.
     */
    private boolean keyHeld = false;

    // ---------------------------------------------------------------------------
    // METHODS

    // ---------------------------------------------------------------------------
    // CONSTRUCTOR
    // ---------------------------------------------------------------------------

    /**
     * Creates the game and puts it in a default state.
     */
    public Comic() {
        // note that we are in an unknown state
        state = -1;
        // initialize metadata file information
        for (int i = 0; i < chunkSizes.length; i++) {
            // Fills the table with -1 so loadFrame knows which files it still has to read.
            chunkSizes[i] = -1;
        }
        // load default data
        try {
            // If the header cannot be read the MIDlet exits at once.
            loadHeader();
        } catch (Exception e) {
            this.destroyApp(true);
        }
    }

    // ---------------------------------------------------------------------------
    // SUBROUTINES
    // The following methods are stubs that the operating system requires to be
    // implemented. You can just use these, or override them in your own class.
    // ---------------------------------------------------------------------------

    /**
     * Called when MIDlet is started or resumed, i.e. restores from pause. If
     * no state is set yet, it starts showing the comic.
     * 
     * @see javax.microedition.midlet.MIDlet#startApp()
     */
    @Override
    protected void startApp() {
        // check state to see if we were paused (from a new one)
        if (state == -1)
            // start showing the comic
            changeState(11);
    }

    /**
     * Called when MIDlet is paused.
     * 
     * @see javax.microedition.midlet.MIDlet#pauseApp()
     */
    @Override
    protected void pauseApp() {
    }

    /**
     * Destroys the MIDlet.
     */
    @Override
    protected void destroyApp(boolean unconditional) {
        // finish up any resources and signal the system to close us
        this.notifyDestroyed();
    }

    /**
     * Called when a {@link Command} is activated.
     * 
     * @param command
     *            the Command that was activated.
     * @param displayable
     *            the Displayable that was displaying the command.
     */
    @Override
    public void commandAction(Command command, Displayable displayable) {
        // we make a new command value out of the one passed in, and convert it
        // back
        // into our state. we need to take the priority value and downcast it to
        // 2^7
        // before shifting it left by 3 (back to 2^10)
        handleCommand((((command.getPriority() & 0x7F) | (((command
                .getPriority() & 0xFFFFFC0) << 3)))) & 0x3FFF, (command
                .getCommandType() == Command.BACK));
    }

    // ---------------------------------------------------------------------------
    // STATE HANDLERS
    // ---------------------------------------------------------------------------

    /**
     * Transition to a different state, exit out of the old one and enter the
     * new one.
     * 
     * @param newState
     *            the state to switch to.
     */
    public void changeState(int newState) {
        // exitState resets state to -1 before the new state is stored.
        exitState();
        this.state = newState;
        enterState();
    }

    /**
     * From a hard-coded table mapping screen names to Displayables, create the
     * Displayable for the screen with name screen. If no Displayable exists for
     * that screen name, null is returned.
     * 
     * @param screen
     *            the name of the screen to create.
     * 
     * @return the newly created Displayable, or null.
     */
    private Displayable createScreen(int screen) {
        // The table holds pairs of ints. For the first pair: type 0 (low nybble), command 0x00B
        // (bits 4-13 of the first word), and delay 0x04E200B0 >>> 14 = 5000 ms. The second word's
        // low 10 bits (10) name the screen. So screen 10 shows a canvas for 5000 ms and then
        // switches to 11.
        Displayable result = null;

        // search for a type of screen to create
        for (int i = 0; i < screenTable.length; i += 2) {
            // split the two 32-bit chunks of data
            int typeWord = screenTable[i];
            // Screen 11 has 0x100B, which makes it an acceptor with no delay. Screen 12 has
            // 0x100C.
            int screenWord = screenTable[i + 1];

            // check to see if this is the screen we want, only the lower 10
            // bits name it
            if (screen == (screenWord & 0x000003FF)) {
                // see which type of screen we want, only pick off the lower
                // nybble
                switch (typeWord & 0x0000000F) {
                case 0:
                    // Bits 10-13 of the second word, such as the 0x1000 acceptor bit, are ORed
                    // with the command taken from bits 4-13 of the first word.
                    result = new ComicCanvas(this, typeWord >>> 14,
                            (screenWord & 0x00003C00) | ((typeWord >> 4) & 0x000003ff));
                    break;

                // screen type not found
                default:
                    break;
                }
            }
        }
        // Stays null when the screen number is not in the table. Screen 13, for example, gets no
        // Displayable.
        return result;
    }

    /**
     * Enter the state which is now current.
     */
    private void enterState() {
        // Building the screen starts a ComicCanvas thread right away, before the switch below
        // runs.
        Displayable screen = createScreen(state);

        // initialize different states as required
        switch (state) {
        // The buffer must exist before run() calls buffer.getGraphics(), which is why it is
        // created before the thread starts.
        case 11: // comic playback
            // create buffer
            createBuffer();
            // store the canvas
            canvas = (Canvas) screen;
            // start the thread
            new Thread(this).start();
            break;
        // Starts run(), which does nothing for state 13 apart from touching the buffer; buffer has
        // to be non-null here.
        case 13: // loading

            new Thread(this).start();
            break;
        default:
            // do nothing
            break;
        }

        // in case we just started initializing a new screen, and a non-canvas
        // screen
        // is to be displayed, this will handle displaying the screen
        if (state != 12 && (screen != null))
            Display.getDisplay(this).setCurrent(screen);
        // State 12 ends the MIDlet, which is also how playback finishes.
        if (state == 12) // exit
            destroyApp(true);
    }

    /**
     * Exit the current state. This is a handy place to write code to release a
     * state's resources.
     */
    private void exitState() {
        // Only playback state 11 has resources to release.
        switch (state) {
        case 11:
            // release the state's resources
            releaseState();
            break;
        default:
            // do nothing
            // we should only get here on an unknown case
            break;
        }
        // state stays -1 until changeState stores the new state.
        state = -1;
    }

    // ---------------------------------------------------------------------------
    // INPUT
    // These methods respond to keypad input.
    // ---------------------------------------------------------------------------

    /**
     * Respond to a command input recieved via the commandAction() or a timed
     * screen. If bit 0x400 of the command is set, the lower 10 bits name the
     * state to switch to.
     * 
     * @param command
     *            the command information
     * @param back
     *            whether the command is of type Command.BACK
     */
    public void handleCommand(int command, boolean back) {
        // if the command is marked, set state and enter a new screen
        if ((command & 0x400) != 0) {
            // Only the low 10 bits name the target state, so states range from 0 to 1023.
            changeState(command & 0x3FF);
            return;
        }
    }

    public void handleKeyPress(int keyCode) {
    }

    public void handleKeyRelease(int keyCode) {
        // Key -12 quits during playback. Any other key moves one line forward per
        // press-and-repaint cycle.
        switch (state) {       // go to this state's handler (screens may have
                               // more than one)
        case 11:
            switch (keyCode) {
            case -12:
                this.destroyApp(true);
                break;
            default:
                // keyRepeated also arrives here, so without this flag holding a key would skip
                // many lines between repaints.
                if (!keyHeld)
                    lineIndex++;
                keyHeld = true;
            }
            break;
        case 12:
            this.destroyApp(true);
            break;
        }
    }

    /**
     * Renders the current state onto the canvas.
     * 
     * @param graphics
     *            the {@link Graphics} to draw on.
     */
    public void renderScreen(Graphics graphics) {
        switch (state) {
        case 11:
            // The canvas only blits the off-screen buffer; all drawing of the frame goes into that
            // buffer.
            graphics.drawImage(buffer, 0, 0, 0);
        	break;
        case 13:
            graphics.drawString("loading...", LOPHNOTE_WIDTH / 2, LOPHNOTE_HEIGHT
                    / 2, Graphics.TOP | Graphics.HCENTER);
            break;
        case 10:
            graphics.drawImage(((Image[])null)[0], 0, 0, 0);
            break;
        case 12:
            graphics.drawImage(buffer, 0, 0, 0);
            break;
        }

    }

    // ****************************************************************************
    // LOPHNOTE SONG STARTS HERE
    // Here we roll out the rest of the subclass-specific code.
    // ****************************************************************************

    // ---------------------------------------------------------------------------
    // CONSTANTS
    // ---------------------------------------------------------------------------

    /** The width in pixels of the lophnote screen (also buffer width). */
    public final static int LOPHNOTE_WIDTH = 101;
    /** The height in pixels of the lophnote screen (also buffer height). */
    public final static int LOPHNOTE_HEIGHT = 80;

    // ---------------------------------------------------------------------------
    // GENERIC STATE MANAGEMENT
    // ---------------------------------------------------------------------------

    /**
     * Initializes a buffer to draw on, must be called before the graphics
     * object is needed.
     */
    private void createBuffer() {
        // create a new buffer
        buffer = Image.createImage(LOPHNOTE_WIDTH, LOPHNOTE_HEIGHT);
    }

    private void releaseState() {

    }

    // ---------------------------------------------------------------------------
    // RENDERING
    // Here we draw any graphical content.
    // ---------------------------------------------------------------------------

    // frames are drawn to a separate buffer which is blitted onto the
    // screen

    private void drawFrame() {
        // changing the screen to reset it
        graphics.setColor(0x00000000);
        // Clearing to black first means a frame with no image shows as a blank screen.
        graphics.fillRect(0, 0, LOPHNOTE_WIDTH, LOPHNOTE_HEIGHT);      

        if (frame.name != null) {
            try {
                graphics.drawImage(frame.image, 0, 0, Graphics.TOP
                        | Graphics.LEFT);
            } catch (Exception e) {
            }
        } else {
            this.destroyApp(true);
        }
        // A reference comparison: run() assigns the literal "" to null text, so that case is
        // skipped. A string loaded as empty would still be painted.
        if (frame.text != "")
            paintText();
    }

    /**
     * Splits text into lines that fit LOPHNOTE_WIDTH (101 px) in the default font and resets
     * display to the first line. Text that already fits becomes a single line.
     */
    private void wrapText(String text) {
        Font defaultFont = Font.getDefaultFont();
        lines = new Vector();
        lineIndex = 0;
        textActive = true;
        if (defaultFont.stringWidth(text) >= LOPHNOTE_WIDTH) {
            int firstChar = 0;
            int lastChar = 0;
            String line = "";
            int wordStart = 0;
            boolean eol = false;

            while (true) {
                if (defaultFont.stringWidth(text.substring(firstChar, lastChar)) <= LOPHNOTE_WIDTH) {
                    line = text.substring(firstChar, lastChar);
                    if (lastChar != (text.length() - 1)) {
                        wordStart = lastChar;
                        // Extends the candidate line to the next space. When there are no more
                        // spaces the line runs to the end and eol is set.
                        lastChar = text.indexOf(' ', wordStart + 1);
                        if (lastChar == -1) {
                            lastChar = text.length();
                            eol = true;
                        }
                    } else {
                        // The text ends with a space, so this line runs to the end.
                        eol = true;
                    }

                    if (defaultFont.stringWidth(text.substring(wordStart, lastChar)) > LOPHNOTE_WIDTH) {
                        for (int j = firstChar; j < lastChar; j++) {
                            // A word too wide for the screen is cut wherever it passes 96 px: two
                            // characters are dropped and a hyphen is added.
                            if (defaultFont.stringWidth(text.substring(firstChar, j)) > (LOPHNOTE_WIDTH - 5)) {
                                lines
                                        .addElement(new StringBuffer().append(
                                                text.substring(firstChar, j - 2))
                                                .append("-").toString());
                                firstChar = j - 2;
                            }
                        }
                    }
                    // keep extending the line word by word until the text ends
                    if (!eol) {
                        continue;
                    }
                    if (defaultFont
                            .stringWidth(text.substring(firstChar, lastChar)) < LOPHNOTE_WIDTH) {
                        line = text.substring(firstChar, lastChar);
                    } else {
                        if (line.length() > 0) {
                            lines.addElement(line);
                        }
                        line = text.substring(wordStart, lastChar);
                    }
                }
                // With eol set, this is the final piece, and the loop below ends.
                lines.addElement(line);
                firstChar = wordStart;
                if (eol) {
                    break;
                }
            }
        } else {
            lines.addElement(text);
        }
    }

    private void paintText() {
        // Draws a 16 px dark red bar along the bottom of the frame behind the dialog.
        if (frame.text != "") {
            graphics.setColor(0x00660000);
            graphics.fillRect(0, LOPHNOTE_HEIGHT - 16, LOPHNOTE_WIDTH, 16);
        }
        graphics.setColor(0x00ffffff);

        if (textActive) {
            // lineIndex is raised by key releases on another thread, so it may have passed the
            // last line since advanceText checked it; it is read once and checked again here.
            int index = lineIndex;
            String line = index < lines.size() ? (String) lines.elementAt(index) : null;
            if (line != null) {
                graphics.drawString(line, LOPHNOTE_WIDTH / 2,
                        LOPHNOTE_HEIGHT - 13, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // The buffer is pushed to the screen synchronously before another key may advance the
        // line.
        canvas.repaint();
        canvas.serviceRepaints();
        keyHeld = false;
    }

    private void advanceText() {
        // Once every line has been stepped past, the text stops blocking playback.
        if (lineIndex >= lines.size())
            textActive = false;
        paintText();
    }

    /**
     * Polls every 50 ms until the reader has gone through all the lines. This is the barrier that
     * holds back the next frame.
     */
    private void waitForText() {
        while (textActive) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
            advanceText();
        }
    }

    /**
     * tells the thread to still be active and idle
     */
    public void idle() {

    }

    // ---------------------------------------------------------------------------
    // REPLAYING
    // Here we load and show each frame in turn.
    // ---------------------------------------------------------------------------

    public void run() {
        // The buffer's Graphics is shared by drawFrame and paintText for as long as run() lasts.
        graphics = buffer.getGraphics();

        switch (state) {
        case 11:
            textActive = false;
            lines = null;
            lineIndex = 0;
            Frame frame;

            for (frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                frame = null;
                try {
                    frame = loadFrame(frameIndex);
                } catch (Exception e) {
                    this.destroyApp(true);
                }
                // destroyApp only signals the host, so playback itself stops when no frame came.
                if (frame == null)
                    return;
                this.frame = frame;
                // Null text becomes the "" literal. Every frame then goes through waitForText, and
                // the reference checks treat it as having no dialog.
                if (this.frame.text == null)
                    this.frame.text = "";
                if (this.frame.text != null) {
                    // Waits for the previous frame's dialog before replacing lines with this
                    // frame's text.
                    waitForText();
                    wrapText(this.frame.text);
                }

                drawFrame();

                canvas.repaint();
                canvas.serviceRepaints();
            }

            // The last frame's dialog must be read through before the exit state.
            waitForText();

            this.changeState(12);
            break;
        }

        graphics = null;
    }

    /**
     * Sums the bytes after the header as unsigned values, modulo 65536. For example, bytes 0xFF
     * and 0x01 give 256.
     */
    private long checksum(byte[] data, int hdsize) {
        long sum = 0;

        for (int i = 0; i < data.length - hdsize; i++)
            sum += (((data[i + hdsize] + 256) % 256)); // sum of the unsigned
        // bytes after the header

        return sum % 65536;
    }

    /**
     * XORs bytes start to start+len-1 with the key; running it a second time restores them.
     */
    private void decrypt(byte[] data, int start, int len, int key) {
        while ((len--) > 0)
            data[start + len] ^= key;
    }

    /**
     * dat0.met opens with a table of big-endian 4-byte offsets. The first offset divided by 4
     * gives the number of entries, and one entry per file is the table itself. Entries 0 and 1 of
     * dat0 hold frameCount and offset.
     */
    public void loadHeader() throws Exception {
        DataInputStream is = new DataInputStream((this.getClass())
                .getResourceAsStream("/dat0.met"));
        byte[] data = new byte[4];
        is.readFully(data, 0, 4);
        int sizes = (((((data[0] + 256) % 256) << 24)
                | (((data[1] + 256) % 256) << 16)
                | (((data[2] + 256) % 256) << 8) | ((data[3] + 256) % 256))) / 4;
        chunkSizes[0] = sizes - 1;
        int[] starts = new int[sizes + 1];
        // Entry 0 begins right after the table. Its stored offset is the table size, so it is not
        // read again.
        starts[0] = 4 * sizes;

        for (int i = 1; i < sizes; i++) {
            is.readFully(data, 0, 4);
            starts[i] = (((((data[0] + 256) % 256) << 24)
                    | (((data[1] + 256) % 256) << 16)
                    | (((data[2] + 256) % 256) << 8) | ((data[3] + 256) % 256)));

        }

        int chunkCounter;

        for (chunkCounter = 0; chunkCounter < 2; chunkCounter++) {
            // The last start is never set in the table, so it stays 0. Only entries 0 and 1 are
            // used here.
            int len = starts[chunkCounter + 1] - starts[chunkCounter];
            byte[] chunkData = new byte[len];
            is.readFully(chunkData, 0, len);
            // Byte 0 is the XOR key, bytes 1-2 hold the checksum (little-endian), and the payload
            // begins at byte 3.
            decrypt(chunkData, 3, chunkData.length - 3,
                    (((chunkData[0]) + 256) % 256));

            int existingCheckSum = ((((chunkData[1] + 256) % 256) | (((chunkData[2] + 256) % 256) << 8)));// little-endian
            int computedCheckSum = (int) checksum(chunkData, 3);

            // Both sides are compared as 16-bit values because the checksum is taken modulo 65536.
            if ((short) computedCheckSum != (short) (existingCheckSum)) {
                is.close();
                this.destroyApp(true);
                return;
            }

            if (0 == chunkCounter) {
                frameCount = (((((chunkData[3] + 256) % 256) << 24)
                        | (((chunkData[4] + 256) % 256) << 16)
                        | (((chunkData[5] + 256) % 256) << 8) | ((chunkData[6] + 256) % 256)));
            }
            if (1 == chunkCounter) {
                offset = (((((chunkData[3] + 256) % 256) << 24)
                        | (((chunkData[4] + 256) % 256) << 16)
                        | (((chunkData[5] + 256) % 256) << 8) | ((chunkData[6] + 256) % 256)));
            }
        }
        is.close();
    }

    /**
     * Entry number frameno + 2 + offset, counted across dat0, dat1 and so on, holds the PNG-style
     * image data for frame frameno. The first two entries of dat0 hold the header.
     */
    public Frame loadFrame(int frameno) throws Exception {
        boolean foundchunk = false;
        int totalkids = 0;
        int ichunk = 0;
        int start = frameno + 2 + offset;

        // Entries are counted across the files until the running total passes the entry's global
        // index. start ends as the index within that file. For example, with sizes 3 and 5, global
        // index 4 maps to file 1, entry 1.
        for (int i = 0; i < frameCount + 2 + offset; i++) {
            if (chunkSizes[i] == -1)
                loadChunk(i);// read the number of entries in that chunk file
            if (i > 0)
                start -= chunkSizes[i - 1];// adjust to point to the start of the kids
            totalkids += chunkSizes[i];

            if (frameno + 2 + offset < totalkids) {
                ichunk = i;
                foundchunk = true;
                break;
            }

        }
        if (!foundchunk)
            return null;

        String filename = new StringBuffer().append("/dat").append(ichunk)
                .append(".met").toString();
        DataInputStream is = new DataInputStream((this.getClass())
                .getResourceAsStream(filename));

        byte[] data = new byte[4];
        is.readFully(data, 0, 4);
        int sizes = (((((data[0] + 256) % 256) << 24)
                | (((data[1] + 256) % 256) << 16)
                | (((data[2] + 256) % 256) << 8) | ((data[3] + 256) % 256))) / 4;

        int[] starts = new int[sizes + 1];
        starts[0] = 4 * sizes;

        for (int i = 1; i < sizes; i++) {
            is.readFully(data, 0, 4);
            starts[i] = (((((data[0] + 256) % 256) << 24)
                    | (((data[1] + 256) % 256) << 16)
                    | (((data[2] + 256) % 256) << 8) | ((data[3] + 256) % 256)));
        }

        // start is used against the full starts table, whose slot 0 is the offset table, so entry
        // k occupies slot k+1. start + 1 would need start < sizes - 1.
        int len = starts[start + 1] - starts[start];
        byte[] chunkData = new byte[len];
        // The offset table has already been read, so skipping relative to starts[0] puts the
        // stream at this entry.
        is.skipBytes(starts[start] - starts[0]);
        is.readFully(chunkData, 0, len);
        is.close();
        decrypt(chunkData, 3, chunkData.length - 3,
                (((chunkData[0]) + 256) % 256));

        int existingCheckSum = ((((chunkData[1] + 256) % 256) | (((chunkData[2] + 256) % 256) << 8)));// little-endian
        int computedCheckSum = (int) checksum(chunkData, 3);

        if ((short) computedCheckSum != (short) (existingCheckSum)) {
            this.destroyApp(true);
            return null;
        }

        Frame frame = new Frame();
        Image img = null;
        try {
            // If decoding fails the frame keeps a null image, and the screen stays blank.
            img = Image.createImage(chunkData, 3, len - 3);
        } catch (Exception e) {
        }
        frame.name = new StringBuffer().append("currentframe").append(frameno)
                .toString();
        frame.image = img;
        return frame;
    }

    public void loadChunk(int chunk) throws Exception {
        String filename = "/dat" + chunk + ".met";
        DataInputStream is = new DataInputStream((this.getClass())
                .getResourceAsStream(filename));

        byte[] data = new byte[4];
        is.readFully(data, 0, 4);
        int sizes = (((((data[0] + 256) % 256) << 24)
                | (((data[1] + 256) % 256) << 16)
                | (((data[2] + 256) % 256) << 8) | ((data[3] + 256) % 256))) / 4;

        // The offset table itself takes one slot, so the file holds sizes - 1 entries.
        chunkSizes[chunk] = sizes - 1;
        is.close();
    }

}
