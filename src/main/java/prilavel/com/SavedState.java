package prilavel.com;

final class SavedState
{
    private short savedWidth;
    private int savedValue;
    private byte[] savedData;

    private final ReaderCanvas owner;

    public SavedState( ReaderCanvas owner )
    {
        this.owner = owner;
    }

    /**
     * Captures the page, the option menu selection and the text bytes of the owning reader.
     */
    public final void  save()
    {
        savedValue = ReaderCanvas.getCurrentPage( owner );
        savedWidth = ReaderCanvas.getOptionMenu( owner ).getSelectedIndex();
        savedData = ReaderCanvas.getTextBytes( owner );
    }


    /**
     * Restores only the page and the text; the saved selection is available only through
     * getSavedWidth.
     */
    public final void restore()
    {
        ReaderCanvas.setCurrentPage( owner, savedValue );
        ReaderCanvas.setTextBytes( owner, savedData );
    }

    public final short getSavedWidth()
    {
        return savedWidth;
    }
}
