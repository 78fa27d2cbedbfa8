import javax.microedition.lcdui.Graphics;

/**
 * Base class for screens; pause does nothing unless a subclass overrides it.
 */
public abstract class BaseScreen  extends GameCore  {

	public abstract void update();
	public abstract void paint(Graphics g);
	
	public void pause() {}
	
}
