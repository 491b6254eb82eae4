/*
 * Runs one framed, encrypted connection from the server to a backup agent over a non-blocking
 * socket channel. The constructor works out the port and timeout, opens the channel and calls
 * negotiate. Negotiation exchanges versions and options, swaps public keys, transfers and checks
 * keys, and then builds the two ciphers. Afterwards callers use readMessageCode or expectMessage,
 * the typed read and write helpers, and sendEncrypted/receiveEncrypted. All of these go through
 * readBuffer and writeBuffer, which register on one shared selector and report to a
 * ConnectionMonitor thread. Control messages arriving in the stream (progress, agent log text,
 * aborts) are consumed inside readMessageCode, and the reused scratch buffers mean each result
 * must be used before the next call of the same kind overwrites it.
 */
package com.dalralin.backup.server.net;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.UncheckedInterruptedException;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.web.rpc.ClusterProperties;
import com.dalralin.backup.server.web.screens.ScreenRegistry;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CipherUtil;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKey;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class AgentSocket {

  // buffer sizes and other constants

  public static final int MAX_BUFFER_SIZE = 256 * 1024;

  /**
   * Most bytes one channel read may fill in readBuffer; limitReadBuffer enforces it, so a
   * 100,000-byte read arrives as at most 65,536 bytes and then the remaining 34,464.
   */
  public static final int MAX_CHUNK_SIZE = 64 * 1024;

  public static final int READ_CHUNK_SIZE = 64 * 1024;

  public static final int SMALL_BUFFER_SIZE = 128;

  /**
   * Compared by flagToInt against the options value the agent sent.
   */
  public static final long LONG_ZERO = 0;

  public static final long LONG_ONE = 1;

  protected int status;

  protected String hostName;

  protected int remotePort;

  protected int timeoutMillis;

  protected SocketChannel channel;

  protected Selector selector;

  protected boolean handshakeDone;

  protected boolean keyRequested;

  /**
   * peerKey is the key the agent sends, decrypted with this socket's private key, and both ciphers
   * are built from it. localSessionKey is generated here when the host has a stored public key,
   * and peerVerifyKey is what the agent returns for it; the two must match.
   */
  protected CryptoKey peerKey, localSessionKey, peerVerifyKey;

  /**
   * Public key the agent sent during negotiation; remotePublicKeyText keeps the encoded text it
   * was decoded from.
   */
  protected PublicKey remotePublicKey;

  /**
   * A fresh pair per socket. Its public half is sent when the agent asks for a key, and its
   * private half decrypts every key the agent sends.
   */
  protected KeyPair keyPair;

  protected String remotePublicKeyText;

  protected boolean authenticated;

  /**
   * Built from peerKey only after the handshake succeeds; one encrypts outgoing blocks and the
   * other decrypts incoming ones.
   */
  protected Cipher encryptCipher, decryptCipher;

  /**
   * One digest shared by both directions; digest() resets it after each message, so every message
   * is hashed from a clean state.
   */
  protected MessageDigest digest;

  /**
   * Packed version the agent reports right after its greeting; isVersionAtLeast and requireVersion
   * compare against it.
   */
  protected long agentVersion;

  /**
   * Scratch arrays with wrapping buffers reused by each typed read and write so no objects are
   * created per call; a value read into them is overwritten by the next call of the same width.
   */
  protected byte[] smallBytes;

  protected ByteBuffer smallBuffer;

  protected byte[] intBytes;

  protected ByteBuffer intBuffer;

  protected byte[] longBytes;

  protected ByteBuffer longBuffer;

  /**
   * Started in negotiate with the timeout, channel and task signal. The I/O methods tell it when
   * waiting starts and stops, and they check its state to decide which exception to throw.
   */
  protected ConnectionMonitor monitor;

  /**
   * receiveBytes holds ciphertext in receiveEncrypted. transferBytes is the shared area for the
   * key exchange, control message text and verifyHandshake replies.
   */
  protected byte[] receiveBytes;

  protected ByteBuffer receiveBuffer;

  protected byte[] transferBytes;

  protected ByteBuffer transferBuffer;

  Task task;

  /**
   * Stays -1 when no task is given; task-tagged logging in negotiate and handleControlMessage only
   * happens when a run id is set.
   */
  long taskRunId = -1;

  TaskSignal signal = null;

  protected Host host;

  /**
   * Options value the agent sent; it stays -1 if the options exchange does not take place.
   */
  protected long remoteOptions;

  /**
   * Allows exactly one renegotiation after the allow list is sent; it is cleared before the retry
   * so the retry cannot start another.
   */
  protected boolean retryAllowed;

  /**
   * Task progress captured when the first progress message arrives; -1 means not yet captured, and
   * resetProgress restores it.
   */
  protected long progressBase = -1;

  /**
   * Running totals of bytes moved through readBuffer and writeBuffer, including message codes and
   * length prefixes as well as payload.
   */
  private long bytesReceived;

  private long bytesSent;

  public static boolean debugFlag = false;

  /**
   * @param host The host.
   */
  public AgentSocket(Host host) throws ServerException, CryptoException {
    // Without a task there is no signal for the monitor and the run id stays -1; key requests from
    // the agent are refused.
    this(null, host, false, false, false);
  }

  public AgentSocket(Task task, Host host) throws ServerException, CryptoException {
    this(task, host, false, false, false);
  }

  /**
   * Full negotiation with the given key rules; probeOnly is false, so the socket ends up ready for
   * encrypted traffic or the constructor throws.
   */
  public AgentSocket(Task task, Host host, boolean allowKeyRequest, boolean strictKey)
      throws ServerException, CryptoException {
    this(task, host, allowKeyRequest, strictKey, false);
  }

  /**
   * Opens and negotiates before returning, so a constructed socket is fully negotiated, probed and
   * closed, or was never returned because an exception was thrown.
   */
  public AgentSocket(Task task, Host host, boolean allowKeyRequest, boolean strictKey,
      boolean probeOnly) throws ServerException, CryptoException {
    boolean a = debugFlag;

    this.host = host;
    this.task = task;

    // openSocket connects to this name, including on the allow-list retry inside negotiate.
    hostName = this.host.getHostName();
    keyPair = CipherUtil.generateKeyPair();
    authenticated = false;
    handshakeDone = false;
    keyRequested = false;

    smallBytes = new byte[2];
    smallBuffer = ByteBuffer.wrap(smallBytes);
    intBytes = new byte[4];
    intBuffer = ByteBuffer.wrap(intBytes);
    longBytes = new byte[8];
    longBuffer = ByteBuffer.wrap(longBytes);

    transferBytes = new byte[MAX_BUFFER_SIZE];
    transferBuffer = ByteBuffer.wrap(transferBytes);
    receiveBytes = new byte[MAX_BUFFER_SIZE];
    receiveBuffer = ByteBuffer.wrap(receiveBytes);

    try {
      // A port of 0 on the host means it has no port of its own, so the system default is fetched
      // from the control server.
      remotePort = this.host.getRemotePort();
      if (remotePort == 0) {
        try {
          remotePort = ControlServerClientFactory.getControlServerClient()
              .getSystemDefaultRemotePort();
        } catch (ServerException ex) {
          throw new ServerException(STRINGS[10], ex);
        }
      }

      timeoutMillis = this.host.getTimeoutInMillis();
      // The host timeout is already in milliseconds, but the system default is in seconds; a
      // default of 30 becomes 30,000 ms.
      if (timeoutMillis == 0) {
        try {
          timeoutMillis = ControlServerClientFactory.getControlServerClient()
              .getSystemDefaultTimeout() * 1000;
        } catch (ServerException ex) {
          throw new ServerException(STRINGS[9], ex);
        }
      }

      // The task's signal is handed to the connection monitor, and the run id tags the agent's log
      // messages.
      if (this.task != null) {
        signal = this.task.getSignal();
        taskRunId = this.task.getTaskRunID();
      }

      try {
        digest = MessageDigest.getInstance(STRINGS[8]);
      } catch (GeneralSecurityException ex) {
        throw new ServerException(STRINGS[7], ex);
      }

      retryAllowed = true;

      bytesReceived = 0;
      bytesSent = 0;

      // openSocket must come before negotiate, because negotiate starts the monitor on the open
      // channel and reads from it at once.
      openSocket();

      negotiate(allowKeyRequest, strictKey, probeOnly);
    } catch (Exception ex) {
      close();
      throw new ServerException(ex);
    }

    if (a) ScreenRegistry.ScreenState.debugToggleCount++;
  }

  /**
   * Negotiates keys with the agent over the open socket. <p> If a probe-only negotiation is
   * specified, then only the public keys are exchanged and the probe-only message is sent. <p> If a
   * full negotiation is specified, session key and verification key are transferred and validated.
   * If anything fails, an exception is thrown.
   *
   * @param allowKeyRequest If true, the agent is allowed to request a key from the server, and no
   *                        error is generated.
   * @param strictKey       If true, the agent is allowed to request a key from the server, and an
   *                        error is generated if it does not.
   */
  private void negotiate(boolean allowKeyRequest, boolean strictKey, boolean probeOnly)
      throws CryptoException, ServerException {
    boolean a = debugFlag;
    long code = -1;

    if (LOG.isDebugEnabled()) {
      LOG.debug(STRINGS[43]);
    }

    // A new monitor is made for each negotiation with the current channel; the retry path needs
    // this because close() has shut down the previous one.
    monitor = new ConnectionMonitor(timeoutMillis, channel, signal);
    monitor.setName(STRINGS[42] + taskRunId);
    monitor.start();

    if (LOG.isDebugEnabled()) {
      LOG.debug(STRINGS[50]);
    }

    try {
      // The agent speaks first. Three known codes map to specific errors, and any code other than
      // the expected greeting ends negotiation.
      code = readMessageCode();

      if (code == 3790071299L) throw new ServerException(STRINGS[60]);

      if (code == 3790071283L) throw new ServerException(STRINGS[40]);

      if (code == 3790071286L) {
        throw new ServerException(STRINGS[56]);
      }

      if (code != 3790071303L) {
        LOG.debug(STRINGS[55] + code + "");
        throw new ServerException(STRINGS[61]);
      }

      // An agent older than the minimum is rejected before the server sends anything.
      agentVersion = readUInt32();

      if (LOG.isDebugEnabled()) {
        LOG.debug(STRINGS[51] + getAgentVersionString() + "");
      }

      if (agentVersion < 65568L) {
        throw new ServerException(STRINGS[53]);
      }

      // The server answers with the same greeting code and its own version.
      writeUInt32(3790071303L);
      writeUInt32(65568L);

      remoteOptions = -1;

      if (agentVersion >= 65544L) {
        // In the options exchange the agent sends its options and the server answers with one
        // value based on its own key mode. Key encryption enabled gives 1 and legacy mode gives 0;
        // a server in neither mode fails.
        expectMessage(3790071312L);

        remoteOptions = readUInt32();
        if (remoteOptions == -1) {
          throw new ServerException(STRINGS[63]);
        }

        long optsValue;

        if (BUServer.isKeyEncryptionEnabled() && !a) {
          optsValue = 1;
        } else if (BUServer.isLegacyKeyMode() && !a) {
          optsValue = 0;
        } else {
          throw new ServerException(STRINGS[47]);
        }

        writeUInt32(3790071312L);
        writeUInt32(optsValue);

        if (LOG.isDebugEnabled()) {
          LOG.debug(STRINGS[52] + optsValue + STRINGS[62] + remoteOptions);
        }
      }

      // This code decides the key phase; a key request is accepted only when allowKeyRequest or
      // strictKey is set, and refused otherwise.
      code = readMessageCode();

      if (code == 3790071300L) {
        if (allowKeyRequest || strictKey) {
          LOG.info(STRINGS[46]);
          keyRequested = true;
          if (a) {
            throw new ServerException(STRINGS[59]);
          }
        } else {
          throw new ServerException(STRINGS[59]);
        }
      }

      // After a key request or the agent's prompt for a key, the server's encoded public key goes
      // out first and the next code is read as the agent's reply.
      if (keyRequested || code == 3790071313L) {
        byte[] pubKeyData = CipherUtil.encodePublicKey(keyPair.getPublic()).getBytes();
        transferBuffer.clear();
        // The key is copied to index 0 and the limit is set to its length, because sendMessage
        // announces limit() as the length and writes from position 0.
        System.arraycopy(pubKeyData, 0, transferBytes, 0, pubKeyData.length);
        transferBuffer.limit(pubKeyData.length);

        sendMessage(3790071298L, transferBuffer);

        // now wait for remote public key
        code = readMessageCode();
      }

      if (code == 3790071299L) throw new ServerException(STRINGS[60]);

      if (code == 3790071283L) throw new ServerException(STRINGS[40]);

      if (code == 3790071286L) {
        throw new ServerException(STRINGS[56]);
      }

      if (code != 3790071298L) {
        throw new ServerException(STRINGS[48]);
      }

      // The agent's public key arrives as length-prefixed text starting at index 0 of
      // transferBytes.
      int len = readPrefixedBuffer(transferBuffer);

      remotePublicKeyText = new String(transferBytes, 0, len);
      remotePublicKey = CipherUtil.decodePublicKey(remotePublicKeyText);

      if (a) {
        throw new ServerException(STRINGS[48]);
      }

      // A probe only exchanges public keys. It sends the probe code and closes, leaving
      // handshakeDone false, so encrypted calls on this socket are refused.
      if (probeOnly) {
        writeUInt32(3790071301L);
        close();
        return;
      }

      // Asks the agent to go on to the key transfer.
      writeUInt32(3790071302L);

      code = readMessageCode();

      if (code == 3790071283L) throw new ServerException(STRINGS[40]);

      // The agent's key arrives encrypted for this socket's public key, so it can only be
      // decrypted with keyPair's private half.
      if (code == 3790071294L) {
        len = readPrefixedBuffer(transferBuffer);

        try {
          peerKey = new CryptoKey(keyPair.getPrivate(), transferBytes, 0, len);
        } catch (CryptoException ex) {
          String newMsg = STRINGS[49];
          Throwable cause = ExceptionUtils.getRootCause(ex);

          // Only a BadPaddingException root cause with that exact message is logged here; any
          // other failure keeps its cause in the thrown exception.
          if (BadPaddingException.class.isAssignableFrom(cause.getClass())) {
            if (STRINGS[65].equals(cause.getMessage())) {
              String err = newMsg;
              if (taskRunId != -1) {
                err = new TaskLog4JMsg(taskRunId, newMsg).toString();
              }

              // already logged with its stack trace, so the cause is not passed on
              LOG.error(err, ex);
              ex = null;
            }
          }

          throw new ServerException(newMsg, ex);
        }

        // The same key goes back encrypted for the agent's public key, and the agent must answer
        // with the acknowledgement code.
        byte[] peerData = peerKey.encryptFor(remotePublicKey);

        System.arraycopy(peerData, 0, transferBytes, 0, peerData.length);
        transferBuffer.clear();
        transferBuffer.limit(peerData.length);

        sendMessage(3790071295L, transferBuffer);

        if (!a) {
          code = readMessageCode();

          if (code == 3790071283L) {
            throw new ServerException(STRINGS[40]);
          }

          // A rejection code or any code other than the acknowledgement ends negotiation.
          if (code == 3790071296L) {
            throw new ServerException(STRINGS[57]);
          }

          if (code != 3790071297L) {
            throw new ServerException(STRINGS[48]);
          }

          // Without a key request, the agent must prove it holds the private key for the host's
          // stored public key. strictKey demands a key request, so reaching this branch with it
          // set fails.
          if (!keyRequested) {
            if (strictKey) {
              throw new ServerException(STRINGS[64]);
            }

            // A host with no stored public key cannot be checked, so negotiation fails in the else
            // branch.
            if (host.hasPublicKey()) {
              PublicKey hostKey = CipherUtil.createPublicKey(host.getModulus(),
                  host.getPublicExponent());

              // The key the agent presented in this session must equal the one stored for the
              // host.
              if (!hostKey.equals(remotePublicKey))
                throw new ServerException(STRINGS[45]);

              // A new session key is encrypted for the stored host key, so only the holder of the
              // matching private key can read it and send it back.
              localSessionKey = new CryptoKey(1, 64);

              byte[] sessionData = localSessionKey.encryptFor(hostKey);

              System.arraycopy(sessionData, 0, transferBytes, 0, sessionData.length);
              transferBuffer.clear();
              transferBuffer.limit(sessionData.length);

              sendMessage(3790071294L, transferBuffer);

              code = readMessageCode();

              if (code == 3790071283L) {
                throw new ServerException(STRINGS[40]);
              }

              if (code == 3790071296L) {
                throw new ServerException(STRINGS[57]);
              }

              if (code != 3790071295L) {
                throw new ServerException(STRINGS[48]);
              }

              // The agent returns the session key encrypted for this socket's public key, so it is
              // decrypted with keyPair's private half before comparing.
              int verifySize = readPrefixedBuffer(transferBuffer);

              peerVerifyKey = new CryptoKey(keyPair.getPrivate(), transferBytes, 0, verifySize);

              if (LOG.isDebugEnabled()) {
                LOG.debug(STRINGS[44] + localSessionKey + "\n");
                LOG.debug(STRINGS[66] + peerVerifyKey + "\n");
              }

              // the agent must send back the session key it received from us
              if (localSessionKey.matches(peerVerifyKey)) {
                LOG.info(STRINGS[58] + host.getHostName() + STRINGS[39]);
                writeUInt32(3790071297L);

                if (a) {
                  throw new ServerException(STRINGS[57]);
                }
              } else {
                throw new ServerException(STRINGS[57]);
              }
            } else {
              throw new ServerException(STRINGS[41]);
            }
          }

          // Set only after every check has passed; checkEncryptionReady relies on this flag to
          // refuse encrypted use of a socket that was probed or failed.
          handshakeDone = true;

          // Both directions use the same key, peerKey, with one cipher each.
          encryptCipher = CipherUtil.createCipher(peerKey, true);
          decryptCipher = CipherUtil.createCipher(peerKey, false);

          // Only agents at or above this version are sent the agent info block.
          if (isVersionAtLeast(65541L)) {
            sendAgentInfo();
          }
        } else {
          throw new ServerException(STRINGS[48]);
        }
      } else {
        throw new ServerException(STRINGS[48]);
      }
    } catch (ServerException se) {
      // On any negotiation failure the agent is sent the abort code, and close() also stops the
      // monitor.
      writeUInt32(3790071283L);
      close();

      // Retries only when the allow list is enabled, no retry has happened yet, and the last code
      // read was the rejection or key-transfer code. The control server pushes the allow list to
      // the agent, then a new connection negotiates again by recursion, and any failure there
      // propagates out.
      if (BUServer.isAllowListEnabled() && retryAllowed && (code == 3790071299L
          || code == 3790071294L)) {
        // cleared before retrying, otherwise we create an infinite loop.
        retryAllowed = false;

        if (LOG.isDebugEnabled()) {
          LOG.debug(STRINGS[54]);
        }
        ControlServerClientFactory.getControlServerClient()
            .sendServerAllowListToAgent(host, ClusterProperties.getInstance().getNodeID());

        closeSocket();
        openSocket();
        negotiate(allowKeyRequest, strictKey, probeOnly);

        if (a) {
          throw se;
        }
      } else {
        throw se;
      }
    }
  }

  /**
   * Closes the selector, then the channel. Each close is tried even if the other fails, failures
   * are only logged, and both fields are nulled, so calling this again does nothing.
   */
  private void closeSocket() {
    try {
      if (selector != null) {
        selector.close();
      }
    } catch (IOException ex) {
      LOG.warn(STRINGS[16] + ex.getMessage());
    }

    try {
      if (channel != null) {
        channel.close();
      }
    } catch (IOException ex) {
      LOG.warn(STRINGS[16] + ex.getMessage());
    }

    selector = null;
    channel = null;
  }

  private void openSocket() throws ServerException {
    // Closing first means reopening in the retry path leaves no old selector or channel open.
    closeSocket();

    try {
      channel = SocketConnector.connectByHost(hostName, remotePort, timeoutMillis);

      // Non-blocking mode is required before a channel can be registered with a selector, which
      // every read and write here does.
      channel.configureBlocking(false);

      selector = Selector.open();
    } catch (IOException ex) {
      // Cleans up whichever of the channel or selector was opened before the failure.
      closeSocket();
      throw new ServerException(STRINGS[17], ex);
    }
  }

  private void sendAgentInfo() throws ServerException {
    // The agent info block is a start code, then an optional URL and description, then an end
    // code; each item is written between ap.begin and ap.end.
    AgentProtocol ap = new AgentProtocol(this);

    ap.begin();
    ap.writeCode(3790071304L);
    ap.end();

    // If the URL or description cannot be obtained, that item is skipped with an error log and the
    // rest is still sent; in the worst case the agent receives only the start and end codes.
    sendWebServerUrl(ap);
    sendDescription(ap);

    /** end of agent info */
    ap.begin();
    ap.writeCode(3790071305L);
    ap.end();
  }

  private void sendWebServerUrl(AgentProtocol ap) throws ServerException {
    String url = null;

    try {
      // A control server failure here is logged and not thrown, so the agent connection continues
      // without the URL.
      url = ControlServerClientFactory.getControlServerClient().getWebServerURL();
    } catch (ServerException ex) {
      LOG.error(
          STRINGS[14] + ServerType.CONTROL_SERVER + STRINGS[15]
      );

      return;
    }

    if (url == null) {
      LOG.error(STRINGS[13]);
      return;
    }

    ap.begin();
    ap.writeCode(3790071306L);
    ap.writeString(url);
    ap.end();
  }

  private void sendDescription(AgentProtocol ap) throws ServerException {
    String s = host.getDescription();

    if (s == null) {
      LOG.error(STRINGS[12]);
      return;
    }

    ap.begin();
    ap.writeCode(3790071307L);
    ap.writeString(s);
    ap.end();
  }

  /**
   * Skips the overall progress, and handles only the portion of progress from this socket.
   */
  private void updateProgress2() throws ServerException {
    long progress = 0;

    // The agent's percent is always read, so the stream stays in step even when no update is made.
    long taskPercent = readUInt32();

    // Needs the socket to have a task. The base is taken once from the task's current progress, so
    // later messages scale into the same interval.
    if (progressBase < 0) {
      progressBase = task.getTaskRun().getProgress();
    }

    // Example: with a base of 40 and an agent value of 50, 60 points remain and the progress
    // becomes 40 + 60 × 50 / 100 = 70. With a base of 100 or more nothing is updated.
    long myIntervalPercent = 100 - progressBase;

    // the agent's percentage is scaled into the part of the task that is still left
    if (progressBase < 100) {
      progress = progressBase + (myIntervalPercent * taskPercent / 100);
      task.getTaskRun().updateProgress((int) progress);
    }
  }

  public void resetProgress() {
    // The next progress message captures the task's progress again as a new base.
    progressBase = -1;
  }

  /**
   * Stops the monitor before closing the selector and channel.
   */
  public void close() {
    if (monitor != null) {
      monitor.shutdown();
    }

    closeSocket();
  }

  public void disconnect() {
    try {
      // Sends the disconnect code as a courtesy; write failures and monitor interruptions are
      // ignored because the connection is closed in any case.
      writeUInt32(3790071284L);
    } catch (ServerException ex) {
      /** ignore this */
    } catch (UncheckedInterruptedException ex) {
      /** the connection monitor interrupted the connection; ignore this */
    } finally {
      // make sure connection is closed
      close();
    }
  }

  /**
   * If a control message is received, process it and return true. Some control messages result in
   * an exception being thrown. All other messages return false.
   *
   * @param msg The message code read off the socket.
   * @return true if the control message was handled, false otherwise.
   * @throws ServerException If the message signifies unrecoverable failure.
   */
  public boolean handleControlMessage(long msg) throws ServerException {
    // These codes can arrive in place of any reply, because readMessageCode passes every code it
    // reads through this method first.
    if (msg == 3790071290L) {
      // this is a progress message
      updateProgress2();
      return true;
    } else if (msg == 3790071283L) {
      // The abort codes end the exchange with an exception instead of being returned to the
      // caller.
      throw new ServerException(STRINGS[20]);
    } else if (msg == 3790071280L) {
      throw new ServerException(STRINGS[19]);
    } else if (msg == 3790071286L) {
      throw new ServerException(STRINGS[18]);
    } else if (msg == 3790073838L) {
      // The text is read even without a task so the stream stays aligned; only the logging depends
      // on taskRunId. After readPrefixedBuffer the limit equals the text length.
      readPrefixedBuffer(transferBuffer);

      try {
        if (taskRunId != -1) {
          LOG.error(new TaskLog4JMsg(taskRunId,
              STRINGS[21] + new String(transferBytes, 0,
                  transferBuffer.limit(), STRINGS[0])));
        }
      } catch (UnsupportedEncodingException e) {
        // fall back to the platform encoding
        if (taskRunId != -1) {
          LOG.error(new TaskLog4JMsg(taskRunId,
              STRINGS[21] + new String(transferBytes, 0, transferBuffer.limit())));
        }
      }

      return true;
    } else if (msg == 3790073839L) {
      readPrefixedBuffer(transferBuffer);

      try {
        if (taskRunId != -1) {
          LOG.warn(new TaskLog4JMsg(taskRunId,
              STRINGS[21] + new String(transferBytes, 0,
                  transferBuffer.limit(), STRINGS[0])));
        }
      } catch (UnsupportedEncodingException e) {
        // fall back to the platform encoding
        if (taskRunId != -1) {
          LOG.warn(new TaskLog4JMsg(taskRunId,
              STRINGS[21] + new String(transferBytes, 0, transferBuffer.limit())));
        }
      }

      return true;
    } else if (msg == 3790073840L) {
      readPrefixedBuffer(transferBuffer);
      try {
        if (taskRunId != -1) {
          LOG.info(new TaskLog4JMsg(taskRunId,
              STRINGS[21] + new String(transferBytes, 0,
                  transferBuffer.limit(), STRINGS[0])));
        }
      } catch (UnsupportedEncodingException e) {
        // fall back to the platform encoding
        if (taskRunId != -1) {
          LOG.info(new TaskLog4JMsg(taskRunId,
              STRINGS[21] + new String(transferBytes, 0, transferBuffer.limit())));
        }
      }

      return true;
    } else if (msg == 3790073841L) {
      // The text is read only to remove it from the stream.
      readPrefixedBuffer(transferBuffer); // do not print

      return true;
    }

    // false means the code is an ordinary reply, which readMessageCode returns to its caller.
    return false;
  }

  public long readMessageCode() throws ServerException {
    long msg = 0;

    // keep looping while skipped codes or handled control messages arrive
    do {
      // Keeps reading while the code is the skip code or handleControlMessage consumed it, and
      // returns the first other code; a progress or log message between replies never reaches the
      // caller.
      msg = readUInt32();
    } while (msg == 3790071289L || handleControlMessage(msg));

    return msg;
  }

  /**
   * @param code The expected code. If a different code is received, an exception is thrown.
   */
  public long expectMessage(long code) throws ServerException {
    long r = 0;

    // Control messages are already consumed by readMessageCode, so the comparison is made against
    // the first real reply.
    if ((r = readMessageCode()) != code)
      throw new ServerException(STRINGS[37] +
          code +
          STRINGS[38] +
          r + STRINGS[2]);

    return r;
  }

  /**
   * Checks the socket to see if it has pending data to read
   */
  public boolean checkReadable() throws ServerException {
    SelectionKey selKey = null;

    try {
      // selectNow does not block, so this reports only data that is already pending.
      selKey = channel.register(selector, SelectionKey.OP_READ);

      selector.selectNow();

      return selKey.isReadable();
    } catch (IOException ex) {
      throw new ServerException(STRINGS[35], ex);
    } finally {
      // A cancelled key leaves the selector only at its next selection, so selectNow flushes it.
      // Without this, the next register of the same channel on this selector would throw
      // CancelledKeyException.
      if (selKey != null) {
        selKey.cancel();
      }

      try {
        if (selector != null) {
          selector.selectNow();
        }
      } catch (IOException ex) {
        // ignore
      }
      // Runs after every check, so a closed or finished monitor turns even a successful check into
      // an exception.
      checkMonitor();
    }
  }

  public void checkMonitor() throws ServerException, UncheckedInterruptedException {
    // Closed is tested first, so a monitor that is both closed and finished yields the unchecked
    // interrupt.
    if (monitor.isClosed()) {
      throw new UncheckedInterruptedException(monitor.getReason());
    } else if (monitor.isFinished()) {
      throw new ServerException(monitor.getReason());
    }
  }

  // the different version of readXXX and writeXXX just prevent repetitive
  // object creation / garbage collection

  public boolean readBoolean() throws ServerException {
    // Allocates a one-byte array on each call; any non-zero byte reads as true.
    byte[] buf = new byte[1];

    readBuffer(ByteBuffer.wrap(buf));

    try {
      return ByteUtil.readByte(buf, 0) != 0;
    } catch (UtilException ex) {
      throw new ServerException(ex);
    }
  }

  public long readUInt32() throws ServerException {
    long ret = 0;

    // clear resets position and limit to the full four bytes, because the previous read or write
    // left the buffer used up.
    intBuffer.clear();

    readBuffer(intBuffer);

    try {
      ret = ByteUtil.readUInt32(intBytes, 0);
    } catch (UtilException ex) {
      throw new ServerException(ex);
    }

    return ret;
  }

  public void writeShort(int value) throws ServerException {
    try {
      // The value is encoded into smallBytes first; clear then sets position 0 and limit 2, so
      // both bytes are written.
      ByteUtil.writeShort(smallBytes, 0, value);
    } catch (UtilException ex) {
      throw new ServerException(ex);
    }

    smallBuffer.clear();

    writeBuffer(smallBuffer);
  }

  public void writeUInt32(long value) throws ServerException {
    try {
      ByteUtil.writeUInt32(intBytes, 0, value);
    } catch (UtilException ex) {
      throw new ServerException(ex);
    }

    intBuffer.clear();

    writeBuffer(intBuffer);
  }

  public long readLong() throws ServerException {
    long ret = 0;

    longBuffer.clear();

    readBuffer(longBuffer);

    try {
      ret = ByteUtil.readLong(longBytes, 0);
    } catch (UtilException ex) {
      throw new ServerException(ex);
    }

    return ret;
  }

  public void writeLong(long value) throws ServerException {
    try {
      ByteUtil.writeLong(longBytes, 0, value);
    } catch (UtilException ex) {
      throw new ServerException(ex);
    }

    longBuffer.clear();

    writeBuffer(longBuffer);
  }

  public String readString() throws ServerException {
    try {
      return new String(readBytes(), STRINGS[0]);
    } catch (UnsupportedEncodingException ex) {
      throw new ServerException(ex);
    }
  }

  public void writeString(String value) throws ServerException, UnsupportedEncodingException {
    // the length prefix counts the encoded bytes, as readString() expects
    byte[] bytes = value.getBytes(STRINGS[0]);
    writeUInt32(bytes.length);
    writeBuffer(ByteBuffer.wrap(bytes));
  }

  /**
   * Limits the buffer so that at most chunkSize of the bytes still to be read are read at once.
   */
  private void limitReadBuffer(ByteBuffer buf, int len, int bytesRead, int chunkSize) {
    // if debugFlag is set, the whole remainder is allowed in a single read()
    if ((len - bytesRead) > chunkSize) {
      // The limit is set relative to the current position. Example: for 100,000 bytes the first
      // pass limits the buffer to 65,536, and the next pass with 34,464 left puts the limit back
      // at the original end.
      buf.limit(buf.position() + chunkSize);

      if (debugFlag) {
        buf.limit(buf.position() + (len - bytesRead));
      }
    } else {
      buf.limit(buf.position() + (len - bytesRead));
    }
    // check to make sure read buffer is never too large
    assert buf.remaining() <= chunkSize : buf.remaining() + STRINGS[36] + chunkSize;
  }

  /**
   * Writes everything between the buffer's position and limit. Each pass waits up to 2000 ms for
   * the channel to become writable, and a write of 0 bytes simply loops again.
   */
  public void writeBuffer(ByteBuffer buffer) throws ServerException {
    boolean a;
    a = debugFlag;

    int bytesWritten = 0;
    int count = buffer.remaining();

    // Paired with pauseWaiting in the finally block, so the monitor is only told it is waiting
    // while this write is in progress.
    monitor.resumeWaiting();

    SelectionKey selKey = null;

    try {
      selKey = channel.register(selector, SelectionKey.OP_WRITE);

      for (; buffer.hasRemaining(); ) {
        selector.select(2000);

        int ret = channel.write(buffer);

        if (ret == -1) {
          throw new ServerException(STRINGS[25]);
        } else if (ret > 0) {
          // Every successful write resets the monitor's idle state, so a slow but moving transfer
          // is treated differently from a stalled one.
          monitor.resetIdle();
          bytesWritten += ret;
        }

        if (a) {
          break;
        }
      }
    } catch (InterruptedIOException ex) {
      throw new ServerException(STRINGS[26], ex);
    } catch (IOException ex) {
      // An I/O error is reported by the monitor's state: closed gives the unchecked interrupt,
      // finished gives its reason, and anything else gives a generic failure.
      if (monitor.isClosed()) {
        throw new UncheckedInterruptedException(monitor.getReason(), ex);
      } else if (monitor.isFinished()) {
        throw new ServerException(monitor.getReason(), ex);
      } else {
        throw new ServerException(STRINGS[27], ex);
      }
    } finally {
      if (selKey != null) {
        selKey.cancel();
      }

      try {
        if (selector != null) {
          selector.selectNow();
        }
      } catch (IOException ex) {
        // ignore
      }

      monitor.pauseWaiting();
    }

    assert bytesWritten == count : bytesWritten + STRINGS[23]
        + count;

    bytesSent += bytesWritten;
  }

  /**
   * Fills the buffer from its position to its limit at entry, in chunks of at most MAX_CHUNK_SIZE.
   * End of stream (-1) fails, and the monitor handling mirrors writeBuffer.
   */
  public void readBuffer(ByteBuffer buffer) throws ServerException {
    boolean a = debugFlag;

    int bytesRead = 0;
    int count = buffer.remaining();
    SelectionKey selKey = null;

    monitor.resumeWaiting();

    int readSize = MAX_CHUNK_SIZE;

    try {
      selKey = channel.register(selector, SelectionKey.OP_READ);

      for (; bytesRead < count; ) {
        limitReadBuffer(buffer, count, bytesRead, readSize);

        selector.select(2000);

        int ret = channel.read(buffer);

        if (ret == -1) {
          throw new ServerException(STRINGS[25]);
        } else if (ret > 0) {
          monitor.resetIdle();
          bytesRead += ret;
        }

        if (a) {
          break;
        }
      }
    } catch (InterruptedIOException ex) {
      throw new ServerException(STRINGS[24], ex);
    } catch (IOException ex) {
      if (monitor.isClosed()) {
        throw new UncheckedInterruptedException(monitor.getReason(), ex);
      } else if (monitor.isFinished()) {
        throw new ServerException(monitor.getReason(), ex);
      } else {
        throw new ServerException(STRINGS[22], ex);
      }
    } finally {
      if (selKey != null) {
        selKey.cancel();
      }

      try {
        if (selector != null) {
          selector.selectNow();
        }
      } catch (IOException ex) {
        // ignore
      }

      monitor.pauseWaiting();
    }

    assert bytesRead == count : bytesRead + STRINGS[23]
        + count;

    bytesReceived += bytesRead;
  }

  /**
   * Reads a buffer into the supplied buffer, with a 4-byte (32-bit) int that indicates how much
   * data follows.
   */
  public int readPrefixedBuffer(ByteBuffer buffer) throws ServerException {
    // The data lands at index 0 of the backing array, and callers read it through that array using
    // the returned length. The buffer must hold at least MAX_BUFFER_SIZE bytes.
    long size = readUInt32();

    // The size is checked as a long before the int cast, so a value above 262,144 is rejected
    // before any read.
    if (size > MAX_BUFFER_SIZE) {
      throw new ServerException(STRINGS[3]);
    }

    buffer.clear();
    buffer.limit((int) size);

    readBuffer(buffer);

    return (int) size;
  }

  /**
   * Reads a length-prefixed block into a newly allocated array and returns it. The array grows as
   * the data arrives, so memory is only taken for bytes that were actually received.
   */
  public byte[] readBytes() throws ServerException {
    // Sizes of 2^31 or more become negative after the cast and are rejected, and a size of 0
    // returns an empty array without reading.
    int size = (int) readUInt32();

    if (size < 0) {
      throw new ServerException(STRINGS[3]);
    }

    byte[] buf = new byte[Math.min(size, MAX_BUFFER_SIZE)];
    int filled = 0;

    while (filled < size) {
      if (filled == buf.length) {
        // The array doubles but never passes the announced size. Example for 600,000 bytes: it
        // starts at 262,144, grows to 524,288, then to 600,000, and the last read fills the final
        // 75,712.
        buf = Arrays.copyOf(buf, (int) Math.min((long) size, (long) buf.length * 2));
      }

      int chunk = buf.length - filled;

      readBuffer(ByteBuffer.wrap(buf, filled, chunk));

      filled += chunk;
    }

    return buf;
  }

  public void sendMessage(long code) throws ServerException {
    // A bare code with no length or payload.
    writeUInt32(code);
  }

  public void sendMessage(long code, ByteBuffer data) throws ServerException {
    writeUInt32(code);
    // The length written is limit(), while writeBuffer sends only the remaining bytes, so data
    // must be positioned at 0; every caller here passes a buffer positioned at 0.
    writeUInt32(data.limit());
    writeBuffer(data);

    if (LOG.isDebugEnabled()) {
      LOG.debug(STRINGS[34] + data.limit() +
          STRINGS[33]);
    }
  }

  /**
   * Encrypts len bytes of data starting at offset and sends them to the agent.
   */
  public void sendEncrypted(byte[] data, int offset, int len) throws ServerException {
    // The plaintext is a 4-byte length, the data, and a 20-byte digest of the data, all encrypted
    // as one stream.
    int cryptedSize = 0, i;

    byte[] dataBuf = new byte[4];

    try {
      ByteUtil.writeUInt32(dataBuf, 0, len);
    } catch (UtilException ex) {
      throw new ServerException(ex);
    }

    // length + buffer contents + digest + block size
    byte[] out = new byte[4 + len + 20 + peerKey.getBlockSize()];

    // compute a digest of the buffer to send
    digest.update(data, offset, len);

    // this is the digest that will be sent with the data
    byte[] sum = digest.digest();

    try {
      // encrypt the length
      i = encryptCipher.update(dataBuf, 0, 4, out, 0);
      cryptedSize += i;
      cryptedSize += encryptCipher.update(data, offset, len, out, cryptedSize);
      cryptedSize += encryptCipher.doFinal(sum, 0, 20, out, cryptedSize);
    } catch (GeneralSecurityException ex) {
      throw new ServerException(STRINGS[32], ex);
    }

    // send the message code, length, and buffer
    sendMessage(3790071285L, ByteBuffer.wrap(out, 0, cryptedSize));
  }

  /**
   * Receives data from the agent, decrypts it, and places the results in the specified buffer. If
   * the buffer is not large enough, a ServerException is thrown. The received data length is
   * returned.
   */
  public int receiveEncrypted(byte[] buffer, ByteBuffer buf) throws ServerException, CryptoException {
    // buf must wrap buffer, because the result is reported through buf's position and limit over
    // the decrypted bytes in buffer.
    boolean a = debugFlag;
    int decryptedSize;
    long decryptedLength;
    byte[] sum = new byte[20];

    buf.clear();

    receiveBuffer.clear();
    decryptedSize = readPrefixedBuffer(receiveBuffer);

    // The ciphertext size is compared with the destination array before decrypting into it.
    if (decryptedSize > buffer.length) throw new ServerException(STRINGS[3]);

    try {
      decryptedSize = decryptCipher.doFinal(receiveBytes, 0, decryptedSize, buffer, 0);

      // we "should" have in the buffer a length, the data, and a digest.
      try {
        // Example: a 10-byte payload decrypts to 34 bytes, and the check 10 + 20 + 4 = 34 passes;
        // any mismatch fails before the digest is compared.
        decryptedLength = ByteUtil.readUInt32(buffer, 0);
      } catch (UtilException ex) {
        throw new ServerException(ex);
      }

      // since fixed digest size is 20 bytes and 4 bytes designates length,
      // the decrypted size must match the announced length
      if (decryptedLength + 20 + 4 != decryptedSize) {
        throw new ServerException(STRINGS[5]);
      }

      // digest of the received data
      digest.update(buffer, 4, (int) decryptedLength);

      byte[] temp = digest.digest();

      // digest sent with the data
      System.arraycopy(buffer, (int) decryptedLength + 4, sum, 0, 20);

      if (!Arrays.equals(sum, temp)) {
        throw new CryptoException(STRINGS[4]
            + ByteUtil.toHex(temp) + STRINGS[1]
            + ByteUtil.toHex(sum) + STRINGS[2]);
      }
    } catch (GeneralSecurityException ex) {
      throw new ServerException(STRINGS[6], ex);
    }

    // Continuing the example: the limit becomes 14 and the position 4, leaving exactly the 10
    // payload bytes, and 10 is returned.
    decryptedSize -= 20; // remove room for digest
    buf.limit(decryptedSize);
    decryptedSize -= 4; // remove length header
    buf.position(4);

    if (ScreenRegistry.ScreenState.debugToggleCount != 0) {
      debugFlag = !a;
    }

    return decryptedSize;
  }

  /**
   * Receives and decrypts a block of data into a newly allocated buffer. Use with caution if
   * decoding very large blocks at a time.
   *
   * @return A buffer positioned at the data and limited to its end.
   */
  public ByteBuffer receiveDecrypted() throws ServerException, CryptoException {
    byte[] temp, sum;
    // readBytes allocates only as much as the announced length, so the ciphertext is not bounded
    // by MAX_BUFFER_SIZE here.
    byte[] rcvData = readBytes();
    final int digestLength1 = 20, headerLength = 4;
    long decryptedLength;

    try {
      rcvData = decryptCipher.doFinal(rcvData);

      // we "should" have in the buffer a length, the data and a digest.
      decryptedLength = ByteUtil.readUInt32(rcvData, 0);

      // Rejects lengths that would turn negative when cast to int in the offsets below.
      if (decryptedLength > 0x7FFFFFFF) throw new ServerException(STRINGS[11]);

      // since fixed digest size is 20 bytes and 4 bytes designates length,
      // the decrypted size must match the announced length
      if (decryptedLength + digestLength1 + headerLength != rcvData.length) {
        throw new ServerException(STRINGS[5]);
      }

      // digest of the received data
      digest.update(rcvData, 4, (int) decryptedLength);

      temp = digest.digest();
      sum = new byte[digestLength1];

      // digest sent with the data
      System.arraycopy(rcvData, (int) decryptedLength + 4, sum, 0, 20);

      if (!Arrays.equals(sum, temp)) {
        throw new CryptoException(
            STRINGS[4] + ByteUtil.toHex(temp) +
                STRINGS[1] + ByteUtil.toHex(sum) +
                STRINGS[2]);
      }
    } catch (GeneralSecurityException ex) {
      throw new ServerException(STRINGS[6], ex);
    } catch (UtilException ex) {
      throw new ServerException(ex);
    }

    temp = rcvData;
    rcvData = null;

    // The returned buffer wraps the decrypted array and skips the 4-byte header and the 20-byte
    // digest.
    ByteBuffer buffer = ByteBuffer.wrap(temp);
    buffer.limit(temp.length - digestLength1);
    buffer.position(headerLength);

    return buffer;
  }

  private void checkEncryptionReady() throws ServerException {
    // handshakeDone is true only after a full negotiation, so probed or failed sockets cannot send
    // or receive encrypted data.
    if (!handshakeDone) {
      throw new ServerException(STRINGS[67]);
    }
  }

  /**
   * Round trip proving both sides use the same key: a fixed value is sent encrypted, and the agent
   * must reply under the same encrypted code with exactly four bytes holding the expected answer.
   */
  public void verifyHandshake() throws ServerException, CryptoException {
    byte[] dataBuf = new byte[4];
    int len;

    checkEncryptionReady();

    try {
      try {
        ByteUtil.writeUInt32(dataBuf, 0, 3790071358L);
      } catch (UtilException ex) {
        throw new ServerException(ex);
      }

      sendEncrypted(dataBuf, 0, dataBuf.length);

      expectMessage(3790071285L);

      len = receiveEncrypted(transferBytes, transferBuffer);

      if (len != 4) {
        throw new ServerException(STRINGS[28]);
      }

      long value;

      try {
        // Reads at the position receiveEncrypted left, which is just past the length header.
        value = ByteUtil.readUInt32(transferBytes, transferBuffer.position());
      } catch (UtilException ex) {
        throw new ServerException(ex);
      }

      if (value != 3790071359L) {
        throw new ServerException(STRINGS[29] + value +
            STRINGS[2]);
      }
    } catch (ServerException ex) {
      // Any failure sends the agent the same abort code that negotiate sends before rethrowing.
      writeUInt32(3790071283L);
      throw ex;
    }
  }

  public boolean isAuthenticated() {
    return authenticated;
  }

  /**
   * Returns the agent host name for this socket.
   */
  public String getHostName() {
    return hostName;
  }

  public SocketChannel getChannel() {
    return channel;
  }

  public long getRemoteOptions() {
    return remoteOptions;
  }

  /**
   * @return Returns the remote public key.
   */
  public PublicKey getRemotePublicKey() {
    return remotePublicKey;
  }

  public boolean isKeyRequested() {
    return keyRequested;
  }

  public long getAgentVersion() {
    return agentVersion;
  }

  public String getAgentVersionString() {
    return formatVersion(agentVersion);
  }

  public String formatVersion(long ver) {
    return (ver >> 16) + "" + (ver & 0x0000FFFFL);
  }

  public boolean isVersionAtLeast(long version) {
    return (agentVersion >= version);
  }

  public boolean hasTrueAttribute(long version) {
    return isVersionAtLeast(version);
  }

  public void requireVersion(long version) throws ServerException {
    if (!isVersionAtLeast(version)) {
      throw new ServerException(STRINGS[31] + formatVersion(version) + STRINGS[30] +
          getAgentVersionString() + "");
    }
  }

  public Host getHost() {
    return host;
  }

  /**
   * Passes the given value on to the connection monitor's timeout.
   */
  public void setProgress(int progress) {
    monitor.setTimeoutMs(progress);
  }

  public long getBytesSent() {
    return bytesSent;
  }

  public long getBytesReceived() {
    return bytesReceived;
  }

  public int getRemoteOptionsCode() {
    return flagToInt(getRemoteOptions());
  }

  public static int flagToInt(long b) {
    // Maps an options value of 1 to 0 and 0 to 1; anything else, including the -1 left when no
    // options were exchanged, gives -1.
    if (b == LONG_ONE) return 0;
    if (b == LONG_ZERO) return 1;

    return -1;
  }

  private static final String[] STRINGS;

  static {
    String[] encoded = {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", ""
    };

    // Sized to the 68 indexes used through STRINGS, so the encoded array needs at least that many
    // entries; all are decoded once when the class loads.
    String[] strings = new String[68];

    for (int stringIndex = 0; stringIndex < strings.length; stringIndex++) {
      strings[stringIndex] = decodeString(encoded[stringIndex]);
    }

    STRINGS = strings;
  }

  /**
   * Unmasks a stored string; each character is XOR-ed with a value that repeats every five
   * characters.
   */
  private static String decodeString(String value) {
    // Example: the character at index 7 uses 7 % 5 = 2, so mask 99, and index 10 uses mask 8. XOR
    // undoes itself, and intern makes equal results share one instance.
    char[] chars = value.toCharArray();

    for (int charIndex = 0; charIndex < chars.length; charIndex++) {
      int mask;
      switch (charIndex % 5) {
        case 0:
          mask = 8;
          break;
        case 1:
          mask = 36;
          break;
        case 2:
          mask = 99;
          break;
        case 3:
          mask = 16;
          break;
        default:
          mask = 101;
          break;
      }
      chars[charIndex] = (char) (chars[charIndex] ^ mask);
    }

    return new String(chars).intern();
  }

  /**
   * Used only by instance methods, so being declared after the static block that fills STRINGS
   * does not matter.
   */
  private static final Logger LOG = Logger.getLogger(AgentSocket.class.getName());

}
