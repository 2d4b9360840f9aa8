package com.obnono.kisho.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ListActivity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.function.ThrowingRunnable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for the screen tests: starts a screen from its launcher entry in the manifest,
 * binds AudioService's binder, runs the services the screen starts, and plays every MediaPlayer
 * data source for DURATION ms. Asset descriptors are known to the media shadows by the file they
 * open and their offset, so asset(path) names the same source the app opens. The other helpers
 * use the screen launch(...) started last, or rotate(...) recreated, as a user would.
 */
final class ScreenTestSupport {
	static final int DURATION = 5000;

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	private int startId;
	private ListActivity screen;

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
	<T extends ListActivity> ActivityController<T> launch(Class<T> screen) {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			if (entry.activityInfo.name.equals(screen.getName())) {
				launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
				ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
				this.screen = controller.get();
				idle();
				return controller;
			}
		}
		throw new AssertionError("no launcher entry for " + screen.getName());
	}

	/** Rotates the screen: Android recreates it from its saved state, and the helpers use the new one. */
	<T extends ListActivity> T rotate(ActivityController<T> controller) {
		controller.recreate();
		screen = controller.get();
		idle();
		return controller.get();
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

	/** The list's row at that position, laid out so that every row has a view. */
	View row(int position) {
		ListView list = screen.getListView();
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list.getChildAt(position);
	}

	String titleOf(int position) {
		return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	int iconOf(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	void tapRow(int position) {
		screen.getListView().performItemClick(row(position), position, position);
		idle();
	}

	/** Long-presses the row and picks the context-menu entry with that title. */
	void contextItem(int position, int title) {
		row(position).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItemAtPosition(i).toString().equals(screen.getString(title))) {
				items.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no context item " + screen.getString(title));
	}

	/** Drags the seek bar to that progress. */
	void seek(int progress) {
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
		idle();
	}

	/** Runs body while one listener hears the stand-in server's live stream. */
	static void listeningToTheLiveStream(ThrowingRunnable body) throws Throwable {
		StubServer server = StubServer.start();
		HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8765/live").openConnection();
		try {
			listener.getInputStream().read();
			body.run();
		} finally {
			listener.disconnect();
			server.stop();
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
