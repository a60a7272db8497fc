// Stand-in for Android's org.webrtc.MediaConstraints (Android's WebRTC build cannot run on the JVM here).
// The app passes empty constraints; webrtc-java takes offer options instead.
package org.webrtc;

public class MediaConstraints {
    public MediaConstraints() {
    }
}
