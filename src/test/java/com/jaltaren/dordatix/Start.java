package com.jaltaren.dordatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.jaltaren.dordatix.helpers.MapUtils;
import com.jaltaren.dordatix.inheritable.DordaTixActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, with Robolectric as its host. The host keeps the activity stack: the system
 * launches SplashScreen, each activity that the app starts comes on top, and one that finishes
 * gives the screen back to the one below. The start runs against the parking server stand-in; on a
 * first run the user accepts the tutorial; then it prints what the map shows and saves
 * target/start.png. Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@ClassRule
	public static ServerRule server = new ServerRule();

	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/** Intents for other apps (browser, store, settings) that the app started. */
	public static final List<Intent> others = new ArrayList<Intent>();
	/** When the host last ran the main looper. */
	private static long stepped;

	@Test
	public void start() throws Exception {
		launch();
		until(new Callable<Boolean>() {
			public Boolean call() {
				if (top() instanceof TutorialScreen_) top().findViewById(R.id.bt_accept).performClick();
				return top() instanceof MapScreen_ && settled((MapScreen_) top());
			}
		}, 30000);
		MapScreen_ screen = (MapScreen_) top();
		GoogleMap googleMap = map(screen);
		System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle()
				+ (DordaTixActivity.socketHandler.isConnected() ? " (connected)" : " (not connected)"));
		System.out.println("Map: " + googleMap.polygons.size() + " polygons, " + googleMap.polylines.size() + " polylines, "
				+ googleMap.markers.size() + " markers, camera " + googleMap.getCameraPosition());
		print(screen.getWindow().getDecorView(), "  ");
		System.out.println("Saved " + save(screen, "start"));
	}

	/** Launches the app as the system does, as a new process: none of the app's shared state is left from an earlier launch in this JVM. */
	public static void launch() throws InterruptedException {
		MapScreen.countingDown = false; // the old countdown thread ends within its half-second tick
		MapUtils.markerPosFixed = null;
		while (!stack.isEmpty()) stack.remove(stack.size() - 1).pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(600);
		if (DordaTixActivity.socketHandler != null) DordaTixActivity.socketHandler.disconnect();
		DordaTixActivity.socketHandler = null;
		DordaTixActivity.databaseHandler = null;
		others.clear();
		// The host has Google Maps installed, as a device with the map would.
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
		stack.add(Robolectric.buildActivity(SplashScreen.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup());
		stepped = System.currentTimeMillis();
	}

	/** The activity on screen. */
	public static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the main looper and the activity stack once. The looper's clock follows the real time since the previous step, so delayed posts come due as on a device. */
	public static void step() throws Exception {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - stepped));
		stepped = now;
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			if (next.getComponent() == null || !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				others.add(next);
				continue;
			}
			if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).pause();
			Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			stack.add(Robolectric.buildActivity(c, next).setup());
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (int i = stack.size() - 1; i >= 0; i--)
			if (stack.get(i).get().isFinishing()) {
				ActivityController<? extends Activity> done = stack.remove(i).pause();
				if (i == stack.size() && !stack.isEmpty()) {
					try { // the caller of startActivityForResult gets the result
						shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
					} catch (RuntimeException notForResult) {
					}
					stack.get(i - 1).resume();
				}
				done.stop().destroy();
			}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity on screen is destroyed and created again, as on a rotation. */
	public static void recreate() throws Exception {
		stack.get(stack.size() - 1).recreate();
		step();
	}

	/** Runs the app until the condition holds. */
	public static void until(Callable<Boolean> condition, long timeoutMs) throws Exception {
		for (long end = System.currentTimeMillis() + timeoutMs; !condition.call(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting; on screen: " + top());
			step();
		}
		step();
	}

	/** The map has settled on the city from the server: each shape has its free-places label, and each ad of the pager its pin. */
	public static boolean settled(MapScreen_ screen) {
		GoogleMap g = map(screen);
		PagerAdapter ads = ((ViewPager) screen.findViewById(R.id.viewPagerAnuncios)).getAdapter();
		int labels = 0, pins = 0;
		for (Marker m : g.markers)
			if (m.getIcon() != null && m.getIcon().bitmap != null) labels++;
			else if (MapUtils.markersAnuncio.containsValue(m)) pins++;
		return !g.polygons.isEmpty() && labels == g.polygons.size() && ads != null && pins == ads.getCount();
	}

	/** The map stand-in behind an activity's map fragment. */
	public static GoogleMap map(Activity a) {
		return ((SupportMapFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
	}

	public static File save(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File f = new File("target/" + name + ".png");
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f.getAbsoluteFile();
	}
}
