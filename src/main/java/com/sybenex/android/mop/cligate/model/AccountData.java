/*
 * Holds a signed-in account's id, login name, provider and session, and derives display text from
 * them. The static getId reads the stored account through PreferenceUtil, while instances build a
 * provider label with getProviderString and a partly hidden name with getMaskedName. Both display
 * methods look at the domain suffix of name to tell account types apart. For the PROVIDER.GOOGLE
 * and PROVIDER.FACEBOOK providers the masked name is taken from externalName instead, which must
 * be set separately through setExternalName.
 */
package com.sybenex.android.mop.cligate.model;

import com.sybenex.android.mop.cligate.common.PreferenceUtil;

public class AccountData {
    /**
     * Domain suffixes searched for in name; the first does not occur inside the other two, because
     * those have a subdomain between "@" and the shared part.
     */
    private static final String ACCOUNT_TYPE_PLAYNC = "@plaync.co.kr";
    private static final String ACCOUNT_TYPE_LINEAGE = "@lineage.plaync.co.kr";
    private static final String ACCOUNT_TYPE_LINEAGE2 = "@lineage2.plaync.co.kr";

    private String userId;
    private String name;
    private PROVIDER provider;
    private String session;

    private String externalName;

    /**
     * Returns null when no account is stored.
     */
    public static String getId() {
        AccountData accountData = PreferenceUtil.getAccountData();

        return accountData == null ? null : accountData.userId;
    }

    public AccountData(String userId, String name, PROVIDER provider, String session) {
        this.userId = userId;
        this.name = name;
        this.provider = provider;
        this.session = session;
    }

    /**
     * Maps the provider text through PROVIDER.get, so unknown text becomes NONE.
     */
    public AccountData(String userId, String name, String provider, String session) {
        this.userId = userId;
        this.name = name;
        this.provider = PROVIDER.get(provider);
        this.session = session;
    }

    public String getExternalName() {
        return externalName;
    }

    public void setExternalName(String externalName) {
        this.externalName = externalName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getSession() {
        return session;
    }

    public PROVIDER getProvider() {
        return provider;
    }

    /**
     * For PLAYNC the label defaults to the combined-account label unless name ends with one of the
     * two game suffixes; NONE matches no case and returns null.
     */
    public String getProviderString() {
        String provider = null;
        switch (this.provider) {
            case PLAYNC:
                String email = name;
                provider = "통합계정";
                if (email != null) {
                    if (email.endsWith(ACCOUNT_TYPE_LINEAGE)) {
                        provider = "리니지";
                    } else if (email.endsWith(ACCOUNT_TYPE_LINEAGE2)) {
                        provider = "리니지2";
                    }
                }
                break;
            case GOOGLE:
                provider = "Google";
                break;
            case FACEBOOK:
                provider = "Facebook";
                break;
        }

        return provider;
    }

    public String getMaskedName() {
        if (name == null) {
            return null;
        }
        if (provider == PROVIDER.FACEBOOK || provider == PROVIDER.GOOGLE) {
            return externalName;
        }

        String email = name;
        // The > 0 checks leave a suffix at position 0 untrimmed; a name made of "kim" followed by
        // ACCOUNT_TYPE_LINEAGE becomes "kim", which is then masked to "k*m".
        if (email.indexOf(ACCOUNT_TYPE_PLAYNC) > 0) {
            email = email.substring(0, name.indexOf(ACCOUNT_TYPE_PLAYNC));
        }
        if (email.indexOf(ACCOUNT_TYPE_LINEAGE) > 0) {
            email = email.substring(0, name.indexOf(ACCOUNT_TYPE_LINEAGE));
        }
        if (email.indexOf(ACCOUNT_TYPE_LINEAGE2) > 0) {
            email = email.substring(0, name.indexOf(ACCOUNT_TYPE_LINEAGE2));
        }

        int index = email.indexOf("@");
        // buffer only measures the part before "@", while returnBuffer holds the whole text being
        // masked, so positions in the local part are the same in both.
        StringBuffer buffer = index > 0 ? new StringBuffer(email.substring(0, index)) : new StringBuffer(email);

        StringBuffer returnBuffer = new StringBuffer(email);
        // An empty local part, as for an empty name, yields null.
        if (buffer.length() < 1) {
            return null;
        } else if (buffer.length() == 1) {
            // One character stays as it is.
        } else if (buffer.length() == 2) {
            returnBuffer = returnBuffer.replace(1, 2, "*");
        } else if (buffer.length() == 3) {
            returnBuffer = returnBuffer.replace(1, 2, "*");
        } else if (buffer.length() == 4) {
            returnBuffer = returnBuffer.replace(1, 3, "**");
        } else if (buffer.length() == 5) {
            returnBuffer = returnBuffer.replace(1, 4, "***");
        } else {
            // For six or more characters, the three characters ending two before the end of the
            // local part are masked.
            returnBuffer = returnBuffer.replace(buffer.length() - 5, buffer.length() - 2, "***");
        }
        return returnBuffer.toString();
    }

    @Override
    public String toString() {
        return "AccountData{" +
                "name='" + name + '\'' +
                ", provider=" + provider +
                ", session='" + session + '\'' +
                '}';
    }

    public enum PROVIDER {
        NONE("none"),
        PLAYNC("plaync"),
        GOOGLE("google"),
        FACEBOOK("facebook");

        private final String value;

        PROVIDER(String value) {
            this.value = value;
        }


        /**
         * Matches only the exact lowercase literals; any other text, including other letter case,
         * gives NONE.
         */
        public static PROVIDER get(String value) {
            switch (value) {
                case "plaync":
                    return PLAYNC;
                case "google":
                    return GOOGLE;
                case "facebook":
                    return FACEBOOK;
                default:
                    return NONE;
            }
        }
    }
}
