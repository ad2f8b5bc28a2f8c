/*
 * Timer task that inverts the editor's blink-visible flag on each run, then asks the editor's
 * canvas to repaint.
 */
package prilavel.com;

import java.util.TimerTask;

final class BlinkTask2
extends TimerTask
{

	private final MultiTapEditor owner;

	BlinkTask2(MultiTapEditor editor)
	{
		owner = editor;
	}

	public final void run()
	{
		MultiTapEditor.setBlinkVisible(owner, !MultiTapEditor.isBlinkVisible(owner));
		MultiTapEditor.getCanvas(owner).repaint();
	}

}
