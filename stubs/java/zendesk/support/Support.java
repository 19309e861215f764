// Stand-in for the support-desk SDK's support module (the SDK is not served here). Its screens open only
// once init has handed it an initialised core.
package zendesk.support;

import zendesk.core.Zendesk;

public enum Support {
    INSTANCE;

    private boolean initialized;

    public void init(Zendesk zendesk) {
        initialized = zendesk.isInitialized();
    }

    public boolean isInitialized() {
        return initialized;
    }
}
