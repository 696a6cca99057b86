/*
 * Working replacement for Firebase Remote Config, which no registry here serves. The "server" is a
 * properties file named by the system property firebase.remoteconfig.server; without one, or when
 * it cannot be read, a fetch fails as offline. A successful fetch is kept for the cache expiration
 * and its values are served by the getters once activated. Each getInstance() call gives a new
 * instance: the application keeps the one it gets.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class FirebaseRemoteConfig {

    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_FAILURE = 1;
    public static final String SERVER_PROPERTY = "firebase.remoteconfig.server";

    private Properties fetched = null;
    private Properties active = new Properties();
    private long lastFetchTime = 0L;
    private int lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;

    public static FirebaseRemoteConfig getInstance() {
        return new FirebaseRemoteConfig();
    }

    /**
     * Fetches the server's values, unless the last successful fetch is younger than
     * cacheExpiration seconds.
     */
    public Task<Void> fetch(long cacheExpiration) {
        long now = System.currentTimeMillis();
        if (lastFetchStatus == LAST_FETCH_STATUS_SUCCESS && now - lastFetchTime < cacheExpiration * 1000L) {
            return Tasks.forResult(null);
        }
        String server = System.getProperty(SERVER_PROPERTY);
        try {
            if (server == null) {
                throw new IOException("Offline: no remote config server");
            }
            Properties values = new Properties();
            try (Reader in = new FileReader(server)) {
                values.load(in);
            }
            fetched = values;
            lastFetchTime = now;
            lastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
            return Tasks.forResult(null);
        } catch (IOException e) {
            lastFetchStatus = LAST_FETCH_STATUS_FAILURE;
            // A failed fetch ends with a plain IOException, not Firebase's own fetch exception.
            return Tasks.forException(e);
        }
    }

    /**
     * Makes the last fetched values the active ones; false when there are none to activate.
     */
    public boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo() {
            @Override
            public int getLastFetchStatus() {
                return lastFetchStatus;
            }
        };
    }

    public boolean getBoolean(String key) {
        // Only "true", in any case, counts as true; Firebase also takes 1, yes, on and similar.
        return Boolean.parseBoolean(active.getProperty(key, "false").trim());
    }

    public String getString(String key) {
        return active.getProperty(key, "");
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(active.getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
