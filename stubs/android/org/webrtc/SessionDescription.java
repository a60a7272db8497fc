// Stand-in for Android's org.webrtc.SessionDescription (Android's WebRTC build cannot run on the JVM here).
// Only the members the app uses; converts to and from webrtc-java's RTCSessionDescription.
package org.webrtc;

import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;

import java.util.Locale;

public class SessionDescription {

    public enum Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }

        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    RTCSessionDescription toRtc() {
        RTCSdpType sdpType = type == Type.PRANSWER ? RTCSdpType.PR_ANSWER : RTCSdpType.valueOf(type.name());
        return new RTCSessionDescription(sdpType, description);
    }

    static SessionDescription fromRtc(RTCSessionDescription d) {
        Type t = d.sdpType == RTCSdpType.PR_ANSWER ? Type.PRANSWER : Type.valueOf(d.sdpType.name());
        return new SessionDescription(t, d.sdp);
    }
}
