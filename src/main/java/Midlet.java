/*
 * Boots the game: startApp shows a single GameCanvas and clears its hidden flag, while pauseApp
 * marks it hidden and paused and stops MIDI, except in one game and scene state. A static
 * instance, set in the constructor, lets the static openUrl and quit reach the MIDlet.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet {
    GameCanvas canvas = new GameCanvas();
    private static Midlet instance;

    public Midlet() {
       instance = this;
    }

    protected void startApp() throws MIDletStateChangeException {
      Display.getDisplay(this).setCurrent(canvas);
      if(canvas.hidden)
    	  canvas.hidden = false;
      }

    protected void pauseApp() {
    	//game state 16 with scene state 50 is left running
    	if(canvas.gameState != 16 || canvas.sceneState != 50){
	      canvas.hidden = true;
	      canvas.paused = true;  
	      GameShop.stopMidi();
    	}
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void openUrl(String url){
   	 try {
			instance.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
   }
    
    public static  void quit(){
    	// Clears the canvas running flag and midiEnabled before stopping MIDI, then
    	// notifyDestroyed ends the MIDlet.
    	instance.canvas.running = false;
    	GameShop.midiEnabled = false;
    	GameShop.stopMidi();
    	instance.destroyApp(false);
        instance.notifyDestroyed();
    }
    
    
}
