/*
 * Background send: passes the form's first two text fields and the pending data to sendRequestOf
 * and stores the result as the session's mode.
 */
package prilavel.com;

final class SendThread extends Thread {

    private final SendCanvas session;

    public SendThread(SendCanvas session) {
        this.session = session;
    }

    public final void run() {
        SendCanvas.setMode(this.session, SendCanvas.sendRequestOf(this.session, SendCanvas.getForm(this.session).getText(0),
                SendCanvas.getForm(this.session).getText(1), SendCanvas.getPendingData(this.session)));
        // A pending sending alert is cleared and redrawn first; then a TextPanel shows the mode
        // bytes and scheduleReset is called.
        if (SendCanvas.isSending(this.session)) {
            SendCanvas.clearSending(this.session, false);
            SendCanvas.setAlertWindow(this.session, null);
            this.session.repaint();
            this.session.serviceRepaints();
        }

        SendCanvas.setRetrying(this.session, true);
        SendCanvas.setAlertWindow(this.session, new TextPanel(SendCanvas.getBook(this.session)));
        SendCanvas.getAlertWindow(this.session).setContent(SendCanvas.getOwner(this.session), (byte) 10, SendCanvas.getModeBytesOf(this.session),
                (byte) 2, (byte) 0, 4000);
        SendCanvas.scheduleReset(this.session);
    }
}
