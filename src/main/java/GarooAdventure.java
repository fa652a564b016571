import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GarooAdventure extends MIDlet implements Runnable {
    private Display display;
    private Thread thread;
    private AdventureCanvas canvas;

    public GarooAdventure() {
        thread = new Thread(this);
        canvas = new AdventureCanvas(this);
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        thread.start();
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}

    public void startApp() {}

    public void run() {
        for (;;) {
            try {
                canvas.repaint();
                canvas.serviceRepaints();
                // Repaint and serviceRepaints finish each frame before the wait of twice
                // canvas.frameDelay milliseconds; an interrupt only shortens that wait, since the
                // loop never ends.
                Thread.sleep(canvas.frameDelay * 2);
            } catch (InterruptedException e) {}
        }
    }

}
