// Stand-in for the support-desk SDK's help centre screen (the SDK is not served here, nor its articles):
// it shows the help centre's address and the user it is shown to, and, when visible, the contact-us
// button, which opens the new-request screen with the settings handed to show.
package zendesk.support.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import zendesk.commonui.UiConfig;
import zendesk.core.Zendesk;
import zendesk.support.Support;
import zendesk.support.request.RequestActivity;

public class HelpCenterActivity extends Activity {
    private static final String TAG = HelpCenterActivity.class.getSimpleName();
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_IDENTITY = "identity";
    private static final String EXTRA_CONTACT_US_VISIBLE = "contact_us_visible";

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Support.INSTANCE.isInitialized()) {
            Log.e(TAG, "Support must be initialized before the help center is shown");
            finish();
            return;
        }
        // Unlike the real help centre, which lists articles from its server, this screen shows
        // only the help centre's address and the identity as text; with no identity set, the
        // second line reads "null".
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (String extra : new String[] {EXTRA_URL, EXTRA_IDENTITY}) {
            TextView text = new TextView(this);
            text.setText(getIntent().getStringExtra(extra));
            layout.addView(text);
        }
        if (getIntent().getBooleanExtra(EXTRA_CONTACT_US_VISIBLE, false)) {
            Button contactUs = new Button(this);
            contactUs.setText("Contact us");
            contactUs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getIntent()).setClass(HelpCenterActivity.this, RequestActivity.class));
                }
            });
            layout.addView(contactUs);
        }
        setContentView(layout);
    }

    public static class Builder {
        private boolean contactUsVisible;

        public Builder withContactUsButtonVisible(boolean visible) {
            contactUsVisible = visible;
            return this;
        }

        public void show(Context context, UiConfig... configs) {
            Intent intent = new Intent(context, HelpCenterActivity.class)
                    .putExtra(EXTRA_URL, Zendesk.INSTANCE.getUrl())
                    .putExtra(EXTRA_IDENTITY, String.valueOf(Zendesk.INSTANCE.getIdentity()))
                    .putExtra(EXTRA_CONTACT_US_VISIBLE, contactUsVisible);
            for (UiConfig config : configs) {
                intent.putExtras(config.extras);
            }
            context.startActivity(intent);
        }
    }
}
