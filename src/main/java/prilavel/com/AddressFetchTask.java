/*
 * Runs the Bluetooth address lookup of the given PassManager on whatever thread executes it.
 */
package prilavel.com;

final class AddressFetchTask implements Runnable {
    private final PassManager owner;

    AddressFetchTask(PassManager myPM) {
        owner = myPM;
    }

    public final void run() {
        PassManager.fetchAddress(owner);
    }
}
