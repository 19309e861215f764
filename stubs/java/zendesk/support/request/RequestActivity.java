// Stand-in for the support-desk SDK's new-request screen (the SDK is not served here, nor its server): it
// shows the custom fields that a request sent from it carries, each as its id and value.
package zendesk.support.request;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import zendesk.commonui.UiConfig;
import zendesk.support.CustomField;

public class RequestActivity extends Activity {
    private static final String EXTRA_CUSTOM_FIELDS = "custom_fields";

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (Object field : (List<?>) getIntent().getSerializableExtra(EXTRA_CUSTOM_FIELDS)) {
            TextView text = new TextView(this);
            text.setText(String.valueOf(field));
            layout.addView(text);
        }
        setContentView(layout);
    }

    public static class Builder {
        private ArrayList<CustomField> customFields = new ArrayList<>();

        public Builder withCustomFields(List<CustomField> customFields) {
            this.customFields = new ArrayList<>(customFields);
            return this;
        }

        public UiConfig config() {
            Bundle extras = new Bundle();
            extras.putSerializable(EXTRA_CUSTOM_FIELDS, customFields);
            return new UiConfig(extras);
        }
    }
}
