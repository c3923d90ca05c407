/*
 * The builder turns the source uri and the aspect ratio into three extras that CropImageActivity
 * reads. That activity puts the cropped file's uri under EXTRA_RESULT, which getActivityResult
 * unwraps. The keys are package-private so both sides share one spelling.
 */
package com.brivarex.chat.filepicker.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Entry point of the image cropper: activity(uri) builds the intent that opens CropImageActivity
 * on an image, getActivityResult(data) reads the cropped image's uri from its result.
 */
public final class CropImage {

    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X";
    static final String EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y";
    static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    /**
     * Only static entry points; no instance is ever made.
     */
    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * The result of a crop; its uri is null when the crop was cancelled or failed.
     */
    public static ActivityResult getActivityResult(Intent data) {
        // A null intent, as a cancelled result may bring, gives a result with a null uri instead
        // of throwing.
        Uri uri = data != null ? (Uri) data.getParcelableExtra(EXTRA_RESULT) : null;
        return new ActivityResult(uri);
    }

    public static final class ActivityBuilder {
        private final Uri source;
        /**
         * Both stay 0 unless setAspectRatio is called, and the crop screen treats a zero or
         * negative side as no fixed ratio.
         */
        private int aspectX;
        private int aspectY;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        /**
         * Fixes the crop's width to height ratio, e.g. (1, 1) for a square.
         */
        public ActivityBuilder setAspectRatio(int aspectX, int aspectY) {
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            return this;
        }

        public Intent getIntent(Context context) {
            // The ratio goes in as given, neither checked nor reduced.
            return new Intent(context, CropImageActivity.class)
                    .putExtra(EXTRA_SOURCE, source)
                    .putExtra(EXTRA_ASPECT_X, aspectX)
                    .putExtra(EXTRA_ASPECT_Y, aspectY);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
