package com.callazo.green.core.main;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * This class is used to provide 'One Time Password' functionality.  The core gives out a challenge string made up of
 * a key letter followed by an MD5 iteration count.  A response is valid when MD5 encoding it the stored number of
 * times yields the stored pass phrase.  After a valid response, the stored iteration count is lowered and the response
 * becomes the new pass phrase, so each response can only be used once.
 */
public class CoreOTP
{
    private CoreOTP(){}

    /** Initial hex-encoded MD5 pass phrases; the index of the chosen entry gives the key letter (A, B, C, ...). */
    private static String[] passwords = {"395DC59DA607D796541D6D616C91CFF6",
            "5558495F4EDD6B355C2B585379F81A50",
            "ED9CB345042DBBBC205B50AFBEC3A3FB",
            "2333079087B3BB4FE9D34BE5767441F8",
            "E35B5A7379C9A3F2CF2E6D7461D5A4ED",
            "965EC712C4C37EB02C47DD585076A215",
            "95DA8A80EADF276F187CCB1135A2F44E",
            "49BAC130BE21BA34E29AA3E5298D05D1",
            "13721AED80F2AC86129BC7AE1A82C047",
            "E8812717BCF4C3A91CCEC77E615E2CC2"};

    /**
     * This method converts a hex-encoded string to its byte array representation used to run through the
     * MD5 encoding.
     * @param phrase The hex-encoded string, two hex digits per byte.
     * @return  The byte array representation of the hex-encoded string that can be iterated through MD5
     * encoding.
     */
    public static byte[] convertToBytes(String phrase)
    {
        // Length is halved rounding down, so a trailing odd digit is dropped; for example "0AFF"
        // gives the bytes 0x0A and 0xFF.
        byte[] hashVal = new byte[phrase.length() / 2];
        for (int i = 0; i < hashVal.length; i++) {
            int idx = 2 * i;
            int value1 = Character.digit(phrase.charAt(idx), 16);
            int value2 = Character.digit(phrase.charAt(idx + 1), 16);

            // Convert the two digits back to a single byte and store that byte.
            hashVal[i] = (byte) (((value1 & 0xf) << 4) | (value2 & 0xf));
        }
        return hashVal;
    }

    /**
     * Converts a byte array to string that is readable by a human.
     * @param hashVal The value to convert to a hex string.
     * @return An upper case hex representation (two digits per byte) of the byte array passed in.
     */
    public static String convertToChars(byte[] hashVal)
    {
        // Sized for exactly two hex characters per byte.
        StringBuffer outBuff = new StringBuffer(hashVal.length * 2);

        for (int i = 0; i < hashVal.length; i++) {
            // Look at the top four bits
            outBuff.append(Character.forDigit((hashVal[i] & 0xf0) >> 4, 16));
            // Look at the bottom four bits
            outBuff.append(Character.forDigit(hashVal[i] & 0x0f, 16));
        }
        // Character.forDigit yields lower case, and the stored pass phrases are upper case, so
        // this is needed for the case-sensitive equals in testResponse.
        return outBuff.toString().toUpperCase();
    }

    /**
     * Runs through a repeated MD5 encoding of the bytes passed in.
     * @param hashVal The bytes to repeatedly MD5 encode.
     * @param iterCount The number of times for which that the initial byte array (hashVal) should be MD5 encoded.
     * @return A byte array representing the MD5 encoded hashVal.
     * @throws NoSuchAlgorithmException Is thrown if the "MD5" algorithm is not available from MessageDigest.
     */
    public static byte[] doDigest(byte[] hashVal, int iterCount) throws NoSuchAlgorithmException
    {
        MessageDigest alg = MessageDigest.getInstance("MD5");

        // A count of zero or less returns the input array unchanged; each round digests the
        // previous round's 16-byte output.
        while (iterCount-- > 0) {
            hashVal = alg.digest(hashVal);
        }
        return hashVal;
    }

    /**
     * Reads and stores the OTP information in the core database and hands out challenges and validates responses.
     */
    public static class DatabaseHelper
    {
        /**
         * The constructor will bring up a working session with the database and will initialize the PassHelper class.
         */
        public DatabaseHelper() throws CoreDatabaseException
        {
            workSession = CoreDataSession.open(5);
            otpNode = workSession.getExpectedNode("/trees/config/system/onetimepassword");
            // On first use, getPass also writes a fresh pass phrase, key and decrement to the
            // node.
            pass = getPass();
        }

        /** Holds the current core database session. */
        private CoreDataSession workSession;

        /** Holds the node that contains all of the OTP information. */
        private CoreNode otpNode;

        /** Holds the pass phrase, key code and counts read when this helper was created. */
        private PassHelper pass;

        /** Calling this method will close the working session.  No calls to the OTP class should be made after this
         * method is called. */
        public void close()
        {
            workSession.close();
        }

        /**
         * Gets the challenge string from PassHelper.
         * @return The challenge string to use for password validation.
         */
        public String getChallenge()
        {
            return pass.getChallenge();
        }

        /**
         * Calls PassHelper to validate the response string and, if the response is valid, stores the lowered
         * iteration count and the response as the new pass phrase.
         * @param response The response to the current challenge string.
         * @return True if the response string provided is validated (no need to call PassHelper.testResponse again).
         * @throws NoSuchAlgorithmException Thrown if the MessageDigest can't handle MD5.
         */
        public boolean validateResponse(String response) throws NoSuchAlgorithmException
        {
            boolean test = pass.testResponse(response);
            if (test) {
                // The stored decrement becomes 1, so later challenges count down by one. With
                // count 1000 and decrement 37, the challenge is "C963"; after a valid response the
                // node holds 963 and 1, and the next challenge is "C962". The response is
                // upper-cased so it matches convertToChars output at the next check.
                updateNode((pass.iterCount - pass.decIterBy), 1, pass.keyCode, response.toUpperCase());
            }
            return test;
        }

        /**
         * Reads the stored OTP information.  If there is none yet, a random initial pass phrase, key code and
         * decrement are chosen and stored first.
         * @return The pass phrase, key code and counts to use for the challenge.
         */
        private PassHelper getPass()
        {
            String keyCode;
            String passPhrase;
            // A missing attribute reads as 1, and any count of 1 or less is treated as not yet set
            // up, which reseeds the node.
            int iterCount = otpNode.getIntAttribute(CoreNode.INSTANCE_NUMBER, 1);
            if (iterCount > 1) {
                keyCode = otpNode.getAttribute(CoreNode.KEY);
                passPhrase = otpNode.getValueString();
            } else {
                Random rand = new Random();
                int idx = rand.nextInt(passwords.length);
                // The decrement is in the range 2 to 99.
                int decIterBy = rand.nextInt(98) + 2;
                iterCount = 1000;
                // Index 0 to 9 maps to key letters 'A' to 'J'.
                keyCode = String.valueOf((char)(idx + 'A'));
                passPhrase = passwords[idx];
                updateNode(iterCount, decIterBy, keyCode, passPhrase);
            }
            // The decrement is read from the node in both branches; it defaults to 1 when the
            // attribute is absent.
            int decIterBy = otpNode.getIntAttribute(CoreNode.PRECISION, 1);
            return new PassHelper(passPhrase, keyCode, iterCount, decIterBy);
        }

        /**
         * Updates the OTP node with the current info (keyCode, iterCount, etc...).
         * @param iterCount The new MD5 iteration count.
         * @param decIter The number of MD5 iterations a response needs to match the pass phrase.
         * @param keyCode The key letter of the challenge string.
         * @param passPhrase The new hex-encoded pass phrase.
         */
        private void updateNode(int iterCount, int decIter, String keyCode, String passPhrase)
        {
            CoreDataSession cds = null;
            CoreNode tempOtpNode;
            
            try {
                // Writes go through a separate session on the same connection, so the commit and
                // close here leave workSession open.
                cds = CoreDataSession.open(otpNode.getSession());
                
                tempOtpNode = cds.getCorrespondingCoreNode(otpNode);
                
                tempOtpNode.setIntAttribute(CoreNode.INSTANCE_NUMBER, iterCount);

                tempOtpNode.setIntAttribute(CoreNode.PRECISION, decIter);

                tempOtpNode.setAttribute(CoreNode.KEY, keyCode);

                tempOtpNode.setValueString(passPhrase);

                cds.commit();
                
            } catch(CJException e) {
                // Failures are only printed; the caller is not told that the node was left
                // unchanged.
                e.printStackTrace();

            } finally {
                if (cds != null) cds.close();
            }
        }
    }

    /** The PassHelper holds the OTP information and is responsible for building the challenge string as well as
     * testing the user's response for validation. */
    private static class PassHelper
    {
        /**
         * Constructor just fills in the information that gets processed during testResponse or getChallenge.
         * @param passPhrase The hex-encoded pass phrase a response must match after decIterBy MD5 encodings.
         * @param keyCode The key letter of the challenge string.
         * @param iterCount The current MD5 iteration count.
         * @param decIterBy The number of MD5 encodings applied to a response.
         */
        PassHelper(String passPhrase, String keyCode, int iterCount, int decIterBy)
        {
            this.passPhrase = passPhrase;
            this.keyCode = keyCode;
            this.iterCount = iterCount;
            this.decIterBy = decIterBy;
        }

        /** Holds the hex-encoded pass phrase a response must match. */
        private String passPhrase;

        /** Holds the key letter of the challenge string. */
        private String keyCode;

        /** Holds the current MD5 iteration count. */
        private int iterCount;

        /** The number of MD5 encodings applied to a response, and by which iterCount is lowered in the challenge. */
        private int decIterBy;

        /**
         * Formats and returns the current challenge string: the keyCode followed by the MD5 iteration count.
         * @return A string to be sent to the user.
         */
        String getChallenge()
        {
            // For key "C", count 1000 and decrement 37, this gives "C963".
            return (keyCode + (iterCount - decIterBy));
        }

        /**
         * Tests the response against the current pass phrase.
         * @param response The hex-encoded response to test.
         * @return True if the response, MD5 encoded decIterBy times, equals the pass phrase, false otherwise.
         * @throws NoSuchAlgorithmException MD5 Encoding failure should never occur.
         */
        boolean testResponse(String response) throws NoSuchAlgorithmException
        {
            String responsePassPhrase = convertToChars(doDigest(convertToBytes(response), decIterBy));
            // The comparison is case-sensitive against the stored upper-case phrase.
            return responsePassPhrase.equals(passPhrase);
        }
    }
}
