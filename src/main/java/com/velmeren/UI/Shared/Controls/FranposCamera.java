/*
 * Takes a photo and crops it to a circle. show starts the system camera, which writes into a new
 * JPEG in the app files directory. The host fragment must forward its activity results to
 * handleActivityResult. After a successful capture, that method opens a 1:1 oval crop screen on
 * the file. The cropped image is then decoded to a Bitmap and passed, with its path, to
 * CameraCallback. The captured file's Uri is kept between these steps, so both calls must reach
 * the same instance. Static helpers check and request the camera permission and pick a camera id.
 */
package com.velmeren.UI.Shared.Controls;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class FranposCamera {
    /**
     * Request code sent with the camera permission request through BroadcastManager.
     */
    public static final int REQUEST_CAMERA_PERMISSION_ID = 144;
    /**
     * Request code of the capture activity, matched in handleActivityResult to start cropping.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 44;
    public static final int NO_CAMERA = -1;
    protected final Context mContext;
    private Uri mImageUri;
    /**
     * Must match the authority of a FileProvider the app declares, with paths covering the files
     * directory, or getUriForFile throws IllegalArgumentException.
     */
    private static final String AUTHORITY = "com.velmeren.walkin.provider";
    protected final Fragment mFragment;
    protected final CameraCallback mCallback;
    /**
     * Target crop size, converted with AssetManager.dpToPx in startCropActivity.
     */
    private static final int AVATAR_WIDTH = 100;
    private static final int AVATAR_HEIGHT = 100;

    public interface CameraCallback {
        public void onPhotoTaken(Bitmap bitmap, String imagePath);
    }

    public FranposCamera(Context context, Fragment fragment, CameraCallback callback) {
        mContext = context;
        mFragment = fragment;
        mCallback = callback;
    }

    public void show() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Returns without effect when no installed app can handle the capture intent.
        if (intent.resolveActivity(mContext.getPackageManager()) == null) {
            return;
        }

        File imageFile = createImageFile();
        if (imageFile == null) {
            return;
        }

        // A content Uri from the FileProvider lets the camera app write into the app's file; it is
        // kept for the crop step.
        mImageUri = FileProvider.getUriForFile(mContext, AUTHORITY, imageFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        mFragment.startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    private File createImageFile() {
        // The random UUID prefix, plus the digits createTempFile adds, gives each capture its own
        // file; an IOException yields null and show stops.
        String imageFileName = UUID.randomUUID().toString();
        File folder = new File(AssetManager.getFilesDir());

        try {
            File image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    folder          /* directory */
            );

            return image;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Open image crop
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            // Cropping starts only when the capture succeeded; a cancelled capture opens nothing.
            if (resultCode == Activity.RESULT_OK) {
                startCropActivity(mImageUri);
            }
            return;
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Without a callback the crop result is dropped.
            if (mCallback == null) {
                return;
            }

            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode != Activity.RESULT_OK || result == null) {
                return;
            }

            Uri resultUri = result.getUri();
            if (resultUri == null) {
                return;
            }

            Bitmap imageBitmap = getBitmapFromUri(resultUri);
            String imagePath = resultUri.getPath();
            mCallback.onPhotoTaken(imageBitmap, imagePath);
        }

        if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (result == null) {
                return;
            }
            LogManager.log(result.getError());
        }
    }

    public Bitmap getBitmapFromUri(Uri uri) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // inMutable asks for an editable bitmap. decodeStream returns null when the data cannot be
        // decoded, and an IOException also gives null.
        bmOptions.inMutable = true;
        bmOptions.inJustDecodeBounds = false;

        try {
            InputStream imageStream = mContext.getContentResolver().openInputStream(uri);
            if (imageStream == null) {
                return null;
            }

            Bitmap imageBitmap = BitmapFactory.decodeStream(imageStream, null, bmOptions);
            imageStream.close();

            return imageBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void startCropActivity(Uri uri) {
        // Crops on an oval outline at a fixed 1:1 ratio. The result is requested at the avatar
        // size and never smaller, and the crop window cannot shrink below the avatar size plus 2
        // on each side before conversion.
        CropImage.activity(uri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setFixAspectRatio(true)
                .setAspectRatio(1, 1)
                .setRequestedSize(AssetManager.dpToPx(AVATAR_WIDTH), AssetManager.dpToPx(AVATAR_HEIGHT))
                .setMinCropResultSize(AssetManager.dpToPx(AVATAR_WIDTH), AssetManager.dpToPx(AVATAR_HEIGHT))
                .setMinCropWindowSize(AssetManager.dpToPx(AVATAR_WIDTH + 2), AssetManager.dpToPx(AVATAR_HEIGHT + 2))
                .start(mContext, mFragment);
    }

    static public boolean hasCameraPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    static public void requestCameraPermission(Activity activity) {
        // Runtime permission requests exist from API 23 on; on older versions the camera
        // permission is granted at install and nothing is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BroadcastManager.requestPermissions(REQUEST_CAMERA_PERMISSION_ID, new String[]{Manifest.permission.CAMERA}, true);
        }
    }

    static public boolean isAvailable(Activity activity) {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static int getAvailableCameraId(Context context) {
        // Before API 21 the camera2 service is not available, so id 0 is returned without
        // checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return 0;
        }

        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return NO_CAMERA;
        }

        int backCameraId = NO_CAMERA;
        int frontCameraId = NO_CAMERA;
        int extraCameraId = NO_CAMERA;

        try {
            String[] cameraIds = manager.getCameraIdList();

            // Each facing keeps the last matching id in list order; cameras with a null or other
            // facing go to extraCameraId.
            for (String cameraIdStr : cameraIds) {
                CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(cameraIdStr);

                Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);

                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    backCameraId = Integer.parseInt(cameraIdStr);
                } else if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    frontCameraId = Integer.parseInt(cameraIdStr);
                } else {
                    extraCameraId = Integer.parseInt(cameraIdStr);
                }
            }
        } catch (CameraAccessException e) {
            Log.e("FranposCamera", "CameraAccessException: " + e.getMessage());
            return NO_CAMERA;
        }

        // Prefers the back camera, then the front, then any other. For example, ids 0 (back) and 1
        // (front) give 0, only 1 (front) gives 1, and no cameras give NO_CAMERA.
        if (backCameraId != NO_CAMERA) {
            return backCameraId;
        } else if (frontCameraId != NO_CAMERA) {
            return frontCameraId;
        }

        return extraCameraId;
    }
}
