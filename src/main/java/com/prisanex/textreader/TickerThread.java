package com.prisanex.textreader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Sends a message with arg1 9 to the handler about once a second until stopTicking is called.
 */
class TickerThread extends Thread {

    private final Handler handler;
    private boolean running;

    /**
     * Creates instance of the <code>TickerThread</code> class.
     *
     * @param handler The <code>Handler</code> receiving the tick messages.
     */
    public TickerThread(Handler handler) {
        this.handler = handler;
    }

    /**
     * Stops the thread.
     */
    public synchronized void stopTicking() {
        running = false;
    }

    // Thread.run().
    @Override
    public synchronized void run() {
        Looper.prepare();
        setPriority(Thread.MIN_PRIORITY);
        // This is set here rather than in the constructor, so a stopTicking call made before start
        // is overridden.
        running = true;
        while (true) {
            try {
                // wait releases the monitor so that the synchronized stopTicking can run. Nothing
                // notifies, so stopping takes effect within a second, with no further tick.
                wait(1000);
            } catch (InterruptedException e) {
                // Do nothing in this case.
            }
            if (running) {
                // Send a tick message once a second.
                Message msg = new Message();
                msg.arg1 = 9;
                handler.sendMessage(msg);
            } else {
                return;
            }
        }
    }
}
