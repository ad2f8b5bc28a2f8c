/*
 * Plays a page transition on its own thread by stepping animation state held in a PageViewer. The
 * constructor reads the step count from the viewer and clears its animation-ready flag. Each loop
 * pass sleeps for the viewer's speed, then acts on the current transition mode. For that mode it
 * moves offsets or shape corners by one cell, decrements the steps left and resizes the band from
 * them. It then repaints only the regions that changed. Once no steps remain, the loop stops,
 * marks the animation ready and repaints the whole view.
 */
package prilavel.com;

final class TransitionThread
extends Thread
{

	private boolean running;
	private int stepsLeft;
	private final PageViewer view;

	/**
	 * Prepares the steps of the transition.
	 */
	public TransitionThread(PageViewer viewer)
	{
		view = viewer;
		running = true;
		// Each matching mode branch decrements this once per pass, so N steps take N animated
		// passes plus one more pass that ends the loop.
		stepsLeft = PageViewer.getUnitCount(viewer);
		// Stays false until the final pass sets it back, so the viewer can tell a transition is
		// under way.
		PageViewer.setAnimationReady(viewer, false);
	}

	// Draws the component, as long as there are more steps to run. 
	// It releases itself thread when finished
	public void run()
	{
		while (running)
		{
			try 
			{
				// The sleep comes before the step, so the first frame appears one speed interval
				// after the thread starts.
				sleep(PageViewer.getSpeed(view));

				if (stepsLeft != 0) 
				{
					// The offset grows by one cell and the band is twice the width still to go.
					// For example, with cell width 10 and 4 steps left, offsetX gains 10,
					// stepsLeft becomes 3 and the band becomes 60.
					if (PageViewer.getTransitionMode(view) == PageViewer.MODE_NONE){
						PageViewer.addOffsetX(view, PageViewer.getCellWidth(view));
						stepsLeft--;
						PageViewer.setBandWidth(view, 2 * stepsLeft
					* PageViewer.getCellWidth(view));
						view.repaint(0,0,PageViewer.getOffsetX(view),
					PageViewer.getViewHeight(view));
						// Flushing after each request makes the left strip and the mirrored right
						// strip paint as separate regions.
						view.serviceRepaints();
						view.repaint(PageViewer.getViewWidth(view)-PageViewer.getOffsetX(view),0,PageViewer.getOffsetX(view),
					PageViewer.getViewHeight(view));
						view.serviceRepaints();
					}
					// The band shrinks by one cell per step, and only the area between the band
					// edge and the offset is repainted.
					if (PageViewer.getTransitionMode(view) == PageViewer.MODE_SPLIT_VERTICAL) 
					{
						PageViewer.addOffsetX(view, PageViewer.getCellWidth(view));
						stepsLeft--;
						PageViewer.setBandWidth(view, stepsLeft
					* PageViewer.getCellWidth(view));
						view.repaint(PageViewer.getBandWidth(view),0,
								PageViewer.getOffsetX(view)-PageViewer.getBandWidth(view),
								PageViewer.getViewHeight(view));

					}
					// This is the vertical counterpart of MODE_NONE: the strip above offsetY and
					// the strip below offsetY plus the band are repainted.
					if (PageViewer.getTransitionMode(view) == PageViewer.MODE_BAND_HORIZONTAL) {

						PageViewer.addOffsetY(view, PageViewer.getCellHeight(view));
						stepsLeft--;
						PageViewer.setBandHeight(view, 2 * stepsLeft
					* PageViewer.getCellHeight(view));
						view.repaint(0,0,
								PageViewer.getViewWidth(view),
						PageViewer.getOffsetY(view));
						view.serviceRepaints();
						view.repaint(0,
						PageViewer.getOffsetY(view)+PageViewer.getBandHeight(view),
						PageViewer.getViewWidth(view),
						PageViewer.getViewHeight( view)-(PageViewer.getOffsetY(view)+PageViewer.getBandHeight(view)));
						view.serviceRepaints();

					}
					if (PageViewer.getTransitionMode(view) == PageViewer.MODE_BAND_VERTICAL) 
					{

						PageViewer.addOffsetY(view, PageViewer.getCellHeight(view));
						stepsLeft--;
						PageViewer.setBandHeight(view, stepsLeft
					* PageViewer.getCellHeight(view));
						view.repaint(0,
								PageViewer.getBandHeight(view),
						PageViewer.getViewWidth(view),
						PageViewer.getOffsetY(view)-PageViewer.getBandHeight(view));
						view.serviceRepaints();

					}
					// Strips are repainted before advancing, so the width uses the previous band.
					// For example, savedCellWidth 40, band 20 and cell 5 give a 15-wide region at
					// x = i*40.
					if (PageViewer.getTransitionMode(view) == PageViewer.MODE_COLUMNS) 
					{

						for (int i = 0; i < PageViewer.getStripCount(view); i++) {
							view.repaint(i*PageViewer.getSavedCellWidth(view),
									0,
									PageViewer.getSavedCellWidth(view)-PageViewer.getBandWidth(view)-PageViewer.getCellWidth(view),
									PageViewer.getViewHeight(view));
							view.serviceRepaints();
						}
						PageViewer.addOffsetX(view, PageViewer.getCellWidth(view));
						stepsLeft--;
						PageViewer.setBandWidth(view, stepsLeft
					* PageViewer.getCellWidth(view));

					}
					// Unlike MODE_COLUMNS, the band shrinks before the strips repaint, so heights
					// use the new band.
					if (PageViewer.getTransitionMode(view) == PageViewer.MODE_STRIPES)
					{
						PageViewer.addOffsetY(view, PageViewer.getCellHeight(view));
						stepsLeft--;
						PageViewer.setBandHeight(view, stepsLeft
					* PageViewer.getCellHeight(view));
						for (int i = 0; i < PageViewer.getStripCount(view); i++)
						{
							view.repaint(0,
									i*PageViewer.getSavedCellHeight(view),PageViewer.getViewWidth(view),
									PageViewer.getSavedCellHeight(view)-PageViewer.getBandHeight(view)-PageViewer.getCellHeight(view));
							view.serviceRepaints();
						}
					}
					if (PageViewer.getTransitionMode(view) == PageViewer.MODE_ROWS_UP) {
						PageViewer.addOffsetY(view, PageViewer.getCellHeight(view));
						stepsLeft--;
						PageViewer.setBandHeight(view, stepsLeft
					* PageViewer.getCellHeight(view));
						view.repaint(0,
								0,
								PageViewer.getViewWidth(view),PageViewer.getOffsetY(view));

					}
					// No offset changes here; the one-cell-high row at y = band - offsetY moves up
					// as the band shrinks.
					if(PageViewer.getTransitionMode(view) == PageViewer.MODE_ROWS_DOWN){
						stepsLeft--;
						PageViewer.setBandHeight(view, stepsLeft
					* PageViewer.getCellHeight(view));
						view.repaint(PageViewer.getOffsetX(view),
						PageViewer.getBandHeight(view)-PageViewer.getOffsetY(view),
						PageViewer.getViewWidth(view),PageViewer.getCellHeight(view));

					}
					if(PageViewer.getTransitionMode(view)==PageViewer.MODE_COLUMNS_RIGHT){
						PageViewer.addOffsetX(view, PageViewer.getCellWidth(view));
						stepsLeft--;
						PageViewer.setBandWidth(view, stepsLeft
					* PageViewer.getCellWidth(view));
						view.repaint(0,0,
								PageViewer.getOffsetX(view),
								PageViewer.getViewHeight(view));
					}

					if(PageViewer.getTransitionMode(view)==PageViewer.MODE_COLUMN_FILL){
						stepsLeft--;
						PageViewer.setBandWidth(view, stepsLeft
					* PageViewer.getCellWidth(view));
						view.repaint(PageViewer.getBandWidth(view)-PageViewer.getOffsetX(view),PageViewer.getOffsetY(view),
								PageViewer.getCellWidth(view),
								PageViewer.getViewHeight(view));

					}
					// The x corners move by one cell in pairs, X1 and X2 up and X3 and X4 down,
					// and likewise for the y corners; no band is tracked, so the whole view
					// repaints.
					if (PageViewer.getTransitionMode(view) == PageViewer.MODE_DIAMOND) {

						PageViewer.addTriangleX1(view, PageViewer.getCellWidth(view));
						PageViewer.addTriangleX2(view, PageViewer.getCellWidth(view));
						PageViewer.subtractTriangleX3(view, PageViewer.getCellWidth(view));
						PageViewer.subtractTriangleX4(view, PageViewer.getCellWidth(view));
						PageViewer.subtractTriangleY1(view, PageViewer.getCellHeight(view));
						PageViewer.subtractTriangleY2(view, PageViewer.getCellHeight(view));
						PageViewer.addTriangleY3(view, PageViewer.getCellHeight(view));
						PageViewer.addTriangleY4(view, PageViewer.getCellHeight(view));
						stepsLeft--;
						view.repaint();
					}
				} else {
					running = false;
					PageViewer.setAnimationReady(view, true);
					view.repaint();
				}
			}
			catch (InterruptedException ex) 
			{
				// An interrupt does not clear running, so the loop carries on with the next pass.
				ex.printStackTrace();
			}
		}
	}
}
