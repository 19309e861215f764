// Stand-in for the support-desk SDK's screen settings (the SDK is not served here): what a screen is
// handed, as extras of the Intent that opens it.
package zendesk.commonui;

import android.os.Bundle;

public class UiConfig {
    public final Bundle extras;

    public UiConfig(Bundle extras) {
        this.extras = extras;
    }
}
