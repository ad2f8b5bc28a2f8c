package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen menu for choosing the text size. The choice is kept or rolled back when control
 * returns to the caller.
 */
public final class MenuCanvas
extends Canvas
{

	private MBook book;
	/**
	 * The owner canvas that the focus will be returned on exit.
	 */
	private Canvas returnCanvas;

	/**
	 * The image that holds the label with the description of the options (head)
	 */
	private Image buffer;

	/**
	 * The menu displayed.
	 */
	private OptionMenu menuView;

	private boolean firstPaint = true;
	private boolean painting = false;
	private boolean ready = false;

	private byte savedFontSize;

	/**
	 * Creates the label options menu.
	 * 
	 * @param callerCanvas The canvas that holds the control once the menu is ready
	 */
	public MenuCanvas(MBook book, Canvas callerCanvas)
	{
		// Use the whole screen
		setFullScreenMode(true);

		// Cache the canvas to use later to return the control
		this.book=book;
		returnCanvas = callerCanvas;

		// The menu that shows the options
		menuView = book.selectOption;
	}

	/**
	 * Draws the component options.
	 * 
	 * @param g The Graphics object used for drawing
	 */
	public final void paint(Graphics g)
	{
		if (firstPaint == true)
		{
			// Repaints that arrive during the heavy first build only draw the loading bar.
			if (painting) 
			{
				book.loading.paint(g);
				return;
			}
			painting = true;
			book.loading.reset(this, 3);

			// The font size on entry, restored if the menu is cancelled.
			savedFontSize = Config.fontSize;

			book.loading.advance();
			// Creates a temporary buffer in-memory image to draw
			book.mainMenu.layoutImg = Image.createImage(Config.screenWidth, Config.screenHeight);
			Graphics memoryGraphics = book.mainMenu.layoutImg.getGraphics();

			// Paint the background, the label and the buttons into the buffer
			book.mainMenu.drawBackground(memoryGraphics, false);
			book.mainMenu.drawTitle(memoryGraphics, 14);
			book.mainMenu.drawLabels(memoryGraphics, (byte)5, (byte)0, (byte)3);

			// Constructs the image that the title and the text will be shown on
			int labelHeight = book.pageLayout.lineHeight + book.titleFont.lineSpacing;
			// Layout mode 0 uses a label 5 px shorter.
			if (Config.theme == 0)
			{
				labelHeight -= 5;
			}
			buffer = Image.createImage(Config.screenWidth, labelHeight);
			drawTitle();

			/* Formats the options */
			menuView.setColor(Config.sizeMenuHighlightColor);
			menuView.setLineColor(Config.sizeMenuLineColor);

			final byte ELEMENTS_1[] = 
			{
				21, 33, 6, 13, (byte)0
			};

			final byte ELEMENTS_2[] = 
			{
				2, 11, 12
			};

			int optionHeight = 100;
			if (Config.theme == 2)
			{
				optionHeight = 140;
			}

			short menuWidth = (short)(Config.screenWidth - Config.sideWidth * 2);
			if (Config.theme != 0)
			{
				menuWidth = (short) (Config.screenWidth * 7 / 9);
			}

			menuView.setBounds(this, (short)((Config.screenWidth - menuWidth) / 2), (short)(Config.headerHeight + 10), menuWidth, (short)optionHeight, false, true);
			menuView.refresh();
			menuView.setItems(new byte[][]
			{
				ELEMENTS_1, ELEMENTS_2
			});
			menuView.setSelectedIndex((short)Config.fontSize);

			// Toggles internal state and asks to repaint the whole options canvas
			painting = false;
			firstPaint = false;
			repaint();
			serviceRepaints();
			return;
		}

		if (menuView.isRowRepaint())
		{
			menuView.paint(g);
		}
		else 
		{
			// Otherwise draw the cached menu image, the label and the footer
			g.drawImage(book.mainMenu.layoutImg, 0, 0, 0);
			g.drawImage(buffer, 0, Config.screenHeight - Config.footerHeight - buffer.getHeight(), 0);
			menuView.paint(g);
		}
	}

	/**
	 * Draws the title and the text into the label buffer.
	 */
	private void drawTitle()
	{
		// Cache the graphics for the image of the buffer so we draw on it
		Graphics g = buffer.getGraphics();

		// Copy the part of the menu image that lies behind the label
		g.drawImage(book.mainMenu.layoutImg, 0, -(Config.screenHeight - Config.footerHeight - buffer.getHeight()), 0);

		final byte LABEL_TEXT_TITLE[] = 
		{
			24, 22, 27, 24, 113, -33, -48 
		};

		book.titleFont.setLineWidth(Config.screenWidth - (2 * Config.sideWidth));
		book.titleFont.setSectionCount(Graphics.HCENTER);
		book.titleFont.setText(LABEL_TEXT_TITLE, 0, LABEL_TEXT_TITLE.length);

		book.titleFont.wrapLines();
		book.titleFont.setGraphics(g);

		book.titleFont.setOrigin(Config.sideWidth, 0);
		book.titleFont.drawText();

		final byte LABEL_TEXT_CONTENT[] = 
		{
			2, 113, -33, 24, 1, 20, -33, 9, 11, (byte)0, 26, 24, 11, -33, 2, 58, 69, 25, 11, 28, -33, 26, -33, 21, 114, 13, 2, 1, 23
		};
		book.pageLayout.setWidth(Config.screenWidth - (2 * Config.sideWidth));
		book.pageLayout.setLineCount(Graphics.HCENTER);
		book.pageLayout.setText(LABEL_TEXT_CONTENT, 0, LABEL_TEXT_CONTENT.length);

		book.pageLayout.resetPage();

		book.pageLayout.setGraphics(g);

		book.pageLayout.setPosition(Config.sideWidth, book.titleFont.lineSpacing - 10);
		book.pageLayout.draw();
	}

	/**
	 * Navigates in the menu, or closes the menu.
	 * 
	 * @param key The type of navigation to perform (as it was a virtual key)
	 */
	protected final void keyPressed(int key)
	{
		/*
		 * Ignores any input until the interface is really ready.
		 */
		if (firstPaint)
		{
			return;
		}

		switch (key)
		{
			case -1:
				menuView.moveUp();
				// Each move applies the size immediately and redraws the label so it previews the
				// new font.
				Config.fontSize = (byte)menuView.getSelectedIndex();
				book.pageLayout.loadSettings();
				book.pageLayout.setFontSize(Config.fontSize);
				drawTitle();
				repaint();
				break;

			case -2:
				menuView.moveDown();
				Config.fontSize = (byte)menuView.getSelectedIndex();
				book.pageLayout.loadSettings();
				book.pageLayout.setFontSize(Config.fontSize);
				drawTitle();
				repaint();
				break;

			// Confirm keys keep the new size.
			case -5:
			case -6:
			case -21:
				menuView.clearSelection();
				book.setCurrent(returnCanvas);
				break;

			case -7:
			case -22:

				menuView.clearSelection();
				// Cancel keys restore the size saved on entry, and only reset the font if it
				// changed.
				if (savedFontSize != Config.fontSize)
				{
					Config.fontSize = savedFontSize;
					book.pageLayout.loadSettings();
					book.pageLayout.setFontSize(Config.fontSize);
				}
				book.setCurrent(returnCanvas);
				break;
		}
	}

	/**
	 * Callback invoked when a key is held.
	 * 
	 * @param key Code of the key being held down
	 */
	protected final void keyRepeated(int key)
	{
		// Held keys repeat the same navigation.
		keyPressed(key);
	}

	protected final void pointerPressed(int x, int y)
	{
		book.pointerManager.press(x, y);
	}

	protected final void pointerReleased(int x, int y)
	{
		book.pointerManager.release(x, y);
		final byte action = book.pointerManager.getAction();

		switch (action)
		{
			case 20:
				// If the option at x and y is the selected one, select it.
				// Otherwise move the selection.
				final short oldSelected = menuView.getSelectedIndex();
				final int selected = menuView.hitTest(x, y);
				if (selected != -1)
				{
					if (selected == oldSelected)
					{
						// Same as pressing fire
						keyPressed(-5);
					}
					else
					{
						menuView.moveUp();
						keyPressed(-2);
					}
				}
				break;

			case 32:
				// Same as pressing fire
				keyPressed(-5);
				break;

			case 31:
				keyPressed(-6);
				break;

			case 33:
				keyPressed(-7);
				break;
		}
	}

	protected final void pointerDragged(int x, int y)
	{
		book.pointerManager.drag(x, y);
		final byte action = book.pointerManager.getAction();

		switch (action)
		{
			case 23:
				keyPressed(-1);
				break;

			case 21:
				keyPressed(-2);
				break;

			case 24:
				// keyPressed has no case for -3 or -4, so these drags do nothing.
				keyPressed(-3);
				break;

			case 22:
				keyPressed(-4);
				break;
		}
	}

}
