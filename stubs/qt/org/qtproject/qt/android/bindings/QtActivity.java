// Stand-in for Qt for Android's QtActivity, which is not served by any registry. The real class
// loads the Qt runtime and the app's C++ library; this one is a plain Activity that loads nothing.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
