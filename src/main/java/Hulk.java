import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point; the static fields below are shared by the whole application, and the game loop runs
 * on its own thread.
 */
public final class Hulk extends MIDlet implements Runnable {
    public static GameCanvas gameScreen;

    // Stores a copy of the midlet
    // so resources can be accessed
    static MIDlet midlet;

    // STATIC VARIABLES
    // accessed by entire application
    public static boolean running = false;
    public static String version;
    public static boolean isNokia3650Class;
    public static boolean isNokia3620Class;

    public static boolean cheatsEnabled;
    public static boolean canvasVisible;

    // our game animation thread
    private Thread thread;


    public Hulk() {

    }

    protected void startApp () {
        // A resume after pauseApp goes on with the running game and its thread
        if (thread != null) {
            return;
        }

        // We only support sound if the property is present
        GameMenu.sound = (getAppProperty("sound") != null);

        // Create the main gaming area
        gameScreen = new GameCanvas();
        midlet = this; // store the Midlet

        // Show the game screen
        Display.getDisplay(this).setCurrent(gameScreen);

        thread = new Thread(this);
        // Set before start so the loop in run does not exit at once.
        running = true;
        thread.start();


        //Check if Cheats are enabled
        cheatsEnabled = (getAppProperty("turnonthecheats") != null);        
        version = getAppProperty("MIDlet-Version");

        // Nokia device detection, check what class of device it is :)
        String platformInfo = System.getProperty("microedition.platform");
        // A match counts only when the model number is not at index 0, so it must follow some
        // prefix; a null platform gives false.
        isNokia3650Class = (platformInfo != null) && ((platformInfo.indexOf("3650") > 0) || (platformInfo.indexOf("3600") > 0));
        isNokia3620Class = (platformInfo != null) && ((platformInfo.indexOf("3620") > 0) || (platformInfo.indexOf("3660") > 0));

    }

    public void pauseApp () {}

    // Shuts everything down properly
    public void destroyApp (boolean unconditional) {
        // we will kill the game animation thread
        // when we destroy the app
        running = false;

    }

    /**
     * Each gameScreen.run call is one step. Once destroyApp clears running, the loop ends and this
     * thread calls notifyDestroyed.
     */
    public void run() {
        // Animation loop
        while(running) {
            gameScreen.run();
        }
        notifyDestroyed();
    }

}
