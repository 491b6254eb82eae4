/*
 * Holds a set of long code constants and two flag values, plus static validators for a two-valued
 * flag, a level from 1 to 9, and the pairing of a flag with a crypto key. Each check method throws
 * InvalidArgumentException with a message from the table built in the static block. Each is-method
 * reports the same test as a boolean. The class is abstract and has only static members, so it is
 * used through its name.
 */
package com.dalralin.backup.server.net;

import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.crypto.CryptoKey;

public abstract class ProtocolConstants
{
    /**
     * The only two values that checkFlag, checkFlagMatches and isBinaryFlag accept. Those methods
     * test the literals 0 and 1 rather than these names, so changing a value here would not change
     * them.
     */
    public static final int FLAG_OFF = 0;
    public static final int FLAG_ON = 1;
    /**
     * 65568 is 0x10020 in hexadecimal, the digits the name carries. The A and B constants hold the
     * same value, so comparisons cannot tell them apart.
     */
    public static final int CODE_10020_A = 65568;
    public static final int CODE_10020_B = 65568;
    /**
     * Each CODE_ name spells its value in hexadecimal: 0xE1E7E5F0 is 225·2^24 + 231·2^16 + 229·2^8
     * + 240 = 3790071280. All values lie between 2^31 and 2^32, above Integer.MAX_VALUE, so they
     * need long, yet each fits in 32 unsigned bits.
     */
    public static final long CODE_E1E7E5F0 = 3790071280L;
    public static final long CODE_E1E7E5F1 = 3790071281L;
    /**
     * Neighbouring codes mostly differ by one, but the run has gaps: for example, E1E7E5F2 and
     * E1E7E5FB through E1E7E5FD are not declared.
     */
    public static final long CODE_E1E7E5F3 = 3790071283L;
    public static final long CODE_E1E7E5F4 = 3790071284L;
    public static final long CODE_E1E7E5F5 = 3790071285L;
    public static final long CODE_E1E7E5F6 = 3790071286L;
    public static final long CODE_E1E7E5F7 = 3790071287L;
    public static final long CODE_E1E7E5F8 = 3790071288L;
    public static final long CODE_E1E7E5F9 = 3790071289L;
    public static final long CODE_E1E7E5FA = 3790071290L;
    public static final long CODE_E1E7E5FE = 3790071294L;
    public static final long CODE_E1E7E5FF = 3790071295L;
    /**
     * The step from E1E7E5FF to E1E7E600 carries into the third byte: 3790071295 + 1 = 3790071296.
     */
    public static final long CODE_E1E7E600 = 3790071296L;
    public static final long CODE_E1E7E601 = 3790071297L;
    public static final long CODE_E1E7E602 = 3790071298L;
    public static final long CODE_E1E7E603 = 3790071299L;
    public static final long CODE_E1E7E604 = 3790071300L;
    public static final long CODE_E1E7E605 = 3790071301L;
    public static final long CODE_E1E7E606 = 3790071302L;
    public static final long CODE_E1E7E607 = 3790071303L;
    public static final long CODE_E1E7E608 = 3790071304L;
    public static final long CODE_E1E7E609 = 3790071305L;
    public static final long CODE_E1E7E60A = 3790071306L;
    public static final long CODE_E1E7E60B = 3790071307L;
    public static final long CODE_E1E7E60C = 3790071308L;
    public static final long CODE_E1E7E60D = 3790071309L;
    public static final long CODE_E1E7E60E = 3790071310L;
    public static final long CODE_E1E7E60F = 3790071311L;
    public static final long CODE_E1E7E610 = 3790071312L;
    public static final long CODE_E1E7E611 = 3790071313L;
    /**
     * From here the codes fall into blocks by their third byte, and a jump in that byte adds 256
     * per step, for example E63F to E6EE spans 3790071359 to 3790071534.
     */
    public static final long CODE_E1E7E63E = 3790071358L;
    public static final long CODE_E1E7E63F = 3790071359L;
    public static final long CODE_E1E7E6EE = 3790071534L;
    public static final long CODE_E1E7E6EF = 3790071535L;
    public static final long CODE_E1E7E6F0 = 3790071536L;
    public static final long CODE_E1E7E6F1 = 3790071537L;
    public static final long CODE_E1E7E6F2 = 3790071538L;
    public static final long CODE_E1E7E6F3 = 3790071539L;
    public static final long CODE_E1E7E6F4 = 3790071540L;
    public static final long CODE_E1E7E8EE = 3790072046L;
    public static final long CODE_E1E7E8EF = 3790072047L;
    public static final long CODE_E1E7E8F0 = 3790072048L;
    public static final long CODE_E1E7E8F1 = 3790072049L;
    public static final long CODE_E1E7E8F2 = 3790072050L;
    public static final long CODE_E1E7E8F3 = 3790072051L;
    public static final long CODE_E1E7E8F4 = 3790072052L;
    public static final long CODE_E1E7E8F5 = 3790072053L;
    public static final long CODE_E1E7E93E = 3790072126L;
    public static final long CODE_E1E7E93F = 3790072127L;
    public static final long CODE_E1E7E940 = 3790072128L;
    public static final long CODE_E1E7E941 = 3790072129L;
    public static final long CODE_E1E7E942 = 3790072130L;
    public static final long CODE_E1E7E943 = 3790072131L;
    public static final long CODE_E1E7E944 = 3790072132L;
    /**
     * Declaration order is not numeric order here: the E7 block follows the E9 block, and E78F is
     * listed before E781, so code that needs sorted values must sort them itself.
     */
    public static final long CODE_E1E7E77E = 3790071678L;
    public static final long CODE_E1E7E77F = 3790071679L;
    public static final long CODE_E1E7E78F = 3790071695L;
    public static final long CODE_E1E7E781 = 3790071681L;
    public static final long CODE_E1E7EAEE = 3790072558L;
    public static final long CODE_E1E7EAEF = 3790072559L;
    public static final long CODE_E1E7EAF0 = 3790072560L;
    public static final long CODE_E1E7EAF1 = 3790072561L;
    public static final long CODE_E1E7EBEE = 3790072814L;
    public static final long CODE_E1E7ECEE = 3790073070L;
    public static final long CODE_E1E7ECEF = 3790073071L;
    public static final long CODE_E1E7ECF0 = 3790073072L;
    public static final long CODE_E1E7ECF1 = 3790073073L;
    public static final long CODE_E1E7ECE2 = 3790073058L;
    public static final long CODE_E1E7ECE3 = 3790073059L;
    public static final long CODE_E1E7ECE4 = 3790073060L;
    public static final long CODE_E1E7ECFE = 3790073086L;
    public static final long CODE_E1E7ECFF = 3790073087L;
    public static final long CODE_E1E7EC00 = 3790072832L;
    public static final long CODE_E1E7EC01 = 3790072833L;
    public static final long CODE_E1E7EC02 = 3790072834L;
    public static final long CODE_E1E7EC03 = 3790072835L;
    public static final long CODE_E1E7EC04 = 3790072836L;
    public static final long CODE_E1E7EDEE = 3790073326L;
    public static final long CODE_E1E7EDEF = 3790073327L;
    public static final long CODE_E1E7EDF0 = 3790073328L;
    public static final long CODE_E1E7EDF1 = 3790073329L;
    public static final long CODE_E1E7EDF2 = 3790073330L;
    public static final long CODE_E1E7EDF3 = 3790073331L;
    public static final long CODE_E1E7EDF4 = 3790073332L;
    public static final long CODE_E1E7EDF5 = 3790073333L;
    public static final long CODE_E1E7EDF6 = 3790073334L;
    public static final long CODE_E1E7EDF7 = 3790073335L;
    public static final long CODE_E1E7EDF8 = 3790073336L;
    public static final long CODE_E1E7EDF9 = 3790073337L;
    public static final long CODE_E1E7EEEE = 3790073582L;
    public static final long CODE_E1E7EEEF = 3790073583L;
    public static final long CODE_E1E7EEF0 = 3790073584L;
    public static final long CODE_E1E7EEF1 = 3790073585L;
    public static final long CODE_E1E7EFEE = 3790073838L;
    public static final long CODE_E1E7EFEF = 3790073839L;
    public static final long CODE_E1E7EFF0 = 3790073840L;
    public static final long CODE_E1E7EFF1 = 3790073841L;
    public static final long CODE_E1E7F0EE = 3790074094L;
    public static final long CODE_E1E7F1EE = 3790074350L;
    public static final long CODE_E1E7F1EF = 3790074351L;
    public static final long CODE_E1E7F1F0 = 3790074352L;
    public static final long CODE_E1E7F1F1 = 3790074353L;
    /**
     * The last two codes are the largest: 3790074453 and 3790074454, still below 2^32 =
     * 4294967296.
     */
    public static final long CODE_E1E7F255 = 3790074453L;
    public static final long CODE_E1E7F256 = 3790074454L;
    /**
     * Message table filled by the static block; index 0 serves both range checks, and indexes 1 to
     * 4 serve checkFlagMatches.
     */
    private static final String[] STRINGS;
    
    /**
     * Accepts only 0 and 1; any other int, negatives included, throws.
     */
    public static void checkFlag(final int flag) throws InvalidArgumentException {
        if (flag != 0 && flag != 1) {
            throw new InvalidArgumentException(ProtocolConstants.STRINGS[0]);
        }
    }
    
    /**
     * Turns checkFlag's exception into false. It gives the same answer as isBinaryFlag but builds
     * an exception for each bad value.
     */
    public static boolean isFlag(final int flag) {
        try {
            checkFlag(flag);
            return true;
        }
        catch (InvalidArgumentException ignored) {
            return false;
        }
    }
    
    /**
     * Accepts 1 through 9 inclusive: 0 and 10 throw, while 1 and 9 pass.
     */
    public static void checkLevel(final int level) throws InvalidArgumentException {
        if (level < 1 || level > 9) {
            throw new InvalidArgumentException(ProtocolConstants.STRINGS[0]);
        }
    }
    
    /**
     * Boolean form of checkLevel, built on its exception the same way as isFlag.
     */
    public static boolean isLevel(final int level) {
        try {
            checkLevel(level);
            return true;
        }
        catch (InvalidArgumentException ignored) {
            return false;
        }
    }
    
    /**
     * Validates a flag together with a key. The flag must be 0 or 1. Flag 0 accepts any key,
     * including null. Flag 1 needs a non-null key whose getType result equals 1.
     */
    public static void checkFlagMatches(final int flag, final CryptoKey key) throws InvalidArgumentException {
        // Repeats checkFlag's range test but throws with its own message, from index 4.
        if (flag != 0 && flag != 1) {
            throw new InvalidArgumentException(ProtocolConstants.STRINGS[4]);
        }
        if (flag != 0) {
            if (key == null) {
                throw new InvalidArgumentException(ProtocolConstants.STRINGS[3]);
            }
            // Example: flag 1 with a key whose type is 0 fails here, and the message embeds the
            // flag value 1 between two table entries.
            if (key.getType() != flag) {
                throw new InvalidArgumentException(ProtocolConstants.STRINGS[1] + flag + ProtocolConstants.STRINGS[2]);
            }
        }
    }
    
    /**
     * The same test as checkFlag without throwing, for use in conditions.
     */
    public static boolean isBinaryFlag(final int flag) {
        return flag == 0 || flag == 1;
    }
    
    static {
        // Runs once at class load, before any check method can read STRINGS.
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
                        key = 18;
                        break;
                    }
                    case 1: {
                        key = 105;
                        break;
                    }
                    case 2: {
                        key = 26;
                        break;
                    }
                    case 3: {
                        key = 48;
                        break;
                    }
                    default: {
                        key = 72;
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
}
