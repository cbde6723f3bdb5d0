// Stand-in for the install tracking of the Facebook SDK (com.facebook.Settings): reports nothing.
package com.facebook;

import android.content.Context;

public class Settings {
	public static void publishInstallAsync(Context context, String applicationId) {
	}
}
