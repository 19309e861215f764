package com.sybenex.crashreport.Collector;

public class DefinedField {

    /**
     * What NCCRForUnity.GetDeviceInfoString answers. Unity passes a type's position here as its code
     * (TOTAL_MEMORY is 0); each type is also a key, in lower case, of a crash report's "system".
     */
    public enum SYSTEM_INFO_TYPE {
        TOTAL_MEMORY,
        FREE_MEMORY,
        TOTAL_DISK,
        FREE_DISK,
        NETWORK_TYPE,
        CARRIER,
        CPU_ABI;

        /**
         * Returns null for a code that no type has.
         */
        public static SYSTEM_INFO_TYPE Convert(int code) {
            return code >= 0 && code < values().length ? values()[code] : null;
        }
    }
}
