/*
 * Builds a full-screen login picker whose buttons come from provider names passed to newInstance.
 * onCreate keeps only known providers, drops duplicates and sorts them in enum order.
 * getSettingView lays one LoginItemView per provider into a GridLayout, with columns and margins
 * set by orientation, and is rerun on configuration changes. A tap goes through onLoginEvent,
 * where the process-wide ShowLoginStatus running flag lets only one login start at a time, then on
 * to an AuthManager flow or a module callback. dismiss clears that flag and notifies the
 * OnCloseListener, and isCancelled reports whether the user closed the dialog.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.LoginItemView;
import com.sybenex.android.mop.internal.ProgressSpinnerDialog;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class NcLoginDialogFragment extends DialogFragment {

    private static final String TAG = NcLoginDialogFragment.class.getSimpleName();

    /**
     * Argument keys written by newInstance and read back in onCreate; both sides must use the same
     * constant or the value is lost.
     */
    private static final String BUNDLE_KEY_LOGIN_TYPES = "bundle_key_login_types";
    private static final String BUNDLE_KEY_CANCELABLE = "bundle_key_cancelable";
    private static final String BUNDLE_KEY_HANDLEABLE = "bundle_key_heandle_able";
    private static final String BUNDLE_KEY_META = "bundle_key_meta";
    public static final  String NC_DIALOG_FRAGMENT_KEY = "nc_dialog_fragment_key";

    /**
     * Providers to show, in button order; filled in onCreate and read by createLoginItemViews on
     * every rebuild of the view.
     */
    private List<DisplayProviderType> mDisplayList;

    /**
     * Pixel margins computed once in onCreate from the dp constants below and the display density.
     */
    private int mLeftMarginPx;
    private int mBottomMarginPx;
    /**
     * Grid columns per orientation; the portrait margin logic also divides by
     * ITEM_COLUMN_COUNT_FOR_PORT, so the two must stay in step.
     */
    private final int ITEM_COLUMN_COUNT_FOR_PORT = 3;
    private final int ITEM_COLUMN_COUNT_FOR_LAND = 10;
    /**
     * Margins in dp, converted to pixels in onCreate.
     */
    private final int ITEM_DEFAULT_MARGIN = 10;
    private final int ITEM_BOTTOM_MARGIN_FOR_PORT = 40;

    /**
     * Set only by the close button or the Back key, just before dismiss, so a dismissal started
     * any other way leaves it false.
     */
    private boolean mIsCancelled;
    /**
     * Copied from the arguments; controls both the close button's visibility and whether Back
     * closes the dialog.
     */
    private boolean mCancelable;

    /**
     * Reassigned by each getSettingView call, so it refers to the grid of the most recently built
     * content view.
     */
    private GridLayout mGridLayout;
    private OnCloseListener onCloseListener;

    private MetaData mMetaData;

    /**
     * Incoming login types are matched against these lowercase constant names after lowercasing;
     * displayName is only the button label. Declaration order is also the on-screen order, since
     * the list is sorted by it.
     */
    private enum DisplayProviderType {
        google("Google"),
        facebook("Facebook"),
        twitter("Twitter"),
        line("Line"),
        plaync("plaync"),
        guest("Guest");

        private String displayName;
        /**
         * Holds every constant's name(), filled once in the static block, so contains can test a
         * string without valueOf throwing on unknown names.
         */
        private static Set<String> values = new HashSet<>();
        static {
            for (DisplayProviderType provider : DisplayProviderType.values()) {
                values.add(provider.name());
            }
        }

        DisplayProviderType(String displayName) {
            this.displayName = displayName;
        }

        private static boolean contains(String provider) {
            return values.contains(provider);
        }
    }

    /**
     * loginTypes is copied into a new ArrayList since putStringArrayList takes that type, and
     * MetaData goes in as a Serializable; everything travels in the arguments Bundle and is read
     * back in onCreate.
     */
    static NcLoginDialogFragment newInstance(List<String> loginTypes, boolean cancelable, boolean handleable, MetaData metaData) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(BUNDLE_KEY_LOGIN_TYPES, new ArrayList<>(loginTypes));
        bundle.putBoolean(BUNDLE_KEY_CANCELABLE, cancelable);
        bundle.putBoolean(BUNDLE_KEY_HANDLEABLE, handleable);
        bundle.putSerializable(BUNDLE_KEY_META, metaData);

        NcLoginDialogFragment fragment = new NcLoginDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public NcLoginDialogFragment() {
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before onCreateDialog runs, to apply to the dialog it
        // builds.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        // Rounded once here; at density 1.5, 10 dp gives 15 px of left margin and 40 dp gives 60
        // px of bottom margin.
        mLeftMarginPx = Math.round(ITEM_DEFAULT_MARGIN * metrics.density);
        mBottomMarginPx = Math.round(ITEM_BOTTOM_MARGIN_FOR_PORT * metrics.density);

        if (getArguments() != null) {
            ArrayList<String> loginTypes = getArguments().getStringArrayList(BUNDLE_KEY_LOGIN_TYPES);
            boolean cancelable = getArguments().getBoolean(BUNDLE_KEY_CANCELABLE);
            boolean handleable = getArguments().getBoolean(BUNDLE_KEY_HANDLEABLE);
            MetaData metaData = (MetaData) getArguments().getSerializable(BUNDLE_KEY_META);

            /* 지원하는 로그인 타입만 보여준다. guest 포함 */
            mDisplayList = new ArrayList<>();
            // Lowercasing with Locale.ROOT matches the enum names whatever the device locale;
            // "Google" becomes "google" and is kept, while an unknown name such as "kakao" is
            // dropped without error.
            for (String loginType : loginTypes) {
                String providerType = loginType.toLowerCase(Locale.ROOT);
                if (DisplayProviderType.contains(providerType)) {
                    mDisplayList.add(DisplayProviderType.valueOf(providerType));
                }
            }

            // The HashSet removes duplicates and the sort then restores enum declaration order, so
            // ["GUEST", "google", "Google"] ends up as [google, guest].
            mDisplayList = new ArrayList<>(new HashSet<>(mDisplayList));
            Collections.sort(mDisplayList);
            LogUtils.d(TAG, "DisplayList : %s", mDisplayList);

            mCancelable = cancelable;
            // handleable is kept in the shared singleton rather than in this fragment, so other
            // code reads it through ShowLoginStatus.isHandleable.
            ShowLoginStatus.getInstance().handleable = handleable;
            mMetaData = metaData;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The old grid is emptied and a fresh layout inflated, so the column count and margins are
        // recomputed for the new orientation; with no dialog yet, onCreateDialog will build the
        // view instead.
        final Dialog dialog = getDialog();
        if (dialog != null) {
            mGridLayout.removeAllViews();
            dialog.setContentView(getSettingView());
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog ncDialog = super.onCreateDialog(savedInstanceState);
        final View settingView = getSettingView();
        ncDialog.setContentView(settingView);
        // Returns true for every key, so no key event reaches the dialog's default handling. Back
        // cancels only when mCancelable is true, once, as the key comes up.
        ncDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK && mCancelable && event.getAction() == KeyEvent.ACTION_UP) {
                    mIsCancelled = true;
                    dismiss();
                }
                return true;
            }
        });
        return ncDialog;
    }

    @Override
    public void dismiss() {
        // Clearing the running flag here lets a later login start, whether this dismissal came
        // from the close button, the Back key or other code; the listener runs only after the
        // fragment is dismissed.
        super.dismiss();

        if (ShowLoginStatus.getInstance().isRunning()) {
            ShowLoginStatus.getInstance().setRunning(false);
        }

        if (onCloseListener != null) {
            onCloseListener.onClose();
        }
    }

    /**
     * True only when the user closed the dialog with the close button or Back.
     */
    public boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * Each click listener captures its own provider, so a tap on any button routes that provider
     * to onLoginEvent.
     */
    private List<LoginItemView> createLoginItemViews() {
        List<LoginItemView> itemViews = new ArrayList<>();
        for (int i = 0; i < mDisplayList.size(); i++) {
            final DisplayProviderType provider = mDisplayList.get(i);
            String text = provider.displayName;
            LoginItemView loginItemView = new LoginItemView(getActivity());
            loginItemView.setUI(text);
            loginItemView.getLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLoginEvent(provider);
                }
            });
            itemViews.add(loginItemView);
        }
        return itemViews;
    }

    private View getSettingView() {

        // Layout and view ids are looked up by name through ResourceUtils with the SDK's
        // application context, and the layout is inflated with no parent.
        View settingsLayout = getActivity().getLayoutInflater().inflate(
                ResourceUtils.getLayoutResId(NcMobileSdk.getApplicationContext(), "ncmop_view_integrated_login_select"),
                null
        );
        mGridLayout = settingsLayout.findViewById(
                ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "ncmop_login_grid_layout"));

        ImageButton closeButton = settingsLayout.findViewById(
                ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "ncmop_btn_close"));
        // When not cancelable, the close button is GONE and the key listener ignores Back, so the
        // user has no way to close the dialog from here.
        if (mCancelable) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mIsCancelled = true;
                    dismiss();
                }
            });
        } else {
            closeButton.setVisibility(View.GONE);
        }

        List<LoginItemView> loginItemViews = createLoginItemViews();

        // Each item gets its margins from its index in the sorted provider list before it is
        // added.
        for (int i = 0; i < loginItemViews.size(); i++) {
            LoginItemView item = loginItemViews.get(i);
            setItemLayout(item, i);
            mGridLayout.addView(item);
        }

        return settingsLayout;
    }

    private void setItemLayout(LoginItemView item, int index) {
        // The column count is set again for every item, but within one build it depends only on
        // orientation, so each item sets the same value.
        int orientation = this.getActivity().getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mGridLayout.setColumnCount(ITEM_COLUMN_COUNT_FOR_LAND);
            setLandscapeMargins(item, index);
        } else {
            mGridLayout.setColumnCount(ITEM_COLUMN_COUNT_FOR_PORT);
            setPortraitMargins(item, index);
        }
    }

    /**
     * While a login is running, further taps are ignored; within this class the flag is cleared
     * again only in dismiss. The provider name passed to setRunning is used only for logging.
     */
    public void onLoginEvent(DisplayProviderType provider) {
        if (ShowLoginStatus.getInstance().isRunning()) {
            LogUtils.d(TAG, "onLoginEvent : ShowLoginStatus is Running!!!!");
            return;
        }
        ShowLoginStatus.getInstance().setRunning(true, provider.name());
        doLoginProcess(provider, mMetaData);
    }

    /**
     * Every branch reads the app's Login callback from CallbackHelper. plaync and guest call
     * AuthManager directly behind a non-cancelable spinner and finish through
     * completeShowLoginByNc; the four social providers hand the Activity, callback and metaData to
     * the module callback registered for them in InternalCallbackHelper, each with its own request
     * number.
     */
    private void doLoginProcess(DisplayProviderType provider, final MetaData metaData) {
        switch (provider) {
            case plaync: {
                final NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login);
                // The Activity is captured before the asynchronous call, so the completion code
                // uses this same one and checks isFinishing before touching the spinner.
                final Activity activity = getActivity();
                // Unlike the guest spinner, this one is kept in the shared static field, so the
                // completion code checks it for null before dismissing it, then clears the field.
                ShowLoginStatus.progressSpinner = new ProgressSpinnerDialog(activity);
                ShowLoginStatus.progressSpinner.setCancelable(false);
                ShowLoginStatus.progressSpinner.show();
                AuthManager.get().loginViaPlaync(activity, 1, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        // completeShowLoginByNc runs even when the Activity is finishing or the
                        // spinner was already cleared.
                        if (activity != null && !activity.isFinishing() && null != ShowLoginStatus.progressSpinner) {
                            ShowLoginStatus.progressSpinner.dismiss();
                        }
                        ShowLoginStatus.progressSpinner = null;
                        AuthManager.get().completeShowLoginByNc(activity, callback, result);
                    }
                }, 3, metaData);
            }
                break;

            case facebook: {
                NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login);
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH).callback(
                        10001,
                        getActivity(),
                        callback,
                        3,
                        metaData);
            }
                break;

            case google: {
                NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login);
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH).callback(
                        20001,
                        getActivity(),
                        callback,
                        3,
                        metaData);
            }
                break;

            case twitter: {
                NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login);
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_TWITTER_AUTH).callback(
                        40001,
                        getActivity(),
                        callback,
                        3,
                        metaData);
            }
                break;

            case line: {
                NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login);
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_LINE_AUTH).callback(
                        50001,
                        getActivity(),
                        callback,
                        3,
                        metaData);
            }
                break;

            case guest: {
                final NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login);
                final Activity activity = getActivity();
                // This spinner is local to the call, so only this callback can dismiss it, and it
                // does so only while the Activity is not finishing.
                final ProgressSpinnerDialog progressSpinner = new ProgressSpinnerDialog(activity);
                progressSpinner.setCancelable(false);
                progressSpinner.show();
                AuthManager.get().loginViaGuest(activity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (activity != null && !activity.isFinishing()) {
                            progressSpinner.dismiss();
                        }
                        AuthManager.get().completeShowLoginByNc(activity, callback, result);
                    }
                }, metaData);
            }
                break;
        }
    }

    //landscape
    private void setLandscapeMargins(LoginItemView item, int i) {
        LinearLayout.LayoutParams params = item.getViewLayoutParams();
        // In landscape the items sit in rows of up to ten, so every item but the first gets a left
        // gap; index 0 has none, index 3 has mLeftMarginPx.
        if (i > 0) {
            params.leftMargin = mLeftMarginPx;
        }
    }

    // portrait
    private void setPortraitMargins(LoginItemView item, int i) {
        LinearLayout.LayoutParams params = item.getViewLayoutParams();

        // With three columns, index 4 falls in column 1 and gets only a left margin, while index 5
        // falls in column 2 and also gets the bottom margin, which spaces each full row from the
        // next.
        int column = i % ITEM_COLUMN_COUNT_FOR_PORT;
        if (column != 0) {
            params.leftMargin = mLeftMarginPx;
        }
        if (column == 2) {
            params.bottomMargin = mBottomMarginPx;
        }
    }

    /**
     * Process-wide login state: the running flag keeps two logins from starting at once,
     * handleable is set from the dialog's arguments, and progressSpinner holds the plaync spinner
     * between its start and its completion.
     */
    public static class ShowLoginStatus {

        private static final String TAG = "NcLoginDialogFragment$ShowLoginStatus";

        private static ShowLoginStatus mInstance;

        private boolean isRunning = false;
        private boolean handleable = false;

        public static ProgressSpinnerDialog progressSpinner;

        /**
         * Creates the single instance lazily; the second null check inside the lock keeps two
         * threads that both saw null from each creating one.
         */
        public static ShowLoginStatus getInstance() {
            if (mInstance == null) {
                synchronized (ShowLoginStatus.class) {
                    if (mInstance == null) {
                        mInstance = new ShowLoginStatus();
                    }
                }
            }

            return mInstance;
        }

        private ShowLoginStatus() {}

        public boolean isRunning() {
            LogUtils.d(TAG, "isRunning [isRunning=%b]", isRunning);
            return isRunning;
        }

        /**
         * Delegates with a null name; the name is only logged, never stored.
         */
        public void setRunning(boolean isRunning) {
            LogUtils.d(TAG, "setRunning [isRunning=%b]", isRunning);
            setRunning(isRunning, null);
        }

        public void setRunning(boolean isRunning, String name) {
            LogUtils.d(TAG, "setRunning [isRunning=%b, runningMethod=%s]", isRunning, name);
            this.isRunning = isRunning;
        }

        public boolean isHandleable() {
            LogUtils.d(TAG, "isHandleable [handleable=%b]", handleable);
            return handleable;
        }
    }

    interface OnCloseListener {
        void onClose();
    }
}
