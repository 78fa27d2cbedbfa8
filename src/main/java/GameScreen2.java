import javax.microedition.lcdui.Graphics;

/**
 * Base class for screens; onShow does nothing unless a subclass overrides it.
 */
public abstract class GameScreen2  extends GameCore  {

	public abstract void update();
	public abstract void paint(Graphics g);
	
	public void onShow() {}
	
}
