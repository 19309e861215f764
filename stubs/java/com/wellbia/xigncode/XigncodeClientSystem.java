// Stand-in for the anti-cheat vendor SDK's callback type (the vendor's jar is not served).
package com.wellbia.xigncode;

public class XigncodeClientSystem {
    public interface Callback {
        int SendPacket(byte[] buffer);

        void OnHackDetected(int code, String permanent);

        void OnLog(String msg);
    }
}
