// Stand-in for the Firebase Instance ID SDK (not served here; needs Google's servers): the result
// of FirebaseInstanceId.getInstanceId(), holding the locally generated id and token.
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String mId;
    private final String mToken;

    public InstanceIdResult(String id, String token) {
        mId = id;
        mToken = token;
    }

    public String getId() {
        return mId;
    }

    public String getToken() {
        return mToken;
    }
}
