// Stand-in for Android's org.webrtc.SdpObserver (Android's WebRTC build cannot run on the JVM here).
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
