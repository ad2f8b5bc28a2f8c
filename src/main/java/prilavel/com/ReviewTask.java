package prilavel.com;

import java.util.TimerTask;

/**
 * Scrolls one line on each tick until the page reaches its last line, then cancels itself.
 */
public final class ReviewTask extends TimerTask {
	private final ReviewHost reviewHost;

	public final void run() {
		if (!ReviewHost.getLayout(reviewHost).atLastLine) {
			ReviewHost.getOwner(reviewHost).review.scrollNextLine();
		} else {
			cancel();
		}
	}

	public ReviewTask(ReviewHost reviewHost) {
		this.reviewHost = reviewHost;
	}
}
