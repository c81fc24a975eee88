/*
 * Service request carrying one CMnet command, identified by a type code from 101 to 128, together
 * with a priority, an argument object and an optional callback passed to CJServiceRequest. The
 * containers in this package build these with themselves as the argument and submit them to a
 * Service. Trend uploads and trend events are submitted synchronously, while setting the time is
 * queued asynchronously. isUploadRequest groups five of the types as uploads.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

public class CMnetServiceRequest extends CJServiceRequest
    {
        /**
         * These codes share the range from 101 up with
         * CMnetServerServiceRequest.TYPE_EVENT_NOTIFICATION, so a type number alone does not tell
         * the two request classes apart.
         */
        public static final int TYPE_UPLOAD_STATUS_VALUE = 101;
        public static final int TYPE_DOWNLOAD_PARAMETER_VALUE = 102;
        public static final int TYPE_UPLOAD_TRENDS = 103;
        public static final int TYPE_SET_TIME = 104;
        public static final int TYPE_DOWNLOAD_SCHEDULES = 105;
        public static final int TYPE_UPLOAD_PARAMETER_VALUE = 106;
        public static final int TYPE_UPLOAD_SCHEDULES = 107;
        public static final int TYPE_MODULE_STATUS = 108;
        public static final int TYPE_DOWNLOAD_END = 109;
        public static final int TYPE_DOYOUHAVEALARMS = 110;
        public static final int TYPE_WHOAREYOU = 111;
        public static final int TYPE_GETALARMS = 112;
        public static final int TYPE_CLEARALARMS = 113;
        public static final int TYPE_DOYOUHAVETRENDS = 114;
        public static final int TYPE_GETTRENDS = 115;
        public static final int TYPE_CLEARTRENDS = 116;
        public static final int TYPE_UPLOAD_OLD_TRENDS = 117;
        public static final int TYPE_GETCOLORPRIME = 118;
        public static final int TYPE_QUERY = 119;
        public static final int TYPE_ZAP = 120;
        public static final int TYPE_UPLOAD_OSPACE = 121;
        public static final int TYPE_SET_GCM = 122;
        public static final int TYPE_UPLOAD_REPORT_STATUS = 123;
        public static final int TYPE_DOWNLOAD_MEMORY = 124;
        public static final int TYPE_ERROR_FLAGS = 125;
        public static final int TYPE_MEMORY_DUMP = 126;
        public static final int TYPE_ECHO_OFF = 127;
        public static final int TYPE_DIRECT_NETWORK = 128;

        public CMnetServiceRequest(int type, int priority, Object args, CJServiceCallback cb)
        {
            super(type, priority, args, cb);
        }

        /**
         * True only for the status, schedule, trend, parameter and old-trend upload types (101,
         * 107, 103, 106, 117); TYPE_UPLOAD_OSPACE and TYPE_UPLOAD_REPORT_STATUS return false.
         */
        public boolean isUploadRequest()
        {
            switch(getType())
            {
                case CMnetServiceRequest.TYPE_UPLOAD_STATUS_VALUE:
                case CMnetServiceRequest.TYPE_UPLOAD_SCHEDULES:
                case CMnetServiceRequest.TYPE_UPLOAD_TRENDS:
                case CMnetServiceRequest.TYPE_UPLOAD_PARAMETER_VALUE:
                case CMnetServiceRequest.TYPE_UPLOAD_OLD_TRENDS: return true;
                default: return false;
            }
        }
    }
