/*
 * Canvas where the user types text and confirms sending it, split into parts, through a
 * ChunkSender. The first paint builds the editor, the background image and the keypad behind a
 * loading screen; until then busy blocks keys and editor is null. dialogType steers keyPressed: 0
 * edits, 1 confirms the part count, 2 reports empty input, 3 shows sending and allows cancel, 4 is
 * the long-mode start prompt, 5 a result dialog. In long mode the editor is not drawn, and the
 * text sent is the editor text, "@" and the text given to open. Pointer releases are replayed as
 * key codes, and the static accessors expose state to the sending classes.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SearchScreen extends Canvas {
	
	
    private MBook midlet;
    
    
    private String text = "";
    private byte partCount = 0;
    private MultiTapEditor editor;
    private VirtualKeypad keypad;
    
    private short editorX = 0;
    private short editorY = 0;
    private short imgX = 0;
    private short imgY = 0;
    
    private boolean isFirst = true;
    private boolean busy = false;
    
    private boolean dialogShown = false;
    private boolean keypadVisible = false;
    
    private TextPanel response;
    
    private byte dialogType = 0;
    /**
     * Set whenever the shared background image must be drawn again; paint clears it after drawing.
     */
    private boolean redrawBackground = false;
    private TitleFont titleFont;
    private ChunkSender sender;
    /**
     * Screen restored when leaving in normal mode.
     */
    private Canvas previous;
    private boolean longMode = false;
    private ChunkSendThread helper;
    private boolean running = true;
    
    public SearchScreen(MBook myMB) {
        setFullScreenMode(true);
        this.midlet = myMB;
        this.titleFont = myMB.titleFont;
        this.keypad = myMB.virtualKeypad;
    }
    
    /**
     * Clears the dialog state and forces a full redraw. It restarts the cursor blink, so the
     * editor must already exist.
     */
    public final void resetState() {
        this.dialogShown = false;
        dialogType = 0;
        this.redrawBackground = true;
        this.response = null;
        editor.startCursorBlink();
    }
    
    /**
     * Stores the return screen and the text. In long mode the start prompt opens at once, which
     * needs no editor.
     */
    public final void open(String text, Canvas canvas, boolean longMode) {
        this.longMode = longMode;
        this.previous = canvas;
        this.text = text;
        
        showStartDialog();
    }
    
    private void showStartDialog() {
        if(longMode)
        	showMRCConfirm((byte)4, new byte[0]);
    }
    
    public final void paint(Graphics g) {
        if (busy) {
            midlet.loading.paint(g);
            return;
        }
        
        // Setup runs inside the first paint. busy makes any paint during setup show the loading
        // screen and makes keyPressed ignore input. The closing repaint and serviceRepaints then
        // draw the real screen at once.
        if (isFirst) {
            busy = true;
            midlet.loading.reset(this, 2);
            midlet.loading.advance();
            editor = new MultiTapEditor(midlet);
            editor.setCanvas(this);
            editor.setCellCount(1);
            layoutEditor();
            midlet.loading.advance();
            buildBackground();
            
            if (Config.hasPointer) {
                keypad.setup((byte) 1, this, false);
            }
            midlet.loading.advance();
            editor.startCursorBlink();
            busy = false;
            isFirst = false;
            
            this.redrawBackground = true;
            this.repaint();
            this.serviceRepaints();
        } else {
            
            // The background is drawn only when flagged, so other paints draw over the previous
            // frame.
            if (this.redrawBackground) {
                g.drawImage(midlet.mainMenu.layoutImg, 0, 0, 0);
                this.redrawBackground = false;
            }
            if (!longMode)
            	editor.paint(g);

            if (Config.hasPointer) {
            	g.drawImage(Config.keypadImage, imgX, imgY, 0);
                if (keypadVisible) {
                	keypad.paint(g);
                }
            }
            
            
            if (dialogShown) {
            	response.paint(g);
            }
        }
    }
    
    private void layoutEditor() {
        // Room for 11 characters plus a 5-pixel margin, widened by the keypad image when a pointer
        // exists, then centred. For example, 8-pixel characters on a 240-wide screen give width 93
        // and x 73.
        int width = editor.getCharWidth() * 11 + 5;
        int height = editor.getFontHeight() + 5;
        if (Config.hasPointer)
        	width += Config.keypadImage.getWidth();;
        editorX = (short) ((Config.screenWidth - width) / 2);
        editorY = (short) ((Config.screenHeight - height) / 2);
        editor.setCell(1, editorX, editorY, width, height, 25, 1);
        
        
        
        if (Config.hasPointer) {
            imgX = (short) ((Config.screenWidth - Config.keypadImage.getWidth()) / 2);
            // Centres the keypad image vertically in the footer band; a height of 320, footer of
            // 40 and image of 30 put it at 280 + 5 = 285.
            imgY = (short) (Config.screenHeight - Config.footerHeight + (Config.footerHeight - Config.keypadImage.getHeight()) / 2);
        }
    }
    
    // rebuilds the layout when the new size is the old one turned sideways
    protected final void sizeChanged(int w, int h) {
        // Skipped before the first paint, when the editor and background do not yet exist.
        if (midlet.getCurrentDisplay() == this && w == Config.screenHeight && h == Config.screenWidth && !isFirst) {
            busy = true;
            midlet.mainMenu.resize(w, h, this);
            midlet.loading.advance();
            layoutEditor();
            buildBackground();
            midlet.loading.advance();
            busy = false;
            this.repaint();
        }
    }
    
    private void buildBackground() {
        // The image is shared through mainMenu, so this screen rebuilds it after every layout
        // change.
        midlet.mainMenu.layoutImg = Image.createImage(Config.screenWidth, Config.screenHeight);
        Graphics g = midlet.mainMenu.layoutImg.getGraphics();
        midlet.mainMenu.drawBackground(g, false);
        midlet.mainMenu.drawTitle(g, 8);
        midlet.mainMenu.drawLabels(g, (byte) 10, (byte) 0, (byte) 3);
        
        if (!longMode) {
            // The label bytes are empty. The text is centred by its measured width and placed one
            // line spacing above the editor.
            byte[] label = new byte[]{};
            short labelWidth = midlet.glfu.measureText(label, 0, label.length);
            titleFont.setGraphics(g);
            titleFont.setLineWidth(labelWidth);
            titleFont.setSectionCount(1);
            titleFont.setText(label, 0, label.length);
            titleFont.setOrigin((Config.screenWidth - labelWidth)/2, editorY-titleFont.lineSpacing);
            titleFont.drawText();
        }
        
        this.redrawBackground = true;
    }
    

    
    /**
     * Each call makes a new TextPanel and sets dialogType, which decides what keyPressed does
     * next. Types 1 and 4 pass the same setContent values, and so do 2 and 5.
     */
    private void showMRCConfirm(byte type, byte[] data) {
        this.response = new TextPanel(midlet);
        dialogShown = true;
        dialogType = type;

        if (!longMode) {
        	editor.stopCursorBlink();
        }

        switch (type) {
            case 1:
                this.response.setContent(this, (byte) 9, data, (byte)2, (byte)3, 0);
                break;
            case 2:
                this.response.setContent(this, (byte) 9, data, (byte)1, (byte)1, 0);
                break;
            case 3:
                this.response.setContent(this, (byte) 9, data, (byte)2, (byte)2, 0);
                break;
            case 4:
                this.response.setContent(this, (byte) 9, data, (byte)2, (byte)3, 0);
                break;
			case 5:
				this.response.setContent(this, (byte) 9, data, (byte)1, (byte)1, 0);
				break;
        }
    }
    
    protected final void keyPressed(int keyCode) {
        if (busy)
            return;
        
        
        short check;
        int selectedIndex;
        
        if (dialogType != 0)
            switch (dialogType) {
                case 1:
                    switch (keyCode) {
						case -7:
                        case -22:
                            response.stop();
                            resetState();
                            break;
                        case -5:
                        case -21:
                        case -6:
                            resetState();
                            // The sending dialog is shown and repainted at once, before the sender
                            // thread starts, so the progress panel is already on screen.
                            showMRCConfirm((byte) 3, new byte[0]);
                            repaint();
                            serviceRepaints();
                            sender = new ChunkSender(this);
                            sender.start();
                            break;
                    }
                    break;
                case 2:
                    switch (keyCode) {
						case -5:
                        case -21:
                        case -6:
                            response.stop();
                            resetState();
                            break;
                    }
                    break;
                case 3:
                    switch (keyCode) {
                        case -22:
                        case -7:
                            if (longMode == true){
                            	// sender is cleared before wakeUp, so the woken sender finds null
                            	// through getSender. In long mode the start prompt returns so the
                            	// user can send again or exit.
                            	ChunkSender cancelled = sender;
                        		sender = null;
                            	cancelled.wakeUp();
                        		response.stop();
        						resetState();
                        		
                            	showMRCConfirm((byte) 4, new byte[]{});
                            }
                            else{
                            	ChunkSender cancelled = sender;
                            	sender = null;
                            	cancelled.wakeUp();
                            	response.stop();
                            	resetState();
                            }
                            break;
                    }
                    break;
                case 4:
                    switch (keyCode) {
                        case -21:
                        case -6:
                        	resetState();
                            showMRCConfirm((byte) 3, new byte[0]);
                            repaint();
                            serviceRepaints();
                            sender = new ChunkSender(this);
                            sender.start();
                            break;
                        case -22:
                        case -7:
                        	// In the long-mode start prompt these codes leave the app, not just
                        	// the screen.
                        	midlet.finalexit();
                        	break;
                    }
                    break;
				case 5:
					switch (keyCode) {
						case -6:
						case -21:
							if (longMode)
								showStartDialog();
							else {
								response.stop();
								resetState();
							}
							break;
					}
					break;
            }
        else {
            switch (keyCode) {
				case -7:
				case -22:
					// In long mode these codes leave the app. Otherwise they stop the blink and
					// return to the screen passed to open.
					if (longMode == true) {
						midlet.finalexit();
                		break;
                	}
					editor.stopCursorBlink();
					midlet.setCurrent(previous);
					break;
			case -6:
			case -21:
                selectedIndex = editor.getSelected();
                check = editor.getText(selectedIndex).length() == 0 ? (short)0 : 1;
                if (check != 0) {
                	// For example, editor text "abc" and a 200-character text give 204 characters;
                	// 204 / 160 = 1 remainder 44 makes 2 parts.
                	if (longMode)
                		text = editor.getText(editor.getSelected()) + "@" + text;
                	// number of message parts needed for the text
                	int textLength = text.length();
                	// Normal mode splits by 70, so 150 characters give 2 full parts plus 10 left
                	// over, making 3.
                	int partSize = longMode == false ? 70 : 160;
                	
                	int parts = textLength / partSize;
                	if (textLength % partSize != 0)
                		parts++;
                	partCount = (byte) parts;
                    // head and tail are empty, so the dialog shows only the bytes numberToBytes
                    // makes from partCount.
                    byte[] head = new byte[] {};
                    byte[] tail = new byte[]{};
                    byte[] countBytes = ImageUtil.numberToBytes(partCount);
                    byte[] dialogText = new byte[head.length + tail.length + countBytes.length];
                    System.arraycopy(head, 0, dialogText, 0, head.length);
                    System.arraycopy(countBytes, 0, dialogText, head.length, countBytes.length);
                    System.arraycopy(tail, 0, dialogText, head.length+countBytes.length, tail.length);
                    
                    showMRCConfirm((byte)1, dialogText);
                } else
                    showMRCConfirm((byte)2, new byte[]{});
                break;
			case -5:
            	// Without a pointer this code does nothing here.
            	if (Config.hasPointer) {
	            	keypadVisible = !keypadVisible;
	            	keypad.setMode(1);
	            	redrawBackground = true;
	                this.repaint();
	                return;
            	}
            	break;
				default:
	
				// Every other code goes to the editor.
				editor.handleKey(keyCode);
				this.repaint();
				break;
            }
        }
    }
    
    
    protected final void keyReleased(int keyCode) {
    }
    
    /**
     * Only code -8 repeats while held, handled as a fresh press.
     */
    protected final void keyRepeated(int keyCode) {
    	switch (keyCode) {
			case -8:
				keyPressed(keyCode);
				break;
		}
    }
    
    protected final void pointerDragged(int x, int y) {
    }
    
    /**
     * A tap strictly inside the editor cell toggles the keypad unless a dialog is up. It reads the
     * editor, so it relies on the first paint having run.
     */
    protected final void pointerPressed(int x, int y) {
    	midlet.pointerManager.press(x, y);
    	int cellX = editor.getCellX(1);
    	int cellY = editor.getCellY(1);
    	
    	
    	if (x > cellX && y > cellY && x < cellX +editor.getCellWidth(1) 
    	  && y < cellY + editor.getCellHeight(1)) {
    		if (!dialogShown) {
    			keypadVisible = !keypadVisible;
        		keypad.setup((byte) 1, this, false);
        		keypad.setMode(1);
        		redrawBackground = true;
        		this.repaint();
    		}
       	}
    }
    
    protected final void pointerReleased(int x, int y) {
    	midlet.pointerManager.release(x, y);
        // Pointer actions 31, 32 and 33 are replayed as key codes -6, -5 and -7 so they take the
        // key paths.
        switch (midlet.pointerManager.getAction()) {
            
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
        if(keypadVisible){
        	// A result of 300 is not passed on; any other value is replayed as a press.
        	short key=keypad.keyAt(x , y);
        	if(key!=300)
        		keyPressed(key);
        }
    }

    static boolean isLongMode(SearchScreen screen) {
        return screen.longMode;
    }

    static String getText(SearchScreen screen) {
        return screen.text;
    }

    static boolean isDialogShown(SearchScreen screen) {
        return screen.dialogShown;
    }

    static ChunkSendThread setHelper(SearchScreen screen, ChunkSendThread helper) {
        screen.helper = helper;
        return helper;
    }

    static ChunkSendThread getHelper(SearchScreen screen) {
        return screen.helper;
    }

    static TextPanel getResponse(SearchScreen screen) {
        return screen.response;
    }

    static boolean isRunning(SearchScreen screen) {
        return screen.running;
    }

    static MBook getMidlet(SearchScreen screen) {
        return screen.midlet;
    }

    /**
     * Opens dialog type 5. A matching key closes it, or in long mode turns it back into the start
     * prompt.
     */
    static void showResultDialog(SearchScreen screen) {
        screen.showMRCConfirm((byte) 5, new byte[]{});
    }

    static MultiTapEditor getEditor(SearchScreen screen) {
        return screen.editor;
    }

    /**
     * Returns the value just stored.
     */
    static boolean setRunning(SearchScreen screen, boolean running) {
        screen.running = running;
        return running;
    }

    static ChunkSender getSender(SearchScreen screen) {
        return screen.sender;
    }

    /**
     * Clears the field whatever sender is passed and always returns null.
     */
    static ChunkSender clearSender(SearchScreen screen, ChunkSender sender) {
        screen.sender = null;
        return null;
    }

}
