/*
 * Ties a fixed set of discovery failure reasons to numeric error codes. Each constructor takes an
 * MSG constant, converts it with getErrorNumber and passes the code, with any message, cause and
 * parameters, up to CcnException. Every instance reports itself fatal.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.common.ErrorNumber;

public class CcnDiscoveryException extends CcnException{

    public static enum MSG
    {
        NO_COMM_TO_GATEWAY,
        NO_SERVICE_FOR_CCN_CONNECTION,
        FAILED_EQ_BUILDER_START_UP,
        CONNECTION_NOT_AVAILABLE,
        NO_SITE_IN_DB,
        NO_GATEWAY_IN_DB,
        FAILED_APPLY_USER_CHANGES_FOR_DEVICE,
        ERROR_NOT_DEFINED,
        EQUIPMENT_BUILDER_FAILED_TO_GENERATE_EQUIPMENT,
        FAILED_TO_READ_POINT_VALUE,
        FAILED_TO_READ_TABLE;

        /**
         * Eight constants map to the ErrorNumber field of the same name. The other three
         * (EQUIPMENT_BUILDER_FAILED_TO_GENERATE_EQUIPMENT, FAILED_TO_READ_POINT_VALUE and
         * FAILED_TO_READ_TABLE) fall to the default and all share AUTO_DISCOVERY_ERROR.
         */
        public int getErrorNumber()
        {
            switch(this)
            {
                case NO_COMM_TO_GATEWAY:
                    return ErrorNumber.NO_COMM_TO_GATEWAY;
                 case NO_SERVICE_FOR_CCN_CONNECTION:
                    return ErrorNumber.NO_SERVICE_FOR_CCN_CONNECTION;
                 case FAILED_EQ_BUILDER_START_UP:
                    return ErrorNumber.FAILED_EQ_BUILDER_START_UP;
                case CONNECTION_NOT_AVAILABLE:
                    return ErrorNumber.CONNECTION_NOT_AVAILABLE;
                 case NO_SITE_IN_DB:
                    return ErrorNumber.NO_SITE_IN_DB;
                 case NO_GATEWAY_IN_DB:
                    return ErrorNumber.NO_GATEWAY_IN_DB;
                case FAILED_APPLY_USER_CHANGES_FOR_DEVICE:
                   return ErrorNumber.FAILED_APPLY_USER_CHANGES_FOR_DEVICE;
                case ERROR_NOT_DEFINED:
                   return ErrorNumber.ERROR_NOT_DEFINED;
                 default:
                    return ErrorNumber.AUTO_DISCOVERY_ERROR;
            }
        }
    }

      public CcnDiscoveryException(MSG msg)
      {
          super(msg.getErrorNumber());
      }

     public CcnDiscoveryException(MSG msg, String message, Throwable cause, Object[] msgParms)
      {
          super(msg.getErrorNumber(), message, cause, msgParms);
      }

      public CcnDiscoveryException(MSG msg, String message)
      {
          // With three arguments this resolves to the CcnException constructor taking message
          // parameters, so the exception has no cause and null parameters.
          super(msg.getErrorNumber(), message, null);
      }

      public CcnDiscoveryException(MSG msg, Throwable cause)
      {
          // The detail message and message parameters are left null, so only the code and cause
          // are carried.
          super(msg.getErrorNumber(), null, cause, null);
      }

      /**
       * Returns true for every MSG.
       */
      public boolean isFatal() { return true; }


}
