/*
 * Bridges Unity script calls to the NcAuth SDK. Each void entry point takes a Unity object name, a
 * callback method name, a callback id and a JSON parameter string. It posts work onto the current
 * Unity activity's UI thread, where the JSON is parsed into SdkParams and the named fields are
 * read. It then calls the matching NcAuth method with a callback and the parsed metadata, and
 * sends the resulting NcResult back to the named Unity object. A JSONException raised while
 * parsing or reading fields is instead reported to that same object and callback through
 * UnityUtils.sendJsonErrorMessage, tagged with a per-operation NcDomain and INVALID_JSON_DATA. The
 * two value-returning entry points run on the caller's thread and return a fallback after logging
 * when parsing fails. No state is shared beyond the TAG constant and UnityPlayer.currentActivity.
 */
package com.sybenex.android.mop.unity;

import static com.sybenex.android.mop.NcError.Error.INVALID_JSON_DATA;

import com.sybenex.android.mop.NcAuth;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONException;

/**
 * 유니티 연동을 지원하기 위한 wrapper
 *
 */

public class NcAuthUnity {

    /**
     * Passed as the first argument of every sendJsonErrorMessage call, so that JSON errors
     * reported from this wrapper carry this class's label.
     */
    private static final String TAG = "NcAuthUnity";


    /**
     * targetAppId 를 받아 authnToken 을 생성한다.
     *
     * @param unityObjectName    call back 할 게임 객체 이름
     * @param unityCallbackName  콜백함수 이름
     * @param callbackId         콜백에 사용될 id
     * @param jsonParamsString   NcAuth.getAuthnToken api를 사용하기 위한 파라메터 모음
     *
     * @see NcAuth#getAuthnToken(String, NcCallback)
     */
    public static void getAuthnToken(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // The method returns to Unity as soon as the runnable is queued. Parsing, the NcAuth call
        // and any reply all happen later on the Android main thread, so the caller learns the
        // outcome only through the message sent to unityObjectName/unityCallbackName.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Parsing happens inside the runnable rather than before posting it. A
                    // malformed parameter string therefore never throws back into Unity; it is
                    // turned into an asynchronous error message by the catch block below.
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    // The "targetAppId" field and the metadata come from the same SdkParams
                    // instance. The metadata is always passed as the trailing argument, which is
                    // the pattern repeated by every wrapper in this class.
                    NcAuth.getAuthnToken(sdkParams.getString("targetAppId"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            // callbackId is handed back unchanged together with the result, so the
                            // Unity side can pair this reply with the request that produced it.
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    // Error reply for this operation: the NcDomain value names the failed API,
                    // INVALID_JSON_DATA is the error kind, and the raw jsonParamsString is
                    // included as received. It goes to the same object, callback and callbackId
                    // that a normal result would use.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_GetAuthnToken, INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }


    /**
     * authnToken 을 가지고 로그인을 처리한다.
     * 사용법은 {@link #getAuthnToken(String, String, String, String)} 를 참고하시면 됩니다.
     *
     * @see NcAuth#tokenLogin(Activity, String, NcCallback)
     */
    public static void tokenLogin(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Same post-to-UI-thread flow as getAuthnToken, here for token login.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    // If reading "authnToken" throws JSONException, tokenLogin is never called and
                    // only the error reply is sent.
                    String authnToken = sdkParams.getString("authnToken");
                    // UnityPlayer.currentActivity is read again inside run(), so NcAuth receives
                    // whichever activity is current when the runnable executes, not the one
                    // current at the time of the Unity call.
                    NcAuth.tokenLogin(UnityPlayer.currentActivity, authnToken, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    // The catch block differs from the other wrappers only in its NcDomain value,
                    // NcAuth_TokenLogin.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_TokenLogin, INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }


    /**
     * 현재 로그인 되어있는 회원의 세션이 유효한지 검증한다.
     *
     * @see NcAuth#verifySession(NcCallback)
     */
    public static void verifySession(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Session verification needs no named input, so the flow is simply post, parse, call and
        // relay.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the metadata is taken from the parsed params. The parse still has to
                    // succeed, otherwise the call is skipped and the error path runs.
                    SdkParams sdkParams = new SdkParams(jsonParamsString);

                    NcAuth.verifySession(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    // The NcAuth_VerifySession domain lets the Unity side tell this JSON failure
                    // apart from those of the other entry points.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_VerifySession, INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }


    /**
     * 로그아웃을 수행한다.
     *
     * @see NcAuth#logout(NcCallback)
     */
    public static void logout(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Logout follows the same shape as verifySession: there are no fields to read, only
        // metadata.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A JSONException here means NcAuth.logout is never invoked, so the Unity
                    // caller gets the error reply instead of a logout result.
                    SdkParams sdkParams = new SdkParams(jsonParamsString);

                    NcAuth.logout(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, sdkParams.getMetaData());

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_Logout, INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }


    /**
     * authnToken, authProviderCode 를 파라메터로 받아 로그인을 수행한다.
     * 파라메터 전달방법은 {@link #getAuthnToken(String, String, String, String)} 를 참고하시면 됩니다.
     *
     * @see NcAuth#login(Activity, String, String, NcCallback)
     */
    public static void login(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Login from an existing token and provider code.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    // Both fields are read before NcAuth.login is called. If either read throws,
                    // no login is attempted.
                    String authnToken = sdkParams.getString("authnToken");
                    String authProviderCode = sdkParams.getString("authProviderCode");

                    // The current activity, the token, the provider code, the callback and the
                    // metadata are passed in that order.
                    NcAuth.login(UnityPlayer.currentActivity, authnToken, authProviderCode, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_Login, INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }


    /**
     * authnToken, authProviderCode 를 파라메터로 받아 NcSession을 생성한다.
     * 파라메터 전달방법은 {@link #getAuthnToken(String, String, String, String)} 를 참고하시면 됩니다.
     *
     * @see NcAuth#createSession(Activity, String, String, NcCallback)
     */
    public static void createSession(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Same inputs as login, but this calls NcAuth.createSession. The two methods differ only
        // in the NcAuth target and the domain used in the catch block.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A fresh SdkParams is built for each call. Nothing parsed here is kept after
                    // the runnable finishes.
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    String authnToken = sdkParams.getString("authnToken");
                    String authProviderCode = sdkParams.getString("authProviderCode");

                    NcAuth.createSession(UnityPlayer.currentActivity, authnToken, authProviderCode, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    // Uses NcAuth_CreateSession, so a parse failure here is not reported as a
                    // login failure.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_CreateSession, INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }


    /**
     * gameAccountId 로 세션을 업데이트 한다.
     *
     * @see NcAuth#updateSession(String, NcCallback)
     */
    public static void updateSession(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Updates the session using an account id supplied by Unity.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    // The value read from "gameAccountId" is passed as-is; this wrapper does not
                    // check it.
                    String gameAccountId = sdkParams.getString("gameAccountId");

                    // Unlike the login wrappers, this NcAuth call takes no Activity argument.
                    NcAuth.updateSession(gameAccountId, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_UpdateSession, INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }


    /**
     * targetGameAccountId 로 회원을 이동한다.
     *
     * @see NcAuth#moveGameAccountId(String, NcCallback)
     */
    public static void moveGameAccountId(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Requests a move to another game account id.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    // The field is named "targetGameAccountId", the same key transferAccount
                    // reads. The Unity side must send this key name, not "gameAccountId".
                    String targetGameAccountId = sdkParams.getString("targetGameAccountId");

                    NcAuth.moveGameAccountId(targetGameAccountId, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    // The failure is reported under NcAuth_MoveGameAccountId.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_MoveGameAccountId, INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }


    /**
     * transferCode 로 게임어카운트 이동을 요청한다.
     *
     * @see NcAuth#moveGameAccountIdByTransferCode(String, NcCallback)
     */
    public static void moveGameAccountIdByTransferCode(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Requests an account move using a transfer code instead of an account id.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    // The "transferCode" field is the only named input. A JSONException while
                    // reading it routes to the catch block.
                    String transferCode = sdkParams.getString("transferCode");

                    // Whatever NcResult the SDK delivers is relayed to Unity without inspection,
                    // success or failure alike.
                    NcAuth.moveGameAccountIdByTransferCode(transferCode, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_MoveGameAccountIdByTransferCode, INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }


    /**
     * transferCode 로 계정정보를 조회한다.
     *
     * @see NcAuth#getGameAccountInfoByTransferCode(String, NcCallback)
     */
    public static void getGameAccountInfoByTransferCode(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Looks up account information for a transfer code. It reads the same "transferCode" key
        // as moveGameAccountIdByTransferCode.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    // Reading the field and making the call happen in the same runnable, so the
                    // lookup always uses the value from this request's JSON.
                    String transferCode = sdkParams.getString("transferCode");

                    NcAuth.getGameAccountInfoByTransferCode(transferCode, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    // Uses its own domain, NcAuth_GetGameAccountInfoByTransferCode.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_GetGameAccountInfoByTransferCode, INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }


    /**
     * transferCode 를 생성한다.
     *
     * @see NcAuth#createTransferCode(NcCallback)
     */
    public static void createTransferCode(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Creates a transfer code. Nothing is read from the parameters except metadata.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This parse still gates the SDK call: invalid JSON produces the error reply
                    // rather than a code.
                    SdkParams sdkParams = new SdkParams(jsonParamsString);

                    NcAuth.createTransferCode(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    // Reported under NcAuth_CreateTransferCode.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_CreateTransferCode, INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }


    /**
     * 게임어카운트 이동 가능 여부를 조회한다.
     *
     * @see NcAuth#getGameAccountIdMovableState(NcCallback)
     */
    public static void getGameAccountIdMovableState(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Queries whether the game account id can be moved.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only metadata is used from the parsed params.
                    SdkParams sdkParams = new SdkParams(jsonParamsString);

                    NcAuth.getGameAccountIdMovableState(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    // Reported under NcAuth_GetGameAccountIdMovableState.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_GetGameAccountIdMovableState, INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }


    /**
     * 마지막으로 로그인 한 회원의 authProviderCode 를 가져온다.
     *
     * @see NcAuth#getLastLoggedInAuthProviderCode()
     */
    public static String getLastLoggedInAuthProviderCode(final String jsonParamsString) {
        // Synchronous, with no runOnUiThread: this runs on the thread Unity calls from, and the
        // answer is the return value, not a callback message.
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);

            // The SDK's value is passed through UnityUtils.returnStringToUnity before being handed
            // back to Unity.
            return UnityUtils.returnStringToUnity(NcAuth.getLastLoggedInAuthProviderCode(sdkParams.getMetaData()));
        } catch (JSONException e) {
            // On a parse failure, no callback message is sent because this path has no object or
            // callback name. The exception is only logged under its domain.
            UnityUtils.printJsonErrorMessage(NcDomain.NcAuth_GetLastLoggedInAuthProviderCode, e);
            // An empty string is returned so that Unity receives a string instead of an exception
            // when parsing fails.
            return "";
        }
    }


    /**
     * PlayNC 로그인을 수행한다.
     *
     * @see NcAuth#loginPlaync(Activity, NcCallback)
     */
    public static void loginPlaync(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Starts the PlayNC login, passing the activity current when the runnable runs.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only metadata is taken from the parameters.
                    SdkParams sdkParams = new SdkParams(jsonParamsString);

                    NcAuth.loginPlaync(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    // Reported under NcAuth_LoginPlaync.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_LoginPlaync, INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }


    /**
     * PlayNC 를 통해 로그인을 수행한다.
     *
     * @see NcAuth#loginViaPlaync(Activity, NcCallback)
     */
    public static void loginViaPlaync(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Same shape as loginPlaync, but calls NcAuth.loginViaPlaync.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // No named fields are read; the parse exists to supply the metadata.
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    NcAuth.loginViaPlaync(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    // The distinct domain NcAuth_LoginViaPlaync keeps this failure apart from
                    // loginPlaync's.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_LoginViaPlaync, INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }


    /**
     * 비회원 로그인을 수행한다.
     *
     * @see NcAuth#loginViaGuest(Activity, NcCallback)
     */
    public static void loginViaGuest(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Guest login, passing the current activity and a relaying callback.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the JSON cannot be parsed, the guest login is never started.
                    SdkParams sdkParams = new SdkParams(jsonParamsString);

                    NcAuth.loginViaGuest(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    // Reported under NcAuth_LoginViaGuest.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_LoginViaGuest, INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }


    /**
     * 회원로그인 UI를 실행한다.
     *
     * @see NcAuth#showLogin(Activity, List, boolean, boolean, NcCallback)
     */
    public static void showLogin(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Shows the login UI, configured from three fields in the JSON.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    // All three values are read before the call. Any read that throws
                    // JSONException skips showing the UI entirely.
                    boolean cancelable = sdkParams.getBoolean("cancelable");
                    boolean handleable = sdkParams.getBoolean("handleable");
                    // The "loginTypes" field is read as a list of strings through
                    // SdkParams.getStringList.
                    List<String> loginTypes = sdkParams.getStringList("loginTypes");

                    // The argument order is loginTypes, cancelable, handleable, which differs from
                    // the order the fields were read. The two booleans must not be swapped when
                    // editing this call.
                    NcAuth.showLogin(UnityPlayer.currentActivity, loginTypes, cancelable, handleable, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    // Reported under NcAuth_ShowLogin.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_ShowLogin, INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }


    /**
     * GuestToken을 삭제한다.
     *
     * @see NcAuth#removeGuestToken()
     */
    public static boolean removeGuestToken(final String jsonParamsString) {
        // Synchronous like getLastLoggedInAuthProviderCode: it runs on the caller's thread and
        // returns the SDK's boolean directly.
        try {
            SdkParams sdkParams = new SdkParams(jsonParamsString);

            // The metadata is the only input taken from the parsed params.
            return NcAuth.removeGuestToken(sdkParams.getMetaData());
        } catch (JSONException e) {
            // The failure is logged with its domain and exception. No message is sent to Unity.
            UnityUtils.printJsonErrorMessage(NcDomain.NcAuth_RemoveGuestToken, e);
            // Returning false on a parse failure means the caller cannot tell it apart from a call
            // in which NcAuth.removeGuestToken itself returned false.
            return false;
        }
    }


    /**
     * 계정이전을 위해 targetAuthProviderCode 로 로그인한다.
     *
     * @see NcAuth#loginForTransferAccount(Activity, String, NcCallback)
     */
    public static void loginForTransferAccount(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Logs in with a target provider code as part of an account transfer.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    // Reads "targetAuthProviderCode", not the "authProviderCode" key used by login
                    // and loginViaAuthProviderCode.
                    String targetAuthProviderCode = sdkParams.getString("targetAuthProviderCode");

                    // The activity, the provider code, the callback and the metadata are passed in
                    // that order.
                    NcAuth.loginForTransferAccount(UnityPlayer.currentActivity, targetAuthProviderCode, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_LoginForTransferAccount, INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }


    /**
     * targetGameAccountId 로 계정이전을 수행한다.
     * 파라메터 전달방법은 {@link #getAuthnToken(String, String, String, String)} 를 참고하시면 됩니다.
     *
     * @see NcAuth#transferAccount(String, NcCallback)
     */
    public static void transferAccount(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Performs the account transfer to the account id given in the JSON.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    // Uses the same "targetGameAccountId" key as moveGameAccountId.
                    String targetGameAccountId = sdkParams.getString("targetGameAccountId");

                    NcAuth.transferAccount(targetGameAccountId, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    // Reported under NcAuth_TransferAccount.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_TransferAccount, INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }


    /**
     * authProviderCode 를 받아 로그인을 수행한다.
     * 파라메터 전달방법은 {@link #getAuthnToken(String, String, String, String)} 를 참고하시면 됩니다.
     *
     * @see NcAuth#loginViaAuthProviderCode(Activity, String, NcCallback)
     */
    public static void loginViaAuthProviderCode(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Logs in with a provider code taken from the JSON, without a token.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    // Only "authProviderCode" is read; no token field is needed on this path.
                    String authProviderCode = sdkParams.getString("authProviderCode");

                    NcAuth.loginViaAuthProviderCode(UnityPlayer.currentActivity, authProviderCode, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    // Reported under NcAuth_LoginViaAuthProviderCode.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_LoginViaAuthProviderCode, INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }


    /**
     * 전체 로그아웃을 수행한다.
     *
     * @see NcAuth#logoutAll(Activity, NcCallback)
     */
    public static void logoutAll(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Logs out everywhere. Unlike logout, it also passes the current activity to the SDK.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only metadata is used from the parsed params.
                    SdkParams sdkParams = new SdkParams(jsonParamsString);
                    NcAuth.logoutAll(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    // Reported under NcAuth_LogoutAll, which separates it from the plain logout
                    // failure.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcAuth_LogoutAll, INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Private so the class cannot be instantiated; every entry point is static.
     */
    private NcAuthUnity() {
        // Do nothing.
    }
}
