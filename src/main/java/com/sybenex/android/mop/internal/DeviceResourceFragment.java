/*
 * Runs as an invisible fragment that gets one image from the camera or the gallery. It returns the
 * image Base64-encoded through the GET_DEVICE_RESOURCE callback of InternalCallbackHelper.
 * onCreate reads the type, size and format arguments and starts a runtime permission check. Once
 * permission is granted, it launches either a capture intent writing to a temp file or a pick
 * intent. onActivityResult resolves the image to a file, and processImageToBytes downsamples,
 * optionally rotates and compresses it; the text or an error goes to the callback before finish.
 * Destruction while isFinished is false is reported as a user cancel in onDestroy.
 */
package com.sybenex.android.mop.internal;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;

import com.sybenex.android.mop.BaseNcFragment;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.utils.ImageUtils;
import com.sybenex.android.mop.utils.LogUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 기기 리소스 요청.
 */
public class DeviceResourceFragment extends BaseNcFragment {
    private static final String TAG = DeviceResourceFragment.class.getSimpleName();

    /** 기기 리소스 타입. */
    public static final String TYPE = "type";
    /** 이미지 크기. */
    public static final String IMAGE_SIZE = "image_size";
    /** 이미지 포맷. */
    public static final String IMAGE_FORMAT = "image_format";

    /**
     * Values of the TYPE argument, also used as startActivityForResult request codes so
     * onActivityResult can tell which source answered.
     */
    public static final int REQUEST_FROM_CAMERA = 1000;
    public static final int REQUEST_FROM_GALLERY = 1001;

    private int mType;
    private int mImageSize;
    private String mImageFormat;
    /**
     * The image being processed: either the camera's temp output or the gallery pick's resolved
     * path. It is null when there is none.
     */
    private File mTempFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Without arguments there is no type to act on, so creation fails at once.
        if (arguments == null) {
            throw new NullPointerException("getIntent() is null.");
        }
        mType = arguments.getInt(TYPE);
        // getInt yields 0 when IMAGE_SIZE is absent.
        mImageSize = arguments.getInt(IMAGE_SIZE);
        // A missing format becomes png. Any value other than exactly "png" is later encoded as
        // JPEG.
        mImageFormat = (arguments.getString(IMAGE_FORMAT) == null) ? "png" : arguments.getString(IMAGE_FORMAT);

        LogUtils.d(TAG, "type=%s, image size=%s, image format=%s", mType, mImageSize, mImageFormat);

        // Types other than the two request codes start nothing and send no callback from here.
        switch (mType) {
            case REQUEST_FROM_CAMERA:
                getPhotoFromCamera();
                break;
            case REQUEST_FROM_GALLERY:
                getPhotoFromGallery();
                break;
            default:
                break;
        }
    }

    @Override
    protected int getLayoutResId() {
        return -1;  // 태그처럼 눈에 보이지 않는 역할.
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtils.d(TAG, "requestCode=%s, resultCode=%s", requestCode, resultCode);

        // Any non-OK result, such as backing out of the camera, deletes the pending file if there
        // is one before finishing.
        if (resultCode != Activity.RESULT_OK) {
            if (mTempFile != null && mTempFile.exists()) {
                if (mTempFile.delete()) {
                    mTempFile = null;
                }
            }
            finish();
            // Clearing isFinished after finish() makes onDestroy report this request as
            // user-canceled.
            isFinished = false;
            return;
        }

        String base64EncodedString;
        // Other request codes fall through with no callback and no finish.
        switch (requestCode) {
            case REQUEST_FROM_CAMERA:
                // The camera temp file is deleted after encoding and rotated by its EXIF
                // orientation.
                base64EncodedString = processImageToBytes(true, true);
                executeImageCallback(base64EncodedString);
                finish();
                break;

            case REQUEST_FROM_GALLERY:
                Cursor cursor = null;
                // The picked image is resolved to a filesystem path through the MediaStore DATA
                // column. A provider that gives no cursor or no path leaves mTempFile null.
                Uri uri = data.getData();
                try {
                    String[] proj = {MediaStore.Images.Media.DATA};
                    cursor = getActivity().getContentResolver().query(uri, proj, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                        mTempFile = path == null ? null : new File(path);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // The picked gallery file is left in place and encoded without EXIF rotation.
                base64EncodedString = processImageToBytes(false, false);
                executeImageCallback(base64EncodedString);
                finish();
                break;
        }
    }

    // A file that could not be encoded (null) is reported as an error.
    private void executeImageCallback(String base64EncodedString) {
        if (base64EncodedString == null) {
            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE,
                    false, NcError.Error.UNKNOWN.getErrorCode(), "image error");
        } else {
            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE, true,
                    base64EncodedString);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only when isFinished is false is destruction reported as a cancel of
        // GET_DEVICE_RESOURCE.
        if (isFinished) {
            return;
        }
        InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE);
    }

    private void getPhotoFromCamera() {
        NcMobileSdk.checkRuntimePermission(getActivity(), Manifest.permission.CAMERA, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                LogUtils.d(TAG, result.toJsonString());

                JSONObject data = result.getData();
                // optBoolean returns false when the key is missing, so an absent flag counts as a
                // denial.
                boolean isAllGranted = data.optBoolean("is_granted_all");
                if (isAllGranted) {
                    takePhoto();
                } else {
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE,
                            false, NcError.Error.RESOURCE_DENY.getErrorCode(), "permission error");
                    finish();
                }
            }
        });
    }

    private void getPhotoFromGallery() {
        NcMobileSdk.checkRuntimePermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                LogUtils.d(TAG, result.toJsonString());

                JSONObject data = result.getData();
                boolean isAllGranted = data.optBoolean("is_granted_all");
                if (isAllGranted) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
                    // The request code returned in onActivityResult selects the gallery branch
                    // there.
                    startActivityForResult(intent, REQUEST_FROM_GALLERY);
                } else {
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE,
                            false, NcError.Error.RESOURCE_DENY.getErrorCode(), "permission error");
                    finish();
                }
            }
        });
    }

    private void takePhoto() {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            mTempFile = createImageFile();
        } catch (IOException e) {
            LogUtils.e(TAG, "takePhoto ioException");
        }

        // If the temp file could not be created, no capture is started and the error is reported.
        if (mTempFile == null) {
            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE,
                    false, NcError.Error.UNKNOWN.getErrorCode(), "image file error");
            finish();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String authority = getActivity().getPackageName() + ".ncmop_image";
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(), authority, mTempFile));
                startActivityForResult(takePhotoIntent, REQUEST_FROM_CAMERA);
            } else {
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
                startActivityForResult(takePhotoIntent, REQUEST_FROM_CAMERA);
            }
        }
    }

    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPG_" + timeStamp + "_";
        // createTempFile adds random characters between the prefix and ".jpg", so two captures in
        // the same second still get distinct names. The file goes under the app's external
        // Pictures directory.
        return File.createTempFile(imageFileName, ".jpg", getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));

    }

    /**
     * Returns the image downsampled toward mImageSize as Base64 text. Returns null when there is
     * no file or reading or decoding fails. mTempFile is cleared only on success.
     */
    private String processImageToBytes(boolean isDelete, boolean isRotateYes) {
        if (mTempFile == null) {
            return null;
        }
        String encodedImage = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions without allocating pixels. These give
            // ImageUtils the width and height it needs to choose a sample size for mImageSize.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mTempFile.getAbsolutePath(), options);
            options.inSampleSize = ImageUtils.calculateInSampleSize(options, mImageSize);

            options.inJustDecodeBounds = false;
            Bitmap photoBitmap = BitmapFactory.decodeFile(mTempFile.getAbsolutePath(), options);
            if (photoBitmap == null) {
                throw new IOException("cannot decode " + mTempFile.getName());
            }

            // Rotation is applied to the decoded pixels because the compressed output carries no
            // EXIF orientation tag.
            if (isRotateYes) {
                ExifInterface ei = new ExifInterface(mTempFile.getAbsolutePath());
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                photoBitmap = rotate(photoBitmap, exifOrientationToDegrees(orientation));
            }

            Bitmap.CompressFormat compressFormat = TextUtils.equals(mImageFormat, "png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Quality 100 gives JPEG its highest quality. PNG ignores the quality value.
            photoBitmap.compress(compressFormat, 100, byteArrayOutputStream);
            byte[] imgBytes = byteArrayOutputStream.toByteArray();
            // Base64.DEFAULT inserts a line break every 76 output characters.
            encodedImage = Base64.encodeToString(imgBytes, Base64.DEFAULT);

            if (isDelete) {
                // The delete result is ignored, and mTempFile is cleared either way.
                mTempFile.delete();
            }
            mTempFile = null;

        } catch (IOException e) {
            LogUtils.e(TAG, "Error image to byteString");
        }

        return encodedImage;
    }

    private Bitmap rotate(Bitmap bm, int degrees) {
        // A rotation of zero degrees or a null bitmap returns the input unchanged.
        if (degrees != 0 && bm != null) {
            Matrix m = new Matrix();
            // Rotation is about the centre, and createBitmap sizes its output to the rotated
            // bounds. For example, a 90-degree turn of a 400x300 image gives 300x400.
            m.setRotate(degrees, ((float) bm.getWidth() / 2), ((float) bm.getHeight() / 2));
            try {
                Bitmap b2 = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
                // createBitmap may return the same object, so the source is recycled only when a
                // new bitmap replaced it.
                if (bm != b2) {
                    bm.recycle();
                    bm = b2;
                }
            } catch (OutOfMemoryError ex) {
                LogUtils.e(TAG, "OutOfMemoryError");
            }

        }
        return bm;
    }

    /**
     * Only the three pure rotations map to degrees. Normal, undefined and mirrored orientations
     * give 0, so mirrored photos are not flipped.
     */
    private int exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }
}
