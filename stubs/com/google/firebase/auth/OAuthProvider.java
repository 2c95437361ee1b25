/*
 * Keeps only a provider id, without Firebase's scopes or custom parameters.
 */
package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's OAuthProvider: names the identity provider of a sign-in.
 */
public class OAuthProvider {
    private final String providerId;

    private OAuthProvider(String providerId) {
        this.providerId = providerId;
    }

    public String getProviderId() {
        return providerId;
    }

    public static Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    public static class Builder {
        private final String providerId;

        Builder(String providerId) {
            this.providerId = providerId;
        }

        public OAuthProvider build() {
            return new OAuthProvider(providerId);
        }
    }
}
