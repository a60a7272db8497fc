// Stand-in for Android's org.webrtc.DataChannel (the Android WebRTC build cannot run on the JVM here).
// Only the members the app calls: state(), bufferedAmount(), send(Buffer), Buffer(ByteBuffer, boolean), State.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    private volatile State state = State.CONNECTING;

    public State state() {
        return state;
    }

    public long bufferedAmount() {
        return 0;
    }

    public boolean send(Buffer buffer) {
        return false;
    }
}
