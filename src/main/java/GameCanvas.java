import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen canvas with a game loop: each pass updates the game by one frame, paints it and
 * waits a moment. Hiding the canvas ends the loop.
 */
public abstract class GameCanvas extends Canvas implements Runnable
{
	private int width;
	private int height;
	private Thread thread = null;
	private int frame = 0;

	public GameCanvas(int width, int height)
	{
		this.width = width;
		this.height = height;
		setFullScreenMode(true);
	}

	/**
	 * Starts the loop, unless it is already running.
	 */
	public final synchronized void startThread()
	{
		if (thread == null)
		{
			onStart();
			thread = new Thread(this);
			thread.start();
		}
	}

	public final synchronized void stopThread()
	{
		if (thread != null)
		{
			thread = null;
			onStop();
		}
	}

	public void run()
	{
		Thread current = Thread.currentThread();
		while (thread == current)
		{
			updateGame(++frame);
			repaint();
			serviceRepaints();
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	protected void paint(Graphics g)
	{
		paintScene(g, width, height);
	}

	protected void hideNotify()
	{
		stopThread();
	}

	public abstract void paintScene(Graphics g, int width, int height);

	public abstract void updateGame(int frame);

	public abstract void onStart();

	public abstract void onStop();
}
