/*
 * Static entry points that set up and switch the console. initialize checks its arguments, makes
 * the activity the SDK's application context and hands the API key, tag and server host to
 * ConsoleManager. activate and deactivate then forward to that same manager. Each call first tags
 * a MetaData with its API name and domain.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

/**
 * The console: while it is active, the SDK's API log records go to the console server.
 */
public class NcConsole {
    private static final String TAG = "NcConsole";

    /**
     * Both fields start null, so the two-argument initialize, which passes a fresh Options, hands
     * ConsoleManager a null tag and a null server host.
     */
    public static class Options {
        private String mTag;
        private String mServerHost;

        public void setTag(String tag) {
            mTag = tag;
        }

        /**
         * The console server's base URL; without one the records go to the platform API's host.
         */
        public void setServerHost(String serverHost) {
            mServerHost = serverHost;
        }
    }

    private NcConsole() {
    }

    public static boolean initialize(Activity activity, String apiKey) {
        return initialize(activity, apiKey, new Options());
    }

    public static boolean initialize(Activity activity, String apiKey, Options options) {
        MetaData md = MetaData.get().setApiInfo(TAG, "initialize", NcDomain.NcConsole_Initialize);
        Validate validate = new Validate(md, false);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotEmptyValidator("apiKey", apiKey));
        validate.addValidator(new NotNullValidator("options", options));
        // A failed check returns false before the context or ConsoleManager is touched, so a bad
        // call changes nothing.
        if (!validate.isValid()) {
            return false;
        }
        NcMobileSdk.setApplicationContextInternal(activity);
        ConsoleManager.get().initialize(apiKey, options.mTag, options.mServerHost);
        return true;
    }

    /**
     * False when the console has not been initialized.
     */
    public static boolean activate() {
        MetaData md = MetaData.get().setApiInfo(TAG, "activate", NcDomain.NcConsole_Activate);
        // No validators are added and isValid's result is not used, so activate's answer comes
        // only from ConsoleManager.
        new Validate(md, false).isValid();
        return ConsoleManager.get().activate();
    }

    public static boolean deactivate() {
        MetaData md = MetaData.get().setApiInfo(TAG, "deactivate", NcDomain.NcConsole_Deactivate);
        new Validate(md, false).isValid();
        ConsoleManager.get().deactivate();
        // Returns true in every case; nothing from ConsoleManager.deactivate reaches the caller.
        return true;
    }
}
