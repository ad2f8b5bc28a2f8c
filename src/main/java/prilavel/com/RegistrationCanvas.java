/*
 * Runs a full-screen registration flow that branches on the mode byte smd: 4 is a two-item option
 * menu, 2 is a notice, 5 is a three-field form (code, name, phone) and 6 is a form with a single
 * code field. While screenDirty is set, paint calls buildScreen, which renders the static part of
 * the mode into one image; lnr shows the shared loading indicator during that build. After the
 * build, paint draws that image and then the live option menu or MultiTapEditor on top. keyPressed
 * and the pointer handlers turn input into the same key codes, and these reach submitForm, which
 * changes mode, validates the form and runs the password check, or starts an SmsSender. A dialog
 * opened by showDialog takes every key until closeDialog clears it.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Registration screen showing a message text, input fields and an optional
 * virtual keypad. Handles the option menu, the registration form and
 * SMS-based registration sending.
 */
public final class RegistrationCanvas extends Canvas {
    /**
     * Shared application object that supplies the fonts, main menu, loading indicator, virtual
     * keypad, option menu and the password and license managers this screen draws with and calls
     * into.
     */
    private MBook book;

    /**
     * Opens dialog type 4; keyPressed closes that type only with -5, -7, -11 or -22. The dialog
     * text is drawn by the TextPanel.
     */
    public final void showNotice() {
        showDialog((byte) 4, new byte[]{});
    }

    /**
     * Editor for the input cells, created again by initForm each time mode 5 or 6 is built, so
     * earlier typing is not kept; the values stored in Config refill the fields.
     */
    private MultiTapEditor form;

    /**
     * Renders everything static for the current mode into a new screen-sized image in
     * book.mainMenu.layoutImg, so paint only has to draw that image. It also positions the option
     * menu or the form cells, and it advances the loading indicator at the start and at the end.
     */
    private void buildScreen() {
        book.mainMenu.layoutImg = Image.createImage(Config.screenWidth, Config.screenHeight);
        Graphics graphics = book.mainMenu.layoutImg.getGraphics();
        book.mainMenu.drawBackground(graphics, false);
        book.mainMenu.drawTitle(graphics, 13);
        book.loading.advance();
        // Mode 4 shows the intro text and the option menu; in submitForm item 0 leads to mode 6
        // and item 1 to mode 5.
        if (smd == 4) {
            byte[] text;
            if (Config.theme == 0) {
                text = new byte[]{};
            } else {
                text = new byte[]{};
            }
            drawText(text);
            book.titleFont.setGraphics(graphics);
            // Theme 0 draws the intro with a fixed line spacing of 16, starting 10 pixels higher,
            // and then restores the shared font's spacing so other screens are unchanged.
            if (Config.theme == 0) {
                byte lineHeight = book.titleFont.lineSpacing;
                book.titleFont.lineSpacing = 16;
                book.titleFont.setOrigin(margin, textTop - 10);
                book.titleFont.drawText();
                book.titleFont.lineSpacing = lineHeight;
            } else {
                book.titleFont.setOrigin(margin, textTop);
                book.titleFont.drawText();
            }

            book.mainMenu.drawLabels(graphics, (byte) 5, (byte) 0, (byte) 3);
            optionMenu.setColor(Config.menuColor);
            optionMenu.setLineColor(Config.menuBackColor);
            byte[][] items = {{}, {}};
            short menuWidth;
            // In theme 0 the menu spans the screen minus both side strips; e.g. a width of 240
            // with sideWidth 20 gives 200, centred at x 20.
            if (Config.theme != 0) {
                menuWidth = 180;
            } else {
                menuWidth = (short) (Config.screenWidth - (Config.sideWidth << 1));
            }

            // Theme 0 places the menu just below the first intro line at a fixed height of 100;
            // other themes call init with the item count instead.
            if (Config.theme == 0) {
                optionMenu.setBounds(this, (short) ((Config.screenWidth - menuWidth) / 2),
                        (short) (book.titleFont.lineSpacing + textTop + 10), menuWidth, (short) 100, false, true);
            } else {
                optionMenu.init(this, items.length, false, true);
            }

            optionMenu.refresh();
            optionMenu.setItems(items);
            // Restores the item chosen last time, so returning to the menu keeps the same
            // highlight.
            optionMenu.setSelectedIndex(lastOptIndex);
        } else if (smd == 2) {
            drawText(new byte[]{});
            book.titleFont.setGraphics(graphics);
            book.titleFont.setOrigin(margin, textTop);
            book.titleFont.drawText();
            book.mainMenu.drawLabels(graphics, (byte) 1, (byte) 0, (byte) 2);
        } else if (smd == 5) {
            // initForm runs before drawText because in theme 0 it raises the spacing to 16, and
            // drawText derives the section count from that spacing.
            initForm();
            drawText(new byte[]{});
            book.titleFont.setGraphics(graphics);
            int textBottom;
            if (Config.theme == 0) {
                book.titleFont.setOrigin(margin, textTop - 10);
                book.titleFont.drawText();
                // textBottom is the y just below the wrapped intro; e.g. 3 lines at spacing 16
                // from a textTop of 40 give 3*16 + 30 = 78 in theme 0.
                textBottom = book.titleFont.lineCount * book.titleFont.lineSpacing + (textTop - 10);
            } else {
                book.titleFont.setOrigin(margin, textTop);
                book.titleFont.drawText();
                textBottom = book.titleFont.lineCount * book.titleFont.lineSpacing + textTop;
            }

            book.titleFont.setLineWidth(Config.screenWidth);
            book.titleFont.setText(codeMessage, 0, codeMessage.length);
            // Centres the code message measured in prepareSubmit, with the sign of the origin
            // flipped for right-to-left; e.g. a screen of 240 and a message of 100 give 70, or
            // -70.
            book.titleFont.setOrigin((Config.rtl ? -1 : 1) * ((Config.screenWidth - codeMessageWidth) / 2), textBottom);
            book.titleFont.drawText();
            // Splits the height left above the footer, after the code message line and three field
            // lines, into four equal gaps; e.g. (320 - 40 - 78 - 16 - 48) / 4 = 34.
            int rowGap = (Config.screenHeight - Config.footerHeight - textBottom - book.titleFont.lineSpacing
                    - book.titleFont.lineSpacing * 3) / 4;
            graphics.setFont(form.getFont());
            short codeLabelWidth = book.glfu.measureText(codeLabel, 0, codeLabel.length);
            short nameLabelWidth = book.glfu.measureText(nameLabel, 0, nameLabel.length);
            short phoneLabelWidth = book.glfu.measureText(phoneLabel, 0, phoneLabel.length);
            // labelWidth becomes the widest of the three labels, so all three fields start at one
            // x.
            short labelWidth = codeLabelWidth < nameLabelWidth ? nameLabelWidth : codeLabelWidth;
            labelWidth = labelWidth < phoneLabelWidth ? phoneLabelWidth : labelWidth;

            // Every field uses the wider of the 10- and 15-character widths. If label, 5-pixel gap
            // and field overflow the area inside the margins, the field shrinks by the excess;
            // e.g. 200 + 60 + 5 against 240 - 18 = 222 cuts the field to 157.
            int fieldWidth = shortFieldWidth > longFieldWidth ? shortFieldWidth : longFieldWidth;
            if (fieldWidth + labelWidth + 5 > Config.screenWidth - 2 * margin) {
                fieldWidth -= fieldWidth + labelWidth + 5 - (Config.screenWidth - 2 * margin);
            }

            // Half of the width left over is the left edge of the centred label-and-field pair,
            // and it is reused as every cell's x.
            int freeWidth = Config.screenWidth - (labelWidth + fieldWidth);
            int fieldX = freeWidth / 2;
            drawText(codeLabel);
            book.titleFont.setGraphics(graphics);
            book.titleFont.setOrigin(-fieldX + labelWidth / 2, textBottom + rowGap * 1 + book.titleFont.lineSpacing);
            book.titleFont.drawText();
            drawText(nameLabel);
            book.titleFont.setOrigin(-fieldX + labelWidth / 2, textBottom + rowGap * 2 + 2 * book.titleFont.lineSpacing);
            book.titleFont.drawText();
            drawText(phoneLabel);
            book.titleFont.setOrigin(-fieldX + labelWidth / 2, textBottom + rowGap * 3 + 3 * book.titleFont.lineSpacing);
            book.titleFont.drawText();
            // setCell numbers cells from 1, but setText and setSelected count from 0: cell 1 is
            // text 0 (code), cell 2 text 1 (name), cell 3 text 2 (phone), which pointerReleased
            // relies on through getSelected() + 1.
            form.setCellCount(3);
            form.setAllTexts("");
            form.setSelected(0);
            // Centres each cell (font height plus 4) on its text line; the absolute value keeps
            // the shift downward when the cell is taller, e.g. spacing 16 and height 14 give (16 -
            // 18) / 2 = -1, so padding 1.
            int offset = (book.titleFont.lineSpacing - fieldHeight - 4) / 2;
            int padding = offset < 0 ? -offset : offset;
            // The lengths 10, 15 and 11 passed for the three cells match the code length checked
            // in validateName and the phone length checked in submitForm.
            form.setCell(1, fieldX, textBottom + rowGap * 1 + book.titleFont.lineSpacing + padding, fieldWidth,
                    fieldHeight + 4, 10, 0);
            // Prefills code and phone from Config, where a successful submit in mode 5 stored
            // them.
            form.setText(Config.licenseCode, 0);
            form.setCell(2, fieldX, textBottom + rowGap * 2 + 2 * book.titleFont.lineSpacing + padding, fieldWidth,
                    fieldHeight + 4, 15, 1);
            form.setCell(3, fieldX, textBottom + rowGap * 3 + 3 * book.titleFont.lineSpacing + padding, fieldWidth,
                    fieldHeight + 4, 11, 1);
            form.setText(Config.phoneNumber, 2);
            form.startCursorBlink();
            // Restores the spacing that initForm raised to 16 for theme 0.
            if (Config.theme == 0) {
                book.titleFont.lineSpacing = savedLineSpacing;
            }

            book.mainMenu.drawLabels(graphics, (byte) 1, (byte) 0, (byte) 3);
            // With a touch screen the keypad image is centred in the footer strip; e.g. a footer
            // of 40 and an image 30 high sit 5 pixels below the top of the footer.
            if (Config.hasPointer) {
                keypadImageX = (short) ((Config.screenWidth - Config.keypadImage.getWidth()) / 2);
                keypadImageY = (short) (Config.screenHeight - Config.footerHeight
                        + (Config.footerHeight - Config.keypadImage.getHeight()) / 2);
                keypad.setup((byte) 0, this, false);
                graphics.drawImage(Config.keypadImage, keypadImageX, keypadImageY, 0);
            }
        } else if (smd == 6) {
            initForm();
            drawText(new byte[]{});
            book.titleFont.setGraphics(graphics);
            book.titleFont.setOrigin(margin, textTop);
            book.titleFont.drawText();
            int textBottom = book.titleFont.lineCount * book.titleFont.lineSpacing + textTop;
            book.titleFont.setLineWidth(Config.screenWidth);
            book.titleFont.setText(codeMessage, 0, codeMessage.length);
            book.titleFont.setOrigin((Config.rtl ? -1 : 1) * ((Config.screenWidth - codeMessageWidth) / 2), textBottom);
            book.titleFont.drawText();
            graphics.setFont(form.getFont());
            // Height left after the code message and two padded lines plus 6 and 8 pixels, split
            // into three gaps; + binds before <<, so spacing 16 takes (16 + 4) * 2 = 40.
            int rowGap = (Config.screenHeight - Config.footerHeight - 6 - textBottom
                    - (book.titleFont.lineSpacing + 4 << 1) - 8) / 3;
            short labelWidth = book.glfu.measureText(codeLabel, 0, codeLabel.length);
            int fieldWidth = shortFieldWidth > longFieldWidth ? shortFieldWidth : longFieldWidth;
            if (fieldWidth + labelWidth + 5 > Config.screenWidth - 2 * margin) {
                fieldWidth -= fieldWidth + labelWidth + 5 - (Config.screenWidth - 2 * margin);
            }

            int fieldX = (Config.screenWidth - (labelWidth + fieldWidth)) / 2;
            drawText(codeLabel);
            book.titleFont.setGraphics(graphics);
            book.titleFont.setOrigin(-fieldX + labelWidth / 2, textBottom + book.titleFont.lineSpacing + rowGap - 5);
            book.titleFont.drawText();
            form.setCellCount(1);
            form.setSelected(0);
            int offset = (book.titleFont.lineSpacing - fieldHeight - 4) / 2;
            int padding = offset < 0 ? -offset : offset;
            form.setCell(1, fieldX, textBottom + book.titleFont.lineSpacing + rowGap + padding - 5, fieldWidth,
                    fieldHeight + 4, 10, 1);
            form.setText(Config.licenseCode, 0);
            form.startCursorBlink();
            if (Config.theme == 0) {
                book.titleFont.lineSpacing = savedLineSpacing;
            }

            book.mainMenu.drawLabels(graphics, (byte) 1, (byte) 0, (byte) 3);
            if (Config.hasPointer) {
                keypadImageX = (short) ((Config.screenWidth - Config.keypadImage.getWidth()) / 2);
                keypadImageY = (short) (Config.screenHeight - Config.footerHeight
                        + (Config.footerHeight - Config.keypadImage.getHeight()) / 2);
                keypad.setup((byte) 1, this, false);
                graphics.drawImage(Config.keypadImage, keypadImageX, keypadImageY, 0);
            }
        }

        // Clearing lnr and screenDirty before repaint lets paint move past the loading screen to
        // the finished layout; serviceRepaints makes that paint happen right away.
        book.loading.advance();
        lnr = false;
        screenDirty = false;
        repaint();
        serviceRepaints();
    }

    /**
     * Holds the font's real spacing while theme 0 briefly forces 16 in initForm and paint.
     */
    private byte savedLineSpacing;

    /**
     * Creates a new editor and, in theme 0, forces spacing 16 until buildScreen restores it. It
     * then sizes the fields as char width times 10 or 15 plus 5, capped at the width inside the
     * margins; e.g. char width 8 on a 240 screen gives 85 and 125.
     */
    private void initForm() {
        form = new MultiTapEditor(book);
        form.setCanvas(this);
        if (Config.theme == 0) {
            savedLineSpacing = book.titleFont.lineSpacing;
            book.titleFont.lineSpacing = 16;
        }

        shortFieldWidth = form.getCharWidth();
        shortFieldWidth = shortFieldWidth * 10 + 5;
        if (shortFieldWidth > Config.screenWidth - 2 * margin) {
            shortFieldWidth = Config.screenWidth - 2 * margin;
        }

        longFieldWidth = form.getCharWidth();
        longFieldWidth = longFieldWidth * 15 + 5;
        if (longFieldWidth > Config.screenWidth - 2 * margin) {
            longFieldWidth = Config.screenWidth - 2 * margin;
        }

        fieldHeight = form.getFontHeight();
    }

    private final byte[] codeLabel;
    private final byte[] nameLabel;
    private final byte[] phoneLabel;
    /**
     * userName is set on a successful mode 5 submit; code is read by prepareSubmit and submitForm
     * and is filled in from outside this class.
     */
    public String userName;
    public String code;
    private int keypadImageX;
    private int keypadImageY;
    private int shortFieldWidth;
    private int longFieldWidth;
    private int fieldHeight;

    /**
     * Switches to the notice mode without marking the screen dirty, so the new layout appears only
     * at the next rebuild.
     */
    public final void showReady() {
        smd = 2;
    }

    /**
     * Horizontal margin, 9 pixels, used for text wrap width and field width limits.
     */
    private int margin;

    /**
     * Starts in mode 4 with screenDirty true, so the first paint builds the menu layout; the
     * keypad and option menu are shared objects taken from book.
     */
    public RegistrationCanvas(MBook mbook) {
        codeLabel = new byte[]{};
        nameLabel = new byte[]{};
        phoneLabel = new byte[]{};
        selectedMenuIndex = 1;
        dialogShown = false;
        userName = "";
        smd = 4;
        margin = 9;
        textTop = Config.textTop;
        optionChosen = true;
        keypadVisible = false;
        lnr = false;
        lastOptIndex = 0;
        screenDirty = true;
        dialogType = 0;
        this.setFullScreenMode(true);
        book = mbook;
        keypad = book.virtualKeypad;
        optionMenu = book.selectOption;
        keyCharFilter = new TextConverter();
    }

    /**
     * Builds codeMessage as a fixed prefix plus the bytes of code, adding a two-byte suffix when
     * managePass.status is not 0. It measures the width once for centring in buildScreen, then
     * returns to menu mode with a rebuild pending.
     */
    public final void prepareSubmit() {
        System.out.println(" code  : " + code);

        if (book.managePass.status == 0) {
            byte[] prefix = new byte[]{};
            byte[] codeBytes = ImageUtil.toBytes(code);
            codeMessage = new byte[prefix.length + codeBytes.length];
            System.arraycopy(prefix, 0, codeMessage, 0, prefix.length);
            System.arraycopy(codeBytes, 0, codeMessage, prefix.length, codeBytes.length);
        } else {
            byte[] prefix = new byte[]{};
            byte[] suffix = {-122, -122};
            byte[] codeBytes = ImageUtil.toBytes(code);
            codeMessage = new byte[prefix.length + codeBytes.length + suffix.length];
            System.arraycopy(prefix, 0, codeMessage, 0, prefix.length);
            System.arraycopy(codeBytes, 0, codeMessage, prefix.length, codeBytes.length);
            System.arraycopy(suffix, 0, codeMessage, prefix.length + codeBytes.length, suffix.length);
        }
        codeMessageWidth = book.glfu.measureText(codeMessage, 0, codeMessage.length);
        smd = 4;
        screenDirty = true;
    }

    private byte[] codeMessage;
    private int codeMessageWidth;
    /**
     * Toggled by -5 in the form modes on touch screens; while true, paint overlays the keypad and
     * pointerReleased offers taps to it first.
     */
    private boolean keypadVisible;


    /**
     * The order of checks matters: a running build shows the loading indicator, a pending rebuild
     * comes next, then an open dialog covers the whole screen, and only then is the mode's layout
     * drawn.
     */
    protected final void paint(Graphics graphics) {
        if (lnr) {
            book.loading.paint(graphics);
            return;
        }
        if (screenDirty) {
            // Setting lnr before buildScreen means that repaints during the build draw the loading
            // indicator instead of starting another build.
            lnr = true;
            book.loading.reset(this, 6);
            buildScreen();
            return;
        }
        if (dialogShown) {
            dialog.paint(graphics);
            return;
        }
        if (smd == 4) {
            graphics.drawImage(book.mainMenu.layoutImg, 0, 0, 0);
            optionMenu.paint(graphics);
        } else if (smd == 2) {
            graphics.drawImage(book.mainMenu.layoutImg, 0, 0, 0);
        } else if (smd == 5) {
            graphics.drawImage(book.mainMenu.layoutImg, 0, 0, 0);
            // The editor also paints with spacing 16 in theme 0, restored right after so the
            // shared font is left as it was.
            if (Config.theme == 0) {
                savedLineSpacing = book.titleFont.lineSpacing;
                book.titleFont.lineSpacing = 16;
            }

            form.paint(graphics);
            if (Config.theme == 0) {
                book.titleFont.lineSpacing = savedLineSpacing;
            }
        } else if (smd == 6) {
            graphics.drawImage(book.mainMenu.layoutImg, 0, 0, 0);
            if (Config.theme == 0) {
                savedLineSpacing = book.titleFont.lineSpacing;
                book.titleFont.lineSpacing = 16;
            }

            form.paint(graphics);
            if (Config.theme == 0) {
                book.titleFont.lineSpacing = savedLineSpacing;
            }
        }

        // The keypad is painted last so it lies over the form.
        if (keypadVisible) {
            keypad.paint(graphics);
        }
    }

    public final void showWarning() {
        showDialog((byte) 2, new byte[]{});
    }

    /**
     * Only wraps text into the shared title font; callers then set graphics and origin and draw
     * it. The section count is the number of lines that fit the screen height, e.g. 320 / 16 = 20.
     */
    private void drawText(byte[] text) {
        book.titleFont.setLineWidth(Config.screenWidth - 2 * margin);
        book.titleFont.setSectionCount(Config.screenHeight / book.titleFont.lineSpacing);
        book.titleFont.setText(text, 0, text.length);
        book.titleFont.wrapLines();
    }

    private int textTop;


    /**
     * When text 0 (code) is focused, keypad mode 0 is used, placed just above the footer; name or
     * phone use mode 1, placed at y 0.
     */
    private void updateKeypad() {
        if (Config.hasPointer) {
            // set keypad mode + position
            int focus;
            if ((focus = form.getSelected()) != 2 && focus != 1) {
                keypad.setup((byte) 0, this, false);
            } else {
                keypad.setup((byte) 1, this, false);
            }

            int keypadY = 0;
            int field;
            if ((field = form.getSelected()) == 0) {
                keypadY = Config.screenHeight - Config.footerHeight - keypad.getHeight();
            } else if (field == 1 || field == 2) {
                keypadY = 0;
            }
            keypad.setY(keypadY);
        }

    }

    private boolean optionChosen;

    /**
     * Current mode: 4 menu, 2 notice, 5 full form, 6 code-only form; paint, buildScreen,
     * keyPressed and submitForm all branch on it.
     */
    private byte smd;


    /**
     * Carries out the select action for the current mode: a license check in mode 2, a mode switch
     * from the menu, validation in mode 5, or an SMS in mode 6.
     */
    private void submitForm() {
        if (smd == 2) {
            book.managePass.checkLicense();
            repaint();
        } else if (smd == 4) {
            optionChosen = true;
            // Stores the menu choice 1-based; choice 1 opens mode 6 and choice 2 opens mode 5,
            // each with a rebuild pending and the keypad reset to mode 0.
            selectedMenuIndex = optionMenu.getSelectedIndex() + 1;
            lastOptIndex = (short) (selectedMenuIndex - 1);
            if (selectedMenuIndex == 1) {
                screenDirty = true;
                smd = 6;
                if (Config.hasPointer) {
                    keypad.setup((byte) 0, this, false);
                }
            } else if (selectedMenuIndex == 2) {
                screenDirty = true;
                smd = 5;
                if (Config.hasPointer) {
                    keypad.setup((byte) 0, this, false);
                }
            }

            repaint();
        } else if (smd == 5) {
            // The checks run in the order code, name, phone and stop at the first failure, with
            // dialog 1, 2 or 3.
            if (!validateName()) {
                showDialog((byte) 1, new byte[]{});
            } else if (form.getText(1).length() <= 0) {
                showDialog((byte) 2, new byte[]{});
            } else if (form.getText(2).length() < 11 || form.getText(2).length() == 11
                    && form.getText(2).substring(0, 2)
                    .compareTo("09") != 0) {
                if (form.getText(2).length() < 11) {
                    showDialog((byte) 3, new byte[]{});
                } else {
                    showDialog((byte) 3, new byte[]{});
                }

                form.stopCursorBlink();
            } else if (form.getText(1).length() > 0) {
                userName = form.getText(1).toUpperCase();
                code = code.trim();
                Config.phoneNumber = form.getText(2);
                Config.licenseCode = form.getText(0).toUpperCase();
                book.scrollbar.checkPassword();
            }
        } else if (smd == 6) {
            if (!validateName()) {
                showDialog((byte) 1, new byte[]{});
            } else {
                try {
                    // Sends the upper-cased code, the value of code and Config.productCode as one
                    // SMS text to Config.smsNumber on Config.smsPort; the body starts with a dot
                    // only when managePass.status is 0. Any exception is printed and otherwise
                    // ignored.
                    SmsSender sender = new SmsSender();
                    PassManager managePass = book.managePass;
                    sender.setOwner(managePass, (byte) 0);
                    sender.setPort(Config.smsPort);
                    String licenseCode = form.getText(0).toUpperCase();
                    Config.licenseCode = licenseCode.toUpperCase();
                    String header = "Kateb$$" + licenseCode;
                    String body;
                    if (book.managePass.status == 0) {
                        body = "." + code + "@" + Config.productCode;
                    } else {
                        body = "" + code
                                + "@" + Config.productCode;
                    }

                    sender.setText(header + body);
                    sender.setAddress(Config.smsNumber);
                    sender.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True while buildScreen runs or while sizeChanged rebuilds; paint then draws only the loading
     * indicator.
     */
    private boolean lnr;

    private int selectedMenuIndex;

    /**
     * Checks text 0, the code field: it must have at least 10 characters, and if it has exactly
     * 10, its first three must match the manager's prefix, ignoring case. Longer codes skip the
     * prefix check; e.g. prefix "ABX" accepts "abx1234567" but not "ABY1234567".
     */
    private boolean validateName() {
        String productKey = book.managePass.getPrefix().toUpperCase();
        String name = form.getText(0).toUpperCase();

         return !(name.length() < 10 || name.length() == 10 && (name.charAt(0) != productKey
                .charAt(0) || name.charAt(1) != productKey.charAt(1) || name
                .charAt(2) != productKey.charAt(2)));


    }

    /**
     * Replaces any dialog with a new TextPanel, and dialogType decides in keyPressed which keys
     * close it. Types 1 and 4 pass 2 as the fourth argument and types 2 and 3 pass 1; other types
     * leave the panel without content.
     */
    private void showDialog(byte type, byte[] text) {
        dialog = new TextPanel(book);
        dialogShown = true;
        dialogType = type;
        if (smd == 6 || smd == 5) {
            form.stopCursorBlink();
        }

        switch (type) {
            case 1:
                dialog.setContent(this, (byte) 14, text, (byte) 2, (byte) 1, 0);
                break;
            case 2:
            case 3:
                dialog.setContent(this, (byte) 14, text, (byte) 1, (byte) 1, 0);
                break;
            case 4:
                dialog.setContent(this, (byte) 14, text, (byte) 2, (byte) 2, 0);
                break;
            default:
                break;
        }

    }

    private boolean dialogShown;

    /**
     * Resumes the cursor blink that showDialog stops in the form modes.
     */
    public final void closeDialog() {
        dialog = null;
        dialogType = 0;
        dialogShown = false;
        form.startCursorBlink();
    }

    /**
     * While a dialog is open, every key is used up here. For types 1 to 3, -7, -11 or -22 stop the
     * panel, in mode 6 also cancel the pending update, and close it; -21, -6 and -5 close without
     * stopping. Type 4 closes on -5, -7, -11 or -22.
     */
    protected final void keyPressed(int keyCode) {
        if (dialogShown) {
            switch (dialogType) {
                case 1:
                case 2:
                case 3:
                    switch (keyCode) {
                        case -22:
                        case -11:
                        case -7:
                            dialog.stop();
                            if (smd == 6) {
                                book.managePass.cancelUpdate();
                            }
                            closeDialog();
                            repaint();
                            return;
                        case -21:
                        case -6:
                        case -5:
                            closeDialog();
                            repaint();
                            return;
                        default:
                            return;
                    }
                case 4:
                    switch (keyCode) {
                        case -22:
                        case -11:
                        case -7:
                        case -5:
                            dialog.stop();
                            closeDialog();
                            repaint();
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }

        // Up and down move through the option menu in mode 4, or between cells in the form modes,
        // where the keypad is then moved for the new cell.
        if (keyCode == -1) {
            if (smd == 4) {
                optionMenu.moveUp();
                repaint();
            } else if (smd == 6 || smd == 5) {
                form.handleKey(-1);
                updateKeypad();
            }

            repaint();
        } else if (keyCode == -2) {
            if (smd == 4) {
                optionMenu.moveDown();
                repaint();
            } else if (smd == 6 || smd == 5) {
                form.handleKey(-2);
                updateKeypad();
            }

            repaint();
        } else if (keyCode == -7) {
            if (smd == 2) {
                book.setCurrent(book.mainMenu);
            } else if (smd == 4) {
                screenDirty = true;
                book.setCurrent(book.mainMenu);
            } else if (smd == 5 || smd == 6) {
                screenDirty = true;
                book.setCurrent(book.mainMenu);
            }
        } else if (keyCode == -5) {
            if (Config.hasPointer && (smd == 5 || smd == 6)) {
                keypadVisible = !keypadVisible;
                updateKeypad();
                repaint();
            } else {
                submitForm();
            }
        } else if (keyCode != -6 && keyCode != -11) {
            if (keyCode > 0 || keyCode == -8) {
                if (smd == 6 || smd == 5) {
                    form.handleKey(keyCode);
                }
                repaint();
            }
        } else {
            submitForm();
        }
    }

    /**
     * Turns a single keypad byte into the text appended to the focused field.
     */
    private TextConverter keyCharFilter;

    /**
     * Type of the open dialog, read by keyPressed; 0 when none is open.
     */
    private byte dialogType;
    private OptionMenu optionMenu;
    private short lastOptIndex;
    private TextPanel dialog;
    /**
     * Set when the layout must be rebuilt; the next paint then runs buildScreen instead of
     * drawing.
     */
    private boolean screenDirty;

    protected final void pointerPressed(int x, int y) {
        book.pointerManager.press(x, y);
    }

    private VirtualKeypad keypad;

    /**
     * A visible keypad gets the release first; when keyAt returns 300 the tap falls through to the
     * pointer manager's action.
     */
    protected final void pointerReleased(int x, int y) {
        book.pointerManager.release(x, y);
        if (keypadVisible) {
            short key = keypad.keyAt(x, y);
            if (key != 300) {
                // With the code field focused, keypad characters are appended directly up to the
                // cell's maximum length and -8 goes to the editor; in the other cells every key
                // except 301 and 302 is replayed through keyPressed.
                if (form.getSelected() == 0) {
                    switch (key) {
                        case 301: // the keypad's own keys type nothing
                        case 302:
                        case -32:
                        case -4:
                        case -3:
                        case -2:
                        case -1:
                            break;
                        case -8:
                            form.handleKey(key);
                            repaint();
                            break;
                        default:
                            byte[] keyBytes = new byte[1];
                            keyBytes[0] = (byte) key;
                            String typed = keyCharFilter.convert(keyBytes, false);
                            int focus = form.getSelected();
                            String text = form.getText(focus);
                            int maxLength = form.getMaxLength(focus);
                            System.out.println(" len : " + maxLength);
                            // E.g. with a maximum of 10 and 10 characters already typed, the tap
                            // is dropped.
                            if (text.length() < maxLength) {
                                form.setText(text + typed, focus);
                                repaint();
                            }
                    }
                } else {
                    if (key != 301) {
                        if (key != 302) {
                            keyPressed(key);
                        }
                    }
                }

                return;
            }
        }

        // Action 20 is a tap: in mode 4, tapping the selected item submits it and tapping another
        // item repaints, while in the form modes tapping the focused cell acts as -5 and tapping
        // another cell focuses it. Actions 31 to 33 become keys -6, -5 and -7.
        byte action = book.pointerManager.getAction();
        switch (action) {
            case 20:
                int fieldX;
                if (smd == 4) {
                    short selected = optionMenu.getSelectedIndex();
                    if ((fieldX = optionMenu.hitTest(x, y)) != -1) {
                        if (fieldX == selected) {
                            keyPressed(-5);
                        } else {
                            repaint();
                        }
                    }
                    break;
                }
                if (smd == 2) {
                    // the notice screen has no form (it is made for states 5 and 6) to tap on
                    break;
                }
                fieldX = form.getCellX(1);
                int fieldY = form.getCellY(1);
                // The bounds are strict, so a tap on a cell's edge pixel misses it.
                if (x > fieldX && y > fieldY && x < fieldX + form.getCellWidth(1)
                        && y < fieldY + form.getCellHeight(1)) {
                    if (form.getSelected() + 1 == 1) {
                        keyPressed(-5);
                    } else {
                        form.setSelected(0);
                        updateKeypad();
                    }
                    break;
                }

                fieldX = form.getCellX(2);
                fieldY = form.getCellY(2);
                if (x > fieldX && y > fieldY && x < fieldX + form.getCellWidth(2)
                        && y < fieldY + form.getCellHeight(2)) {
                    if (form.getSelected() + 1 == 2) {
                        keyPressed(-5);
                    } else {
                        form.setSelected(1);
                        updateKeypad();
                    }
                    break;
                }

                fieldX = form.getCellX(3);
                fieldY = form.getCellY(3);
                if (x > fieldX && y > fieldY && x < fieldX + form.getCellWidth(3)
                        && y < fieldY + form.getCellHeight(3)) {
                    if (form.getSelected() + 1 == 3) {
                        keyPressed(-5);
                    } else {
                        form.setSelected(2);
                        updateKeypad();
                    }
                }
                break;
            case 31:
                keyPressed(-6);
                break;
            case 32:
                keyPressed(-5);
                break;
            case 33:
                keyPressed(-7);
                break;
            default:
                break;
        }

    }

    /**
     * Drag actions 21 to 24 are replayed as keys -2, -4, -1 and -3; keyPressed treats -1 and -2 as
     * up and down and ignores -3 and -4.
     */
    protected final void pointerDragged(int x, int y) {
        book.pointerManager.drag(x, y);
        byte action = book.pointerManager.getAction();
        switch (action) {
            case 21:
                keyPressed(-2);
                break;
            case 22:
                keyPressed(-4);
                break;
            case 23:
                keyPressed(-1);
                break;
            case 24:
                keyPressed(-3);
                break;
            default:
                break;
        }

    }

    /**
     * Rebuilds in place only when this canvas is showing, the new size is the configured size
     * turned sideways, and no rebuild is already pending. lnr shows the loading indicator while
     * the main menu is resized and the layout rebuilt.
     */
    protected final void sizeChanged(int width, int height) {
        if (book.getCurrentDisplay() == this && width == Config.screenHeight && height == Config.screenWidth
                && !screenDirty) {
            lnr = true;
            book.mainMenu.resize(width, height, this);
            book.loading.advance();
            buildScreen();
            lnr = false;
            repaint();
            serviceRepaints();
        }

    }
}
