/*
 * Bundles three limit checks (system, device, equipment) for one discovery result. isLimitReached
 * is true as soon as any check is at or past its limit. All three setters must be called first, or
 * isLimitReached throws a NullPointerException.
 */
package com.callazo.green.comm.ccn;

public final class SystemLimitsCheckResult
{
    private LimitCheck systemLimitCheck;
    private LimitCheck deviceLimitCheck;
    private LimitCheck equipmentLimitCheck;

    public final boolean isLimitReached()
    {
        if (systemLimitCheck.isLimitReached()) return true;
        if (deviceLimitCheck.isLimitReached()) return true;
        if (equipmentLimitCheck.isLimitReached()) return true;
        return false;
    }

    public final void setSystemLimitCheck(LimitCheck systemLimitCheck) {
        this.systemLimitCheck = systemLimitCheck;
    }

    public final void setDeviceLimitCheck(LimitCheck deviceLimitCheck) {
        this.deviceLimitCheck = deviceLimitCheck;
    }

    public final void setEquipmentLimitCheck(LimitCheck equipmentLimitCheck) {
        this.equipmentLimitCheck = equipmentLimitCheck;
    }

    public final LimitCheck getSystemLimitCheck() {
        return systemLimitCheck;
    }

    public final LimitCheck getDeviceLimitCheck() {
        return deviceLimitCheck;
    }

    public final LimitCheck getEquipmentLimitCheck() {
        return equipmentLimitCheck;
    }

    /**
     * Compares a count against a limit: below the limit is CLEAR, equal is REACHED, above is
     * EXCEEDED. With limit 5, a count of 5 is reached and 6 is exceeded.
     */
    public static class LimitCheck {
        private enum Status{
            CLEAR,
            REACHED,
            EXCEEDED
        }

        private int limit;
        private int count;

        public LimitCheck(int count, int limit){
            // A limit of -1 means no limit; it becomes Integer.MAX_VALUE, so in practice the
            // status stays CLEAR.
            if (limit == -1) limit = Integer.MAX_VALUE;
            this.limit = limit;
            this.count = count;
        }

        private LimitCheck(){}

        public Status getStatus(){
            if (count < limit){
                return Status.CLEAR;
            }else if (count == limit){
                return Status.REACHED;
            }else{
                return Status.EXCEEDED;
            }
        }

        public int getLimit() {
            return limit;
        }

        public int getCount() {
            return count;
        }

        /**
         * Returns true for both REACHED and EXCEEDED; isLimitExceeded is the stricter test.
         */
        public final boolean isLimitReached() {
            Status myStatus = getStatus();
            if (myStatus == Status.REACHED) return true;
            if (myStatus == Status.EXCEEDED) return true;
            return false;
        }

        public final boolean isLimitExceeded() {
            return getStatus() == Status.EXCEEDED;
        }
    }

}
