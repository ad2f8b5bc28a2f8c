package prilavel.com;

/**
 * Runs a page transition by advancing the view one step every delay until the step count set at
 * construction runs out.
 */
final class TransitionThread
extends Thread
{

	private boolean running;
	private int stepsLeft;
	private final PageViewer view;

	/**
	 * Prepares the steps of the transition.
	 */
	public TransitionThread(PageViewer v)
	{
		view = v;
		running = true;
		stepsLeft = PageViewer.getStepTotal(v);
		// The view is marked not done here, before run starts, so it is busy from construction
		// onward.
		PageViewer.setDone(v, false);
	}

	// Draws the component, as long as there are more steps to run. 
	// It releases itself thread when finished
	public void run()
	{
		while (running)
		{
			try 
			{
				sleep(PageViewer.getDelay(view));

				// Each pass consumes at most one step per matching branch. At zero, the loop ends,
				// marks the view done and repaints it fully.
				if (stepsLeft != 0) 
				{
					if (PageViewer.getState(view) == 0){
						PageViewer.setX(view, PageViewer.getUnit(view));
						stepsLeft--;
						PageViewer.setY(view, 2 * stepsLeft
					* PageViewer.getUnit(view));
						view.repaint(0,0,PageViewer.getWidth(view),
					PageViewer.getHeight(view));
						// Each partial repaint is flushed before the next one, so the strips are
						// drawn in order.
						view.serviceRepaints();
						view.repaint(PageViewer.getRight(view)-PageViewer.getWidth(view),0,PageViewer.getWidth(view),
					PageViewer.getHeight(view));
						view.serviceRepaints();
					}
					if (PageViewer.getState(view) == PageViewer.MODE_SLIDE_LEFT) 
					{
						PageViewer.setX(view, PageViewer.getUnit(view));
						stepsLeft--;
						PageViewer.setY(view, stepsLeft
					* PageViewer.getUnit(view));
						view.repaint(PageViewer.getPadX(view),0,
								PageViewer.getWidth(view)-PageViewer.getPadX(view),
								PageViewer.getHeight(view));

					}
					if (PageViewer.getState(view) == PageViewer.MODE_SLIDE_UP) {

						PageViewer.setState(view, PageViewer.getUnitY(view));
						stepsLeft--;
						PageViewer.setOffset(view, 2 * stepsLeft
					* PageViewer.getUnitY(view));
						view.repaint(0,0,
								PageViewer.getRight(view),
						PageViewer.getPadY(view));
						view.serviceRepaints();
						view.repaint(0,
						PageViewer.getPadY(view)+PageViewer.getPadBottom(view),
						PageViewer.getRight(view),
						PageViewer.getHeight( view)-(PageViewer.getPadY(view)+PageViewer.getPadBottom(view)));
						view.serviceRepaints();

					}
					if (PageViewer.getState(view) == PageViewer.MODE_SLIDE_DOWN) 
					{

						PageViewer.setState(view, PageViewer.getUnitY(view));
						stepsLeft--;
						PageViewer.setOffset(view, stepsLeft
					* PageViewer.getUnitY(view));
						view.repaint(0,
								PageViewer.getPadBottom(view),
						PageViewer.getRight(view),
						PageViewer.getPadY(view)-PageViewer.getPadBottom(view));
						view.serviceRepaints();

					}
					if (PageViewer.getState(view) == PageViewer.MODE_COLUMNS) 
					{

						for (int i = 0; i < PageViewer.getCount(view); i++) {
							view.repaint(i*PageViewer.getColumnWidth(view),
									0,
									PageViewer.getColumnWidth(view)-PageViewer.getPadX(view)-PageViewer.getUnit(view),
									PageViewer.getHeight(view));
							view.serviceRepaints();
						}
						PageViewer.setX(view, PageViewer.getUnit(view));
						stepsLeft--;
						PageViewer.setY(view, stepsLeft
					* PageViewer.getUnit(view));

					}
					if (PageViewer.getState(view) == PageViewer.MODE_ROWS)
					{
						PageViewer.setState(view, PageViewer.getUnitY(view));
						stepsLeft--;
						PageViewer.setOffset(view, stepsLeft
					* PageViewer.getUnitY(view));
						for (int i = 0; i < PageViewer.getCount(view); i++)
						{
							view.repaint(0,
									i*PageViewer.getRowHeight(view),PageViewer.getRight(view),
									PageViewer.getRowHeight(view)-PageViewer.getPadBottom(view)-PageViewer.getUnitY(view));
							view.serviceRepaints();
						}
					}
					if (PageViewer.getState(view) == PageViewer.MODE_WIPE_LEFT) {
						PageViewer.setState(view, PageViewer.getUnitY(view));
						stepsLeft--;
						PageViewer.setOffset(view, stepsLeft
					* PageViewer.getUnitY(view));
						view.repaint(0,
								0,
								PageViewer.getRight(view),PageViewer.getPadY(view));

					}
					if(PageViewer.getState(view) == PageViewer.MODE_WIPE_RIGHT){
						stepsLeft--;
						PageViewer.setOffset(view, stepsLeft
					* PageViewer.getUnitY(view));
						view.repaint(PageViewer.getWidth(view),
						PageViewer.getPadBottom(view)-PageViewer.getPadY(view),
						PageViewer.getRight(view),PageViewer.getUnitY(view));

					}
					if(PageViewer.getState(view)==PageViewer.MODE_JUMP){
						PageViewer.setX(view, PageViewer.getUnit(view));
						stepsLeft--;
						PageViewer.setY(view, stepsLeft
					* PageViewer.getUnit(view));
						view.repaint(0,0,
								PageViewer.getWidth(view),
								PageViewer.getHeight(view));
					}

					if(PageViewer.getState(view)==PageViewer.MODE_SLIDE_RIGHT){
						stepsLeft--;
						PageViewer.setY(view, stepsLeft
					* PageViewer.getUnit(view));
						view.repaint(PageViewer.getPadX(view)-PageViewer.getWidth(view),PageViewer.getPadY(view),
								PageViewer.getUnit(view),
								PageViewer.getHeight(view));

					}
					if (PageViewer.getState(view) == PageViewer.MODE_RESET) {

						PageViewer.setWidth(view, PageViewer.getUnit(view));
						PageViewer.setHeight(view, PageViewer.getUnit(view));
						PageViewer.setRight(view, PageViewer.getUnit(view));
						PageViewer.setPadX(view, PageViewer.getUnit(view));
						PageViewer.setUnitY(view, PageViewer.getUnitY(view));
						PageViewer.setPadY(view, PageViewer.getUnitY(view));
						PageViewer.setPadBottom(view, PageViewer.getUnitY(view));
						PageViewer.setCount(view, PageViewer.getUnitY(view));
						stepsLeft--;
						view.repaint();
					}
				} else {
					running = false;
					PageViewer.setDone(view, true);
					view.repaint();
				}
			}
			catch (InterruptedException ex) 
			{
				// An interrupt is only printed. The loop keeps running until the steps are used
				// up.
				ex.printStackTrace();
			}
		}
	}
}
