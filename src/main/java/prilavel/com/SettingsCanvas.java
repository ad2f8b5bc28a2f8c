/*
 * Full-screen settings screen driven by a mode field. Mode 1 is the main list, 2 the font type
 * list, 3 the text size slider, 4 the volume bars and 5 the sound on/off list. Key, repeat and
 * pointer input all end up in keyPressed, which changes Config values and the mode and, for list
 * modes, calls rebuildMenu to refill the shared option list. paint blits a cached background, then
 * draws the list or the mode 3 or 4 content. The first paint builds that background and the first
 * menu behind a loading indicator, and keys are ignored until it finishes.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SettingsCanvas extends Canvas
{
    private MBook mainBook;
    
    /**
     * The third argument is not used. The shared selectOption from MBook is reused here, so rebuildMenu()
     * must rebuild its items whenever the mode changes.
     */
    public SettingsCanvas(MBook mbook, Object returnTo, byte page_or_nosound)
    {
        firstPaint = true;
        mode = 1;
        loading = false;
        paused = false;
        setFullScreenMode(true);
        mainBook = mbook;
        returnScreen = returnTo;
        // Stage 7 is the only value rebuildMenu acts on, and this class sets it here and nowhere
        // else.
        stage = 7;
        selectOption = mainBook.selectOption;
    }

    public final void paint(Graphics g)
    {
        // The first paint does the slow setup: it renders background and title once into
        // mainMenu.layoutImg, then requests another paint. loading keeps a paint that arrives
        // meanwhile showing only the progress indicator.
        if (firstPaint)
        {
            if (loading)
            {
                mainBook.loading.paint(g);
                return;
            } else
            {
                loading = true;
                // Three advance calls follow, one after each setup step.
                mainBook.loading.reset(this, 3);
                mainBook.loading.advance();
                // Replaces mainMenu's layoutImg with a new screen-sized image, which later paints
                // blit at the origin.
                mainBook.mainMenu.layoutImg = Image.createImage(Config.screenWidth, Config.screenHeight);
                Graphics menuGraph = mainBook.mainMenu.layoutImg.getGraphics();
                mainBook.mainMenu.drawBackground(menuGraph, false);
                mainBook.mainMenu.drawTitle(menuGraph, 9);
                mainBook.loading.advance();
                rebuildMenu();
                mainBook.loading.advance();
                loading = false;
                firstPaint = false;
                // repaint followed by serviceRepaints runs the second paint at once, and it now
                // takes the normal path.
                repaint();
                serviceRepaints();
                return;
            }
        }
        // When selectOption reports isRowRepaint, only the list paints itself and the background
        // blit is skipped. Mode 3 always takes the full path.
        if (selectOption.isRowRepaint() && mode != 3)
        {
            selectOption.paint(g);
            return;
        }
        g.drawImage(mainBook.mainMenu.layoutImg, 0, 0, 0);
        if (mode == 3 || mode == 4)
        {
            Image arrow;
            int allWidth;
            int x;
            byte titleText[];
            byte sizePrefix[];
            byte sizeDigits[];
            byte sizeSuffix[];
            short titrWidth;
            int titrX;
            short sizeLineWidth;
            int sizeLineX;
            if (mode == 3)
            {
                // The panel is 90 pixels tall and centred, with a 10-pixel margin on each side,
                // and its border is inset by 2.
                int panelWidth = Config.screenWidth - 20;
                g.setColor(Config.panelColor);
                g.fillRoundRect((Config.screenWidth - panelWidth) / 2, (Config.screenHeight - 90) / 2, panelWidth, 90, 15, 15);
                g.setColor(Config.borderColor);
                g.drawRoundRect((Config.screenWidth - panelWidth) / 2 + 2, (Config.screenHeight - 90) / 2 + 2, panelWidth - 4, 86, 15, 15);
                arrow = selectOption.getArrowImage();
                // Nine gaps split the track into ten arrow positions for sizes 1 to 10. On a
                // 240-pixel screen with a 10-pixel arrow, a gap is (240-40-20)/9 = 20 and the
                // track is 9*20+10 = 190 wide.
                int spaceBetweenArrows = (Config.screenWidth - 40 - 2 * arrow.getWidth()) / 9;
                allWidth = 9 * spaceBetweenArrows + arrow.getWidth();
                x = (Config.screenWidth - allWidth) / 2;
                // The track sits 45 pixels down, at the panel's vertical middle.
                int y = (Config.screenHeight - 90) / 2 + 45;
                g.setColor(Config.borderColor);
                g.fillRect(x, y, allWidth, 2);
                // Size n places the arrow n-1 gaps from the left end, with the arrow vertically
                // centred on the track.
                g.drawImage(arrow, x + spaceBetweenArrows * (Config.textSize - 1), (y - arrow.getHeight() / 2) + 1, 0);
                // Labels are byte arrays in the form that glfu.measureText and titleFont accept,
                // not Java Strings.
                titleText = (new byte[] {
                    21, 11, 4, -33, 61, 21, 1, 23, -33, 54, 
                    13, 102, 41, -33, 21, 6, 112, -33
                });
                sizePrefix = (new byte[] {
                    -57, -33
                });
                // The current size is turned into the same byte form, so the line follows each
                // size change.
                sizeDigits = ImageUtil.numberToBytes(Config.textSize);
                sizeSuffix = (new byte[] {
                    -33, 44, 1, 24, 33, 113, -33, -58
                });
                // The line is sizePrefix, then the digits of the current size, then sizeSuffix, joined
                // into one buffer so it is measured and centered as a single run.
                byte sizeLine[] = new byte[sizePrefix.length + sizeDigits.length + sizeSuffix.length];
                System.arraycopy(sizePrefix, 0, sizeLine, 0, sizePrefix.length);
                System.arraycopy(sizeDigits, 0, sizeLine, sizePrefix.length, sizeDigits.length);
                System.arraycopy(sizeSuffix, 0, sizeLine, sizePrefix.length + sizeDigits.length, sizeSuffix.length);
                // Each line is measured and then centred as (screen width − width) / 2, so a
                // 100-pixel title on a 240-pixel screen starts at 70.
                titrWidth = mainBook.glfu.measureText(titleText, 0, titleText.length);
                titrX = (Config.screenWidth - titrWidth) / 2;
                System.out.println((new StringBuffer()).append(" _x :").append(titrX).append(" _y :").append(y).
                                   toString());
                mainBook.titleFont.setGraphics(g);
                mainBook.titleFont.setSectionCount(1);
                mainBook.titleFont.setText(titleText, 0, titleText.length);
                mainBook.titleFont.setLineWidth(titrWidth);
                // The title sits one line spacing above the panel's top edge, and the size line
                // sits one spacing above the track.
                mainBook.titleFont.setOrigin(titrX, (Config.screenHeight - 90) / 2 - mainBook.titleFont.lineSpacing);
                mainBook.titleFont.drawText();
                sizeLineWidth = mainBook.glfu.measureText(sizeLine, 0, sizeLine.length);
                sizeLineX = (Config.screenWidth - sizeLineWidth) / 2;
                mainBook.titleFont.setText(sizeLine, 0, sizeLine.length);
                mainBook.titleFont.setLineWidth(sizeLineWidth);
                mainBook.titleFont.setOrigin(sizeLineX, y - mainBook.titleFont.lineSpacing);
                mainBook.titleFont.drawText();
            } else
            {
                drawVolumeBar(g);
            }
            // The slider and volume modes pass different label arguments than the list modes
            // below.
            mainBook.mainMenu.drawLabels(g, (byte)0, (byte)0, (byte)3);
        } else
        {
            mainBook.mainMenu.drawLabels(g, (byte)5, (byte)0, (byte)3);
            selectOption.paint(g);
        }
    }

    /**
     * Codes -1 and -2 move the list, -4 and -3 raise and lower the size or volume, -5, -6 and -21
     * confirm, and -7 and -22 go back.
     */
    protected final void keyPressed(int keyCode)
    {
        // Keys are ignored until the first paint has run rebuildMenu, because selectOption has no
        // items for this screen before then.
        if (firstPaint)
        {
            return;
        }
        if (keyCode == -4)
        {
            if (mode == 3)
            {
                // Text size is kept within 1..10, matching the ten arrow positions drawn in mode
                // 3.
                if (Config.textSize < 10)
                {
                    Config.textSize++;
                }
                repaint();
            } else
            if (mode == 4)
            {
                if (Config.volume < 100)
                {
                    // Volume moves in steps of 10 up to 100, one bar per step in drawVolumeBar.
                    Config.volume += 10;
                    // The live player volume changes only when the play mode differs from the
                    // default. Otherwise only the saved value changes, and play() applies it
                    // later.
                    if (Config.cfgPlayMode != Config.cfgDefaultPlayMode)
                    {
                        mainBook.playSound.setVolume(Config.volume);
                    }
                }
                repaint();
            }
        } else
        if (keyCode == -3)
        {
            if (mode == 3)
            {
                if (Config.textSize > 1)
                {
                    Config.textSize--;
                }
            } else
            if (mode == 4)
            {
                // Requiring at least 10 keeps the volume from going below 0.
                if (Config.volume >= 10)
                {
                    Config.volume -= 10;
                    if (Config.cfgPlayMode != Config.cfgDefaultPlayMode)
                    {
                        mainBook.playSound.setVolume(Config.volume);
                    }
                }
                repaint();
            }
            repaint();
        } else
        if (keyCode == -1)
        {
            selectOption.moveUp();
            repaint();
        } else
        if (keyCode == -2)
        {
            selectOption.moveDown();
            repaint();
        } else
        if (keyCode == -5 || keyCode == -6 || keyCode == -21)
        {
            short option = selectOption.getSelectedIndex();
            // In the main list each entry opens its screen. Modes 2 and 5 need rebuildMenu() to load their
            // choice lists. Modes 3 and 4 draw their own content.
            if (mode == 1)
            {
                if (option == 0)
                {
                    mode = 2;
                    rebuildMenu();
                } else
                if (option == 1)
                {
                    mode = 3;
                } else
                if (option == 2)
                {
                    // firstPaint is set again so that when this canvas is shown again, its first
                    // paint rebuilds the cached background and the menu.
                    firstPaint = true;
                    // The new canvas is given this screen, so it can return here.
                    MenuCanvas menuCanvas = new MenuCanvas(mainBook, this);
                    mainBook.setCurrent(menuCanvas);
                } else
                if (option == 3)
                {
                    // With a sound mode set, entry 3 opens the on/off list. Otherwise it opens the
                    // volume bars, which matches the different fourth label that rebuildMenu() builds for
                    // each case.
                    if (Config.translatorMode != Config.translatorOff)
                    {
                        mode = 5;
                        rebuildMenu();
                    } else
                    {
                        mode = 4;
                    }
                }
                repaint();
            } else
            {
                if (mode == 2)
                {
                    // The selected list index is stored directly as the font type, so the order of
                    // items in rebuildMenu() must match the fontType values.
                    Config.fontType = (byte)option;
                } else
                if (mode == 5)
                {
                    if (option == 0)
                    {
                        Config.soundEnabled = true;
                    } else
                    {
                        Config.soundEnabled = false;
                    }
                } else
                {
                    // Modes 3 and 4 ignore confirm because their values already changed as the
                    // keys were pressed.
                    return;
                }
                // After a choice, the screen returns to the main list and rebuilds its items.
                mode = 1;
                rebuildMenu();
                repaint();
            }
        } else
        if (keyCode == -7 || keyCode == -22)
        {
            // Back clears the list selection first. From the main list it returns to returnScreen,
            // which must be a MainMenu or the cast throws.
            selectOption.clearSelection();
            if (mode == 1)
            {
                mainBook.setCurrent((MainMenu)returnScreen);
            } else
            {
                mode = 1;
                rebuildMenu();
                repaint();
            }
        }
    }

    /**
     * Held keys repeat their action, so holding a side key keeps changing the size or volume.
     */
    protected final void keyRepeated(int keyCode)
    {
        keyPressed(keyCode);
    }

    protected final void pointerPressed(int x, int y)
    {
        mainBook.pointerManager.press(x, y);
    }

    /**
     * Turns a finished touch into key actions using pointerManager's action numbers: 20 is a tap
     * on the list, 32 and 31 send the two confirm codes, and 33 sends back.
     */
    protected final void pointerReleased(int x, int y)
    {
        mainBook.pointerManager.release(x, y);
        switch (mainBook.pointerManager.getAction())
        {
        default:
            break;

        case 20: // '\024'
            short index = selectOption.getSelectedIndex();
            // x is reused for the row under the pointer. Tapping the already selected row confirms
            // it, tapping another row only repaints, and a miss does nothing.
            x = selectOption.hitTest(x, y);
            if (x != -1)
            {
                if (x == index)
                {
                    keyPressed(-5);
                } else
                {
                    repaint();
                    break;
                }
                break;
            }
            break;

        case 32: // ' '
            keyPressed(-5);
            break;

        case 31: // '\037'
            keyPressed(-6);
            break;

        case 33: // '!'
            keyPressed(-7);
            break;
        }
    }

    /**
     * Drag actions map to arrow keys: 21 down, 22 right, 23 up and 24 left. A swipe therefore
     * moves the list or changes the slider or volume.
     */
    protected final void pointerDragged(int x, int y)
    {
        mainBook.pointerManager.drag(x, y);
        switch (mainBook.pointerManager.getAction())
        {
        default:
            break;

        case 21: // '\025'
            keyPressed(-2);
            break;

        case 22: // '\026'
            keyPressed(-4);
            break;

        case 23: // '\027'
            keyPressed(-1);
            break;

        case 24: // '\030'
            keyPressed(-3);
            break;
        }
    }

    /**
     * Re-initialises the shared selectOption with the items for the current mode and preselects
     * the current value. Colors are set on every call because selectOption is the shared instance
     * from MBook.
     */
    private void rebuildMenu()
    {
        selectOption.setColor(Config.panelColor);
        selectOption.setLineColor(Config.borderColor);
        if (stage == 7)
        {
            if (mode == 1)
            {
                // The fourth menu entry depends on the sound configuration
                // (music with no sound mode: the volume entry, mode 4; a sound mode: the on/off entry, mode 5).
                if (Config.cfgPlayMode != Config.cfgDefaultPlayMode && Config.translatorMode == Config.translatorOff)
                {
                    byte item[][] = (new byte[][] {
                        {
                            50, 33, 11, 21, 1, 23, -33, 72, 95, 55, 
                            113, -33, 102, 110, 33, 11
                        }, new byte[] {
                            61, 21, 1, 23, -33, 54, 13, 102, 41, -33, 
                            9, 27, 10, 102, 1, 12, -33, -33, 21, 6, 
                            112
                        }, new byte[] {
                            24, 27, 85, -33, 98, 110, 111
                        }, new byte[] {
                            21, 33, 62, 0, 23, -33, 72, 11, 0
                        }
                    });
                    selectOption.init(this, item.length, false, true);
                    selectOption.clearItems();
                    selectOption.setItems(item);
                } else
                if (Config.translatorMode != Config.translatorOff)
                {
                    // Every main-list variant has the same first three entries, and only the
                    // fourth entry differs or is missing.
                    byte item[][] = (new byte[][] {
                        {
                            50, 33, 11, 21, 1, 23, -33, 72, 95, 55, 
                            113, -33, 102, 110, 33, 11
                        }, new byte[] {
                            61, 21, 1, 23, -33, 54, 13, 102, 41, -33, 
                            9, 27, 10, 102, 1, 12, -33, -33, 21, 6, 
                            112
                        }, new byte[] {
                            24, 27, 85, -33, 98, 110, 111
                        }, new byte[] {
                            3, 58, 16, -33, 9, 27, 10, 102, 1, 12
                        }
                    });
                    selectOption.init(this, item.length, false, true);
                    selectOption.clearItems();
                    selectOption.setItems(item);
                } else
                {
                    // With neither condition met there is no fourth entry, so option 3 cannot be
                    // chosen from the main list.
                    byte item[][] = (new byte[][] {
                        {
                            50, 33, 11, 21, 1, 23, -33, 72, 95, 55, 
                            113, -33, 102, 110, 33, 11
                        }, new byte[] {
                            61, 21, 1, 23, -33, 54, 13, 102, 41, -33, 
                            9, 27, 10, 102, 1, 12, -33, -33, 21, 6, 
                            112
                        }, new byte[] {
                            24, 27, 85, -33, 98, 110, 111
                        }
                    });
                    selectOption.init(this, item.length, false, true);
                    selectOption.clearItems();
                    selectOption.setItems(item);
                }
            } else
            if (mode == 2)
            {
                byte item[][] = (new byte[][] {
                    {
                        24, 27, 102, 33, 1
                    }, {
                        15, 27, 24, 31, -33, 0, 12, 32, 103, 66, 
                        27, 23
                    }
                });
                selectOption.init(this, item.length, false, true);
                selectOption.clearItems();
                selectOption.setItems(item);
                // Preselects the entry for the current Config.fontType.
                selectOption.setSelectedIndex((short)Config.fontType);
            } else
            if (mode == 5)
            {
                byte item[][] = (new byte[][] {
                    {
                        18, 88, 1, 108
                    }, {
                        91, 33, 13, 18, 88, 1, 108
                    }
                });
                selectOption.init(this, item.length, false, true);
                selectOption.clearItems();
                selectOption.setItems(item);
                // Entry 0 is sound on and entry 1 is off, the same mapping keyPressed applies.
                if (Config.soundEnabled)
                {
                    selectOption.setSelectedIndex((short)0);
                } else
                {
                    selectOption.setSelectedIndex((short)1);
                }
            }
            selectOption.showSelected();
        }
    }

    /**
     * Draws ten bars of rising height on a rounded panel and fills one bar per 10 volume. The
     * width is split into 31 units, so each bar is 2 units wide with 1-unit gaps and margins (1 +
     * 10*3 = 31).
     */
    private static void drawVolumeBar(Graphics graphics)
    {
        // On a 240-pixel screen, unit = 220/31 = 7, the panel is 217 wide and it starts at x = 11.
        int unit = (Config.screenWidth - 20) / 31;
        int panelWidth = unit * 31;
        int x = (Config.screenWidth - panelWidth) / 2;
        graphics.setColor(Config.volumePanelColor);
        graphics.fillRoundRect(x, (Config.headerHeight + 2 * unit + 8 + 4) - 10, panelWidth, (Config.headerHeight + 2 * unit + 8 + 4) + 45, 15, 15);
        graphics.setColor(Config.volumeFillColor);
        graphics.drawRoundRect(x + 2, ((Config.headerHeight + 2 * unit + 8 + 4) - 10) + 2, panelWidth - 4, (Config.headerHeight + 2 * unit + 8 + 4) + 45 - 4, 15, 15);
        graphics.setColor(Config.volumeEmptyColor);
        for (int i = 0; i < 10; i++)
        {
            // Bar i starts 50 − 5i below the base line and is 2*unit + 5i tall, so every bar ends
            // at the same bottom while its top rises 5 pixels per step.
            graphics.fillRect(x + unit + i * 3 * unit, (Config.headerHeight + 2 * unit + 8 + 4) + 50 - i * 5, 2 * unit, 2 * unit + i * 5);
        }

        graphics.setColor(Config.volumeFillColor);
        // A volume of 70 fills the first seven bars, and a volume below 10 fills none.
        for (int i = 0; i < Config.volume / 10; i++)
        {
            graphics.fillRect(x + unit + i * 3 * unit, (Config.headerHeight + 2 * unit + 8 + 4) + 50 - i * 5, 2 * unit, 2 * unit + i * 5);
        }

    }

    /**
     * True until the first paint has built the background and the menu, and set again when the
     * screen hands over to MenuCanvas.
     */
    private boolean firstPaint;
    /**
     * Screen to return to from the main list. keyPressed casts it to MainMenu.
     */
    private Object returnScreen;
    private byte stage;
    private OptionMenu selectOption;
    /**
     * Current sub-screen from 1 to 5. It chooses both what paint draws and how keyPressed reacts.
     */
    private byte mode;
    /**
     * Set during first-paint setup, so that a paint arriving then shows only the loading
     * indicator.
     */
    private boolean loading;
    private boolean paused;
}
