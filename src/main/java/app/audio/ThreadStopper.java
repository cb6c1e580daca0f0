package app.audio;

/**
 * <p>
 * Quits the recorder {@link android.os.HandlerThread}.
 * </p>
 */
public class ThreadStopper implements Runnable {

    public final AudioEngine owner;

    /**
     * Creates a new {@code ThreadStopper}.
     */

    public ThreadStopper(final AudioEngine owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // quit() drops any messages still queued on the recorder looper.
        owner.recorderThread.quit();
    }
}
