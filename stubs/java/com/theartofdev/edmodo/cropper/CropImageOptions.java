// Replacement for Android Image Cropper (com.theartofdev.edmodo.cropper), which the registry does
// not serve: the options of one crop.
package com.theartofdev.edmodo.cropper;

import java.io.Serializable;

class CropImageOptions implements Serializable {
    CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;
    CropImageView.CropShape cropShape = CropImageView.CropShape.RECTANGLE;
    boolean fixAspectRatio;
    int aspectRatioX = 1;
    int aspectRatioY = 1;
    int outputWidth;
    int outputHeight;
    int minResultWidth;
    int minResultHeight;
    int minWindowWidth;
    int minWindowHeight;
}
