/*
 * Saves the text chosen on a NoteScreen on its own thread: it hands the pending text and page
 * number to a PageFileWriter, saves, clears the pending text and reports the result through the
 * note's overlay. NoteScreen starts it when action 3 is confirmed.
 */
package prilavel.com;

final class TaskRunnable implements Runnable {
    private final NoteScreen owner;

    TaskRunnable(NoteScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        PageFileWriter writer;
        (writer = new PageFileWriter()).setPageData(NoteScreen.getPendingText(owner), NoteScreen.getPageNumber(owner));
        byte result = writer.save();
        NoteScreen.clearPendingText(owner, null);
        byte[][] messages = {{59, 9, 33, 13, 28, -33, 15, 1, 61, 30, -33, 2, 13, -33, 12, 26, 30, -33, 54, 1, 18, 17, 113, -33, 21, 33, 66, 13, -33, 24, 22, 31, -33, 2, 1, 68, 11, -33, -51},
                {59, 9, 33, 13, 28, -33, 15, 1, 61, 30, -33, 2, 13, -33, 12, 26, 30, -33, 54, 1, 18, 17, 113, -33, 5, 110, 95, 112, -33, 29, 22, 13, 0, 28, -33, 2, 1, -33, 21, 27, 18, 99, 33, 41, -33, 2, 113, -33, 0, 5, 22, 1, 20, -33, 12, 15, 33, 11, -33, -51},
                {59, 9, 33, 13, 28, -33, 15, 1, 61, 30, -33, 2, 13, -33, 12, 26, 30, -33, 102, 1, 12, 4, -33, 54, 1, 18, 17, 113, -33, 2, 1, -33, 21, 27, 18, 99, 33, 41, -33, 2, 113, -33, 0, 5, 22, 1, 20, -33, 12, 15, 33, 11, -33, -51}};
        // A result of -1 shows the first message and 0 the third; any other result shows no
        // overlay.
        switch (result) {
            case -1:
                NoteScreen.showOverlay(owner, (byte) 1, messages[0]);
                return;
            case 0:
                NoteScreen.showOverlay(owner, (byte) 1, messages[2]);
                break;
            default:
                break;
        }
    }
}
