// Stand-in for Android's org.webrtc.DataChannel (Android's WebRTC build cannot run on the JVM here).
// Only the members the app calls; it hands on to webrtc-java's RTCDataChannel.
package org.webrtc;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCDataChannelObserver;

import java.nio.ByteBuffer;

public class DataChannel {

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public static class Init {
        public boolean ordered = true;

        /**
         * Only ordered is carried into webrtc-java's init. Android's Init also has fields such as
         * maxRetransmits, maxRetransmitTimeMs, protocol, negotiated and id, which this class
         * neither has nor passes on.
         */
        RTCDataChannelInit toRtc() {
            RTCDataChannelInit init = new RTCDataChannelInit();
            init.ordered = ordered;
            return init;
        }
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    private final RTCDataChannel channel;

    DataChannel(RTCDataChannel channel) {
        this.channel = channel;
    }

    public void registerObserver(Observer observer) {
        channel.registerObserver(new RTCDataChannelObserver() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
                observer.onBufferedAmountChange(previousAmount);
            }

            @Override
            public void onStateChange() {
                observer.onStateChange();
            }

            @Override
            public void onMessage(RTCDataChannelBuffer buffer) {
                // the native buffer is only valid during this call
                ByteBuffer src = buffer.data.duplicate();
                byte[] copy = new byte[src.remaining()];
                src.get(copy);
                observer.onMessage(new Buffer(ByteBuffer.wrap(copy), buffer.binary));
            }
        });
    }

    public State state() {
        return State.valueOf(channel.getState().name());
    }

    public long bufferedAmount() {
        return channel.getBufferedAmount();
    }

    public boolean send(Buffer buffer) {
        ByteBuffer src = buffer.data.duplicate();
        byte[] bytes = new byte[src.remaining()];
        src.get(bytes);
        try {
            channel.send(new RTCDataChannelBuffer(ByteBuffer.wrap(bytes), buffer.binary));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void close() {
        channel.close();
    }
}
