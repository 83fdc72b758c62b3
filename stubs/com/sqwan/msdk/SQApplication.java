// Stand-in for the sign-in SDK's Application class: the SDK is not rebuilt here.
package com.sqwan.msdk;

import android.app.Application;

public class SQApplication extends Application {
}
