package com.callazo.green.comm;

/**
 * The baud rates that we currently support.
 */
public enum BaudRates {
    BR_115200(115200),
	BR_38400(38400),
	BR_9600(9600);

    BaudRates(int baudRate){
        this.baudRate = baudRate;
    }

    private int baudRate;

    public int getBaudRate(){ return baudRate; }

    @Override
    public String toString() {
        return Integer.toString(getBaudRate());
    }

    /**
     * Get the {@link BaudRates} from a string.  This is really just an alias to {@link #getBaudRate(int)}.
     * @param rateString String representation of baudrate
     * @return BaudRates
     * @throws NumberFormatException
     */
    public static BaudRates getBaudRate(String rateString) throws NumberFormatException {
        return getBaudRate(Integer.parseInt(rateString));
    }

    /**
     * An unknown rate falls back to DEFAULT instead of failing; only a non-numeric string throws.
     */
    public static BaudRates getBaudRate(int rate) {
        for(BaudRates baudRate : values()){
            if(rate == baudRate.baudRate)
                return baudRate;
        }

        return DEFAULT;
    }

    /**
     * Public and not final, so other code can reassign it.
     */
    public static BaudRates DEFAULT = BR_115200;
}
