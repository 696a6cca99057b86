/*
 * Part of the working replacement for Firebase Remote Config (see FirebaseRemoteConfig).
 */
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
    /**
     * Firebase's also has getFetchTimeMillis.
     */
    int getLastFetchStatus();
}
