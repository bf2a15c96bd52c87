import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas for one screen, which starts its own thread on construction. With bit 0x1000 set in its
 * flags it forwards keys to the Comic; otherwise it waits up to the delay and then fires the
 * command held in its flags.
 */
public class ComicCanvas extends Canvas implements Runnable {

    /**
     * Constructor created with a class and a flag (corresponding to the Comic
     * constructor).
     * 
     * @param game
     *            the Comic class that called this constructor, we need access
     *            to it to make calls back to be able to draw its state.
     * @param delay
     *            delay before the command is sent
     * @param flags
     *            flag for the commands
     */
    public ComicCanvas(Comic game, int delay, int flags) {
        this.game = game;
        this.delay = delay;
        this.flags = flags;
        // The thread starts before the constructor returns, so run() sees the fields only because
        // they are assigned first.
        new Thread(this).start();
    }

    // ---------------------------------------------------------------------------
    // SUBROUTINES
    // These methods are called by the operating system itself, and should not
    // be
    // called by any subclass. You should instead override these to get
    // input/output.
    // ---------------------------------------------------------------------------

    /**
     * Called when the MIDlet wants the Comic canvas to repaint itself.
     * 
     * @param graphics
     *            the {@link Graphics} which the canvas should render itself on.
     */
    @Override
    protected void paint(Graphics graphics) {
        // Let instantiating class handle the actual rendering.
        game.renderScreen(graphics);
    }

    /**
     * Handler for keyPressed events, is invoked when a key is pressed.
     * 
     * @param keyCode
     *            the code for the key that was pressed.
     */
    @Override
    protected void keyPressed(int keyCode) {
        // only acceptor screens pass keys on
        if ((flags & 0x1000) != 0) {
            game.handleKeyPress(keyCode);
        }
    }

    /**
     * Handler for keyRepeated events, is invoked when a key is held down and
     * will repeat.
     * 
     * @param keyCode
     *            the code for the key that is being held.
     */
    @Override
    protected void keyRepeated(int keyCode) {
        // only acceptor screens pass keys on
        if ((flags & 0x1000) != 0) {
            // A repeated key is forwarded as a release, so holding a key advances the same way a
            // release does.
            game.handleKeyRelease(keyCode);
        }
    }

    /**
     * Handler for keyReleased events, is invoked when a key is released.
     * 
     * @param keyCode
     *            the code for the key that was released.
     */
    @Override
    protected void keyReleased(int keyCode) {
        // only acceptor screens pass keys on
        if ((flags & 0x1000) != 0) {
            // For acceptor screens every key release goes to the Comic, which decides what it
            // means for the current state.
            game.handleKeyRelease(keyCode);
        } else {
            // replace the stored command and wake the waiting thread
            flags = 11; // hard-coded index to change task
            // notifyAll needs the monitor that run() waits on, so the wake-up has to happen inside
            // synchronized(this).
            synchronized (this) {
                this.notifyAll();
            }
        }
    }

    /**
     * Called when this thread is started, it simply waits for the delay (if set
     * in the flags), then fires the command.
     */
    @Override
    public void run() {
        // Bit 0x1000 marks an acceptor screen; such screens never fire a timed command.
        if ((flags & 0x1000) != 0)
            // this is an acceptor, player should not ever time out
            this.game.idle();
        else {
            // if we have a delay set and we haven't been acted upon then wait
            // the time
            // but can be interrupted
            synchronized (this) {
                try {
                    // wait(delay) ends early when keyReleased calls notifyAll. A delay of 0 waits
                    // until notified. A release before the wait has already set flags to 11.
                    if (flags != 11)
                        wait(delay);
                } catch (Exception e) {
                    // do nothing, we accept this as interrupting any delay
                }
            }
            // now that we have finished waiting, or received an input to
            // interrupt the pause, fire the stored command
            game.handleCommand(flags | 0x400, false);
        }
    }

    // private vars
    /**
     * callback class to the instantiating Comic so actions from this class can
     * affect it.
     */
    private Comic game;
    /** the delay to pause before firing the command in the flags */
    private int delay;
    /** flags represents the command to be fired */
    private int flags;

}
