import javax.microedition.lcdui.Image;

/**
 * Represents the graphical and textual content of one frame in the comic.
 */
public class Frame {
	/**
	 * Text to display over the frame.  If text is null, no text should be
	 * displayed.  If text is "", no dialog is shown, but the text still acts
	 * as a barrier, stopping advancing to the next frame until it is done
	 * processing.
	 */
	public String text;
	/**
	 * Image to display for this frame, or null if there should be a pause
	 * with a blank screen.
	 */
	public Image image;
	/**
	 * Name of the image, internal use only.
	 */
	public String name;
}
