// Stand-in for the support-desk SDK's core (the SDK is not served here, nor its server). init keeps the
// help centre's address; setIdentity keeps the user that its screens are shown to.
package zendesk.core;

import android.content.Context;

public enum Zendesk {
    INSTANCE;

    private String url;
    private Identity identity;

    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        url = zendeskUrl;
    }

    public boolean isInitialized() {
        return url != null;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public String getUrl() {
        return url;
    }

    public Identity getIdentity() {
        return identity;
    }
}
