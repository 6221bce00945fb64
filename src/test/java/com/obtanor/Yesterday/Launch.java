package com.obtanor.Yesterday;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric, doing only Android's part: installs the expansion file named
 * by -Dexpansion=PATH, launches the activity, creates the service it starts, creates the GL view's
 * surface, and prints what is on screen. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		// Sends the log lines of the app and the engine to the console, where the output of this
		// run is read.
		ShadowLog.stream = System.out;
		String expansion = System.getProperty("expansion");
		// An unset or empty property copies nothing. The copy keeps its file name, so PATH must
		// end in the name the app looks for.
		if (expansion != null && !expansion.isEmpty()) {
			File source = new File(expansion);
			Files.copy(source.toPath(), new File(obbDir(), source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		ActivityController<Yesterday> controller = startApp();
		// the game thread reaches the engine's loop; the 500 ms resume post comes due
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		print(controller.get());
	}

	/** Where Play puts the app's expansion files. */
	static File obbDir() {
		// This matches the folder Helpers.doesFileExist searches, so the package named here must
		// be the app's own.
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.obtanor.Yesterday.demo");
		obb.mkdirs();
		return obb;
	}

	/** Android's part of a launch: the activity, a service it starts, the surface of the GL view. */
	static ActivityController<Yesterday> startApp() throws Exception {
		ActivityController<Yesterday> controller = build().create();
		// Robolectric records a startService without running the service, so the service is built
		// here. It is built before start and resume, so a bind made in those steps gets its
		// binder.
		Intent started = shadowOf(controller.get()).getNextStartedService();
		if (started != null)
			startService(controller.get(), started);
		controller.start().resume().visible();
		idle();
		createSurface(controller.get());
		idle();
		return controller;
	}

	static ActivityController<Yesterday> build() throws Exception {
		// EGL10 comes from the class loader above Robolectric's; the device's EGL stand-in goes there
		ClassLoader.getSystemClassLoader().loadClass(Launch.class.getName()).getMethod("loadEgl").invoke(null);
		return Robolectric.buildActivity(Yesterday.class);
	}

	public static void loadEgl() {
		System.loadLibrary("egl");
	}

	@SuppressWarnings("unchecked")
	static void startService(Activity activity, Intent intent) throws Exception {
		// The intent must name its component; an intent without one throws a NullPointerException
		// here.
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				intent.getComponent(), service.get().onBind(intent));
		service.startCommand(0, 1);
	}

	/** As the window system does once the GL view is on screen. */
	static void createSurface(Activity activity) {
		YesterdayGlSurface glview = find(activity.getWindow().getDecorView(), YesterdayGlSurface.class);
		if (glview == null)
			return;
		SurfaceHolder holder = glview.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(glview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGB_565, glview.getWidth(), glview.getHeight());
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searches depth first, the view before its children. The first match wins, and null comes
	 * back when none matches.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	static void print(Activity activity) {
		System.out.println("== screen ==");
		printTree(activity.getWindow().getDecorView(), "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog: " + dialog.getClass().getSimpleName() + " \"" + shadowOf((AlertDialog) dialog).getMessage() + "\"");
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
				Button button = ((AlertDialog) dialog).getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE)
					System.out.println("   button \"" + button.getText() + "\"");
			}
		}
		System.out.println("== activity " + (activity.isFinishing() ? "finishing" : "running"));
	}

	private static void printTree(View view, String indent) {
		String visibility = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.INVISIBLE ? "invisible" : "gone";
		System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight() + " " + visibility);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTree(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
