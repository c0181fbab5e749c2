package com.torridor.ilucir.activity.measure;

import com.torridor.ilucir.activity.BaseActivity;

// The scan itself is not part of this code: the screen only opens.
public class ScanActivity extends BaseActivity {
}
