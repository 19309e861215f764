/*
 * Unity-facing bridge to the Zendesk support SDK through one lazily created shared instance.
 * initialize starts Zendesk with the current Unity activity's application. setIdentity sets an
 * anonymous email-and-name identity and then initializes Support. setCustomFields keeps six player
 * and device strings. showHelpCenter opens the help center on the UI thread, with a contact-us
 * button whose request form carries those strings as custom fields. showHelpCenter does nothing
 * unless Zendesk reports that it is initialized.
 */
package com.sybenex.zendesk3;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import zendesk.commonui.UiConfig;
import zendesk.core.AnonymousIdentity;
import zendesk.core.Identity;
import zendesk.core.Zendesk;
import zendesk.support.CustomField;
import zendesk.support.Support;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.request.RequestActivity;

public class Plugin {

    private String AccountName = "";
    private String GameAccountID = "";
    private String DeviceID = "";
    private String LoginType = "";
    private String AndroidVersion = "";
    private String GameVersion = "";

    private static Plugin _instance;
    /**
     * Creates the instance on the first call. Later calls return that same object, so values set
     * through setCustomFields persist between calls.
     */
    public static Plugin Instance() {
        if (_instance == null) {
            _instance = new Plugin();
        }

        return _instance;
    }

    public void initialize(String url, String appId, String clientId) {
        // Without a current activity, Zendesk is not initialized, and showHelpCenter will later
        // stop at checkInitialized.
        if(UnityPlayer.currentActivity == null)
            return;

		Zendesk.INSTANCE.init(UnityPlayer.currentActivity.getApplication(), url, appId, clientId);
    }

    /**
     * The values are only stored here. They are read when the help center opens, so the last call
     * before showHelpCenter wins.
     */
    public void setCustomFields(String accountName, String gameAccountId, String deviceId, String loginType, String androidVersion, String gameVersion) {
        this.AccountName = accountName;
        this.GameAccountID = gameAccountId;
        this.DeviceID = deviceId;
        this.LoginType = loginType;
        this.AndroidVersion = androidVersion;
        this.GameVersion = gameVersion;
    }

    public void setIdentity(String email, String name) {
        Identity identity = new AnonymousIdentity.Builder()
                .withEmailIdentifier(email)
                .withNameIdentifier(name)
                .build();

        Zendesk.INSTANCE.setIdentity(identity);

        Support.INSTANCE.init(Zendesk.INSTANCE);
    }

    private boolean checkInitialized() {
        if (!Zendesk.INSTANCE.isInitialized()) {
            Log.e("Zendesk Unity", "Zendesk SDK must be initialized before doing anything else! " +
            "Did you call ZendeskSDK.ZDKConfig.Initialize(...)?");
            return false;
        }
        return true;
    }

    public void showHelpCenter() {
        if (!checkInitialized()) return;

        if (UnityPlayer.currentActivity != null) {
            // The help center activity must be started on the UI thread. The runnable reads the
            // fields when it runs, not when it is posted.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Each stored value is paired with its own fixed numeric custom field ID.
                    CustomField accountNameField = new CustomField(73918508L, AccountName);
                    CustomField gameAccountIdField = new CustomField(73861488L, GameAccountID);
                    CustomField deviceIdField = new CustomField(73400047L, DeviceID);
                    CustomField loginTypeField = new CustomField(73423287L, LoginType);
                    CustomField androidVersionField = new CustomField(73425967L, AndroidVersion);
                    CustomField gameVersionField = new CustomField(73894548L, GameVersion);

                    // The request UI config is passed to the help center, so a request opened from
                    // its contact-us button carries these custom fields.
                    UiConfig uiConf = RequestActivity.builder().withCustomFields(Arrays.asList(accountNameField, gameAccountIdField, deviceIdField, loginTypeField, androidVersionField, gameVersionField)).config();

                    HelpCenterActivity.builder()
                        .withContactUsButtonVisible(true)
                        .show(UnityPlayer.currentActivity, uiConf);
                }
            });
        }
    }
}
