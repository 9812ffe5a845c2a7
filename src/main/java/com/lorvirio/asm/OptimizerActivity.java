/*
 * Inflates the main layout and finishes as soon as it resumes, ignoring any exception thrown by
 * either step.
 */
package com.lorvirio.asm;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class OptimizerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
        } catch (Exception ignored) {}
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            finish();
        } catch (Exception ignored) {}
    }
}
