// Stand-in for Android's org.webrtc.PeerConnectionFactory (Android's WebRTC build cannot run on the JVM here).
// Only the members the app uses; it hands on to webrtc-java (native part per os.arch) with a headless audio module.
package org.webrtc;

import android.content.Context;

import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

public class PeerConnectionFactory {

    public static class InitializationOptions {
        private InitializationOptions() {
        }

        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(
                    new dev.onvoid.webrtc.PeerConnectionFactory(new HeadlessAudioDeviceModule()));
        }
    }

    /** webrtc-java loads its native library when its factory class is first used. */
    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    private final dev.onvoid.webrtc.PeerConnectionFactory factory;

    private PeerConnectionFactory(dev.onvoid.webrtc.PeerConnectionFactory factory) {
        this.factory = factory;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        RTCConfiguration config = new RTCConfiguration();
        return new PeerConnection(factory.createPeerConnection(config, new PeerConnectionObserver() {
            @Override
            public void onIceCandidate(RTCIceCandidate candidate) {
                observer.onIceCandidate(IceCandidate.fromRtc(candidate));
            }

            @Override
            public void onIceConnectionChange(RTCIceConnectionState state) {
                observer.onIceConnectionChange(PeerConnection.IceConnectionState.valueOf(state.name()));
            }
        }));
    }
}
