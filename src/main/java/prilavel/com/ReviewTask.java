package prilavel.com;

import java.util.TimerTask;

/**
 * Calls advance on each tick until the status reports finished, then cancels the shared timer.
 */
public final class ReviewTask extends TimerTask {
	private final ReviewHost reviewHost;

	public final void run() {
		if (!ReviewHost.getStatus(reviewHost).finished) {
			ReviewHost.getOwner(reviewHost).review.advance();
		} else {
			ReviewHost.getTimer(reviewHost).cancel();
		}
	}

	public ReviewTask(ReviewHost reviewHost) {
		this.reviewHost = reviewHost;
	}
}
