/*
 * Runs the game as a MIDlet. startApp does the trial-expiry check once per process, then shows the
 * single shared Main screen. exit() shuts down: it saves level and sound settings, clears Main,
 * releases Music, and then destroys the app through the static king reference set by the
 * constructor.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class King extends MIDlet {

	//if ture will noe check agin;
	private static boolean isMasTrialStarted = false;
	static Main main = null;
	static King  king = null;
	
	
	protected void startApp() throws javax.microedition.midlet.MIDletStateChangeException {
        // The flag is static, so once the check has passed, a later startApp after a pause skips
        // it.
        if (!isMasTrialStarted ) {
    		//检查是否过期，过期时停止，没有过期则继续，可以直接进行使用
        	if (com.fourthpass.billing.midp.TrialOnLaunches.expirationOnLaunches(this)) return;
    		//////////////////////过期检查完毕///////////////////////////////////////
        	isMasTrialStarted = true ;
        	com.fourthpass.billing.midp.TrialOnLaunches.setIsCheckedExpiration();
		}
        
        showMainScreen() ;
    }

	static void exit(){
		System.out.println(2);		
		try{
			Main.saveLevel();
		}catch(Exception e){}
		Main.saveSound();
		// main must already have been built by showMainScreen, so exit should only follow a
		// startApp that got past the trial check.
		main.clear();
		Music.clean();
		
		try{
			king.destroyApp(true);
		}catch(Exception e){}
	}
	
	protected void destroyApp(boolean arg0) throws javax.microedition.midlet.MIDletStateChangeException {
		System.out.println(1);
		this.notifyDestroyed();
		Display.getDisplay(this).setCurrent(null);
		king = null;
		System.out.println("end");
	}
	
	protected void pauseApp() {
	}
	
	protected void showMainScreen() throws javax.microedition.midlet.MIDletStateChangeException {
		if( main == null ) main = new Main();
		Display.getDisplay(this).setCurrent(main);
	}
	
	public King(){
		
		king = this ;
		
	}
	
	
}
