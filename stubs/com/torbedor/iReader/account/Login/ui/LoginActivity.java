// Stand-in for the host's sign-in page (a sign-in service is not rebuilt): a plain, empty Activity.
package com.torbedor.iReader.account.Login.ui;

import android.app.Activity;

public class LoginActivity extends Activity {
}
