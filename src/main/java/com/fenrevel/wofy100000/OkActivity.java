/*
 * Shows the activity_ok layout and nothing else; it keeps no state and reads nothing from the
 * intent that starts it.
 */
package com.fenrevel.wofy100000;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

// The done screen that MainActivity opens once the map is installed.
public class OkActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ok);
    }
}
