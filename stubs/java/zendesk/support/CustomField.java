// Stand-in for the support-desk SDK's custom field (the SDK is not served here): the id of one of the
// account's ticket fields and the value that a new request gives it.
package zendesk.support;

import java.io.Serializable;

public class CustomField implements Serializable {
    private final Long id;
    private final String value;

    public CustomField(Long id, String value) {
        this.id = id;
        this.value = value;
    }

    /** As the request screen shows it. */
    @Override
    public String toString() {
        return id + ": " + value;
    }
}
