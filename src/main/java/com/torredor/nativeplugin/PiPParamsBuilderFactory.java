/*
 * Returns a new, empty PictureInPictureParams builder on every call; buildPiPParams fills each one
 * with its settings.
 */
package com.torredor.nativeplugin;

import android.app.PictureInPictureParams;

// 建立新的 PictureInPictureParams.Builder。
public abstract class PiPParamsBuilderFactory {

    public static PictureInPictureParams.Builder newPiPParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

}
