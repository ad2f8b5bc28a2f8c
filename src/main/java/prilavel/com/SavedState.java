/*
 * Keeps a snapshot of a ReaderCanvas's page, option-menu selection and text bytes, which save
 * takes through the canvas's static accessors. restore writes back only the page and the text.
 * Calling restore before any save writes page 0 and null text.
 */
package prilavel.com;

final class SavedState
{
    private short savedSelection;
    private int savedPage;
    private byte[] savedText;

    private final ReaderCanvas owner;

    public SavedState( ReaderCanvas owner )
    {
        this.owner = owner;
    }

    public final void  save()
    {
        savedPage = ReaderCanvas.getCurrentPage( owner );
        savedSelection = ReaderCanvas.getOptionMenu( owner ).getSelectedIndex();
        savedText = ReaderCanvas.getTextBytes( owner );
    }


    /**
     * Restores only the page and the text; the saved selection is available only through
     * getSavedSelection.
     */
    public final void restore()
    {
        ReaderCanvas.setCurrentPage( owner, savedPage );
        ReaderCanvas.setTextBytes( owner, savedText );
    }

    public final short getSavedSelection()
    {
        return savedSelection;
    }
}
