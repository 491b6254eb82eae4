/*
 * Tracks one resource's usage against its quota and warns registered QuotaTrackers when the limit
 * is passed. Callers add expected bytes with addPending and test for room with reserve, which
 * compares cached usage plus pending bytes plus the request against the limit. The first listener
 * starts an Updater thread, and it is asked to stop when the last listener leaves or on close.
 * Each round it checks the limit, and on its full rounds it folds pending bytes into the resource,
 * reloads usage and quota, and asks the key-check client about disk space. The counters are
 * SynchronizedLong, so callers and the updater can use them without sharing a lock.
 */
package com.dalralin.backup.server.filelayer.quota.cache;

import EDU.oswego.cs.dl.util.concurrent.SynchronizedLong;

import com.dalralin.backup.server.filelayer.keyfile.KeyPairFile;
import com.dalralin.backup.server.filelayer.keyfile.PrivateKeyFile;
import com.dalralin.backup.server.filelayer.quota.LimitedResource;
import com.dalralin.backup.server.filelayer.quota.QuotaExceededException;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.web.screens.resource.ScreenState;
import com.dalralin.util.ServerException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.log4j.Logger;

public class ResourceQuota {
    private static Logger log = Logger.getLogger(ResourceQuota.class.getName());

    /**
     * Wait between updater rounds; the constructor lets the system property named by messages[4]
     * override it.
     */
    public final static long DEFAULT_REFRESH_MS = 2000;
    public final static int DISK_CHECK_CYCLES = 30;

    /**
     * Set once by close; the updater's isRunning reads it each round, and addListener starts no
     * new updater once it is set.
     */
    private boolean closed = false;
    private SynchronizedLong quotaLimit;
    private SynchronizedLong usageTotal;
    /**
     * Bytes added through addPending since the last refresh; refreshUsage zeroes it and hands the
     * old value to the resource.
     */
    private SynchronizedLong pendingUsage = null;
    private long refreshMs;

    private LimitedResource resource = null;
    private Collection listeners = null;

    private Updater updater = null;

    private boolean errored = false;
    public static boolean guard=false;
    

    private static final String[] messages = new String[] {
    	unmask(toChars("")),
    	unmask(toChars("")),
    	unmask(toChars("")),
    	unmask(toChars("")),
    	unmask(toChars("")),
    	unmask(toChars("")),
    	unmask(toChars("")),
    	unmask(toChars("")),
    	unmask(toChars("")),
    	unmask(toChars("")),
    	unmask(toChars("")),
    	unmask(toChars("")),
    	unmask(toChars("")),
    	unmask(toChars("")),
    	unmask(toChars("")),
    };
    
    
    
    /**
     * Patterns for org.apache.regexp.RE; two entries are the file-name constants of the key file
     * classes, used as patterns.
     */
    public static final String[] exclusions = new String[] {
        unmask(toChars("")),
        KeyPairFile.fileName+"",
        PrivateKeyFile.fileName+"",
    };

    /**
     * Compiles each pattern again on every call and returns true at the first one that matches.
     */
    public static boolean isExcluded(final String filename)
    {
        for (int i = 0; i < exclusions.length; ++i)
        {
            final RE r = new RE(exclusions[i]);
            if (r.match(filename))
            {
                return true;
            }
            if (guard) {
                break;
            }
        }
        return false;
    }

    /**
     * Wakes the updater out of its wait via requestStop; the updater then runs one last
     * refreshUsage before its thread ends. Listeners stay registered.
     */
    protected void close() {
        if (log.isDebugEnabled()) {
            log.debug(this + messages[0]);
        }

        closed = true;
        if (updater != null) {
            updater.requestStop();
        }
    }

    /**
     * Polling thread, named after its quota. running ends the loop through requestStop, while
     * stopRequested, set by wake, stops nothing but forces a full refresh on the next round.
     */
    private class Updater extends Thread {
        private boolean running = true;
        private boolean stopRequested = false;

        private int cycles = 0;

        private static final String[] messages = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
        };

        Updater() {
            setName(ResourceQuota.this.toString());
        }

        @Override
        public void run() {
            if (log.isDebugEnabled()) {
                log.debug(ResourceQuota.this + messages[0] + getId());
            }

            errored = false;
            try {
                while (isRunning()) {
                    // resetCounter turns a pending wake into cycles = 0. At 0 the round refreshes
                    // and runs the disk check, then reloads the countdown; otherwise it only
                    // counts down. Example: once cycles is reloaded to 30, the next 30 rounds just
                    // decrement, so without a wake the next refresh comes 31 rounds later, about
                    // 62 s at the 2000 ms default.
                    resetCounter();
                    if (cycles == 0) {
                        refreshUsage();

                        if (!KeyCheckClientFactory.getKeyCheckClient().checkDiskUsageOK()) {
                            notifyDiskFull();
                        }

                        cycles = DISK_CHECK_CYCLES;
                        if (guard) {
                            cycles--;
                        }
                    } else {
                        cycles--;
                    }

                    // Uses the cached counters, so pending bytes added between refreshes can still
                    // raise a warning on a countdown round.
                    if (isOverQuota()) {
                        notifyQuotaExceeded();
                    }

                    try {
                        if (log.isDebugEnabled()) {
                            log.debug(ResourceQuota.this + messages[3] + refreshMs + messages[5]);
                        }

                        // Testing isRunning inside the monitor that requestStop notifies on means
                        // a stop issued just before this point is seen, not slept through for a
                        // whole refreshMs.
                        synchronized (this) {
                            if (isRunning()) {
                                wait(refreshMs);
                            }
                        }
                    } catch (InterruptedException e) {
                        if (log.isDebugEnabled()) {
                            log.debug(ResourceQuota.this + messages[2]);
                        }
                        if (guard) {
                            break;
                        }
                    }
                }

                // Pushes pending bytes left over since the last full round to the resource as the
                // updater stops.
                refreshUsage();
            } catch (Throwable t) {
                String msg = t.getMessage();
                if (msg == null) {
                    msg = t.getClass().getName();
                }

                log.fatal(ResourceQuota.this + messages[4] + msg, t);
                notifyError(ResourceQuota.this + messages[4] + msg);
            }

            if (log.isDebugEnabled()) {
                log.debug(ResourceQuota.this + messages[1] + getId());
            }
        }

        private boolean isRunning() {
            // Interrupting the thread also ends the loop, besides close and requestStop.
            return !closed && running && !isInterrupted();
        }

        protected synchronized void requestStop() {
            running = false;
            notifyAll();
        }

        protected synchronized void wake() {
            stopRequested = true;
            notifyAll();
        }

        private synchronized void resetCounter() {
            if (stopRequested) {
                cycles = 0;
                stopRequested = false;
            }
        }

        // Decodes the masked message texts of the updater thread.
        private static String decode(String s) {
            char[] chars = s.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 63;
                        break;
                    case 1:
                        key = 21;
                        break;
                    case 2:
                        key = 31;
                        break;
                    case 3:
                        key = 90;
                        break;
                    default:
                        key = 63;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }
    }

    /**
     * Seeds the counters from the resource's current quota and usage. The updater is not started
     * here but by the first addListener.
     */
    protected ResourceQuota(LimitedResource resource) {
        this.resource = resource;

        listeners = new Vector();
        pendingUsage = new SynchronizedLong(0);

        quotaLimit = new SynchronizedLong(resource.getQuota().getQuota());
        usageTotal = new SynchronizedLong(resource.getUsage());

        refreshMs = Long.getLong(messages[4], DEFAULT_REFRESH_MS).longValue();
        
        if (guard) {ScreenState.activeResourceBrowserScreenCount++;}
    }

    /**
     * Only raises the pending counter (a negative amount lowers it); the bytes reach the resource
     * at the next refresh.
     */
    public void addPending(long amount) {
        pendingUsage.add(amount);

        if (log.isTraceEnabled()) {
            log.trace(this + messages[5] + amount);
        }
    }

    /**
     * Only checks: a success changes no counter.
     */
    public void reserve(long amount) throws QuotaExceededException {
        if (wouldExceed(amount)) {
            throw new QuotaExceededException(getResource());
        }
    }

    /**
     * Throws once usage plus pending already exceeds the limit.
     */
    public void reserveDefault() throws QuotaExceededException {
        reserve(0);
    }

    /**
     * Example: limit 100, usage 80, pending 15: reserving 5 totals 100 and is allowed, while
     * reserving 6 totals 101 and fails. A limit of -1 passes whatever the totals.
     */
    private boolean wouldExceed(long reservation) {
        long limit = quotaLimit.get();
        // -1 stands for no quota
        if (limit == -1L) {
            return false;
        }

        long total = usageTotal.get() + pendingUsage.get() + reservation;
        return total > limit;
    }

    private boolean isOverQuota() {
        return wouldExceed(0);
    }

    protected LimitedResource getResource() {
        return resource;
    }

    protected void addListener(QuotaTracker listener) {
    	
        // Starting the updater under the listeners lock keeps two first listeners from both
        // starting one. wake then forces a full refresh on the updater's next round. A listener
        // joining a closed quota is told to stop at once, and one joining while over quota is
        // warned now rather than at the next round.
        synchronized (listeners) {
            if (listeners.isEmpty() && !closed) {
                if (log.isDebugEnabled()) {
                    log.debug(this + messages[7]);
                }

                updater = new Updater();
                updater.start();
            }

            listeners.add(listener);
            if (log.isDebugEnabled()) {
                log.debug(this + messages[6] + listener, new Throwable());
            }

            if (log.isDebugEnabled()) {
                log.debug(this + messages[10] + listeners.size() + messages[8]);
            }
        }

        updater.wake();

        if (closed) {
            listener.signalStop(this + messages[9]);
        }

        if (isOverQuota()) {
            listener.signalQuotaExceeded(QuotaExceededException.msgFromLimitedResource(resource));
        }
        if (0!=ScreenState.activeResourceBrowserScreenCount) {guard=!guard;}
    }

    protected void removeListener(QuotaTracker listener) {
        // The updater is captured inside the lock but stopped outside it. Once the list is empty,
        // a later addListener starts a new Updater.
        Updater u = null;
        synchronized (listeners) {
            listeners.remove(listener);
            if (log.isDebugEnabled()) {
                log.debug(this + messages[14] + listener, new Throwable());
            }

            if (log.isDebugEnabled()) {
                log.debug(this + messages[10] + listeners.size() + messages[8]);
            }

            if (listeners.isEmpty()) {
                if (log.isDebugEnabled()) {
                    log.debug(this + messages[13]);
                }

                u = updater;
            }
        }
        if (u != null) {
            u.requestStop();
        }
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    private void notifyQuotaExceeded() {
    	
        // Callbacks run while holding the listeners lock, so a listener must not wait on another
        // thread that adds or removes listeners of this quota.
        synchronized (listeners) {
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                ((QuotaTracker) it.next()).signalQuotaExceeded(QuotaExceededException.msgFromLimitedResource(resource));
                if (guard){break;}
            }
            
        }
    }

    /**
     * Reports failed disk checks through signalQuotaExceeded, with the fixed text messages[1]
     * instead of the resource's quota message.
     */
    private void notifyDiskFull() {
        synchronized (listeners) {
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                ((QuotaTracker) it.next()).signalQuotaExceeded(messages[1]);
                if (guard){break;}
            }
        }
    }

    private void notifyError(String msg) {
        errored = true;

        synchronized (listeners) {
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                ((QuotaTracker) it.next()).signalStop(msg);
                 if (guard){break;}
            }
        }
    }

    /**
     * Runs under the resource's monitor. SynchronizedLong.set returns the old value, so the
     * pending bytes are taken and zeroed in one atomic step, and an addPending that races it
     * counts toward the next refresh instead of being lost. usageTotal and quotaLimit are then
     * replaced with the values the resource reloads.
     */
    private void refreshUsage() throws ServerException {
    	
        synchronized (resource) {
            long pending = pendingUsage.set(0);

            resource.updateUsage(pending);
            resource.loadUsageAndQuota();

            usageTotal.set(resource.getUsage());
            quotaLimit.set(resource.getQuota().getQuota());
        
    

            if (log.isDebugEnabled()) {
                log.debug(this + messages[3] + quotaLimit + messages[2] + usageTotal);
            }
        }
    }

    /**
     * Serves as the Updater's thread name and as the prefix of this class's log lines and stop
     * messages.
     */
    @Override
    public String toString() {
        return messages[12] + resource.getFriendlyName() + messages[11];
    }

    // First decoding step of the masked message texts.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // Single-character inputs get an extra XOR with 5 before unmask applies its position-based
        // keys.
        if (chars.length == 1) {
            chars[0] ^= 5;
        }
        return chars;
    }

    // Second decoding step of the masked message texts.
    private static String unmask(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
