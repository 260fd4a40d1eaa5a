/*
 * Compound view for taking a photo: it inflates photo_picker and exposes its start and clear
 * buttons and a rounded image view with an 18 dp radius. Static helpers handle the capture.
 * getIntentPhotoPicker makes a new file in the app files directory and a camera intent that writes
 * into it through a FileProvider URI. After the camera returns, getResizeBitmapWithDate decodes
 * that photo, rotates it per EXIF, clamps it to 800 by 600, stamps the current date and time, and
 * overwrites the file as JPEG. context, photoUri and photoPath are static and shared by all
 * instances, so a picker must be constructed and the intent built before the resize call.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class PhotoPicker extends LinearLayout {
    private static final String PHOTOS = "Photos";
    private static final String AUTHORITY = "com.velmeren.walkin.provider";
    /**
     * Limits passed to AssetManager.clampBitmapSize for the saved photo.
     */
    private static final int MAX_WIDTH = 800;
    private static final int MAX_HEIGHT = 600;

    /**
     * Static, so setPickerId on one instance changes the value every instance sees.
     */
    private static int pickerId;
    private static Uri photoUri;
    private static String photoPath;
    private String imagePath;
    private Bitmap image;
    private boolean isImageDelete;
    private final MaterialGlyphButton startPhotoPickerButton;
    private final MaterialGlyphButton clearPhotoPickerButton;
    private final RoundedCornersImageView roundedCornersImageView;
    private ViewGroup paddingLayout;
    /**
     * Set by each constructor call, so the static helpers use the context of the most recently
     * constructed picker.
     */
    static Context context;

    public int getPickerId() {
        return pickerId;
    }
    public void setPickerId(int pickerId) {
        this.pickerId = pickerId;
    }
    public ViewGroup getPaddingLayout() {
        return paddingLayout;
    }
    public Uri getPhotoUri() {
        return photoUri;
    }
    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
    }
    public static String getPhotoPath() {
        return photoPath;
    }
    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }
    public String getImagePath() {
        return imagePath;
    }
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
    public Bitmap getImage() {
        return image;
    }
    public void setImage(Bitmap image) {
        this.image = image;
    }
    public boolean isImageDelete() {
        return isImageDelete;
    }
    public void setImageDelete(boolean imageDelete) {
        isImageDelete = imageDelete;
    }
    public Button getClearPhotoPickerButton() {
        return clearPhotoPickerButton;
    }
    public MaterialGlyphButton getStartPhotoPickerButton() {
        return startPhotoPickerButton;
    }
    public RoundedCornersImageView getRoundedCornersImageView() {
        return roundedCornersImageView;
    }

    public PhotoPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        PhotoPicker.context = context;

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(com.velmeren.R.layout.photo_picker, this, true);

        paddingLayout = (ViewGroup) findViewById(R.id.padding_layout);
        clearPhotoPickerButton = (MaterialGlyphButton) findViewById(R.id.clearButton);
        startPhotoPickerButton = (MaterialGlyphButton) findViewById(R.id.materialGlyphButton);
        roundedCornersImageView = (RoundedCornersImageView) findViewById(R.id.networkImageView);
        // The radius is converted from dp so the rounding looks the same across screen densities.
        roundedCornersImageView.setCornerRadius(AssetManager.dpToPx(18));
    }

    public static Intent getIntentPhotoPicker(){
        // Cleared first so a URI from an earlier capture is not left behind if the steps below
        // throw.
        photoUri = null;

        Intent photoIntent;

        String photoFileName = UUID.randomUUID().toString();
        // PHOTOS is a file-name prefix, not a folder: the file sits directly in the files
        // directory, named "Photos", then the UUID, then ".jpg".
        File photoFile = new File(AssetManager.getFilesDir(), PHOTOS + photoFileName + ".jpg");

        if (photoFile.exists()){
            photoFile.delete();
        } else{
            // mkdirs creates the files directory if needed; photoPath is the file the resize step
            // later reads for EXIF and overwrites.
            photoFile.getParentFile().mkdirs();
            photoPath = photoFile.getPath();
        }

        photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes through this content URI, not through the raw path.
        photoUri = FileProvider.getUriForFile(context, AUTHORITY, photoFile);
        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // From Lollipop on, the system copies EXTRA_OUTPUT into the intent's ClipData, so the flag
        // alone grants write access to the camera app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            photoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // On Jelly Bean through KitKat the grant flag only covers the data and ClipData URIs,
            // so the URI is attached as ClipData by hand.
            ClipData clip=  ClipData.newUri(context.getContentResolver(), "A photo", photoUri);
            photoIntent.setClipData(clip);
            photoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            // Older versions get an explicit write grant for each activity that can handle the
            // capture intent.
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(photoIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }

        return photoIntent;
    }
    public static Bitmap getResizeBitmapWithDate() throws IOException {
        Bitmap resizedBitmap;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inMutable asks for a mutable bitmap, and a Canvas can only draw into a mutable one.
        options.inMutable = true;
        options.inJustDecodeBounds = false;

        Bitmap image = null;

        // Open and close errors are swallowed, so a missing file or an image BitmapFactory cannot
        // decode ends in the null return below.
        try {
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().
                    openFileDescriptor(photoUri, "r");
            if (parcelFileDescriptor != null) {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                image = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                try {
                    parcelFileDescriptor.close();
                } catch (IOException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
        if (image == null) {
            return null;
        }

        // Reads EXIF from photoPath; on a 90, 180 or 270 tag the decoded bitmap is recycled and
        // replaced by a rotated copy.
        image = rotateImageIfRequired(image);

        resizedBitmap = AssetManager.clampBitmapSize(image, MAX_WIDTH, MAX_HEIGHT);

        String currentDate = LocalizationManager.formatDate(new Date(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);

        Canvas canvas = new Canvas(resizedBitmap);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(AssetManager.dpToPx(24));
        // Outline paint with the same font and size as textPaint, drawn as a 2 dp black stroke.
        Paint shadowTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowTextPaint.setTextAlign(Paint.Align.RIGHT);
        shadowTextPaint.setStyle(Paint.Style.STROKE);
        shadowTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        shadowTextPaint.setStrokeWidth(AssetManager.dpToPx(2));
        shadowTextPaint.setColor(Color.BLACK);
        shadowTextPaint.setTextSize(AssetManager.dpToPx(24));

        if (currentDate != null) {
            // The stroke goes first and the white fill on top at the same spot, leaving a black
            // outline around the text. Right alignment makes x the right edge of the text, 30 dp
            // in from the bitmap's right side, and y is the baseline 30 dp from the top; for
            // example, an 800 px wide bitmap at density 2 puts the right edge at 740 px.
            canvas.drawText(currentDate, resizedBitmap.getWidth() - AssetManager.dpToPx(30), AssetManager.dpToPx(30), shadowTextPaint);
            canvas.drawText(currentDate, resizedBitmap.getWidth() - AssetManager.dpToPx(30), AssetManager.dpToPx(30), textPaint);
        }

        // Overwrites the camera's file with the stamped, resized JPEG at quality 100; I/O errors
        // here propagate to the caller.
        File file = new File(photoPath);
        OutputStream outputStream = new FileOutputStream(file);
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        outputStream.close();

        return resizedBitmap;
    }
    private static Bitmap rotateImageIfRequired(Bitmap img ) throws IOException{
        ExifInterface exifInterface = new ExifInterface(photoPath);
        // A missing tag yields ORIENTATION_UNDEFINED and reaches default, as do mirrored
        // orientations, so the image comes back unchanged.
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

        switch(orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90F);

            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180F);

            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270F);

            default:
                return img;
        }
    }
    private static Bitmap rotateImage(Bitmap img, Float degreesForRotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degreesForRotation);
        // Filtering smooths the rotated pixels; for 90 or 270 degrees width and height swap, so
        // 800x600 becomes 600x800.
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        // The source is recycled, so callers must use only the returned bitmap.
        img.recycle();
        return rotatedImg;
    }
}
