// Stand-in for the Firebase In-App Messaging SDK (not served here; needs Google's servers): takes
// the data collection flag; no campaigns are ever shown.
package com.google.firebase.inappmessaging;

public class FirebaseInAppMessaging {

    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();

    private FirebaseInAppMessaging() {
    }

    public static FirebaseInAppMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutomaticDataCollectionEnabled(boolean enabled) {
    }
}
