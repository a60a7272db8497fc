// Stand-in for Android's org.webrtc.PeerConnection (Android's WebRTC build cannot run on the JVM here).
// Only the members the app uses; it hands on to webrtc-java's RTCPeerConnection.
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

import java.util.List;

public class PeerConnection {

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    /** The app configures no ICE servers; the type is here for RTCConfiguration's list. */
    public static class IceServer {
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        /**
         * Only the server list is kept, and the factory here does not pass it on. Android's
         * RTCConfiguration has many more settings and applies its servers.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);
        void onIceConnectionChange(IceConnectionState newState);
    }

    private final RTCPeerConnection pc;

    PeerConnection(RTCPeerConnection pc) {
        this.pc = pc;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return new DataChannel(pc.createDataChannel(label, init.toRtc()));
    }

    /**
     * The constraints are ignored in favour of webrtc-java's default offer options, whereas
     * Android applies the given constraints to the offer.
     */
    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        pc.createOffer(new RTCOfferOptions(), new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription description) {
                observer.onCreateSuccess(SessionDescription.fromRtc(description));
            }

            @Override
            public void onFailure(String error) {
                observer.onCreateFailure(error);
            }
        });
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        pc.setLocalDescription(sdp.toRtc(), setObserver(observer));
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        pc.setRemoteDescription(sdp.toRtc(), setObserver(observer));
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        try {
            pc.addIceCandidate(candidate.toRtc());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public void close() {
        pc.close();
    }

    private static SetSessionDescriptionObserver setObserver(SdpObserver observer) {
        return new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                observer.onSetSuccess();
            }

            @Override
            public void onFailure(String error) {
                observer.onSetFailure(error);
            }
        };
    }
}
