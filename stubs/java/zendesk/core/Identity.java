// Stand-in for the support-desk SDK's user identity type (the SDK is not served here).
package zendesk.core;

public interface Identity {
}
