package com.ralvevia.smartpass.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

/**
 * Does the part of Android that Robolectric leaves out: starts the activity that a caller asked
 * for with startActivityForResult, and hands its result back to the caller.
 */
public final class Host {

	public static Activity startNext(Activity caller) throws ClassNotFoundException {
		Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity started = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return started;
	}

	public static void handBack(Activity caller, Activity finished) {
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
