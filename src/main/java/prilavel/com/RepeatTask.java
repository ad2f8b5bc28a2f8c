/*
 * Page search run as a timer task. run splits the canvas's input bytes into word patterns and
 * keeps a second set from reverseRows; searchPages then tests each page from the first page to the
 * last with the canvas's matcher. Matching page numbers collect in matches, and while the group
 * count stays within the menu's page capacity, the result table and menu are rebuilt after each
 * hit. A progress bar overlay and a popup show during the loop. publishResults then builds the
 * full table, closes the overlay and popup, and reports the count.
 */
package prilavel.com;

import java.util.TimerTask;
import java.util.Vector;

final class RepeatTask extends TimerTask {

    /**
     * The menu's page capacity, read at each run; it limits live result updates.
     */
    private short maxGroups;
    private Vector matches;
    private byte[][] fallbackPatterns;
    private final BookCanvas owner;

    public final void run() {
        // A fresh list on each run, so pages from an earlier search are not carried over.
        this.matches = new Vector();
        this.maxGroups = BookCanvas.getMenu(this.owner).getPageCapacity();
        BookCanvas.setReviewData(this.owner, BookCanvas.splitWords(this.owner, BookCanvas.getInputBytes(this.owner)));
        this.fallbackPatterns = BookCanvas.reverseRows(this.owner, BookCanvas.getReviewData(this.owner));
        this.searchPages();
    }

    public RepeatTask(BookCanvas owner) {
        this.owner = owner;
        this.matches = null;
    }

    private void searchPages() {
        short page = BookCanvas.getFirstPage(this.owner);
        short lastPage = BookCanvas.getLastPage(this.owner);
        byte[] message = new byte[]{10, 12, -33, 54, 1, 108, -33, 8, 66, 6, 47, 27, -51, -51, -51};
        BookCanvas.startPopup(this.owner, (byte) 1, message);
        BookCanvas.refreshStatusBar(this.owner);
        BookCanvas.getMenu(this.owner).setSearchDone(false);
        // One page per group and one column per row, so the result table holds one page number per
        // row.
        BookCanvas.setGroupSize(this.owner, (byte) 1);
        BookCanvas.setColumnCount(this.owner, (byte) 1);
        BookCanvas.setOverlay(this.owner, new ProgressBar(BookCanvas.getBook(this.owner)));
        BookCanvas.getOverlay(this.owner).setWidth((short) (BookCanvas.getPopup(this.owner).getMaxWidth() - 20), (short) 10);
        BookCanvas.getOverlay(this.owner).setOrigin((short) ((Config.screenWidth - BookCanvas.getOverlay(this.owner).getWidth()) / 2), (short) (Config.screenHeight / 2 + 30));
        BookCanvas.getBook(this.owner).dataReader.resetPage();

        byte[] pageData;
        // Covers getFirstPage to getLastPage inclusive, and stops early once the notice is cleared.
        for (; BookCanvas.isNoticeShown(this.owner) && page <= lastPage; ++page) {
            int found;
            // found starts at 1 for pending action 1, or any value other than 0 or 2, and at 0 for
            // 0 or 2. Action 0 or 2 keeps a page if any pattern matches; action 1 keeps it only if
            // no pattern fails. Example under action 1 with patterns a and b: a page with a but
            // not b stops at b with found 0.
            found = BookCanvas.getPendingAction(this.owner) != 0 && BookCanvas.getPendingAction(this.owner) != 2 ? 1 : 0;
            pageData = BookCanvas.getBook(this.owner).dataReader.readPageBytes(page);

            for (int pattern = 0; pattern < BookCanvas.getReviewData(this.owner).length; ++pattern) {
                // Which pattern set is used depends on whether the page's mark equals Config.rtl.
                if (BookCanvas.getBook(this.owner).dataReader.isPageMarked(page) == Config.rtl) {
                    BookCanvas.getMatcher(this.owner).setPattern(BookCanvas.getReviewData(this.owner)[pattern]);
                } else {
                    BookCanvas.getMatcher(this.owner).setPattern(this.fallbackPatterns[pattern]);
                }

                BookCanvas.getMatcher(this.owner).setText(pageData, 0, pageData.length);
                // Reset so each pattern searches from the start of the page.
                BookCanvas.getMatcher(this.owner).resetPosition();
                short matchIndex = (short) BookCanvas.getMatcher(this.owner).find();
                if ((BookCanvas.getPendingAction(this.owner) == 0 || BookCanvas.getPendingAction(this.owner) == 2) && matchIndex != -1) {
                    found = 1;
                    break;
                }

                if (BookCanvas.getPendingAction(this.owner) == 1 && matchIndex == -1) {
                    found = 0;
                    break;
                }
            }

            if (found != 0) {
                this.matches.addElement(new Integer(page));
                // groupSize and columnCount are 1 here, so each page is its own group. Live updates stop
                // after maxGroups groups, but the final table still holds every match.
                if (this.matches.size() / BookCanvas.getGroupSize(this.owner) <= this.maxGroups) {
                    this.buildResults();
                    BookCanvas.getMenu(this.owner).setResults(BookCanvas.getOptionTable(this.owner));
                    BookCanvas.redrawMenuFromOuter(this.owner);
                }
            }

            // Percent of lastPage reached: page 50 of 200 gives 25. serviceRepaints draws the bar
            // before the next page is read.
            BookCanvas.getOverlay(this.owner).setPercent((byte) (page * 100 / lastPage));
            this.owner.repaint();
            this.owner.serviceRepaints();
        }

        BookCanvas.getBook(this.owner).dataReader.clearOffsets();
        this.publishResults();
    }

    /**
     * Row r holds matches r*groupSize through r*groupSize+columnCount-1. Matches past the last full group are
     * left out.
     */
    private void buildResults() {
        int groupCount = this.matches.size() / BookCanvas.getGroupSize(this.owner);
        BookCanvas.setOptionTable(this.owner, new int[groupCount][BookCanvas.getColumnCount(this.owner)]);

        for (int row = 0; row < groupCount; row++) {
            for (int column = 0; column < BookCanvas.getColumnCount(this.owner); column++) {
                BookCanvas.getOptionTable(this.owner)[row][column] = ((Integer) this.matches.elementAt(row * BookCanvas.getGroupSize(this.owner) + column)).intValue();
            }
        }
    }

    private void publishResults() {
        // Counted before the final table is built; with groupSize 1 it equals the number of
        // matching pages.
        int groupCount = this.matches.size() / BookCanvas.getGroupSize(this.owner);
        BookCanvas.clearNotice(this.owner, false);
        BookCanvas.setOverlay(this.owner, (ProgressBar) null);
        BookCanvas.getPopup(this.owner).stop();
        this.owner.resetPopup();
        this.buildResults();
        BookCanvas.getMenu(this.owner).setSearchDone(true);
        BookCanvas.getMenu(this.owner).setResults(BookCanvas.getOptionTable(this.owner));
        BookCanvas.redrawMenuFromOuter(this.owner);
        BookCanvas.getMenu(this.owner).refresh();
        this.owner.serviceRepaints();

        byte[] message;

        // The message is the prefix, then the count digits from ImageUtil.numberToBytes, then the
        // suffix, shown as popup kind 2. With no matches, a fixed message is shown as kind 3.
        if (groupCount > 0) {
            byte[] prefix = new byte[]{5, 88, 11, 0, 10, -33, -33};
            byte[] suffix = new byte[]{-33, -33, 21, 27, 12, 10, -33, 32, 1, 18, 41, -33, 106, 13, 10, 32, 11};
            byte[] number = ImageUtil.numberToBytes(groupCount);

            message = new byte[prefix.length + suffix.length + number.length];
            System.arraycopy(prefix, 0, message, 0, prefix.length);
            System.arraycopy(number, 0, message, prefix.length, number.length);
            System.arraycopy(suffix, 0, message, prefix.length + number.length, suffix.length);
            BookCanvas.startPopup(this.owner, (byte) 2, message);
        } else {
            message = new byte[]{29, 33, 49, -33, 21, 27, 12, 10, 30, -33, 3, 33, 11, 0, -33, 24, 107, 13, 10, 32, 11, -51};
            BookCanvas.startPopup(this.owner, (byte) 3, message);
        }
    }

    /**
     * Static hook that runs publishResults on the given task.
     */
    static void publishResultsOf(RepeatTask task) {
        task.publishResults();
    }

}
