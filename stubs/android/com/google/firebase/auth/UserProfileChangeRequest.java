// Stand-in for Firebase Auth's com.google.firebase.auth.UserProfileChangeRequest (part of the sign-in
// stand-in): only the display name.
package com.google.firebase.auth;

public class UserProfileChangeRequest {
    final String displayName;

    private UserProfileChangeRequest(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static class Builder {
        private String displayName;

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(displayName);
        }
    }
}
