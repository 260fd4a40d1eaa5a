// Replacement for Android Image Cropper (com.theartofdev.edmodo.cropper), which the registry does
// not serve: the crop screen: the image in a CropImageView and a button that saves the
// crop to a PNG in the cache folder and returns its Uri (or the error) to the caller.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    private CropImageView mCropImageView;
    private CropImageOptions mOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOptions = (CropImageOptions) getIntent().getSerializableExtra(CropImage.EXTRA_OPTIONS);
        if (mOptions == null) {
            mOptions = new CropImageOptions();
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mCropImageView = new CropImageView(this);
        mCropImageView.setOptions(mOptions);
        layout.addView(mCropImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button cropButton = new Button(this);
        cropButton.setText(android.R.string.ok);
        cropButton.setOnClickListener(v -> cropAndFinish());
        layout.addView(cropButton);
        setContentView(layout);

        // The image is decoded at full size on the main thread with no EXIF rotation, where the
        // library loads it in the background, samples it down and rotates it by its EXIF data.
        Bitmap bitmap = null;
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source != null) {
            try (InputStream in = getContentResolver().openInputStream(source)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException | RuntimeException e) {
                bitmap = null;
            }
        }
        if (bitmap == null) {
            finishWithError(new IOException("Failed to load image " + source));
            return;
        }
        mCropImageView.setImageBitmap(bitmap);
    }

    void cropAndFinish() {
        Rect crop = mCropImageView.getCropRect();
        if (crop.width() < mOptions.minResultWidth || crop.height() < mOptions.minResultHeight) {
            finishWithError(new IllegalStateException("Cropped image is smaller than "
                    + mOptions.minResultWidth + "x" + mOptions.minResultHeight));
            return;
        }
        Bitmap cropped = mCropImageView.getCroppedImage(mOptions.outputWidth, mOptions.outputHeight);
        try {
            File file = File.createTempFile("cropped", ".png", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                // The output is always PNG here, while the library's default output is JPEG at
                // quality 90.
                cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file)));
            finish();
        } catch (IOException e) {
            finishWithError(e);
        }
    }

    private void finishWithError(Exception error) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_RESULT_ERROR, error));
        finish();
    }
}
