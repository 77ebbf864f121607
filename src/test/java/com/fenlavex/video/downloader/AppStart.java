package com.fenlavex.video.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app in Robolectric, its host here, as Android would, and prints what each screen shows.
 * It is no test and asserts nothing: run it with {@code mvn test -Dtest=AppStart}, or with
 * {@code -Durl=<video link>} to open MainActivity with that link as a browser hands it over.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// With no -Durl the app starts from the launcher, as a user would.
		String url = System.getProperty("url", "");
		if (!url.isEmpty()) {
			// A link goes straight to MainActivity, skipping the splash.
			show(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get());
			return;
		}
		Context context = RuntimeEnvironment.getApplication();
		// The manifest's launcher activity, the splash.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity splash = launch(launch);
		show(splash);
		// By 1.7 s the splash's loading dialog is gone, as IntroActivityTest checks.
		ShadowLooper.idleMainLooper(1700, TimeUnit.MILLISECONDS);
		System.out.println("-- 1.7 s later; the user taps the screen");
		show(splash);
		((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0).performClick();
		// Robolectric records started activities instead of launching them, so the next screen is
		// started by hand.
		Intent next = shadowOf(splash).getNextStartedActivity();
		show(launch(next));
	}

	/** Starts the activity that an explicit intent names, as Android would. */
	static Activity launch(Intent intent) throws ClassNotFoundException {
		// Needs an explicit intent; getComponent is null otherwise.
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	static void show(Activity activity) throws InterruptedException {
		// MainActivity switches tabs through a message that a thread of its own sends
		Thread.sleep(200);
		// Runs the messages that arrived on the main looper during the sleep.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
		print(activity.getWindow().getDecorView(), "  ");
		// getShownDialogs also keeps dismissed dialogs, so only those still showing are printed.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("  dialog " + dialog.getClass().getSimpleName() + ":");
				print(dialog.getWindow().getDecorView(), "    ");
			}
		}
	}

	static void print(View view, String indent) {
		// Hidden views and all their children are left out.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Ids of the app's own resources carry 0x7f in the top byte; framework and generated ids
		// have no entry name here.
		String name = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0)
				System.out.println(indent + "\"" + text.getText() + "\"");
			else if (text.getHint() != null)
				System.out.println(indent + (name == null ? "" : name + " ") + "hint \"" + text.getHint() + "\"");
		} else if (name != null || view.getClass().getName().startsWith("com.google.android.gms")) {
			System.out.println(indent + view.getClass().getSimpleName() + (name == null ? "" : " " + name));
		}
		// Children of an unnamed view keep its indent, so only named views add depth.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), name == null ? indent : indent + "  ");
	}
}
