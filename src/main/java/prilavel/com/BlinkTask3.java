/*
 * Each tick flips the note screen's cursor mode, asks for a cursor redraw and repaints, so the
 * cursor blinks.
 */
package prilavel.com;

import java.util.TimerTask;

final class BlinkTask3 extends TimerTask
{

    public final void run()
    {
    	NoteScreen.setCursorMode(note, !NoteScreen.getCursorMode(note));
    	NoteScreen.requestCursorRedraw(note, true);
        note.repaint();
    }

    public BlinkTask3(NoteScreen note)
    {
        this.note = note;
    }

    private final NoteScreen note;
}
