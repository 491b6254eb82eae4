/*
 * Opens a TCP SocketChannel with a time limit by running the blocking open on a helper thread and
 * polling it from the caller every 100 ms. The caller gets the connected channel, the helper's own
 * IOException, or an InterruptedIOException once the counted polls exceed the limit. connectByHost
 * first resolves a host name and wraps a lookup failure in ServerException.
 */
package com.dalralin.backup.server.net;

import com.dalralin.util.ServerException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

public class SocketConnector
{
    /**
     * Elapsed time is counted in these steps rather than measured, so the wait can run past the
     * limit by up to one step plus scheduling delay.
     */
    private static final int POLL_INTERVAL_MS = 100;
    private static final String[] STRINGS;
    
    /**
     * Example: with timeoutMs 250 the counter reads 100, 200 and then 300, and 300 > 250 gives up;
     * timeoutMs 0 still waits one poll. An interrupt during the sleep is swallowed, and the step
     * still counts.
     */
    public static SocketChannel connectWithTimeout(final InetAddress host, final int port, final int timeoutMs) throws InterruptedIOException, IOException {
        final InetSocketAddress socketAddress = new InetSocketAddress(host, port);
        final ConnectThread newSocket = new ConnectThread(socketAddress);
        newSocket.start();
        IOException throwIOEx = null;
        int elapsedTime = 0;
        while (true) {
            // The helper sets either the channel or the error, never both, so a poll sees at most
            // one of them.
            if (!newSocket.isConnected()) {
                if (newSocket.hasError()) {
                    throwIOEx = newSocket.getError();
                    break;
                }
                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                }
                catch (InterruptedException ex) {}
                elapsedTime += POLL_INTERVAL_MS;
                if (elapsedTime > timeoutMs) {
                    // an interrupt aborts the pending connect; a channel that opened meanwhile is closed
                    newSocket.interrupt();
                    try {
                        newSocket.join();
                    }
                    catch (InterruptedException ex) {}
                    // If the open completed just before the interrupt, the channel exists and is
                    // closed here, so the caller, who only sees the exception, is not left with an
                    // open channel.
                    if (newSocket.isConnected()) {
                        newSocket.getChannel().close();
                    }
                    // host.getHostName may perform a reverse lookup of the address to build this
                    // message.
                    throw new InterruptedIOException(SocketConnector.STRINGS[4] + host.getHostName() + SocketConnector.STRINGS[3] + timeoutMs + SocketConnector.STRINGS[2]);
                }
            }
            else {
                return newSocket.getChannel();
            }
        }
        // Reached only through the error branch's break, so throwIOEx is the helper's non-null
        // exception.
        throw throwIOEx;
    }
    
    public static SocketChannel connectByHost(final String host, final int port, final int timeout) throws ServerException, IOException {
        InetAddress inetAddr = null;
        try {
            // InetAddress.getByName accepts either a literal address or a name to resolve.
            inetAddr = InetAddress.getByName(host);
        }
        catch (UnknownHostException ex) {
            throw new ServerException(SocketConnector.STRINGS[1] + host + SocketConnector.STRINGS[0], ex);
        }
        return connectWithTimeout(inetAddr, port, timeout);
    }
    
    static {
        final String[] t = new String[5];
        final String[] encoded = { "", "", "", "", "" };
        for (int u = 0; u < t.length; u++) {
            final char[] array = encoded[u].toCharArray();
            int i = 0;
            // each character is decoded with a key rotating over five values
            while (i < array.length) {
                final int key;
                switch (i % 5) {
                    case 0: {
                        key = 102;
                        break;
                    }
                    case 1: {
                        key = 80;
                        break;
                    }
                    case 2: {
                        key = 126;
                        break;
                    }
                    case 3: {
                        key = 118;
                        break;
                    }
                    default: {
                        key = 43;
                        break;
                    }
                }
                array[i] = (char)(array[i] ^ key);
                ++i;
            }
            t[u] = new String(array).intern();
        }
        STRINGS = t;
    }
    
    /**
     * Helper thread that performs one blocking SocketChannel.open and records either the channel
     * or the IOException.
     */
    static class ConnectThread extends Thread
    {
        /**
         * Volatile so the polling thread sees the channel as soon as the helper assigns it.
         */
        private volatile SocketChannel channel;
        private InetSocketAddress address;
        private IOException error;
        
        public ConnectThread(final InetSocketAddress address) {
            this.channel = null;
            this.address = null;
            this.error = null;
            this.address = address;
        }
        
        @Override
        public void run() {
            SocketChannel newChannel = null;
            try {
                // Blocks until connected. Interrupting this thread closes the channel and throws
                // ClosedByInterruptException, an IOException, which lands in error.
                newChannel = SocketChannel.open(this.address);
            }
            catch (IOException ex) {
                this.error = ex;
                return;
            }
            // Assigned only after a successful open, so a non-null channel always means connected.
            this.channel = newChannel;
        }
        
        public boolean isConnected() {
            return this.channel != null;
        }
        
        public boolean hasError() {
            return this.error != null;
        }
        
        public SocketChannel getChannel() {
            return this.channel;
        }
        
        public IOException getError() {
            return this.error;
        }
    }
}
