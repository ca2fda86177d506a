package javax.microedition.midlet;

/**
 * A J2ME application, started, paused and destroyed by its Display.
 */
public abstract class MIDlet {
	protected MIDlet() {
	}

	/**
	 * Called again each time the application resumes after pauseApp.
	 */
	public abstract void startApp();

	public abstract void pauseApp();

	public abstract void destroyApp(boolean unconditional);
}
