// Stand-in for the support-desk SDK's anonymous identity (the SDK is not served here): a user known only
// by the e-mail address and name given, without signing in.
package zendesk.core;

public class AnonymousIdentity implements Identity {
    private final String email;
    private final String name;

    private AnonymousIdentity(String email, String name) {
        this.email = email;
        this.name = name;
    }

    /** As the help centre shows it. */
    @Override
    public String toString() {
        return name + " <" + email + ">";
    }

    public static class Builder {
        private String email;
        private String name;

        public Builder withEmailIdentifier(String email) {
            this.email = email;
            return this;
        }

        public Builder withNameIdentifier(String name) {
            this.name = name;
            return this;
        }

        public Identity build() {
            return new AnonymousIdentity(email, name);
        }
    }
}
