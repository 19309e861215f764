/*
 * Shows login-failure and Google Play services notices as simple alert dialogs with a confirm
 * button. showLoginFailView picks a string resource key from the error code, and
 * showGooglePlayServicesNotAvailableView uses a single fixed key. Both public methods read a
 * shared notice title and hand the title and message to showSimpleView, which builds and shows the
 * dialog. All strings are read through the SDK's application context, while the caller's context
 * is used only to build the dialog.
 */
package com.sybenex.android.mop.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.sybenex.android.mop.NcMobileSdk;

public class DialogUtils {
	/**
	 * The switch only chooses the resource key; the error code itself is also passed to the lookup
	 * in every branch. For example, 11 selects "ncmop_invalid_password", while a code with no
	 * case, such as 0, goes to the default branch.
	 */
	public static void showLoginFailView(Context context, int errorCode) {
		String title = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_notice");
		// Every branch, the default included, assigns this variable, so the switch always sets a
		// message before showSimpleView runs.
		String message = null;
		
		switch (errorCode) {
		case 1:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_user_cancelled", errorCode);
			break;

		case 49:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_you_have_no_authorization", errorCode);
			break;

		case 11:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_invalid_password", errorCode);
			break;

		case 3010:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_key_not_found", errorCode);
			break;

		case 3002:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_account_not_found", errorCode);
			break;

		case 42:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_Failed_to_connection_timed_out", errorCode);
			break;
			
		case 3713:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_accs_permission_denied", errorCode);
			break;
		
		case 3746:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_accs_permission_banned", errorCode);
			break;
		
		case 3717:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_limited_age", errorCode);
			break;
			
		case 3719:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_banned", errorCode);
			break;
			
		case 3720:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_game_banned", errorCode);
			break;
		
		case 3721:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_not_allowed_ip", errorCode);
			break;
		
		case 3790:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_app_not_allowed_ip", errorCode);
			break;
			
		case 167:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_system_is_under_maintenance", errorCode);
			break;	
			
		case 8802:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_member_under_age_14", errorCode);
			break;
			
		case 3765:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_tentative_user", errorCode);
			break;
			
		case 3766:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_dormant_user", errorCode);
			break;
			
		case 3764:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_user_of_withdrawal", errorCode);
			break;
			
		case 3320:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_need_email_validated", errorCode);
			break;
			
		case 3716:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_double_login", errorCode);
			break;
			
		case 3718:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_need_game_agreement", errorCode);
			break;
			
		case 3349:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_home_dc_login_required", errorCode);
			break;
			
		case 26:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_Failed_to_connect_to_the_server", errorCode);
			break;
			
		case 7:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_server_disconnected", errorCode);
			break;
			
		// Any code without its own case gets the generic login error key, and the code is still
		// passed along to the lookup.
		default:
			message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_login_error_message", errorCode);
			break;
		}
		
		showSimpleView(context, title, message);
	}
	
	/**
	 * Uses the same notice title as login failures; only the message key differs, and the error
	 * code is passed to that lookup.
	 */
	public static void showGooglePlayServicesNotAvailableView(Context context, int errorCode) {
		String title = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_notice");
		String message = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_google_play_services_not_available_message", errorCode);
		
		showSimpleView(context, title, message);
	}
	
	
	/**
	 * A null context returns before any string lookup, so no dialog is shown and the caller gets
	 * no signal of that.
	 */
	private static void showSimpleView(Context context, String title, String message) {
		if(context == null) {
			return;
		}
		
		// Unlike UnityUtils.showAlertDialog, nothing here switches threads, so the dialog is built
		// and shown on the caller's thread.
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		
		dialog.setTitle(title);
		dialog.setMessage(message);
		// A null listener means pressing the button only dismisses the dialog.
		dialog.setPositiveButton(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_confirm"), null);
		dialog.show();
	}
}
