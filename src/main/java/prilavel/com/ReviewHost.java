/*
 * Runs the audio side of the review screen. It loads audio for the shown page, starts and stops
 * playback, can scroll the page line by line on a timer, and draws a one-row bar of five control
 * cells into an off-screen image that getBuffer returns. Key and touch input reach handleKey and
 * handleTouch, which change the selected cell, page or volume, redraw the image with drawControls
 * and ask the review screen to repaint. The playing flag, the scheduled ReviewTask and the cached
 * bar image are shared across these paths. playing is set before drawControls, so the bar shows
 * the matching play or stop icon.
 */
package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Draws and drives a five-cell control bar for the review screen. selectedCell is the selected cell, from
 * 1 to 5: play/stop, previous page, next page, restart and volume. Activating cell 5 toggles
 * adjustingVolume, and while it is set the direction keys change the volume instead of moving the
 * selection.
 */
public final class ReviewHost implements PlayerListener {
    private AudioPlayer audioPlayer;
    private MBook book;
    private PageLayout layout;
    /**
     * Page index last passed to selectPage, for which the audio was loaded.
     */
    private int selected;
    private Timer timer;
    /**
     * The pending scroll task on timer. It is null when none is scheduled, and a new task replaces
     * it after each cancel.
     */
    private ReviewTask task;
    private int cellWidth;
    private int cellHeight;
    private Image buffer;
    private byte selectedCell = (byte) 1;
    /**
     * Icon size: half the smaller of cell width and height, recomputed on each drawControls.
     */
    private int triangleSize;
    private int totalWidth;
    private boolean playing = false;
    private boolean adjustingVolume = false;
    /**
     * When set, startScrolling also schedules the line-by-line scroll task.
     */
    private boolean autoScroll = false;

    public ReviewHost(MBook app) {
        this.book = app;
        this.layout = this.book.pageLayout;
        this.timer = new Timer();
        this.audioPlayer = new AudioPlayer(this.book);
        // The bar is sized and drawn once at construction from the current screen settings.
        this.createBuffer();
    }

    public final void restart() {
        // Any running playback and its timer are stopped before starting again from the top of the
        // page.
        if (this.playing) {
            this.audioPlayer.stop();
            this.cancelTask();
        }

        this.playing = true;
        this.drawControls();
        this.startScrolling();
        this.book.review.repaint();
    }

    public final void startScrolling() {
        // The old task is cancelled first, so two timers never scroll the same page. The view
        // returns to its top before audio starts.
        this.cancelTask();
        this.book.scrollbar.scrollTo(0);
        this.book.glfu.setPosition(0);
        this.audioPlayer.play();
        if (this.audioPlayer.player != null) {
            if (this.autoScroll) {
                int duration = this.audioPlayer.getDurationSec();
                // Seconds per line over the whole page. Example: 120 s of audio and 30 lines give
                // 4. With lineCount 10, the task then first runs after 40000 ms and every 4000 ms
                // after that. A result of 0, as with 20 s over 30 lines, falls back to 4.
                int timePerLine = duration / this.layout.totalLines;
                System.out.println(new StringBuffer().append(" TimePerLine : ").append(timePerLine).toString());
                // Nothing is scheduled when the layout is already at its last line.
                if (!this.layout.atLastLine) {
                    if (timePerLine <= 0) {
                        timePerLine = 4;
                    }

                    this.cancelTask();
                    // cancelTask leaves task null, so a fresh ReviewTask is made here, since a
                    // cancelled TimerTask cannot be scheduled again.
                    if (this.task == null) {
                        this.task = new ReviewTask(this);
                    }

                    this.timer.schedule(this.task, timePerLine * this.layout.lineCount * 1000, timePerLine * 1000);
                }
            }

            // playing and the page redraw are updated only when a player exists. Without a player,
            // the flag keeps its previous value.
            this.playing = true;
            this.book.review.drawPage();
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        event.compareTo("endOfMedia");
    }

    private void cancelTask() {
        if (this.task != null) {
            this.task.cancel();
        }

        this.task = null;
    }

    /**
     * In cell 5 with adjustingVolume, the key raises the volume by 10, up to 100, instead of moving.
     * Otherwise the selection wraps from 5 to 1. The new level reaches the player only while audio
     * is not idle.
     */
    private void nextCell() {
        if (this.selectedCell == 5 && this.adjustingVolume) {
            if (Config.volume < 100) {
                Config.volume += 10;
                if (Config.cfgPlayMode != Config.cfgDefaultPlayMode) {
                    this.audioPlayer.setVolume(Config.volume);
                }
            }
        } else if (this.selectedCell < 5) {
            ++this.selectedCell;
        } else {
            this.selectedCell = (byte) 1;
        }
    }

    /**
     * Mirror of nextCell: the volume falls by 10 while it is at least 10, and the selection wraps
     * from 1 to 5.
     */
    private void previousCell() {
        if (this.selectedCell == 5 && this.adjustingVolume) {
            if (Config.volume >= 10) {
                Config.volume -= 10;
                if (Config.cfgPlayMode != Config.cfgDefaultPlayMode) {
                    this.audioPlayer.setVolume(Config.volume);
                }
            }
        } else if (this.selectedCell > 1) {
            --this.selectedCell;
        } else {
            this.selectedCell = (byte) 5;
        }
    }

    /**
     * Moves to the next page. The playing state is read before selectPage clears it, so playback
     * resumes on the new page only if it was running. On an untranslated page the bar is stopped,
     * and extraHeight 0 gives its space back.
     */
    public final void nextPage() {
        boolean wasPlaying = this.playing;
        if (this.book.review.nextPage()) {
            // The current page's audio is released before selectPage loads audio for the new page.
            this.audioPlayer.release();
            if (this.book.review.translated) {
                this.book.review.extraHeight = this.selectPage(this.book.review.getSelectedPage());
                if (wasPlaying) {
                    this.playing = true;
                    this.startScrolling();
                }

                this.drawControls();
                this.book.review.repaint();
            } else {
                this.playing = false;
                this.cancelTask();
                this.drawControls();
                this.book.review.extraHeight = 0;
            }
        }
    }

    public final void togglePlay() {
        // Starting redraws the bar with the stop icon before audio begins. Stopping halts audio,
        // shows the play icon and drops the scroll task.
        this.playing = !this.playing;
        if (this.playing) {
            this.drawControls();
            this.startScrolling();
            this.book.review.repaint();
        } else {
            this.audioPlayer.stop();
            this.drawControls();
            this.cancelTask();
            this.book.review.repaint();
        }

    }

    private void createBuffer() {
        int shortSide = Config.screenWidth < Config.screenHeight ? Config.screenWidth : Config.screenHeight;
        // Round down to a multiple of 5 whose fifth is even.
        int containerW = shortSide % 5 == 0 ? shortSide : shortSide - shortSide % 5;
        // Example: a short side of 176 is cut to 175, whose fifth, 35, is odd, so it becomes 170
        // with 34-pixel cells. A short side of 240 stays 240, with 48-pixel cells.
        if (containerW / 5 % 2 != 0) {
            containerW = (containerW / 5 - 1) * 5;
        }

        // Cell height is the footer height made even, so 25 becomes 24.
        int childH = Config.footerHeight % 2 == 0 ? Config.footerHeight : Config.footerHeight - 1;
        this.cellWidth = containerW / 5;
        this.cellHeight = childH;
        this.totalWidth = containerW;
        // Only the bar area is allocated: five cells wide and one cell high.
        this.buffer = Image.createImage(containerW, childH);
        this.drawControls();
    }

    public final void drawControls() {
        int smallerSide = this.cellWidth < this.cellHeight ? this.cellWidth : this.cellHeight;
        Graphics g = this.buffer.getGraphics();
        g.setColor(Config.backgroundColor);
        // The whole image is cleared first, so drawControls can be called again after any state
        // change.
        g.fillRect(0, 0, this.totalWidth, this.cellHeight);
        this.triangleSize = smallerSide / 2;
        // Each cell's icon is drawn in the accent color when its cell is selected and in black
        // otherwise, offset by (k-1)*cellWidth plus a centering margin. Example: 34x24 cells give
        // triangleSize 12, so cell 1's icon box starts at x 11, y 6.
        if (this.selectedCell == 1) {
            g.setColor(Config.accentColor);
        } else {
            g.setColor(0);
        }

        // Cell 1 shows a right-pointing triangle while stopped and a filled square while playing.
        if (!this.playing) {
            g.fillTriangle((this.cellWidth - this.triangleSize) / 2, (this.cellHeight - this.triangleSize) / 2, (this.cellWidth - this.triangleSize) / 2 + this.triangleSize, this.cellHeight / 2, (this.cellWidth - this.triangleSize) / 2, (this.cellHeight - this.triangleSize) / 2 + this.triangleSize);
        } else {
            g.fillRect((this.cellWidth - this.triangleSize) / 2, (this.cellHeight - this.triangleSize) / 2, this.triangleSize, this.triangleSize);
        }

        if (this.selectedCell == 2) {
            g.setColor(Config.accentColor);
        } else {
            g.setColor(0);
        }

        // Cell 2: a left-pointing triangle with a 2-pixel bar just to its left.
        g.fillTriangle(this.cellWidth + (this.cellWidth - this.triangleSize) / 2, this.cellHeight / 2, this.cellWidth + (this.cellWidth - this.triangleSize) / 2 + this.triangleSize, (this.cellHeight - this.triangleSize) / 2, this.cellWidth + (this.cellWidth - this.triangleSize) / 2 + this.triangleSize, (this.cellHeight - this.triangleSize) / 2 + this.triangleSize);
        g.fillRect(this.cellWidth + (this.cellWidth - this.triangleSize) / 2 - 2, (this.cellHeight - this.triangleSize) / 2, 2, this.triangleSize);
        if (this.selectedCell == 3) {
            g.setColor(Config.accentColor);
        } else {
            g.setColor(0);
        }

        // Cell 3: a right-pointing triangle with a 2-pixel bar 2 pixels to its right.
        g.fillTriangle(2 * this.cellWidth + (this.cellWidth - this.triangleSize) / 2, (this.cellHeight - this.triangleSize) / 2, 2 * this.cellWidth + (this.cellWidth - this.triangleSize) / 2, (this.cellHeight - this.triangleSize) / 2 + this.triangleSize, 2 * this.cellWidth + (this.cellWidth - this.triangleSize) / 2 + this.triangleSize, this.cellHeight / 2);
        g.fillRect(2 * this.cellWidth + (this.cellWidth - this.triangleSize) / 2 + this.triangleSize + 2, (this.cellHeight - this.triangleSize) / 2, 2, this.triangleSize);
        if (this.selectedCell == 4) {
            g.setColor(Config.accentColor);
        } else {
            g.setColor(0);
        }

        // Cell 4: the top, right and bottom edges of a square, with a left-pointing arrowhead at
        // the left end of the bottom edge.
        g.fillRect(3 * this.cellWidth + (this.cellWidth - this.triangleSize) / 2, (this.cellHeight - this.triangleSize) / 2, this.triangleSize, 2);
        g.fillRect(3 * this.cellWidth + (this.cellWidth - this.triangleSize) / 2 + this.triangleSize - 2, (this.cellHeight - this.triangleSize) / 2, 2, this.triangleSize);
        g.fillRect(3 * this.cellWidth + (this.cellWidth - this.triangleSize) / 2, (this.cellHeight - this.triangleSize) / 2 + this.triangleSize, this.triangleSize, 2);
        g.fillTriangle(3 * this.cellWidth + (this.cellWidth - this.triangleSize) / 2 - 6, (this.cellHeight - this.triangleSize) / 2 + this.triangleSize, 3 * this.cellWidth + (this.cellWidth - this.triangleSize) / 2, (this.cellHeight - this.triangleSize) / 2 + this.triangleSize - 6, 3 * this.cellWidth + (this.cellWidth - this.triangleSize) / 2, (this.cellHeight - this.triangleSize) / 2 + this.triangleSize + 6);
        // Volume indicator in the fifth cell: ten rising bars, filled up to the current level.
        int ox = 4 * this.cellWidth;
        int w = this.cellWidth;
        int h = this.cellHeight;
        // Bars sit on a grid of w/31-pixel units. Each bar is two units wide with one unit between
        // bars. Every bar ends at the same bottom, startY + 4*barGap + 20, and bar i is 2i pixels
        // taller than bar 0. Example: 34-pixel cells give barGap 1, barW 31 and a 1-pixel left
        // margin.
        int barGap = w / 31;
        int barW = barGap * 31;
        int startX = (w - barW) / 2 + ox;
        int startY = (h - (barGap * 2 + 20)) / 2 - 2;
        g.setColor(0);

        int bar;
        for (bar = 0; bar < 10; ++bar) {
            g.fillRect(bar * 3 * barGap + barGap + startX, startY + barGap * 2 + 20 - (bar << 1), barGap * 2, barGap * 2 + (bar << 1));
        }

        g.setColor(Config.accentColor);

        // Volume 70 fills bars 0 to 6. Values between tens round down, so 75 also fills seven
        // bars.
        for (bar = 0; bar < Config.volume / 10; ++bar) {
            g.fillRect(bar * 3 * barGap + barGap + startX, startY + barGap * 2 + 20 - (bar << 1), barGap * 2, barGap * 2 + (bar << 1));
        }

        g.setColor(0);
        // A rounded outline inset by 3 pixels marks the selected cell, so cell 3's outline starts
        // at x 2*cellWidth+3.
        g.drawRoundRect(0 + this.cellWidth * (this.selectedCell - 1) + 3, 3, this.cellWidth - 6, this.cellHeight - 6, 5, 5);
    }

    public final Image getBuffer() {
        return this.buffer;
    }

    public final int getBufferHeight() {
        // Rebuilds the image from the current screen settings before answering, so a changed
        // orientation or footer size is picked up.
        this.createBuffer();
        return this.cellHeight;
    }

    public final int getWidth() {
        return this.totalWidth;
    }

    public final int getHeight() {
        return this.cellHeight;
    }

    public final boolean handleTouch(int x, int y) {
        byte col = -1;
        // Touches are hit-tested only on translated pages.
        if (this.book.review.translated) {
            // Portrait: the bar is centered horizontally just above the footer, and the column
            // comes from x. Example: screen width 176 and bar width 170 leave a 3-pixel margin, so
            // x 80 gives (80-3)/34+1 = 3. Landscape: the bar runs down the left edge, cellHeight
            // wide and centered vertically above the footer, and the column comes from y.
            if (!Config.landscape && x > (Config.screenWidth - this.totalWidth) / 2 && x < (Config.screenWidth - this.totalWidth) / 2 + this.totalWidth && y > Config.screenHeight - Config.footerHeight - this.cellHeight && y < Config.screenHeight - Config.footerHeight) {
                col = (byte) ((x - (Config.screenWidth - this.totalWidth) / 2) / this.cellWidth + 1);
            } else if (Config.landscape && x > 0 && x <= this.cellHeight && y > (Config.screenHeight - Config.footerHeight - this.totalWidth) / 2 && y < (Config.screenHeight - Config.footerHeight - this.totalWidth) / 2 + this.totalWidth) {
                col = (byte) ((y - (Config.screenHeight - Config.footerHeight - this.totalWidth) / 2) / this.cellWidth + 1);
            }
        }

        if (col != -1) {
            // Tapping the selected cell activates it, as the select code does. Tapping another
            // cell only moves the selection.
            if (col == this.selectedCell) {
                this.handleKey(-5);
            } else {
                this.selectedCell = col;
                this.drawControls();
                this.book.review.repaint();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads the audio for the given index and resets adjustingVolume and playing. The returned bar height is
     * stored as the review's extraHeight to make room for the bar.
     */
    public final int selectPage(int index) {
        this.selected = index;
        this.audioPlayer.loadAudio(this.selected);
        // Volume mode and playing are reset, so the new page starts stopped unless the caller sets
        // playing again.
        this.adjustingVolume = false;
        this.playing = false;
        this.drawControls();
        return this.cellHeight;
    }

    public final boolean handleKey(int key) {
        boolean handled = false;
        // Returns whether the key was used. The first group of codes changes nothing here and is
        // reported as used only while playing. Code -5 acts on the selected cell.
        switch (key) {
            case -22:
            case -21:
            case -11:
            case -7:
            case -6:
                if (this.playing) {
                    handled = true;
                }
                return handled;
            case -5:
                handled = true;
                switch (this.selectedCell) {
                    case 1:
                        this.togglePlay();
                        return handled;
                    case 2:
                        // Same sequence as nextPage, for the previous page.
                        boolean wasPlaying = this.playing;
                        if (this.book.review.previousPage()) {
                            this.audioPlayer.release();
                            if (this.book.review.translated) {
                                this.book.review.extraHeight = this.selectPage(this.book.review.getSelectedPage());
                                if (wasPlaying) {
                                    this.playing = true;
                                    this.startScrolling();
                                }

                                this.drawControls();
                                this.book.review.repaint();
                            } else {
                                this.playing = false;
                                this.cancelTask();
                                this.drawControls();
                                this.book.review.extraHeight = 0;
                            }
                        }

                        return handled;
                    case 3:
                        this.nextPage();
                        return handled;
                    case 4:
                        this.restart();
                        return handled;
                    case 5:
                        // Cell 5 toggles volume mode and then falls through to return true.
                        this.adjustingVolume = !this.adjustingVolume;
                        this.drawControls();
                        this.book.review.repaint();
                }
            default:
                return handled;
            // In portrait, codes -4 and -3 move along the bar. In landscape, where the bar runs
            // vertically, codes -2 and -1 move along it instead.
            case -4:
                if (!Config.landscape) {
                    this.nextCell();
                    this.drawControls();
                    handled = true;
                    this.book.review.repaint();
                }
                break;
            case -3:
                if (!Config.landscape) {
                    this.previousCell();
                    this.drawControls();
                    handled = true;
                    this.book.review.repaint();
                }
                break;
            case -2:
                if (Config.landscape) {
                    this.nextCell();
                    this.drawControls();
                    handled = true;
                    this.book.review.repaint();
                }
                break;
            case -1:
                if (Config.landscape) {
                    this.previousCell();
                    this.drawControls();
                    handled = true;
                    this.book.review.repaint();
                }
                break;
        }
        return handled;
    }

    public final boolean isPlaying() {
        return this.playing;
    }

    public final void stopScrolling() {
        // Only the scroll task is cancelled; audio and the playing flag are left as they are.
        this.cancelTask();
        this.drawControls();
        this.book.review.repaint();
    }

    public final void setAutoScroll(boolean state) {
        this.autoScroll = state;
    }

    public final boolean isAutoScroll() {
        return this.autoScroll;
    }

    /**
     * Static accessors that give code holding only a host its layout and owning book.
     */
    static PageLayout getLayout(ReviewHost host) {
        return host.layout;
    }

    static MBook getOwner(ReviewHost host) {
        return host.book;
    }
}
