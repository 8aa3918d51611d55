import java.util.TimerTask;

/**
 * Timer task that runs the wrapped thread's run method.
 */
public final class TimerRunner extends TimerTask
{

    public TimerRunner(Thread thread)
    {
        this.thread = thread;
    }

    public final void run()
    {
        // Calls run() directly on the timer thread; no new thread is started.
        thread.run();
    }
    
    private Thread thread;
}
