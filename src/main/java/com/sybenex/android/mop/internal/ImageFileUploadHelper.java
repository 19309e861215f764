/*
 * Validates a local image file and uploads it as a multipart request. An instance wraps either a
 * content Uri or a File. For a Uri, checkBeforeImageFileUpload resolves it to a real path and
 * stores the File, so it must run before sendImageFile. The check returns OK or the negative code
 * of the first failed test, in this order: Uri, path, file, existence, extension, then size.
 */
package com.sybenex.android.mop.internal;

import android.net.Uri;
import android.text.TextUtils;

import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.apigate.MultiPartClient;
import com.sybenex.android.mop.utils.LogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ImageFileUploadHelper {
	private static final String TAG = ImageFileUploadHelper.class.getSimpleName();
	
	public static final short OK = 0;
	public static final short ERR_URI_IS_NULL = -1;
	public static final short ERR_FILE_PATH_IS_NULL = -2;
	public static final short ERR_FILE_IS_NULL = -3;
	public static final short ERR_FILE_NOT_EXIST = -4;
	public static final short ERR_INVALID_EXTENSION = -5;
	public static final short ERR_OVER_FILE_SIZE = -6;
	
	private Uri mFileUri;
	private File mFile;
	/**
	 * Chooses the checking path: false means mFile is only set once the Uri resolves in
	 * checkBeforeImageFileUpload.
	 */
	private boolean isFileInstance;
	private String mUploadUrl;
	private String mExtensions;
	/**
	 * Maximum size in bytes as a decimal string, parsed on each call to getFileSize.
	 */
	private String mSize;
	
	public ImageFileUploadHelper(Uri uri, String size, String extensions, String uploadUrl) {
		mFileUri = uri;
		isFileInstance = false;
		init(size, extensions, uploadUrl);
	}
	
	public ImageFileUploadHelper(File file, String size, String extensions, String uploadUrl) {
		mFile = file;
		isFileInstance = true;
		init(size, extensions, uploadUrl);
	}

	private void init(String size, String extensions, String uploadUrl) {
		mSize = size;
		mExtensions = extensions;
		// A null URL becomes "", so sendImageFile never passes null to addParameterToUrl.
		mUploadUrl = (uploadUrl == null) ? "" : uploadUrl;
	}

	public short checkBeforeImageFileUpload() {
		if (!isFileInstance) {
			if (mFileUri == null) {
				LogUtils.w(TAG, "Uri is null[uri=%s]", mFileUri);
				return ERR_URI_IS_NULL;
			}
			
			String filePath = Utils.getRealPathFromUri(NcMobileSdk.getApplicationContext(), mFileUri);
			if (TextUtils.isEmpty(filePath)) {
				LogUtils.w(TAG, "File path is null or empty");
				return ERR_FILE_PATH_IS_NULL;
			}

			mFile = new File(filePath);
		}
		
		if (mFile == null) {
			LogUtils.w(TAG, "File is null");
			return ERR_FILE_IS_NULL;
		}
		
		if (!mFile.exists()) {
			LogUtils.w(TAG, "File is not exist");
			return ERR_FILE_NOT_EXIST;
		}
		
		LogUtils.d(TAG, "File Info[name=%s, size=%dbyte, mime_type=%s]", mFile.getName(), mFile.length(), Utils.getMimeType(mFile.getName()));

		// Extensions match case-insensitively by suffix: with "jpg,png", "Photo.PNG" passes. An
		// empty or null list leaves no candidates, so every file fails with ERR_INVALID_EXTENSION.
		String[] exts = new String[]{};
		
		if (!TextUtils.isEmpty(mExtensions)) {
			exts = mExtensions.split(",");
		}
		
		boolean bValidExt = false;
		for (int i = 0; i < exts.length; i++) {
			if (mFile.getName().toLowerCase().endsWith(exts[i].toLowerCase())) {
				bValidExt = true;
				break;
			}
		}
		
		if (!bValidExt) {
			return ERR_INVALID_EXTENSION;
		}
		
		// A size equal to the limit passes, because only a strictly larger length fails. A
		// non-numeric or null mSize makes Long.parseLong throw NumberFormatException instead of
		// returning a code.
		long maxFileSize = getFileSize();
		
		if (mFile.length() > maxFileSize) {
			return ERR_OVER_FILE_SIZE;
		}
		
		return OK;
	}
	
	public String getExtensions() {
		return mExtensions;
	}
	
	public long getFileSize() {
		return Long.parseLong(mSize);
	}

	public void sendImageFile(MultiPartClient.IResponseHandler responseHandler) throws Exception {
		Map<String, File> files = new HashMap<>();
		// The file is sent under the part name "attachment". For a Uri instance, mFile is still
		// null here unless the check has already run.
		files.put("attachment", mFile);
		
		Map<String, String> parameters = new HashMap<>();
		// json=true is added as a query parameter on the upload URL, not as a multipart field.
		parameters.put("json", "true");
		
		MultiPartClient.executeMultiPartRequest(Utils.addParameterToUrl(mUploadUrl, parameters), null, null, files, responseHandler);
	}
}
