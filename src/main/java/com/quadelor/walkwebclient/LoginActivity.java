package com.quadelor.walkwebclient;

import android.app.Activity;

/** SKELETON: to be written (issue 3). */
public class LoginActivity extends Activity {
}
