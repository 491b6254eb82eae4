/*
 * Fetches a key pair from a backup agent and stores it for one set, guarded so that a set's
 * encryption is only initialised once. executeTask opens an agent socket, exchanges a fixed magic
 * value and reply code, then reads two length-prefixed blocks: a public-key text and a private
 * key. The private key taken from the public-key block is encrypted with the passphrase, and both
 * files are written through the file layer before the set is flagged done and saved. Every failure
 * is logged against the task run and marks the run as errored instead of propagating.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.keyfile.KeyPairFile;
import com.dalralin.backup.server.filelayer.keyfile.PrivateKeyFile;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CipherUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.KeyPair;

import org.apache.log4j.Logger;

public class EncryptionInitTask extends RetryingTask implements Serializable, TaskForSet {

    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(EncryptionInitTask.class.getName());
    public static final String NAME = "";
    public static final String DESCRIPTION = "";
    public static final int TYPE = 0;
    public static final int[] REQUIRED_PERMISSIONS = {
        0
    };
    /**
     * Primary key of the set to initialise, looked up through the peer client together with the
     * run's host.
     */
    private long setID;
    /**
     * Passphrase that encrypts the private key written to the key-pair file, readable and
     * replaceable through the TaskForSet accessors.
     */
    private String passphrase;

    public EncryptionInitTask(long setID, String passphrase) {
        this.setID = setID;
        this.passphrase = passphrase;
    }

    @Override
    protected TaskRun executeTask() throws InterruptedException {
        boolean rescheduleTask = false;
        AgentSocket socket = null;
        Host host = null;

        try {
            host = this.run.getHost();
            socket = new AgentSocket(this.run.getTask(), host);

            // An agent asking for a key cannot take part in this exchange, so the socket is closed
            // before the task fails.
            if (socket.isKeyRequested()) {
                socket.disconnect();
                throw new ServerException(messages[7]);
            }

            AgentProtocol ap = new AgentProtocol(socket);
            // The handshake order matters: begin, magic, hello, then the header has to be read
            // before the reply code that follows it.
            ap.begin();
            ap.sendMagic(0xE1E7E6F0L);
            ap.sendHello();
            ap.readHeader();

            long code = ap.readUInt32();

            // Any other reply aborts the task, with the code received appended to the error
            // message.
            if (code != 0xE1E7E6F1L) {
                throw new ServerException(messages[4] + code);
            }

            // The two blocks arrive in this order, so swapping the reads would swap the keys; the
            // socket is nulled afterwards so the finally block does not disconnect it a second
            // time.
            byte[] publicKey = readBlock(ap);
            byte[] inboundPrivateKey = readBlock(ap);
            socket.disconnect();
            socket = null;

            // Encrypt the private key of the received key pair with the passphrase
            String publicKeyStr = new String(publicKey);
            KeyPair keyPair = CipherUtil.parseKeyPair(publicKeyStr);
            byte[] encryptedKeyPair = CipherUtil.encryptKey(keyPair.getPrivate(), passphrase.toCharArray());

            // With debug logging on, the encrypted key is decrypted again as a self-check; the
            // message is logged only when that succeeds, and a failure is swallowed.
            if (logger.isDebugEnabled()) {
                try {
                    CipherUtil.decryptKey(encryptedKeyPair, passphrase.toCharArray());
                    logger.debug(messages[3]);
                } catch (Exception ex) {
                }
            }

            Set set = PeerClientFactory.getPeerClientFactory()
                    .getSetPeerClient().doGetByPK(this.setID, host);

            // This check runs before any file is written, so a set that is already initialised
            // keeps its existing key files.
            if (set.isEncryptInitDoneFinished()) {
                throw new ServerException(messages[6]);
            }

            // The private-key file gets the raw bytes of the second block, while the key-pair file
            // below gets the passphrase-encrypted key.
            PrivateKeyFile privateKeyFile = new PrivateKeyFile(set);
            privateKeyFile.write(inboundPrivateKey);
            privateKeyFile.close();

            KeyPairFile keyPairFile = new KeyPairFile(set);
            keyPairFile.write(encryptedKeyPair);
            keyPairFile.close();

            // The flag is set only after both files are closed, so a file-layer failure leaves the
            // set marked as not initialised.
            set.setEncryptInitDone(true);
            set.save();
        } catch (OMException e) {
            setStateError();
            ServerException serverException = new ServerException(messages[5], e);
            logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), serverException.getMessage()));
        } catch (OMNotFoundException e) {
            setStateError();
            ServerException serverException = new ServerException(messages[8] + this.setID + messages[2], e);
            logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), serverException.getMessage()));
        } catch (IOException e) {
            setStateError();
            logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), e.getMessage()));
        } catch (FileLayerException e) {
            setStateError();
            logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), e.getMessage()));
        } catch (CryptoException e) {
            setStateError();
            logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), e.getMessage()));
        } catch (ServerException e) {
            setStateError();
            logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), e.getMessage()));
        } finally {
            if (socket != null) {
                socket.disconnect();
            }
        }

        // A run that took none of the error branches is marked finished and its success is logged
        // with the set ID.
        if (this.run.getRunState() != -1) {
            setStateFinishedOK();
            logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), messages[1] + this.setID + messages[0]));
        }

        // rescheduleTask starts false and stays false in this method, so the scheduled task is
        // removed after every run.
        if ((this.run.getRunState() == -1) && rescheduleTask) {
            rescheduleForLater();
        } else {
            removeScheduledTask();
        }
        return this.run;
    }

    @Override
    protected TaskRun cleanupTask()
            throws ServerException, InterruptedException {
        // There is nothing to clean up, so null is returned.
        return null;
    }

    /**
     * Reads an unsigned 32-bit length and then exactly that many bytes in chunks of at most 8192.
     */
    private static byte[] readBlock(AgentProtocol ap) throws IOException, ServerException {
        long length = ap.readUInt32();
        // Rejecting lengths above Integer.MAX_VALUE keeps the int casts below from overflowing.
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new ServerException(messages[4] + length);
        }
        // For a length of 20000 this gives 8192, and the loop reads 8192, 8192 and then 3616,
        // allocating a new array only for that last, shorter chunk; a length of 0 skips the loop
        // and returns an empty array.
        int chunkSize = (int) Math.min(length, 8192L);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        long remaining = length;
        while (remaining > 0) {
            int n = (int) Math.min(remaining, (long) chunk.length);
            if (n != chunk.length) {
                chunk = new byte[n];
            }
            ap.readFully(chunk);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(NAME);
        return sb.toString();
    }

    @Override
    public String getTaskName() {
        return NAME;
    }

    @Override
    public String getTaskDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getClassName() {
        return EncryptionInitTask.class.getName();
    }

    @Override
    public int getTaskType() {
        return TYPE;
    }

    @Override
    public boolean needsTaskLock() {
        // Runs of this task do not take the task lock.
        return false;
    }

    @Override
    public int[] getRequiredPermissions() {
        return REQUIRED_PERMISSIONS;
    }

    @Override
    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    @Override
    public long getSetID() {
        return this.setID;
    }

    @Override
    public boolean supportsRecurrenceWhenEncrypted() {
        // The task cannot recur on a set that is already encrypted.
        return false;
    }

    @Override
    public String getPassphrase() {
        return this.passphrase;
    }
    /**
     * Message texts used by position in the error, debug and info logs above.
     */
    private static final String[] messages = {
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        ""
    };
}
