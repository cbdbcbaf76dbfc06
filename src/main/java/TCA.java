/*
 * Entry point of the MIDlet: the first startApp shows the Config splash screen, waits while
 * Config.loaded is true, sets up key mapping and a full-screen GameScreen, then starts its scene
 * manager; pauseApp and resumeGame toggle sceneManager.active.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏应用入口类
 * */
 
public class TCA extends MIDlet {
    
    private GameScreen gameCanvas;
    static boolean running;
    public static boolean paused;
    private Config display = new Config(this);
    public TCA() {
        
    }

    protected void startApp() {
        // Once pauseApp has set paused, a later startApp skips setup and reuses the existing
        // canvas.
        if(!paused){
        Display display = Display.getDisplay(this);
        running=true;
        display.setCurrent(this.display);// 设置启动背景屏，资源加载前
        
        while(Config.loaded){
            System.out.println(Config.loaded);
        }
        KeyMap.init(0);
        gameCanvas = new GameScreen(this);
        gameCanvas.setFullScreenMode(true);
        gameCanvas.resize(gameCanvas.getWidth(), gameCanvas.getHeight());
        display.setCurrent(gameCanvas);
        
        
        // Animation state 1 in fast mode, 2 otherwise, set before initScene runs.
        gameCanvas.sceneManager.animState = Config.fastMode ? (byte)1 : (byte)2;
        
        gameCanvas.sceneManager.initScene();
        }
        // Runs on every startApp, including resumes.
        MusicManager.musicLevel = 0;
    }

    protected void pauseApp() {
        paused = true;
        // Marks the scene manager active and sets the hero idle when the app is paused.
        gameCanvas.sceneManager.active = true;
        gameCanvas.sceneManager.heroAction=0;
    }

    protected final void resumeGame() {
        gameCanvas.sceneManager.active = false;
    }

    protected void destroyApp(boolean unconditional) {
    }
}
