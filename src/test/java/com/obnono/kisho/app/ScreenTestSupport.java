package com.obnono.kisho.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for the screen tests: starts a screen from its launcher entry in the manifest,
 * binds AudioService's binder, runs the services the screen starts, and plays every MediaPlayer
 * data source for DURATION ms. Asset descriptors are known to the media shadows by the file they
 * open and their offset, so asset(path) names the same source the app opens.
 */
final class ScreenTestSupport {
	static final int DURATION = 5000;

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	private int startId;

	ScreenTestSupport() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		// Each openFd gives a new descriptor: name it by the file it opens and the offset instead
		DataSource.setFileDescriptorTransform((fd, offset) -> path(fd) + "@" + offset);
		// AsyncTasks run their background part at once; their results arrive through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		audioService = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audioService.onBind(null));
	}

	/** Starts the screen from its launcher entry, runs what it starts and returns it resumed. */
	<T extends Activity> ActivityController<T> launch(Class<T> screen) {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			if (entry.activityInfo.name.equals(screen.getName())) {
				launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
				ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
				idle();
				return controller;
			}
		}
		throw new AssertionError("no launcher entry for " + screen.getName());
	}

	/** Runs every service the app started (as Android would), until the main looper is idle. */
	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			start(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void start(Intent intent) {
		try {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class) {
				audioService.onStartCommand(intent, 0, ++startId);
				return;
			}
			Service service = (Service) Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
			service.onStartCommand(intent, 0, ++startId);
			if (service instanceof IntentService) {
				// onHandleIntent runs on the service's own worker looper: wait for it
				Field looper = IntentService.class.getDeclaredField("mServiceLooper");
				looper.setAccessible(true);
				shadowOf((Looper) looper.get(service)).idle();
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The media shadows' name for the asset at that path (as the app opens it). */
	DataSource asset(String path) {
		try (AssetFileDescriptor asset = app.getAssets().openFd(path)) {
			return DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static String path(FileDescriptor fd) {
		try {
			Field field = FileDescriptor.class.getDeclaredField("fd");
			field.setAccessible(true);
			return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
		} catch (ReflectiveOperationException | IOException e) {
			throw new AssertionError(e);
		}
	}
}
