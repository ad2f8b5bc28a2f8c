package prilavel.com;

import java.util.TimerTask;

final class BlinkTask3 extends TimerTask
{

    public final void run()
    {
    	// Flips cursor visibility each tick and marks the cursor for redraw before repainting.
    	NoteScreen.setCursorMode(noteObj, !NoteScreen.getCursorMode(noteObj));
    	NoteScreen.requestCursorRedraw(noteObj, true);
        noteObj.repaint();
    }

    public BlinkTask3(NoteScreen NoteScreenObj)
    {
        noteObj = NoteScreenObj;
    }

    private final NoteScreen noteObj;
}
