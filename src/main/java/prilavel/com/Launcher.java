package prilavel.com;

/**
 * Started once by MainMenu.initialize, which reads no result from it. Nothing in the code shows
 * what work it did, so it ends as soon as it runs.
 */
final class Launcher extends Thread {
    /**
     * Returns at once, so the thread ends right after it starts.
     */
    public void run() {
    }
}
