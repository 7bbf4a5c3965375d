/*
 * Activity that only logs its creation and sets no content of its own.
 */
package com.torredor.nativeplugin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class YiRuFaActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("[YiRuFaActivity]", "onCreate");
    }
}
