/*
 * Requests the color and/or prime of controller outputs through a service and parses the hex reply
 * into ColorPrime records. The constructor taking only site and gateway asks for every output
 * (TYPE_BOTH, with module and fb left at -1). The other constructor asks one module and fb for
 * color only or prime only. execute sends a synchronous get-color-prime request carrying this
 * container and returns the buffer found in the request arguments. parse reads that buffer by the
 * same type, so it should run on the container that made the request.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for colorprime address.
 * Will be used for getting color prime.
 */
public class CMnetColorPrimeContainer extends CMnetCommandContainer {

    private final static CJTrace trace = new CJTrace(CMnetColorPrimeContainer.class);

    /**
     * One parsed record. In the single-value modes, parse leaves color at -1 or prime at NaN for
     * the part that was not requested.
     */
    public static class ColorPrime {
        private int color = 0;
        private double prime = 0.0;
        private int module = -1;
        private int fb = -1;
        ColorPrime(int module, int fb, int color, double prime) {
            this.module = module;
            this.fb = fb;
            this.color = color;
            this.prime = prime;
        }

        public int getColor() {
            return color;
        }

        public int getModule() {
            return module;
        }

        public int getFb() {
            return fb;
        }

        public double getPrime() {
            return prime;
        }

        public String toString() {
            return "Module=" + module + " FB=" + fb + " color=" + color + " prime=" + prime;
        }
    }

    /**
      * The command has the following values:
     */
    public static final short TYPE_BOTH = 0;
    public static final short TYPE_COLOR_ONLY = 1;
    public static final short TYPE_PRIME_ONLY = 2;

    /**
     * Set only by the constructors; it picks the branch parse takes and is compared in equals.
     */
    private short type = TYPE_BOTH;

    /**
     * Create a color prime container where we will get the color prime for all
     * outputs on the controller
     * @param site
     * @param gateway
     */
    public CMnetColorPrimeContainer(int site, int gateway) {
        super(site, gateway, -1, -1, -1, -1);
        this.type = TYPE_BOTH;
    }

    public CMnetColorPrimeContainer(int site, int gateway, int module, int fb, boolean color) {
        super(site, gateway, module, fb, -1  /* offset */, -1 /* size */ );
        if (color) {
            this.type = TYPE_COLOR_ONLY;
        } else {
            this.type = TYPE_PRIME_ONLY;
        }
    }

    public short getType() {
        return type;
    }

    /**
     * Get the color or prime according to the desired type
     * @return the response buffer
     */
    public CMnetBuffer execute(Service service, TuningParameter waitTime) throws CommException {
    
        // A null service yields null without building a request.
        if (service == null) {
            return null;
        }

        CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_GETCOLORPRIME, CJServiceRequest.PRIORITY_NORMAL, this, null);

        try {
            service.doSyncRequest(request, waitTime);
            
        } catch (CJException e) {
            String msg = "Request for getting color/prime (" + getSite() + "," + getGateway() + ",) failed. ";
            if (trace.general) trace.error(msg, e);
            throw new CMnetException(msg + e.getMessage(), CMnetException.ERROR_CMNET);
        }
        CMnetContainer container = (CMnetContainer)request.getArgs();

        // The reply buffer comes from the request's argument container, which need not be this
        // object.
        return (CMnetBuffer)container.getBuffer();
    }

    public List parse(CMnetBuffer buffer) throws CommException {
        int color = -1;
        double prime = Double.NaN;
        ColorPrime colorPrime = null;
        List colorPrimeList = new ArrayList();
        // An empty buffer gives an empty list.
        if (buffer.hasMore()) {
            switch (type) {
                case TYPE_COLOR_ONLY:
                    // Color-only reply: one leading byte is skipped, then a single hex digit is
                    // the color; module and fb come from this container.
                    buffer.readByte();
                    //  first hex is the current color
                    color = buffer.decodeHexDigit();
                    colorPrime = new ColorPrime(getModule(), getFb(), color, prime);
                    colorPrimeList.add(colorPrime);
                    break;
                case TYPE_PRIME_ONLY:
                    // 2 bytes for each of the prime values
                    prime = getPrimeValue(buffer);
                    colorPrime = new ColorPrime(getModule(), getFb(), color, prime);
                    colorPrimeList.add(colorPrime);
                    break;
                case TYPE_BOTH:
                    // for each frame in the module read the color prime that are returned
                    while (buffer.hasMore()) {
                        int module = -1;
                        int fb = -1;
                        module = buffer.decodeInteger(1);
                        // A module of 255 or -1 marks a record where the skipped byte, color and
                        // prime come first, followed by the real module and fb as one-byte
                        // integers. Otherwise fb and color are single hex digits after the module.
                        if (module == 255 || module == -1) {
                            buffer.readByte();
                            //  first hex is the current color
                            color = buffer.decodeHexDigit();
                            prime = getPrimeValue(buffer);
                            module = buffer.decodeInteger(1);
                            fb = buffer.decodeInteger(1);
                        } else {
                            fb = buffer.decodeHexDigit();
                            color = buffer.decodeHexDigit();
                            prime = getPrimeValue(buffer);
                        }
                        colorPrime = new ColorPrime(module, fb, color, prime);
                        colorPrimeList.add(colorPrime);
                    }
                    break;
            }
        }
        return colorPrimeList;
    }

    public boolean equals(Object thatObject) {
        // The base class compares site, gateway, module, fb, offset and size; the type must match
        // as well.
        if (super.equals(thatObject)) { // check base class.
            CMnetColorPrimeContainer that = (CMnetColorPrimeContainer) thatObject;
            return this.getType() == that.getType();
        }
        return false;
    }

    /**
     * Read the 2 bytes returned by the module and
     * convert these to prime value
     * @param buffer
     * @return the sign extended value divided by 16
     * @throws CommException
     */
    private float getPrimeValue(CMnetBuffer buffer) throws CommException {
        // For example, raw bytes 0x01 and 0x40 combine to 320, and 320 / 16 gives a prime of 20.0.
        byte []rawbytes = buffer.decodeHexDigits(2);
        long testprime = (((long)rawbytes[0] & 0xFF) << 8) | ((long)rawbytes[1] & 0xFF);
        float prime = (float)CMnetBuffer.signExtendBytes(testprime, 2);
        prime = prime / (float)16;

        return prime;
    }
}
