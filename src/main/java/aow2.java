/*
 * Creates the game canvas on the first startApp and starts its worker. Later startApp calls resume
 * it, while pauseApp and destroyApp forward to pause and exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class aow2 extends MIDlet {
    private GameScreen gameScreen;
    Display display;

    public void startApp() {
        if (this.gameScreen != null) {
            this.gameScreen.resumeGame();
            return;
        }
        this.display = Display.getDisplay(this);
        this.gameScreen = new GameScreen(this);
        this.gameScreen.start();
    }

    public void pauseApp() {
        if (this.gameScreen != null) {
            this.gameScreen.pauseGame();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (this.gameScreen != null) {
            this.gameScreen.exitApp();
        }
    }
}
