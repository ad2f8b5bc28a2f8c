package prilavel.com;

import java.util.TimerTask;

/**
 * Timer task that flips the blink visibility on each run.
 */
final class BlinkTask2
extends TimerTask
{

	private final BlinkCanvas owner;

	BlinkTask2(BlinkCanvas canvas)
	{
		owner = canvas;
	}

	public final void run()
	{
		BlinkCanvas.setVisible(owner, !BlinkCanvas.isVisible(owner));
		BlinkCanvas.getCanvas(owner).repaint();
	}

}
