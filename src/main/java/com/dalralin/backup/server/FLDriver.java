/*
 * Parses the command line, then runs one action chosen by which system property is set. The
 * actions are timed file-layer test tasks, a free-list allocation printout, or key-pair
 * conversions and exports. A static initializer turns the literals into a 102-entry message table,
 * and every option name, property key and message is looked up from it by index. Options are
 * registered with commons-cli and handed to ByteUtil.processCommandLine. The main method then
 * tests system properties keyed by those same option names, in a fixed order, and the first one
 * present wins. Test actions wrap their paths in File objects, build a TestTask and time its
 * execute call. Key actions set the property at strings[12] right before each
 * CipherUtil.loadKeyPair call, which takes no arguments, so that setting has to come first.
 */
package com.dalralin.backup.server;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FreeLists.FreeList;
import com.dalralin.backup.server.task.test.DirectoryTest;
import com.dalralin.backup.server.task.test.EncryptedFileTest;
import com.dalralin.backup.server.task.test.FileDumpTest;
import com.dalralin.backup.server.task.test.FileRangeTest;
import com.dalralin.backup.server.task.test.FileSizeTest;
import com.dalralin.backup.server.task.test.HashTest;
import com.dalralin.backup.server.task.test.TestTask;
import com.dalralin.backup.server.task.test.TimedFileTest;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherUtil;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Holds the parsed option tables and the buffer size for one run; main creates a single instance
 * and calls at most one action method on it before exiting.
 */
public class FLDriver {
    /**
     * Buffer size used when no buffer-size property is given: 0x1000 is 4096.
     */
    private final static int defaultBufferSize = 0x1000;
    /**
     * Fixed block size of 1 << 8, which is 256, passed to EncryptedFileTest, HashTest and
     * FileRangeTest; it is not configurable from the command line.
     */
    private final static int blockSize = 1 << 8;
    /**
     * Taken from the first decoded literal and passed to ByteUtil.processCommandLine together with
     * the option lists.
     */
    private final static String programName;
    /**
     * Package-visible and assigned as the last step of the static initializer, so it is ready
     * before main runs.
     */
    static Logger logger;
    /**
     * Set only by readBufferSizeProperty; runFileTest passes it on, so that method must be called
     * first or the field stays at its default of zero.
     */
    private int bufferSize;
    /**
     * Built by initOptions and shared by the parser and ByteUtil.processCommandLine.
     */
    private Options options;
    /**
     * Names of the options that take no value; they match the no-argument options created in
     * initOptions, including the time-estimate one.
     */
    private String[] flagOptions;
    /**
     * Names of the four options that take a value: the key file, pass phrase, thread count and
     * buffer size entries.
     */
    private String[] valueOptions;
    /**
     * Assigned in main from System.getProperties after parsing, and read only by the dispatch
     * chain there.
     */
    private Properties properties;
    /**
     * Message and key table; strings[k] is the decoded literal at position k + 1, because position
     * 0 becomes programName.
     */
    private static final String[] strings;

    static {
        // encoded literals: the program name first, then the message table
        String[] s = {
                "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", ""
        };
        // Key value for the current character position, chosen again for every character.
        int d;
        // Decodes each literal in place, one character at a time.
        for (int i = 0; i < s.length; i++) {
            char[] cs = s[i].toCharArray();
            for (int i2 = 0; i2 < cs.length; i2++) {
                // The position modulo 5 selects one of five key values; position 0 and the default
                // case (position 4) share the same value. For example, index 7 gives 7 % 5 = 2 and
                // is XORed with 0x70. XOR undoes itself, so the same key sequence also produces
                // the stored form.
                switch (i2 % 5) {
                    case 0:
                        d = 0x23;
                        break;
                    case 1:
                        d = 0x14;
                        break;
                    case 2:
                        d = 0x70;
                        break;
                    case 3:
                        d = 0x75;
                        break;
                    default:
                        d = 0x23;
                        break;
                }
                cs[i2] = (char) (cs[i2] ^ d);
            }
            // Interning makes equal decoded texts share one String instance.
            s[i] = new String(cs).intern();
        }
        // The first decoded literal is the program name and is kept out of the message table.
        programName = s[0];
        // 103 literals minus the program name leave exactly 0x66, which is 102 table entries, so
        // the copy below fills the table with nothing left over.
        String[] table = new String[0x66];
        System.arraycopy(s, 1, table, 0, table.length);
        strings = table;
        // Created only after the table exists; configureLogging and every other user of the table
        // run after class initialization has finished.
        logger = Logger.getLogger(FLDriver.class.getName());
    }

    /**
     * Builds the Options set: 17 no-argument options from the constructor, four value options and
     * one long-only flag from OptionBuilder, all 22 registered at the end.
     */
    private void initOptions() {
        // 18 flag names: the 17 constructor-built options below plus strings[44], the
        // time-estimate option built with OptionBuilder.
        flagOptions = new String[]{FLDriver.strings[39], FLDriver.strings[28], FLDriver.strings[23],
                FLDriver.strings[25], FLDriver.strings[56], FLDriver.strings[53], FLDriver.strings[32],
                FLDriver.strings[36], FLDriver.strings[24], FLDriver.strings[42], FLDriver.strings[47],
                FLDriver.strings[40], FLDriver.strings[21], FLDriver.strings[45], FLDriver.strings[54],
                FLDriver.strings[41], FLDriver.strings[44], FLDriver.strings[58]};
        valueOptions = new String[]{FLDriver.strings[26], FLDriver.strings[29], FLDriver.strings[18],
                FLDriver.strings[33]};
        // In the commons-cli constructor the second argument is the long name, the third (false)
        // means the option takes no value, and the fourth is the help text.
        Option fileTestOption = new Option("", FLDriver.strings[39], false, FLDriver.strings[19]);
        Option hashTestOption = new Option("", FLDriver.strings[28], false, FLDriver.strings[49]);
        Option metadataTestOption = new Option("", FLDriver.strings[23], false, FLDriver.strings[20]);
        Option directoryTestOption = new Option("", FLDriver.strings[25], false, FLDriver.strings[55]);
        Option timedTestOption = new Option("", FLDriver.strings[56], false, FLDriver.strings[30]);
        Option indexedTestOption = new Option("", FLDriver.strings[53], false, FLDriver.strings[37]);
        Option rangeTestOption = new Option("", FLDriver.strings[32], false, FLDriver.strings[34]);
        Option generateKeyOption = new Option("", FLDriver.strings[36], false, FLDriver.strings[38]);
        Option decryptOption = new Option("", FLDriver.strings[47], false, FLDriver.strings[43]);
        Option encryptOption = new Option("", FLDriver.strings[24], false, FLDriver.strings[48]);
        Option exportPublicKeyOption = new Option("", FLDriver.strings[42], false, FLDriver.strings[59]);
        Option exportPublicKeyBytesOption = new Option("", FLDriver.strings[40], false, FLDriver.strings[51]);
        Option printKeyOption = new Option("", FLDriver.strings[21], false, FLDriver.strings[27]);
        Option flagOption = new Option("", FLDriver.strings[45], false, FLDriver.strings[46]);
        Option cryptoOption = new Option("", FLDriver.strings[54], false, FLDriver.strings[16]);
        Option combinationsOption = new Option("", FLDriver.strings[41], false, FLDriver.strings[31]);
        Option additionalFlagOption = new Option("", FLDriver.strings[58], false, FLDriver.strings[35]);
        // OptionBuilder keeps its settings in static state that builds up across these separate
        // calls until create consumes and resets it. Each group must end with create before the
        // next group starts, or settings would leak into the wrong option.
        OptionBuilder
                .withArgName(FLDriver.strings[26]);
        OptionBuilder
                .hasArg();
        OptionBuilder
                .withDescription(FLDriver.strings[50]);
        OptionBuilder
                .withLongOpt(FLDriver.strings[26]);
        Option keyFileOption = OptionBuilder
                .create("");
        OptionBuilder
                .withArgName(FLDriver.strings[29]);
        OptionBuilder
                .hasArg();
        OptionBuilder
                .withDescription(FLDriver.strings[52]);
        OptionBuilder
                .withLongOpt(FLDriver.strings[29]);
        Option passPhraseOption = OptionBuilder
                .create("");
        OptionBuilder
                .withArgName(FLDriver.strings[18]);
        OptionBuilder
                .hasArg();
        OptionBuilder
                .withDescription(FLDriver.strings[57]);
        OptionBuilder
                .withLongOpt(FLDriver.strings[18]);
        Option threadCountOption = OptionBuilder
                .create("");
        OptionBuilder
                .withArgName(FLDriver.strings[33]);
        OptionBuilder
                .hasArg();
        OptionBuilder
                .withDescription(FLDriver.strings[22]);
        OptionBuilder
                .withLongOpt(FLDriver.strings[33]);
        Option bufferSizeOption = OptionBuilder
                .create("");
        // No hasArg call precedes this create, so the time-estimate option is a plain flag with
        // only a long name.
        OptionBuilder
                .withLongOpt(FLDriver.strings[44]);
        OptionBuilder
                .withDescription(FLDriver.strings[17]);
        // The no-argument create is used because this option has only a long name set.
        Option timeEstimateOption = OptionBuilder
                .create();
        options = new Options();
        options.addOption(fileTestOption);
        options.addOption(hashTestOption);
        options.addOption(metadataTestOption);
        options.addOption(directoryTestOption);
        options.addOption(timedTestOption);
        options.addOption(indexedTestOption);
        options.addOption(rangeTestOption);
        options.addOption(generateKeyOption);
        options.addOption(decryptOption);
        options.addOption(encryptOption);
        options.addOption(exportPublicKeyOption);
        options.addOption(exportPublicKeyBytesOption);
        options.addOption(printKeyOption);
        options.addOption(flagOption);
        options.addOption(cryptoOption);
        options.addOption(additionalFlagOption);
        options.addOption(keyFileOption);
        options.addOption(passPhraseOption);
        options.addOption(threadCountOption);
        options.addOption(bufferSizeOption);
        options.addOption(combinationsOption);
        options.addOption(timeEstimateOption);
    }

    /**
     * Initializes options, parses with the POSIX parser and hands the result to
     * ByteUtil.processCommandLine. Any failure in either step ends the process with status 1, so
     * the method returns only after both succeed.
     */
    private CommandLine parseArgs(String[] args) {
        CommandLine line = null;
        initOptions();
        try {
            CommandLineParser parser = new PosixParser();
            try {
                line = parser
                        .parse(options, args);
            } catch (ParseException exp) {
                // The parse error is printed here and then rethrown, so the outer catch can exit
                // with status 1.
                System.err.println(FLDriver.strings[69] + exp.getMessage());
                throw exp;
            }
            ByteUtil.processCommandLine(line, options, flagOptions, valueOptions, programName);
        } catch (Exception exp) {
            System.exit(1);
        }
        return line;
    }

    /**
     * Reads the buffer size from the system property named like the buffer-size option. If the
     * property is absent the size is 4096. A non-numeric value becomes a FileLayerException with
     * the cause attached, and a parsed value is stored without further checks.
     */
    private void readBufferSizeProperty()
            throws FileLayerException {
        if (System.getProperty(FLDriver.strings[33]) == null) {
            bufferSize = FLDriver.defaultBufferSize;
        } else {
            try {
                bufferSize = Integer.parseInt(System.getProperty(FLDriver.strings[33]));
            } catch (NumberFormatException e) {
                throw new FileLayerException(FLDriver.strings[68], e);
            }
        }
    }

    /**
     * Measures wall-clock milliseconds around execute and prints the elapsed time between two
     * table messages. For example, a start of 1000 and a stop of 1250 prints 250. If execute
     * throws, the exception propagates and no time is printed.
     */
    private void runAndReportTime(TestTask test)
            throws ServerException {
        long startTime = 0;
        long stopTime = 0;
        startTime = System.currentTimeMillis();
        test.execute();
        stopTime = System.currentTimeMillis();
        System.out.println((FLDriver.strings[61] + new Long(stopTime - startTime).toString()) + FLDriver.strings[60]);
    }

    /**
     * Returns null unless the crypto property strings[54] is set. When it is set, the key-file and
     * pass-phrase properties are both required and the process exits with status 1 if either is
     * missing.
     */
    private CryptoKey loadCryptoKey()
            throws ServerException {
        CryptoKey cryptoKey = null;
        if (System.getProperty(FLDriver.strings[54]) != null) {
            if (System.getProperty(FLDriver.strings[26]) == null) {
                System.err.println(FLDriver.strings[97]);
                System.exit(1);
            }
            if (System.getProperty(FLDriver.strings[29]) == null) {
                System.err.println(FLDriver.strings[95]);
                System.exit(1);
            }
            // The key-file value is copied into strings[12] just before loadKeyPair, which takes
            // no arguments, so this step must come first.
            System.setProperty(
                    FLDriver.strings[12], System
                            .getProperty(FLDriver.strings[26]));
            try {
                KeyPair keyPair = CipherUtil.loadKeyPair();
                // Pairs the loaded key pair with the pass-phrase property value; a CryptoException
                // from loading or creating is rewrapped as a ServerException.
                cryptoKey = CipherUtil
                        .createCryptoKey(keyPair, System.getProperty(FLDriver.strings[29]));
            } catch (CryptoException exp) {
                throw new ServerException(exp);
            }
        }
        // At debug level, logs either the message for having no key or the key's own string form
        // on a new line.
        if (logger.isDebugEnabled()) {
            if (cryptoKey == null) {
                logger.debug(FLDriver.strings[96]);
            } else {
                logger
                        .debug("\n" + cryptoKey.toString());
            }
        }
        return cryptoKey;
    }

    /**
     * Returns 1 when the flag property strings[45] is present and 0 otherwise; this int is what
     * runFileTest passes to EncryptedFileTest.
     */
    private int isFlagEnabled() {
        if (System.getProperty(FLDriver.strings[45]) != null) {
            if (logger.isInfoEnabled()) {
                logger.info(FLDriver.strings[101]);
            }
            return 1;
        }
        return 0;
    }

    /**
     * Tests the same strings[54] property as loadCryptoKey, so that one option both sets this to 1
     * and makes loadCryptoKey require a key file and a pass phrase.
     */
    private int isDebugFlagEnabled() {
        if (System.getProperty(FLDriver.strings[54]) != null) {
            if (logger.isInfoEnabled()) {
                logger.info(FLDriver.strings[67]);
            }
            return 1;
        }
        return 0;
    }

    /**
     * Defaults to 1 thread. A non-numeric property makes parseInt throw an unchecked
     * NumberFormatException, which is not wrapped here and reaches the catch of Exception in
     * main's file-test branch.
     */
    private int getThreadCount() {
        int count = 1;
        if (System.getProperty(FLDriver.strings[18]) != null) {
            count = Integer.parseInt(System.getProperty(FLDriver.strings[18]));
        }
        if (logger.isInfoEnabled()) {
            logger
                    .info(FLDriver.strings[66] + count + "");
        }
        return count;
    }

    /**
     * new File throws NullPointerException for a null path, and that is rewrapped with strings[0];
     * every action method below uses the same guard.
     */
    public void runFileTest(String src, String dst)
            throws ServerException, InvalidArgumentException {
        TestTask test = null;
        File source = null;
        File dstFile = null;
        try {
            source = new File(src);
            dstFile = new File(dst);
        } catch (NullPointerException npe) {
            throw new ServerException(FLDriver.strings[0], npe);
        }
        // The destination is split into parent directory and file name; getParentFile returns null
        // when the path has no directory part. Arguments are evaluated left to right, so
        // loadCryptoKey runs last and may still exit the process after the other values have been
        // read.
        test = new EncryptedFileTest(bufferSize, FLDriver.blockSize,
                source, dstFile.getParentFile(), dstFile
                .getName(), isFlagEnabled(), getThreadCount(), isDebugFlagEnabled(),
                loadCryptoKey());
        runAndReportTime(test);
    }

    /**
     * Parses both counts with parseInt, whose NumberFormatException is unchecked; main's
     * combinations branch catches Exception so those failures are logged. The raw allocation array
     * is printed one value per line after a header.
     */
    public void printCombinations(String numBlocksAsString, String blocksPerFragAsString)
            throws ServerException, InvalidArgumentException {
        Map<Integer, ?> map = null;
        int numBlocks = Integer.parseInt(numBlocksAsString);
        int blocksPerFrag = Integer.parseInt(blocksPerFragAsString);
        int[] allocation = FreeList.computeAllocation(numBlocks, blocksPerFrag);
        System.out.println(FLDriver.strings[62]);
        for (int i = 0; i < allocation.length; i++) {
            System.out.println(allocation[i]);
        }
        // The same counts and the computed allocation are mapped. The keys are sorted ascending
        // before printing because map iteration order is not guaranteed. Each line is the key, a
        // separator message and the value's string form.
        map = FreeList.mapAllocation(numBlocks,
                blocksPerFrag, allocation);
        List<Integer> keys = new ArrayList<Integer>(map.keySet());
        Collections.sort(keys);
        Iterator<Integer> i = keys.iterator();
        System.out.println(FLDriver.strings[63]);
        while (i.hasNext()) {
            Integer key = i.next();
            System.out.println(key + FLDriver.strings[64] + map.get(key));
        }
    }

    /**
     * The source is split into parent and name while the hash file is passed whole. This test uses
     * the fixed 256-byte block size and the optional crypto key, not bufferSize.
     */
    public void runHashTest(String src, String hashfile)
            throws ServerException {
        TestTask hashTest = null;
        File source = null;
        File hash = null;
        try {
            source = new File(src);
            hash = new File(hashfile);
        } catch (NullPointerException npe) {
            throw new ServerException(FLDriver.strings[0], npe);
        }
        hashTest = new HashTest(FLDriver.blockSize, hash,
                source.getParentFile(), source.getName(), loadCryptoKey());
        runAndReportTime(hashTest);
    }

    /**
     * Delegates with -1 for both the stop time and the interval, and with time estimation off.
     */
    public void runDefaultTest(String filename)
            throws ServerException {
        runTimedTest(filename, -1, -1, false);
    }

    /**
     * main passes -1 for any stop time or interval not given on the command line; those values
     * reach TimedFileTest unchanged.
     */
    public void runTimedTest(String filename, long stoptime, long timeEstInterval, boolean timeEst)
            throws ServerException {
        TestTask timedFileTest = null;
        File file = null;
        try {
            file = new File(filename);
        } catch (NullPointerException npe) {
            throw new ServerException(FLDriver.strings[0], npe);
        }
        timedFileTest = new TimedFileTest(file
                .getParentFile(), file.getName(),
                stoptime, timeEstInterval, timeEst);
        runAndReportTime(timedFileTest);
    }

    /**
     * Runs a DirectoryTest on the parent directory and name of the given path and reports the
     * elapsed time.
     */
    public void runDirectoryTest(String src)
            throws ServerException {
        TestTask directoryTest = null;
        File source = null;
        try {
            source = new File(src);
        } catch (NullPointerException npe) {
            throw new ServerException(FLDriver.strings[0], npe);
        }
        directoryTest = new DirectoryTest(source.getParentFile(),
                source.getName());
        runAndReportTime(directoryTest);
    }

    /**
     * Passes the three counts through unchanged to a FileSizeTest rooted at the parent and name of
     * dir; main supplies the parsed seed as index.
     */
    public void runIndexedTest(int index, int numDirs, int entries, String dir)
            throws ServerException {
        TestTask indexTest = null;
        File source = null;
        try {
            source = new File(dir);
        } catch (NullPointerException npe) {
            throw new ServerException(FLDriver.strings[0], npe);
        }
        indexTest = new FileSizeTest(index, numDirs,
                entries, source.getParentFile(), source.getName());
        runAndReportTime(indexTest);
    }

    /**
     * Delegates to runRangeTest with -1 for both start and offset.
     */
    public void runOpenTest(String filename)
            throws ServerException {
        runRangeTest(filename, -1, -1);
    }

    /**
     * main fills start and offset from the same optional arguments it parses for the timed test,
     * with -1 when they are absent.
     */
    public void runRangeTest(String filename, long start, long offset)
            throws ServerException {
        TestTask rangeTest = null;
        File source = null;
        try {
            source = new File(filename);
        } catch (NullPointerException npe) {
            throw new ServerException(FLDriver.strings[0], npe);
        }
        rangeTest = new FileRangeTest(FLDriver.blockSize,
                source.getParentFile(), source.getName(), start, offset);
        runAndReportTime(rangeTest);
    }

    /**
     * Generates the key pair before opening the output, so a CryptoException leaves no file
     * behind. A size of zero or less, which is what main passes when no size is given, selects the
     * default key pair.
     */
    public void generateKeyPair(String filename, int size) throws ServerException {
        FileOutputStream fos = null;
        File file = null;
        try {
            file = new File(filename);
        } catch (NullPointerException npe) {
            throw new ServerException(FLDriver.strings[0], npe);
        }
        KeyPair pair;
        String keyString = null;
        try {
            if (size > 0) {
                // Prints the requested size between two messages before generating.
                System.out.println((FLDriver.strings[100] + size) + FLDriver.strings[99]);
                pair = CipherUtil.generateKeyPair(size);
            } else {
                System.out.println(FLDriver.strings[98]);
                pair = CipherUtil.generateDefaultKeyPair();
            }
            // Only the private key is encoded and written; the text is converted with getBytes,
            // which uses the platform default charset.
            keyString = CipherUtil
                    .encodePrivateKey(pair.getPrivate());
        } catch (CryptoException exp) {
            throw new ServerException(exp);
        }
        // The outer try closes the stream in finally even when opening or writing throws. Open
        // failures use message strings[10] and write failures use strings[13], each followed by
        // the file name and strings[11].
        try {
            try {
                fos = new FileOutputStream(file);
            } catch (FileNotFoundException exp) {
                throw new ServerException((FLDriver.strings[10] + filename) + FLDriver.strings[11], exp);
            } catch (SecurityException exp) {
                throw new ServerException((FLDriver.strings[10] + filename) + FLDriver.strings[11], exp);
            }
            try {
                fos.write(keyString.getBytes());
            } catch (IOException exp) {
                throw new ServerException((FLDriver.strings[13] + filename) + FLDriver.strings[11], exp);
            }
        } finally {
            ByteUtil.closeQuietly(fos);
        }
    }

    /**
     * Reads an encoded key-pair text from input and writes its private key encrypted with
     * passPhrase as raw bytes. The output is opened before the input, so it is created or
     * truncated even when the input cannot be opened.
     */
    public void decryptFile(String input, String outFilename, String passPhrase)
            throws ServerException {
        PrivateKey key = null;
        String keyString = "";
        File inFile = null;
        File outFile = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            inFile = new File(input);
            outFile = new File(outFilename);
        } catch (NullPointerException npe) {
            throw new ServerException(FLDriver.strings[0], npe);
        }
        try {
            try {
                fos = new FileOutputStream(outFile);
            } catch (FileNotFoundException exp) {
                throw new ServerException((FLDriver.strings[10] + outFilename) + FLDriver.strings[11], exp);
            } catch (SecurityException exp) {
                throw new ServerException((FLDriver.strings[10] + outFilename) + FLDriver.strings[11], exp);
            }
            try {
                fis = new FileInputStream(inFile);
            } catch (FileNotFoundException exp) {
                throw new ServerException((FLDriver.strings[10] + input) + FLDriver.strings[11], exp);
            } catch (SecurityException exp) {
                throw new ServerException((FLDriver.strings[10] + input) + FLDriver.strings[11], exp);
            }
            try {
                // Sizes the buffer from available and fills it with a single read, then turns the
                // bytes into text with the platform default charset.
                byte[] bytes = new byte[fis.available()];
                fis.read(bytes);
                keyString = new String(bytes);
            } catch (IOException exp) {
                throw new ServerException((FLDriver.strings[14] + input) + FLDriver.strings[11], exp);
            }
            try {
                // A CryptoException from decoding or encrypting is rewrapped, while a write
                // failure gets its own message with the output name.
                KeyPair keyPair = CipherUtil.decodeKeyPair(keyString);
                key = keyPair.getPrivate();
                byte[] bytes = CipherUtil.encryptPrivateKey(key, passPhrase.toCharArray());
                try {
                    fos.write(bytes);
                } catch (IOException exp) {
                    throw new ServerException((FLDriver.strings[15] + outFilename) + FLDriver.strings[11], exp);
                }
            } catch (CryptoException exp) {
                throw new ServerException(exp);
            }
        } finally {
            // Both streams are closed in finally on every path, including when the other one never
            // opened.
            ByteUtil.closeQuietly(fis);
            ByteUtil.closeQuietly(fos);
        }
    }

    /**
     * Works in the reverse direction of decryptFile: it decrypts raw key-pair bytes with
     * passPhrase and writes the private key as encoded text. The output is likewise opened before
     * the input.
     */
    public void encryptFile(String input, String outFilename, String passPhrase)
            throws ServerException {
        File inFile = null;
        File outFile = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            inFile = new File(input);
            outFile = new File(outFilename);
        } catch (NullPointerException npe) {
            throw new ServerException(FLDriver.strings[0], npe);
        }
        try {
            try {
                fos = new FileOutputStream(outFile);
            } catch (FileNotFoundException exp) {
                throw new ServerException((FLDriver.strings[10] + outFilename) + FLDriver.strings[11], exp);
            } catch (SecurityException exp) {
                throw new ServerException((FLDriver.strings[10] + outFilename) + FLDriver.strings[11], exp);
            }
            try {
                fis = new FileInputStream(inFile);
            } catch (FileNotFoundException exp) {
                throw new ServerException((FLDriver.strings[10] + input) + FLDriver.strings[11], exp);
            } catch (SecurityException exp) {
                throw new ServerException((FLDriver.strings[10] + input) + FLDriver.strings[11], exp);
            }
            byte[] bytes;
            try {
                // Same single read sized by available as in decryptFile.
                bytes = new byte[fis.available()];
                fis.read(bytes);
            } catch (IOException exp) {
                throw new ServerException((FLDriver.strings[14] + input) + FLDriver.strings[11], exp);
            }
            try {
                String keyString;
                // The decrypted pair's private key is encoded to text and written with the
                // platform default charset; a write failure uses message strings[65].
                KeyPair keyPair = CipherUtil.decryptKeyPair(bytes, passPhrase.toCharArray());
                keyString = CipherUtil.encodePrivateKey(keyPair.getPrivate());
                try {
                    fos.write(keyString.getBytes());
                } catch (IOException exp) {
                    throw new ServerException((FLDriver.strings[65] + outFilename) + FLDriver.strings[11], exp);
                }
            } catch (CryptoException exp) {
                throw new ServerException(exp);
            }
        } finally {
            ByteUtil.closeQuietly(fis);
            ByteUtil.closeQuietly(fos);
        }
    }

    /**
     * Opens the output first, then points strings[12] at the passPhrase argument and loads the key
     * pair. Only the public key is encoded as text and written.
     */
    public void exportPublicKey(String passPhrase, String outFilename) throws ServerException {
        PublicKey key = null;
        File outFile = null;
        FileOutputStream fos = null;
        try {
            outFile = new File(outFilename);
        } catch (NullPointerException npe) {
            throw new ServerException(FLDriver.strings[0], npe);
        }
        try {
            try {
                fos = new FileOutputStream(outFile);
            } catch (FileNotFoundException exp) {
                throw new ServerException((FLDriver.strings[10] + outFilename) + FLDriver.strings[11], exp);
            } catch (SecurityException exp) {
                throw new ServerException((FLDriver.strings[10] + outFilename) + FLDriver.strings[11], exp);
            }
            String keyBytes;
            // Must be set before loadKeyPair below, which takes no arguments; main passes its
            // first positional argument here.
            System.setProperty(FLDriver.strings[12], passPhrase);
            try {
                KeyPair keyPair = CipherUtil.loadKeyPair();
                key = keyPair.getPublic();
                keyBytes = CipherUtil.encodePublicKey(key);
                try {
                    fos.write(keyBytes.getBytes());
                } catch (IOException exp) {
                    throw new ServerException((FLDriver.strings[9] + outFilename) + FLDriver.strings[11], exp);
                }
            } catch (CryptoException exp) {
                throw new ServerException(exp);
            }
        } finally {
            ByteUtil.closeQuietly(fos);
        }
    }

    /**
     * Loads the key pair and encodes the public key into bytes before the output is opened, so a
     * crypto failure leaves no file behind. main passes the key-file property value as passPhrase.
     */
    public void exportPublicKeyBytes(String passPhrase, String outFilename)
            throws ServerException {
        PublicKey key;
        FileOutputStream fos = null;
        System.setProperty(FLDriver.strings[12], passPhrase);
        try {
            KeyPair keyPair = CipherUtil.loadKeyPair();
            key = keyPair.getPublic();
        } catch (CryptoException exp) {
            throw new ServerException(exp);
        }
        File outFile;
        try {
            outFile = new File(outFilename);
        } catch (NullPointerException npe) {
            throw new ServerException(FLDriver.strings[0], npe);
        }
        CryptoKey cryptoKey;
        byte[] keyBytes;
        try {
            // The CryptoKey is built only to call encodeKey on the public key; its two constructor
            // values are fixed here.
            cryptoKey = new CryptoKey(1, 64);
            keyBytes = cryptoKey.encodeKey(key);
        } catch (CryptoException exp) {
            throw new ServerException(exp);
        }
        try {
            try {
                fos = new FileOutputStream(outFile);
            } catch (FileNotFoundException exp) {
                throw new ServerException((FLDriver.strings[10] + outFilename) + FLDriver.strings[11], exp);
            } catch (SecurityException exp) {
                throw new ServerException((FLDriver.strings[10] + outFilename) + FLDriver.strings[11], exp);
            }
            try {
                // Writes the encoded bytes as they are, with no text conversion.
                fos.write(keyBytes);
            } catch (IOException exp) {
                throw new ServerException((FLDriver.strings[13] + outFilename) + FLDriver.strings[11], exp);
            }
        } finally {
            ByteUtil.closeQuietly(fos);
        }
    }

    /**
     * Points strings[12] at keyFile, loads the pair, combines it with passPhrase and prints the
     * result's string form to standard output.
     */
    public void printKey(String keyFile, String passPhrase)
            throws ServerException {
        System.setProperty(
                FLDriver.strings[12], keyFile);
        try {
            KeyPair pair = CipherUtil.loadKeyPair();
            CryptoKey cKey = CipherUtil
                    .createCryptoKey(pair, passPhrase);
            System.out.println(cKey.toString());
        } catch (CryptoException exp) {
            throw new ServerException(exp);
        }
    }

    /**
     * Runs a FileDumpTest on the parent directory and name of src and reports the elapsed time.
     */
    public void runMetadataTest(String src)
            throws ServerException {
        TestTask metaTest = null;
        File source = null;
        try {
            source = new File(src);
        } catch (NullPointerException npe) {
            throw new ServerException(FLDriver.strings[0], npe);
        }
        metaTest = new FileDumpTest(source.getParentFile(),
                source.getName());
        runAndReportTime(metaTest);
    }

    /**
     * Installs the built-in logging setup and the Bouncy Castle provider. It then reconfigures
     * log4j from the file named by strings[72], parses the arguments and dispatches on the first
     * action property found. Every branch reads positional arguments from index 1 upward, so index
     * 0 is counted in the minimum lengths but never read.
     */
    public static void main(String[] args) {
        configureLogging();
        FLDriver flTest = new FLDriver();
        Security.addProvider(new BouncyCastleProvider());
        // Applied after configureLogging, so settings from this file override the built-in
        // defaults.
        PropertyConfigurator.configure(System.getProperty(FLDriver.strings[72]));
        CommandLine line = flTest.parseArgs(args);
        // Read only after parseArgs, so whatever the command-line processing set is visible to the
        // checks below.
        flTest.properties = System.getProperties();
        // File test: needs at least three positional arguments, with [1] the source and [2] the
        // destination.
        if (flTest.properties.getProperty(FLDriver.strings[39]) != null) {
            String[] arg_list = line.getArgs();
            try {
                flTest.readBufferSizeProperty();
            } catch (FileLayerException e) {
                logger.fatal(e.getMessage());
                System.exit(1);
            }
            if (arg_list.length < 3) {
                System.err.println(FLDriver.strings[93]);
                System.exit(1);
            }
            System.out.println(((FLDriver.strings[94] + arg_list[1]) + FLDriver.strings[91]) +
                    arg_list[2] + "");
            try {
                flTest.runFileTest(arg_list[1], arg_list[2]);
            } catch (Exception e) {
                logger.fatal(e.getMessage(), e);
                System.exit(1);
            }
        } else if (flTest.properties.getProperty(FLDriver.strings[28]) != null) {
            String[] arg_list = line.getArgs();
            try {
                flTest.readBufferSizeProperty();
            } catch (FileLayerException e) {
                logger.fatal(e.getMessage());
                System.exit(1);
            }
            if (arg_list.length < 3) {
                System.err.println(FLDriver.strings[92]);
                System.exit(1);
            }
            System.out.println(((FLDriver.strings[94] + arg_list[1]) + FLDriver.strings[91]) +
                    arg_list[2] + "");
            try {
                flTest.runHashTest(arg_list[1], arg_list[2]);
            } catch (ServerException e) {
                logger.fatal(e.getMessage(), e);
                System.exit(1);
            }
        } else if (flTest.properties.getProperty(FLDriver.strings[41]) != null) {
            String[] arg_list = line.getArgs();
            try {
                flTest.readBufferSizeProperty();
            } catch (FileLayerException e) {
                logger.fatal(e.getMessage());
                System.exit(1);
            }
            if (arg_list.length < 3) {
                System.err.println(FLDriver.strings[73]);
                System.exit(1);
            }
            System.out.println(((FLDriver.strings[90] + arg_list[1]) + FLDriver.strings[86]) +
                    arg_list[2] + "");
            try {
                flTest.printCombinations(arg_list[1], arg_list[2]);
            } catch (Exception e) {
                logger.fatal(e.getMessage(), e);
                System.exit(1);
            }
        } else if (flTest.properties.getProperty(FLDriver.strings[56]) != null) {
            try {
                String[] arg_list = line.getArgs();
                long stopTime = -1;
                long interval = -1;
                try {
                    flTest.readBufferSizeProperty();
                } catch (FileLayerException e) {
                    logger.fatal(e.getMessage());
                    System.exit(1);
                }
                // With exactly two arguments both values stay -1. A third argument sets the stop
                // time and a fourth the interval; for example, [x, f, 500] gives stopTime 500 and
                // interval -1. A non-numeric value becomes a ServerException with message
                // strings[80].
                if (arg_list.length < 2) {
                    throw new ServerException(FLDriver.strings[79]);
                } else if (arg_list.length > 2) {
                    try {
                        stopTime = Long
                                .parseLong(arg_list[2]);
                        if (arg_list.length > 3) {
                            interval = Long.parseLong(arg_list[3]);
                        }
                    } catch (NumberFormatException exp) {
                        throw new ServerException(FLDriver.strings[80],
                                exp);
                    }
                }
                System.out.println((FLDriver.strings[94] + arg_list[1]) + "");
                // Boolean.getBoolean is true only when the time-estimate property equals "true",
                // ignoring case; any other value or absence gives false.
                flTest.runTimedTest(arg_list[1], stopTime, interval,
                        Boolean.getBoolean(FLDriver.strings[44]));
            } catch (ServerException e) {
                // When this logger has no appenders of its own attached, the stack trace is also
                // printed to standard error.
                if (!logger.getAllAppenders().hasMoreElements()) {
                    e.printStackTrace();
                }
                logger.fatal(e.getMessage(), e);
                System.exit(1);
            }
        } else if (flTest.properties.getProperty(FLDriver.strings[23]) != null) {
            String[] arg_list = line.getArgs();
            try {
                flTest.readBufferSizeProperty();
            } catch (FileLayerException e) {
                logger.fatal(e.getMessage());
                System.exit(1);
            }
            if (arg_list.length < 2) {
                System.err.println(FLDriver.strings[70]);
                System.exit(1);
            }
            System.out.println((FLDriver.strings[94] + arg_list[1]) + "");
            try {
                flTest.runMetadataTest(arg_list[1]);
            } catch (ServerException e) {
                logger.fatal(e.getMessage(), e);
                System.exit(1);
            }
        } else if (flTest.properties.getProperty(FLDriver.strings[25]) != null) {
            String[] arg_list = line.getArgs();
            try {
                flTest.readBufferSizeProperty();
            } catch (FileLayerException e) {
                logger.fatal(e.getMessage());
                System.exit(1);
            }
            if (arg_list.length < 2) {
                System.err.println(FLDriver.strings[88]);
                System.exit(1);
            }
            System.out.println((FLDriver.strings[94] + arg_list[1]) + "");
            try {
                flTest.runDirectoryTest(arg_list[1]);
            } catch (ServerException e) {
                logger.fatal(e.getMessage(), e);
                System.exit(1);
            }
        } else if (flTest.properties.getProperty(FLDriver.strings[53]) != null) {
            int seed = 0;
            int num_dirs = 0;
            int entries = 0;
            String[] arg_list = line.getArgs();
            try {
                flTest.readBufferSizeProperty();
            } catch (FileLayerException e) {
                logger.fatal(e.getMessage());
                System.exit(1);
            }
            if (arg_list.length < 5) {
                System.err.println(FLDriver.strings[77]);
                System.exit(1);
            }
            try {
                try {
                    seed = Integer.parseInt(arg_list[1]);
                    num_dirs = Integer.parseInt(arg_list[2]);
                    entries = Integer.parseInt(arg_list[3]);
                } catch (NumberFormatException exp) {
                    throw new ServerException(FLDriver.strings[82],
                            exp);
                }
                System.out.println(((((FLDriver.strings[87] + seed) +
                        FLDriver.strings[75]) + num_dirs) + FLDriver.strings[76]) +
                        entries + FLDriver.strings[89] + arg_list[4] +
                        "");
                flTest.runIndexedTest(seed, num_dirs, entries, arg_list[4]);
            } catch (ServerException e) {
                logger.fatal(e.getMessage(), e);
                System.exit(1);
            }
        } else if (flTest.properties.getProperty(FLDriver.strings[32]) != null) {
            try {
                String[] arg_list = line.getArgs();
                long stopTime = -1;
                long interval = -1;
                try {
                    flTest.readBufferSizeProperty();
                } catch (FileLayerException e) {
                    logger.fatal(e.getMessage());
                    System.exit(1);
                }
                if (arg_list.length < 2) {
                    throw new ServerException(FLDriver.strings[79]);
                } else if (arg_list.length > 2) {
                    try {
                        stopTime = Long
                                .parseLong(arg_list[2]);
                        if (arg_list.length > 3) {
                            interval = Long.parseLong(arg_list[3]);
                        }
                    } catch (NumberFormatException exp) {
                        throw new ServerException(FLDriver.strings[80],
                                exp);
                    }
                }
                System.out.println((FLDriver.strings[94] + arg_list[1]) + "");
                flTest.runRangeTest(arg_list[1], stopTime, interval);
            } catch (ServerException e) {
                logger.fatal(e.getMessage(), e);
                System.exit(1);
            }
        } else if (flTest.properties.getProperty(FLDriver.strings[36]) != null) {
            int size = 0;
            String[] arg_list = line.getArgs();
            try {
                flTest.readBufferSizeProperty();
            } catch (FileLayerException e) {
                logger.fatal(e.getMessage());
                System.exit(1);
            }
            if (arg_list.length < 2) {
                System.err.println(FLDriver.strings[84]);
                System.exit(1);
            }
            System.out.println((FLDriver.strings[74] + arg_list[1]) + "");
            if (arg_list.length > 2) {
                // This parse sits outside the try below, so a NumberFormatException leaves main
                // instead of being logged.
                size = Integer.parseInt(arg_list[2]);
            }
            try {
                flTest.generateKeyPair(arg_list[1], size);
            } catch (ServerException e) {
                logger.fatal(e.getMessage(), e);
                System.exit(1);
            }
        } else if (flTest.properties.getProperty(FLDriver.strings[47]) != null) {
            String[] arg_list = line.getArgs();
            try {
                flTest.readBufferSizeProperty();
            } catch (FileLayerException e) {
                logger.fatal(e.getMessage());
                System.exit(1);
            }
            if (arg_list.length < 4) {
                System.err.println(FLDriver.strings[43]);
                System.exit(1);
            }
            System.out.println(((FLDriver.strings[94] + arg_list[1]) + FLDriver.strings[91]) +
                    arg_list[2] + "");
            try {
                flTest.decryptFile(arg_list[1], arg_list[2], arg_list[3]);
            } catch (ServerException e) {
                logger.fatal(e.getMessage(), e);
                System.exit(1);
            }
        } else if (flTest.properties.getProperty(FLDriver.strings[24]) != null) {
            String[] arg_list = line.getArgs();
            try {
                flTest.readBufferSizeProperty();
            } catch (FileLayerException e) {
                logger.fatal(e.getMessage());
                System.exit(1);
            }
            if (arg_list.length < 4) {
                System.err.println(FLDriver.strings[71]);
                System.exit(1);
            }
            System.out.println(((FLDriver.strings[94] + arg_list[1]) + FLDriver.strings[91]) +
                    arg_list[2] + "");
            try {
                flTest.encryptFile(arg_list[1], arg_list[2], arg_list[3]);
            } catch (ServerException e) {
                logger.fatal(e.getMessage(), e);
                System.exit(1);
            }
        } else if (flTest.properties.getProperty(FLDriver.strings[42]) != null) {
            String[] arg_list = line.getArgs();
            try {
                flTest.readBufferSizeProperty();
            } catch (FileLayerException e) {
                logger.fatal(e.getMessage());
                System.exit(1);
            }
            if (arg_list.length < 3) {
                System.err.println(FLDriver.strings[59]);
                System.exit(1);
            }
            System.out.println(((FLDriver.strings[94] + arg_list[1]) + FLDriver.strings[91]) +
                    arg_list[2] + "");
            try {
                flTest.exportPublicKey(arg_list[1], arg_list[2]);
            } catch (ServerException e) {
                logger.fatal(e.getMessage(), e);
                System.exit(1);
            }
        } else if (flTest.properties.getProperty(FLDriver.strings[40]) != null) {
            String[] arg_list = line.getArgs();
            try {
                flTest.readBufferSizeProperty();
            } catch (FileLayerException e) {
                logger.fatal(e.getMessage());
                System.exit(1);
            }
            if (arg_list.length < 2) {
                System.err.println(FLDriver.strings[84]);
                System.exit(1);
            }
            if (System.getProperty(FLDriver.strings[26]) == null) {
                System.err
                        .println(FLDriver.strings[83]);
                System.exit(1);
            }
            System.out.println(((FLDriver.strings[74] + arg_list[1]) + FLDriver.strings[85]) +
                    System.getProperty(FLDriver.strings[26]) + FLDriver.strings[11]);
            try {
                flTest.exportPublicKeyBytes(
                        System.getProperty(FLDriver.strings[26]), arg_list[1]);
            } catch (ServerException e) {
                logger.fatal(e.getMessage(), e);
                System.exit(1);
            }
        } else if (flTest.properties.getProperty(FLDriver.strings[21]) != null) {
            String[] arg_list = line.getArgs();
            try {
                flTest.readBufferSizeProperty();
            } catch (FileLayerException e) {
                logger.fatal(e.getMessage());
                System.exit(1);
            }
            if (arg_list.length < 2) {
                System.err.println(FLDriver.strings[81]);
                System.exit(1);
            }
            if (System.getProperty(FLDriver.strings[26]) == null) {
                System.err
                        .println(FLDriver.strings[83]);
                System.exit(1);
            }
            System.out.println((FLDriver.strings[94] + arg_list[1]) + FLDriver.strings[85] + System
                    .getProperty(FLDriver.strings[26]) +
                    FLDriver.strings[11]);
            try {
                flTest.printKey(System.getProperty(FLDriver.strings[26]), arg_list[1]);
            } catch (ServerException e) {
                logger.fatal(e.getMessage(), e);
                System.exit(1);
            }
        } else {
            // When no action property is set, only a message is printed, and execution still
            // reaches the exit with status 0 below.
            System.err.println(FLDriver.strings[78]);
        }
        // The explicit exit ends the JVM even if threads started by the tests are still running.
        System.exit(0);
    }

    /**
     * Applies four built-in log4j property pairs from the table; this runs before parsing, and
     * main reconfigures from a file right afterwards.
     */
    private static void configureLogging() {
        Properties props = new Properties();
        props.setProperty(FLDriver.strings[7], FLDriver.strings[4]);
        props.setProperty(FLDriver.strings[6], FLDriver.strings[5]);
        props.setProperty(FLDriver.strings[2], FLDriver.strings[8]);
        props.setProperty(FLDriver.strings[1], FLDriver.strings[3]);
        PropertyConfigurator.configure(props);
    }
}
