// Stand-in for Android's org.webrtc.IceCandidate (Android's WebRTC build cannot run on the JVM here).
// Only the members the app uses; converts to and from webrtc-java's RTCIceCandidate.
package org.webrtc;

import dev.onvoid.webrtc.RTCIceCandidate;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    RTCIceCandidate toRtc() {
        return new RTCIceCandidate(sdpMid, sdpMLineIndex, sdp);
    }

    static IceCandidate fromRtc(RTCIceCandidate c) {
        return new IceCandidate(c.sdpMid, c.sdpMLineIndex, c.sdp);
    }
}
