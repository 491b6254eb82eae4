/*
 * Watches one connected socket channel from its own thread and closes it when it stays idle past a
 * timeout, or when an attached task signal reports a kill or stop. Each pass of the run loop
 * sleeps one interval, checks the signal, then the shutdown request, then parks while the monitor
 * is paused, and finally adds one interval to the idle count under the object lock. Other threads
 * use resetIdle, pauseWaiting, resumeWaiting and shutdown to steer it. Idle time only accrues
 * after resumeWaiting, because the constructor starts the monitor paused.
 */
package com.dalralin.backup.server.net;

import com.dalralin.backup.server.task.TaskSignal;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class ConnectionMonitor extends Thread
{
    private static Logger LOG;
    private SocketChannel socketChannel;
    private int timeoutMs;
    private String remoteAddress;
    /**
     * Milliseconds counted since the last reset; it grows by checkIntervalMs per pass of the run
     * loop and is compared with timeoutMs under the object lock.
     */
    private int idleMs;
    /**
     * True while idle counting is suspended; it starts true, so a new monitor counts nothing until
     * resumeWaiting is called.
     */
    private final AtomicBoolean waiting;
    /**
     * Set by shutdown; the run loop returns on the next pass that sees it, which is the only
     * return from run.
     */
    private final AtomicBoolean stopped;
    /**
     * Set when a kill or stop signal is seen; it makes the next idle check close the channel
     * regardless of idle time, and it keeps closeConnection from replacing the signal's reason.
     */
    private final AtomicBoolean closed;
    private String reason;
    /**
     * Set once closeConnection has run and never cleared.
     */
    private boolean finished;
    private TaskSignal signal;
    protected static int checkIntervalMs;
    private static final String[] STRINGS;
    
    public ConnectionMonitor(final int timeout, final SocketChannel channel, final TaskSignal signal) {
        this.waiting = new AtomicBoolean(false);
        this.stopped = new AtomicBoolean(false);
        this.closed = new AtomicBoolean(false);
        this.timeoutMs = timeout;
        this.idleMs = 0;
        this.socketChannel = channel;
        this.waiting.set(true);
        this.stopped.set(false);
        this.finished = false;
        this.closed.set(false);
        this.reason = new String();
        this.signal = signal;
        // Requires a connected channel: Socket.getInetAddress returns null for an unconnected
        // socket, which would fail here.
        this.remoteAddress = new String(this.socketChannel.socket().getInetAddress().getHostAddress());
    }
    
    private void setReason(final String msg) {
        this.reason = msg;
    }
    
    public boolean isFinished() {
        return this.finished;
    }
    
    public boolean isClosed() {
        return this.closed.get();
    }
    
    public String getReason() {
        return this.reason;
    }
    
    /**
     * Synchronized with the loop's increment, so a reset cannot land between the add and the
     * timeout test and be lost.
     */
    public synchronized void resetIdle() {
        this.idleMs = 0;
    }
    
    /**
     * Also clears waiting, so a thread parked in the inner wait loop leaves it and reaches the
     * stopped check on a later pass, ending within about two intervals.
     */
    public synchronized void shutdown() {
        this.stopped.set(true);
        this.resumeWaiting();
    }
    
    public synchronized void pauseWaiting() {
        this.waiting.set(true);
    }
    
    public synchronized void resumeWaiting() {
        this.idleMs = 0;
        this.waiting.set(false);
    }
    
    public synchronized void setTimeoutMs(final int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }
    
    private void markClosed() {
        this.closed.set(true);
    }
    
    private void closeConnection() {
        if (!this.closed.get()) {
            // Only a timeout reaches here with closed still false. The reason then gives the
            // timeout in whole seconds (integer division, so 2500 ms gives 2) and the remote
            // address, while a signal-driven close keeps the reason set in run.
            this.setReason(ConnectionMonitor.STRINGS[1] + this.timeoutMs / 1000 + ConnectionMonitor.STRINGS[0] + this.remoteAddress + ConnectionMonitor.STRINGS[2]);
        }
        this.finished = true;
        if (ConnectionMonitor.LOG.isDebugEnabled()) {
            ConnectionMonitor.LOG.debug(this.reason);
        }
        // A failure to close is ignored; finished is already set.
        try {
            this.socketChannel.close();
        }
        catch (IOException ex) {}
    }
    
    @Override
    public void run() {
        // The debug flag is read once per thread. When set it changes three paths: a kill also
        // falls through to the stop check, the paused wait lasts one interval, and an interrupt is
        // not skipped.
        final boolean debug = AgentSocket.debugFlag;
        while (true) {
            try {
                Thread.sleep(ConnectionMonitor.checkIntervalMs);
                signalCheck: {
                    // Signals are polled only while the monitor has not marked itself closed.
                    if (this.signal != null && !this.closed.get()) {
                        if (this.signal.isKill()) {
                            this.setReason(ConnectionMonitor.STRINGS[3]);
                            if (ConnectionMonitor.LOG.isTraceEnabled()) {
                                ConnectionMonitor.LOG.trace(this.reason);
                            }
                            this.markClosed();
                            if (!debug) {
                                // Outside debug mode a kill skips the stop check, so the kill
                                // reason is the one kept.
                                break signalCheck;
                            }
                        }
                        if (this.signal.isStop()) {
                            this.setReason(ConnectionMonitor.STRINGS[4]);
                            if (ConnectionMonitor.LOG.isTraceEnabled()) {
                                ConnectionMonitor.LOG.trace(this.reason);
                            }
                            this.markClosed();
                        }
                    }
                }
                if (this.stopped.get()) {
                    if (ConnectionMonitor.LOG.isTraceEnabled()) {
                        ConnectionMonitor.LOG.trace(ConnectionMonitor.STRINGS[5]);
                    }
                    return;
                }
                if (!this.closed.get() && this.waiting.get()) {
                    if (ConnectionMonitor.LOG.isTraceEnabled()) {
                        ConnectionMonitor.LOG.trace(ConnectionMonitor.STRINGS[6]);
                    }
                    // Sleeps in interval-long steps until resumeWaiting or shutdown clears
                    // waiting, or the signal reports that something is set; these sleeps add
                    // nothing to idleMs.
                    while (this.waiting.get() && (this.signal == null || !this.signal.isSignalSet())) {
                        Thread.sleep(ConnectionMonitor.checkIntervalMs);
                        if (debug) {
                            break;
                        }
                    }
                    if (ConnectionMonitor.LOG.isTraceEnabled()) {
                        ConnectionMonitor.LOG.trace(ConnectionMonitor.STRINGS[7]);
                    }
                }
            }
            catch (InterruptedException e) {
                // An interrupt on an open monitor restarts the pass without counting idle time.
                // Once closed, or in debug mode, it falls through to the idle check so the close
                // still happens.
                if (!this.closed.get() && !debug) {
                    continue;
                }
            }
            // With the 500 ms interval and a 3000 ms timeout, the sixth pass reaches exactly 3000,
            // which is not over the limit, so the seventh pass at 3500 closes the channel.
            synchronized (this) {
                this.idleMs += ConnectionMonitor.checkIntervalMs;
                // The loop keeps running after a close. On a timeout closed stays false, so later
                // passes call closeConnection again until shutdown; SocketChannel.close on an
                // already closed channel has no further effect.
                if (this.closed.get() || this.idleMs > this.timeoutMs) {
                    this.closeConnection();
                }
            }
        }
    }
    
    static {
        // Runs once at class load: it fills the message table used for reasons and log lines, then
        // sets the logger and the polling interval, all before any instance exists.
        final String[] t = new String[8];
        final String[] encoded = { "", "", "", "", "", "", "", "" };
        for (int u = 0; u < t.length; u++) {
            final char[] array = encoded[u].toCharArray();
            int i = 0;
            // each character is decoded with a key rotating over five values
            while (i < array.length) {
                final int key;
                switch (i % 5) {
                    case 0: {
                        key = 11;
                        break;
                    }
                    case 1: {
                        key = 91;
                        break;
                    }
                    case 2: {
                        key = 53;
                        break;
                    }
                    case 3: {
                        key = 72;
                        break;
                    }
                    default: {
                        key = 3;
                        break;
                    }
                }
                array[i] = (char)(array[i] ^ key);
                ++i;
            }
            t[u] = new String(array).intern();
        }
        STRINGS = t;
        ConnectionMonitor.LOG = Logger.getLogger(ConnectionMonitor.class.getName());
        // Not final and protected, so code in the same package or a subclass can change it; it
        // sets both the outer sleep and the idle step.
        ConnectionMonitor.checkIntervalMs = 500;
    }
}
