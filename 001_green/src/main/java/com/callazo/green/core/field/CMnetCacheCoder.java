package com.callazo.green.core.field;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.access.AccessMethodSpecifier;
import com.callazo.green.core.access.CachedCmnetAccessMethod;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreRealNode;
import com.callazo.green.core.data.CoreUnsignedNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton coder that turns CMnet cache replies into transient color and prime values on nodes;
 * it keeps no per-call state.
 */
public class CMnetCacheCoder extends Coder {
    private static final CJTrace trace = new CJTrace(CMnetCacheCoder.class);
    private static CMnetCacheCoder theCoder = new CMnetCacheCoder();

    public static CMnetCacheCoder getCoder(){
        return theCoder;
    }

    private CMnetCacheCoder(){}

    /**
     * Decode the cache batch message.
     * <p>
     * Cache batch entries follow the following format:
     * aa bb cc qqrr ...
     * <p>
     * <ul>
     * aa = CM address
     * bb = FB Address
     * cc = Color value
     * qqrr = Prime value
     * ... etc, until end of buffer
     * </ul>
     * <p>
     * An entry whose CM address is FF has the following format instead:
     * FF xx cc qqrr mm ff
     * <p>
     * <ul>
     * xx = skipped byte
     * mm = cm address
     * ff = fb address
     * </ul>
     * <p>
     * The prime value is a signed two byte value, scaled down by 16.
     *
     * @param unsatisified The original requests for cache values.  We may not have obtained all values that we need
     * @param buffer A CMnet buffer containing an array of values requested thru this batch
     * @return List of unsatisfied requests
     * @throws com.callazo.green.common.CJException Thrown in case of error decoding the buffer
     */
    public List decodeCacheBatch(List unsatisified, CMnetBuffer buffer) throws CJException{
		// This works on a copy, so the caller's list is left untouched and only the copy shrinks
		// as entries are matched.
		List workingList = new ArrayList(unsatisified);
		int color = -1;
		float prime = Float.NaN;

		while( buffer.hasMore() ){
			int cmAddress;
			int fb = -1;
			// Get CM address
			cmAddress = buffer.decodeInteger(1);
            // The escape byte is accepted both as 0xff and as -1, so this holds whether
            // decodeInteger returns the byte signed or unsigned.
            if (cmAddress == 0xff || cmAddress == -1){
                buffer.readByte(); // Skip first byte
                color = buffer.decodeHexDigit();
                prime = getPrimeValue(buffer);

                // In an escaped entry the real CM and FB addresses come after the values, not
                // before them.
                cmAddress = buffer.decodeInteger(1);
                fb = buffer.decodeInteger(1);
            } else {

                // First byte after CM address is fb address
                fb = buffer.decodeHexDigit();

                // Next is the color value
                color = buffer.decodeHexDigit();

                prime = getPrimeValue(buffer);
            }

            // Now we have to see which unsatisified accesses it matches
			CoreNode node = null;
			// One reply entry may satisfy both a color access and a prime access on the same CM
			// and FB, so the loop goes on after a match.
			for (Iterator iter = workingList.iterator(); iter.hasNext();){
				AccessSpecifier access = (AccessSpecifier)iter.next();
				AccessMethodSpecifier method = access.getAccessMethodSpec();
				if (!method.isCached()){
					// Not cached type
					continue;
				}

				// If in the correct cm and fb address
				if (access.getCm() == cmAddress && access.getFb() == fb){
					// Store value return, and remove the access from the pending list
					node = access.getOwner();
					// A cached access wants either the color or the prime; whichever it wants, it
					// is satisfied and removed from the pending list.
					if (((CachedCmnetAccessMethod)method).isColor()){
						((CoreUnsignedNode)node).setTransientValue(color);
						iter.remove();
						if (trace.verbose){
							trace.info("Setting batch color for: " + node + " to " + color);
						}
					} else {
						((CoreRealNode)node).setTransientValue(prime);
						iter.remove();
						if (trace.verbose){
							trace.info("Setting batch prime for: " + node + " to " + prime);
						}
					}
				}
                // Since our ordering is maintained, we know when we have gone beyond our cm value, so we can quit now
				if (access.getCm() > cmAddress){
					break; // for loop
				}
			} // for(Iterator...
		} // while()
		if (trace.verbose){
			trace.info("Size of unsatisfied: " + workingList.size());
		}
		// Whatever is left here got no value from this batch; an empty list means every request
		// was filled.
		return workingList;
    } // decodeCacheBatch

    /**
     * Decodes a single-node cache reply. With isColor set, the buffer starts with a flag byte,
     * then the color.
     */
    public void decodeCache(CoreNode node, CMnetBuffer buffer, boolean isColor) throws CJException{
		if (isColor){
            buffer.readByte(); // skip color flag
			int color = buffer.decodeHexDigit();
			// A node that allows null gets null instead of a color that is an invalid one-byte
			// value.
			if (getIsAllowNull(node) && invalidIntValue(1, color)){
				node.setTransientValueString(null);
			} else {
				((CoreUnsignedNode)node).setTransientValue(color);
			}
			if (trace.verbose){
				trace.info("Setting color for: " + node + " to " + color);
			}
        } else {
            float prime = getPrimeValue(buffer);
            ((CoreRealNode)node).setTransientValue(prime);
			if (trace.verbose){
				trace.info("Setting prime for: " + node + " to " + prime);
			}
        }
    }

    /**
     * Reads two hex-encoded bytes as a signed 16-bit value and divides by 16. For example, 0x0030
     * gives 48/16 = 3.0, and 0xFFF0 gives -16/16 = -1.0.
     */
    private float getPrimeValue(CMnetBuffer buffer) throws CommException{
        // couldn't get around having to pick out the 2 digits myself, so I can shift it right
        // by 4 bits, before converting into a signed 16 bit decimal value. 
        byte[] rawbytes = buffer.decodeHexDigits(2);
        // If fewer than two bytes come back, the value cannot be formed, so this fails with
        // CommException 101.
        if (rawbytes.length < 2){
            throw new CommException("Decoded prime buffer is invalid. ", CommException.BUFFER_NO_MORE_DATA);
        }

        long testprime = ((((long)(rawbytes[0]&0xff))<<8) | (rawbytes[1]&0xff));

        float prime = CMnetBuffer.signExtendBytes(testprime, 2);

        return prime/16;
    }

}
