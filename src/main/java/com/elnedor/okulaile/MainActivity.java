/*
 * Launcher activity whose only work on creation is starting the update check, which may show a
 * dialog over it.
 */
package com.elnedor.okulaile;

import android.app.Activity;
import android.os.Bundle;

import com.elnedor.okulaile.Helpers.UpdateControlHelpers;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateControlHelpers.CheckUpdate(this);
    }
}
