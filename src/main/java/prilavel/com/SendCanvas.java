/*
 * Shows a full-screen form with two text cells, checks their text and posts it together with a
 * stored byte array to an HTTP script. show prepares the instance, and the next paint builds the
 * background image, the MultiTapEditor and the cell layout while busy makes paint draw the loading
 * screen. The flags sending, retrying and validating decide which alert is painted on top and
 * block most key input; submit sets them and hideAlert clears them. Key, pointer and drag events
 * all pass through keyPressed, which submits, toggles the on-screen keypad, returns to the stored
 * canvas or forwards keys to the editor. The static methods expose private fields and methods to
 * other classes in the package.
 */
package prilavel.com;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SendCanvas extends Canvas {
    private MBook book;
    private MultiTapEditor inputForm;
    private TitleFont textWriter;
    private TextConverter textDecoder;
    private VirtualKeypad keypad;
    private TextPanel alertWindow;
    /**
     * True until the first paint after construction or show; while it is true, paint builds the
     * screen and sizeChanged does nothing.
     */
    private boolean firstPaint = true;
    /**
     * While true, paint draws only the loading screen and keyPressed ignores every key.
     */
    private boolean busy = false;
    /**
     * Height of one text row: the editor font height plus 5 once the form is built; show sets it
     * to the writer's line spacing until then.
     */
    private int rowHeight;
    /**
     * Selects which content getModeBytes returns; it starts at -1 and changes only through
     * setMode.
     */
    private byte mode = -1;
    private boolean sending = false;
    private boolean retrying = false;
    private boolean validating = false;
    /**
     * Created once in the constructor and cancelled when a back key leaves the screen.
     */
    private Timer timer;
    private RepaintTask pendingAction;
    /**
     * Screen made current again when a back key leaves this one.
     */
    private Canvas returnCanvas;
    /**
     * Bytes that sendRequest sends as the file part; stored by show.
     */
    private byte[] pendingData;
    /**
     * Top of the vertically centred form block, set by layoutFields and used to place the labels
     * in paint.
     */
    private int formY;
    private boolean keypadVisible = false;
    /**
     * Set to this instance when a sending or retry alert is built, and cleared by hideAlert.
     */
    private SendCanvas owner;

    /**
     * Alert content for a send in progress; it is shown with a timeout of 0, unlike the 4000 ms
     * validation alerts.
     */
    private final byte[] sendingAlert = new byte[]{19, 81, 95, 1, -33, 21, 25, 6, 17, 13, -33, 2, 22, 1, 24, 33, 11, -51, -51, -51};

    /**
     * Alert content used when either cell is empty.
     */
    private final byte[] emptyFieldsMessage = new byte[]{19, 81, 95, 1, -33,
            0, 80, 110, 1, 87, 1, 4, -33,
            12, 0, -33, 2, 73, 27, 12, 4, -33,
            102, 1, 21, 109, -33, 26, 0, 12, 10, -33, 24, 22, 1, 32, 33, 11, -51};

    /**
     * Alert content used when both cells have text but the first has no '@'.
     */
    private final byte[] missingFirstMessage = new byte[]{24, 69, 1, 24, 31, -33,
            0, 32, 25, 6, 13, 24, 6, 31, -33,
            18, 13, 15, 6, 25, 11, 28, -33,
            21, 88, 6, 37, 13, -33,
            24, 22, 31, -33,
            2, 1, 68, 11, -51};

    /**
     * Alert content used when the first cell contains '@' but the second does not.
     */
    private final byte[] missingSecondMessage = new byte[]{24, 69, 1, 24, 31, -33,
            0, 32, 25, 6, 13, 24, 6, 31, -33,
            -33, 106, 33, 13, 24, 11, 28, -33,
            21, 88, 6, 37, 13, -33,
            24, 22, 31, -33,
            2, 1, 68, 11, -51};

    /**
     * The writer and keypad are shared objects taken from the main object; only the converter and
     * the timer belong to this screen.
     */
    public SendCanvas(MBook main) {
        book = main;
        textWriter = main.titleFont;
        keypad = main.virtualKeypad;
        textDecoder = new TextConverter();
        timer = new Timer();
        setFullScreenMode(true);
    }

    /**
     * Renders the static backdrop once into the shared image mainMenu.layoutImg, so paint only has
     * to copy it. On pointer devices the keypad image is centred inside the footer; e.g. a footer
     * 40 high and an image 30 high put the image 5 pixels below the footer top.
     */
    private void buildBackground() {

        book.mainMenu.layoutImg = Image.createImage(Config.screenWidth, Config.screenHeight);
        Graphics graphics = book.mainMenu.layoutImg.getGraphics();
        book.mainMenu.drawBackground(graphics, false);
        book.mainMenu.drawTitle(graphics, 7);
        book.mainMenu.drawLabels(graphics, (byte) 10, (byte) 0, (byte) 3);
        int imageX;
        int imageY;
        if (Config.hasPointer) {
            imageX = (Config.screenWidth - Config.keypadImage.getWidth()) / 2;
            imageY = Config.screenHeight - Config.footerHeight + (Config.footerHeight - Config.keypadImage.getHeight()) / 2;
            graphics.drawImage(Config.keypadImage, imageX, imageY, 0);
        }
    }

    /**
     * Centres a block of two labels and two cells vertically and places each cell below its label.
     * E.g. screen height 320, lineSpacing 15, rowHeight 20: totalH = 30 + 40 + 30 = 100 and formY
     * = 110, so cell 1 is at y 125 and cell 2 at y 110 + 30 + 20 + 20 = 180, each 25 high and
     * screenWidth - 30 wide.
     */
    private void layoutFields() {
        int totalH = 2 * textWriter.lineSpacing + 2 * rowHeight + 30;
        formY = (Config.screenHeight - totalH) / 2;

        int w = Config.screenWidth - 30;
        int h = rowHeight + 5;
        inputForm.setCell(1, 10, formY + textWriter.lineSpacing, w, h, 100, 0);
        inputForm.setCell(2, 10, formY + textWriter.lineSpacing * 2 + rowHeight + 20, w, h, 100, 0);

    }

    // Only reacts when the new size is the stored size with width and height swapped.
    protected final void sizeChanged(int width, int height) {
        // Only a rotation of the screen that is currently shown counts; before the first paint
        // nothing has been built, so the rebuild is left to paint.
        if (book.getCurrentDisplay() == this && width == Config.screenHeight && height == Config.screenWidth) {
            if (firstPaint) {
                return;
            }

            // busy makes any paint during the rebuild show the loading screen.
            busy = true;
            book.mainMenu.resize(width, height, this);
            buildBackground();
            book.loading.advance();

            layoutFields();

            // An open alert is dropped by hideAlert and built again with the same content. For a
            // validation alert the checks run again on the current text, so if they now pass, no
            // alert comes back.
            if (validating) {
                hideAlert();

                if (inputForm.getText(0).length() == 0 | inputForm.getText(1).length() == 0) {
                    validating = true;
                    alertWindow = new TextPanel(book);
                    alertWindow.setContent(this, (byte) 10, emptyFieldsMessage, (byte) 1, (byte) 0, 4000);
                    inputForm.stopCursorBlink();
                } else if (inputForm.getText(0).indexOf("@") == -1) {
                    validating = true;
                    alertWindow = new TextPanel(book);
                    inputForm.stopCursorBlink();
                    alertWindow.setContent(this, (byte) 10, missingFirstMessage, (byte) 1, (byte) 0, 4000);
                } else if (inputForm.getText(1).indexOf("@") == -1) {
                    validating = true;
                    alertWindow = new TextPanel(book);
                    inputForm.stopCursorBlink();
                    alertWindow.setContent(this, (byte) 10, missingSecondMessage, (byte) 1, (byte) 0, 4000);
                }
            } else if (retrying) {
                hideAlert();
                owner = this;
                retrying = true;
                alertWindow = new TextPanel(book);
                alertWindow.setContent(owner, (byte) 10, getModeBytes(), (byte) 2, (byte) 0, 4000);
            } else if (sending) {
                hideAlert();
                owner = this;
                alertWindow = new TextPanel(book);
                alertWindow.setContent(owner, (byte) 10, sendingAlert, (byte) 2, (byte) 0, 0);
                sending = true;
                inputForm.stopCursorBlink();
            }

            book.loading.advance();
            busy = false;
            repaint();
        }
    }

    /**
     * Draws the loading screen while busy and runs the deferred setup on the first call after
     * show. Otherwise it draws, in this order, the background, the labels, the cells, the keypad
     * and any alert.
     */
    protected final void paint(Graphics g) {
        if (busy) {
            book.loading.paint(g);
        } else {

            if (firstPaint) {
                // busy is raised first so that any repaint during setup draws the loading screen.
                busy = true;

                book.loading.reset(this, 2);
                book.loading.advance();

                buildBackground();
                book.loading.advance();

                inputForm = new MultiTapEditor(book);
                inputForm.setCanvas(this);
                inputForm.setCellCount(2);
                // Each cell row is the editor font height plus 5 pixels.
                rowHeight = inputForm.getFontHeight() + 5;

                // Writer layout is run on a short sample, presumably so that lineHeight is valid
                // before layoutFields reads it.
                byte[] sample = new byte[]{24, 69, 48};
                textWriter.setText(sample, 0, sample.length);
                textWriter.wrapLines();

                layoutFields();

                inputForm.startCursorBlink();
                firstPaint = false;
                busy = false;

                if (Config.hasPointer) {
                    keypad = book.virtualKeypad;
                    keypad.setup((byte) 0, this, false);
                }

                // This pass drew nothing to g, so a repaint is requested and serviced at once to
                // show the finished screen.
                repaint();
                serviceRepaints();
            } else {
                g.drawImage(book.mainMenu.layoutImg, 0, 0, 0);
                textWriter.setGraphics(g);
                // Each label is measured first so the writer wraps to exactly that width and the
                // label can be centred; a 240-pixel screen and a 180-pixel label give x = 30.
                byte[] label = new byte[]{24, 69, 1, 24, 31, -33, 0, 32, 25, 6, 13, 24, 6, 31, -33, 18, 13, 15, 6, 25, 11, 28, -33, -48};
                short firstWidth = book.glfu.measureText(label, 0, label.length);
                textWriter.setLineWidth(firstWidth);
                textWriter.setText(label, 0, label.length);
                textWriter.wrapLines();

                textWriter.setOrigin((Config.screenWidth - firstWidth) / 2, formY);
                textWriter.drawText();
                // The metrics are cleared before the same writer lays out the second label.
                textWriter.clearMetrics();
                label = new byte[]{24, 69, 1, 24, 31, -33, 0, 32, 25, 6, 13, 24, 6, 31, -33, 106, 33, 13, 24, 11, 28, -48};
                short secondWidth = book.glfu.measureText(label, 0, label.length);
                textWriter.setLineWidth(secondWidth);
                textWriter.setText(label, 0, label.length);
                textWriter.wrapLines();

                // The second label sits one lineSpacing above cell 2, just as the first label at
                // formY sits above cell 1.
                textWriter.setOrigin((Config.screenWidth - secondWidth) / 2, formY + textWriter.lineSpacing + rowHeight + 20);
                textWriter.drawText();
                textWriter.clearMetrics();

                inputForm.paint(g);

                if (keypadVisible) {
                    keypad.paint(g);
                }

                // The alert is painted last so it covers the form and the keypad.
                if (sending) {
                    alertWindow.paint(g);
                } else if (retrying) {
                    alertWindow.paint(g);
                } else {
                    if (validating) {
                        alertWindow.paint(g);
                    }
                }

            }
        }
    }

    /**
     * Returns retry alert content for mode -1, 2 or 3; any other mode yields null.
     */
    private byte[] getModeBytes() {
        byte[] data = null;
        if (mode == -1) {
            data = new byte[]{0, 21, 103, 1, 23, -33, 0, 12, 5, 37, 1, 78, -33, 2, 13, 0, 30, -33, 68, 22, 1, -33, 21, 33, 66, 13, -33, 24, 22, 31, -33, 2, 1, 68, 11, -51};
        } else if (mode == 2) {
            data = new byte[]{0, 12, 15, 1, 108, -33, 2, 11, 12, 15, 6, 31, -33, 0, 24, 47, 1, 20, -33, 3, 60, 32, 13, 18, 41, -33, -51};
        } else if (mode == 3) {
            data = new byte[]{0, 12, 15, 1, 108, -33, 0, 24, 47, 1, 20, -33, 24, 40, 60, 32, 13, 18, 41, -33, -51};
        }

        return data;
    }

    /**
     * The checks run in order, so only the first one that fails shows an alert: both cells
     * non-empty, then '@' in the first cell, then '@' in the second. Each failure sets validating
     * and shows a 4000 ms alert. Only when all checks pass is the sending alert shown and a
     * SendThread started.
     */
    private void submit() {
        // The non-short-circuit | evaluates both getText calls; the outcome is the same as with
        // ||.
        if (inputForm.getText(0).length() == 0 | inputForm.getText(1).length() == 0) {
            validating = true;
            alertWindow = new TextPanel(book);
            alertWindow.setContent(this, (byte) 10, emptyFieldsMessage, (byte) 1, (byte) 0, 4000);
            inputForm.stopCursorBlink();
        } else if (inputForm.getText(0).indexOf("@") == -1) {
            validating = true;
            alertWindow = new TextPanel(book);
            inputForm.stopCursorBlink();
            alertWindow.setContent(this, (byte) 10, missingFirstMessage, (byte) 1, (byte) 0, 4000);
        } else if (inputForm.getText(1).indexOf("@") == -1) {
            validating = true;
            alertWindow = new TextPanel(book);
            inputForm.stopCursorBlink();
            alertWindow.setContent(this, (byte) 10, missingSecondMessage, (byte) 1, (byte) 0, 4000);
        } else {
            owner = this;
            alertWindow = new TextPanel(book);
            alertWindow.setContent(owner, (byte) 10, sendingAlert, (byte) 2, (byte) 0, 0);
            sending = true;
            inputForm.stopCursorBlink();
            new SendThread(this).start();
        }
        // The reset task is scheduled only for validation alerts; the sending alert has no
        // timeout.
        if (validating) scheduleReset(this);
    }

    /**
     * Any key pressed while sending only removes the sending alert and restores the cursor; while
     * a validation or retry alert is shown, keys are ignored.
     */
    protected final void keyPressed(int keyCode) {
        if (!busy) {
            if (sending) {
                inputForm.startCursorBlink();
                sending = false;
                alertWindow = null;
                repaint();
                serviceRepaints();
            } else if (!validating && !retrying) {
                switch (keyCode) {
                    // Back keys: the timer is cancelled, so later scheduleReset calls on this
                    // instance end in its catch, and the previous screen returns.
                    case -22:
                    case -11:
                    case -7:
                        if (timer != null) {
                            timer.cancel();
                        }
                        pendingAction = null;

                        book.setCurrent(returnCanvas);
                        return;
                    // Soft keys -6 and -21 submit.
                    case -21:
                    case -6:
                        submit();
                        return;
                    // On pointer devices -5 toggles the on-screen keypad; without a pointer it
                    // submits.
                    case -5:
                        if (Config.hasPointer) {
                            keypadVisible = !keypadVisible;
                            updateKeypad();
                            repaint();
                            return;
                        }

                        submit();
                        return;
                    // Other keys go to the editor, and updateKeypad runs afterwards because the
                    // key may have changed the selected cell.
                    default:
                        inputForm.handleKey(keyCode);
                        updateKeypad();
                        repaint();
                }
            }
        }
    }

    /**
     * Moves the visible keypad away from the selected field: to just above the footer when the
     * upper cell (index 0) is selected, and to y 0 when the lower cell is selected.
     */
    private void updateKeypad() {
        if (keypadVisible) {
            int target = 0;
            int selected = inputForm.getSelected();
            if (selected == 0) {
                target = Config.screenHeight - Config.footerHeight - (keypad.getHeight());
            } else if (selected == 1) {
                target = 0;
            }

            keypad.setY(target);
        }
    }

    /**
     * Builds the text that comes before the file bytes: an opening boundary, one form-data part
     * per table entry each closed by a boundary line, then the file part's headers ending in a
     * blank line. The caller writes the file bytes and the closing boundary. Hashtable enumeration
     * order is unspecified, so the order of the plain parts can vary.
     */
    private static String buildMultipartBody(String boundary, Hashtable fields, String fieldName, String filename, String contentType) {
        StringBuffer body = new StringBuffer("--").append(boundary).append("\r\n");
        Enumeration keys = fields.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) fields.get(key);
            body.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n").append("\r\n").append(value).append("\r\n").append("--").append(boundary).append("\r\n");
        }

        body.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(filename).append("\"\r\n").append("Content-Type: ").append(contentType).append("\r\n\r\n");
        return body.toString();
    }

    // Returns 2 if the reply contains '#', 3 if it contains '*', otherwise -1.
    private byte sendRequest(String first, String second, byte[] data) {
        byte result = -1;

        HttpConnection connection = null;
        InputStream input = null;
        DataOutputStream output = null;
        // The closing delimiter below spells this boundary out, so the two must change together.
        String boundary = "--V2#~";
        Hashtable params;
        (params = new Hashtable()).put("s", first);
        params.put("t", second);
        String multipartStart = buildMultipartBody(boundary, params, "upload_field", "noname.txt", "text/plain");
        // This is CRLF, two dashes, the boundary, two dashes, then CRLF.
        String multipartEnd = "\r\n----V2#~--\r\n";

        int bodyLength;
        int endLength;
        try {
            bodyLength = data == null ? 0 : data.length;
            byte[] startBytes = multipartStart.getBytes();
            byte[] endBytes = multipartEnd.getBytes();
            int startLength = startBytes.length;
            endLength = endBytes.length;
            int offset = 0;
            // The data goes out in slices of at most 1024 bytes; e.g. 2500 bytes are written as
            // 1024, 1024 and 452.
            int chunk = 1024;
            String url;
            // Config.rtl picks which of two scripts receives the post.
            if (Config.rtl) {
                url = "http://mail.example/app/eml_text.php";
            } else {
                url = "http://mail.example/app/emlLTR_text.php";
            }
            // The JAD/manifest property MBook-Mail-Server, where set, names the folder URL of the
            // two scripts instead (e.g. the local stand-in of stubs/).
            String server = book.getAppProperty("MBook-Mail-Server");
            // The value is used as a prefix and the script's file name is appended directly, so
            // the value needs a trailing '/'.
            if (server != null && server.length() > 0) {
                url = server + url.substring(url.lastIndexOf('/') + 1);
            }

            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Confirguration/CLDC-1.0");
            // Content-Length must equal exactly what is written, so the lengths are those of the
            // two byte arrays written below.
            connection.setRequestProperty("Content-Length", "" + Integer.toString(startLength + endLength + bodyLength));
            System.out.println("Content-Length: " + (startLength + endLength + bodyLength));
            output = connection.openDataOutputStream();
            output.write(startBytes);

            // The do-while runs once even for empty data, and then writes zero bytes.
            do {
                if (offset + chunk > bodyLength) {
                    chunk = bodyLength - offset;
                }

                output.write(data, offset, chunk);
                offset += chunk;
            } while (offset < bodyLength);

            output.write(endBytes);
            // Any status other than 200 leaves the result at -1 without reading the body.
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                input = connection.openDataInputStream();
                int ch = input.read();
                StringBuffer buffer = new StringBuffer();
                connection.getLength();
                // The reply is scanned one character at a time and reading stops at the first '#'
                // or '*'.
                while (ch != -1) {
                    buffer.append((char) ch);
                    if (ch == 35) {
                        result = 2;
                        break;
                    }

                    if (ch == 42) {
                        result = 3;
                        break;
                    }

                    ch = input.read();
                }
                System.out.println("buffer:" + buffer);
            }
        } catch (Exception e) {
            result = -1;
            new StringBuffer("ERROR!");
            e.printStackTrace();
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }

                if (input != null) {
                    input.close();
                }

                if (output != null) {
                    output.close();
                }
            } catch (Exception closeError) {
                closeError.printStackTrace();
                result = -1;
            }
        }

        return result;
    }

    /**
     * Prepares the screen for a new send: the data and return canvas are kept, the editor is
     * dropped, and firstPaint makes the next paint rebuild everything, so text typed earlier is
     * lost.
     */
    public final void show(byte[] data, Canvas canvas) {
        pendingData = data;
        returnCanvas = canvas;
        if (inputForm != null) {
            inputForm = null;
        }

        firstPaint = true;
        // This is a temporary value; the first paint replaces it with the font-based height.
        rowHeight = textWriter.lineSpacing;
    }

    protected final void pointerPressed(int x, int y) {
        book.pointerManager.press(x, y);
    }

    /**
     * The pointer manager sees every release first; keypad hits are handled here and gesture
     * actions below.
     */
    protected final void pointerReleased(int x, int y) {
        book.pointerManager.release(x, y);
        if (keypadVisible) {
            short key = keypad.keyAt(x, y);
            // Codes 300, 301 and 302 are not handled as keypad keys and fall through to the
            // gesture handling below, as do all releases while the keypad is hidden.
            if (key != 300) {
                if (key != 301) {
                    if (key != 302) {
                        byte code = (byte) key;
                        switch (code) {
                            // These codes are consumed with no effect.
                            case -32:
                            case -4:
                            case -3:
                            case -2:
                            case -1:
                                return;
                            // -8 is passed to the editor as a key.
                            case -8:
                                inputForm.handleKey(code);
                                repaint();
                                return;
                            // Any other code is converted to text and appended to the text of the
                            // selected cell.
                            default:
                                byte[] single;
                                (single = new byte[1])[0] = code;
                                String typed = textDecoder.convert(single, false);
                                int selected = inputForm.getSelected();
                                String current = inputForm.getText(selected);
                                inputForm.setText(current + typed, selected);
                                repaint();
                                return;
                        }
                    }
                }
            }
        }

        switch (book.pointerManager.getAction()) {
            // A tap inside a cell acts as key -5 on the cell that is already selected and as key
            // -2 on the other cell. The bounds are strict, so a tap on a cell's edge misses it.
            // The cell numbers used here are one more than the index returned by getSelected.
            case 20:
                int cellX = inputForm.getCellX(1);
                int cellY = inputForm.getCellY(1);
                if (x > cellX && y > cellY && x < cellX + inputForm.getCellWidth(1) && y < cellY + inputForm.getCellHeight(1)) {
                    if (inputForm.getSelected() + 1 == 1) {
                        keyPressed(-5);
                    } else {
                        keyPressed(-2);
                    }

                    return;
                }

                cellX = inputForm.getCellX(2);
                cellY = inputForm.getCellY(2);
                if (x > cellX && y > cellY && x < cellX + inputForm.getCellWidth(2) && y < cellY + inputForm.getCellHeight(2)) {
                    if (inputForm.getSelected() + 1 == 2) {
                        keyPressed(-5);
                    } else {
                        keyPressed(-2);
                    }
                }
                break;
            // Actions 31, 32 and 33 act as keys -6, -5 and -7.
            case 31:
                keyPressed(-6);
                break;
            case 32:
                keyPressed(-5);
                break;
            case 33:
                keyPressed(-7);
        }
    }

    /**
     * Drag actions 21 to 24 become key codes -2, -4, -1 and -3 through keyPressed, so the same
     * busy and alert guards apply.
     */
    protected final void pointerDragged(int x, int y) {
        book.pointerManager.drag(x, y);
        switch (book.pointerManager.getAction()) {
            case 21:
                keyPressed(-2);
                return;
            case 22:
                keyPressed(-4);
                return;
            case 23:
                keyPressed(-1);
                break;
            case 24:
                keyPressed(-3);
                return;
            default:
        }
    }

    /**
     * Closes validation and retry alerts; sending is left unchanged.
     */
    private void hideAlert() {
        alertWindow = null;
        retrying = false;
        validating = false;
        owner = null;
        inputForm.startCursorBlink();
        System.out.println(" in hide alertWindow ");
    }

    /**
     * The package-level accessors start here; each setter returns the value it stored.
     */
    static byte setMode(SendCanvas canvas, byte value) {
        canvas.mode = value;
        return canvas.mode;
    }

    static MultiTapEditor getForm(SendCanvas canvas) {
        return canvas.inputForm;
    }

    static byte[] getPendingData(SendCanvas canvas) {
        return canvas.pendingData;
    }

    static byte sendRequestOf(SendCanvas canvas, String first, String second, byte[] data) {
        return canvas.sendRequest(first, second, data);
    }

    static boolean isSending(SendCanvas canvas) {
        return canvas.sending;
    }

    /**
     * Always stores false, whatever value is passed.
     */
    static boolean clearSending(SendCanvas canvas, boolean value) {
        canvas.sending = false;
        return canvas.sending;
    }

    static TextPanel setAlertWindow(SendCanvas canvas, TextPanel panel) {
        canvas.alertWindow = panel;
        return canvas.alertWindow;
    }

    static boolean setRetrying(SendCanvas canvas, boolean value) {
        canvas.retrying = value;
        return canvas.retrying;
    }

    static MBook getBook(SendCanvas canvas) {
        return canvas.book;
    }

    static SendCanvas getOwner(SendCanvas canvas) {
        return canvas.owner;
    }

    static byte[] getModeBytesOf(SendCanvas canvas) {
        return canvas.getModeBytes();
    }

    /** The alert shown for 4000 ms goes when RepaintTask clears the alert flags. */
    static void scheduleReset(SendCanvas canvas) {
        // A new task is made on every call because a TimerTask instance cannot be scheduled twice.
        canvas.pendingAction = new RepaintTask(canvas);
        try {
            canvas.timer.schedule(canvas.pendingAction, 4000);
        } catch (IllegalStateException left) {
            // the screen was left meanwhile and its timer cancelled
        }
    }

    static TextPanel getAlertWindow(SendCanvas canvas) {
        return canvas.alertWindow;
    }

    /**
     * Always stores false, whatever value is passed.
     */
    static boolean clearValidating(SendCanvas canvas, boolean value) {
        canvas.validating = false;
        return canvas.validating;
    }
}
