/*
 * One test for each thing the wallpaper does, through DayOfUbuntu as Android binds it
 * (WallpaperHost's attach), then the rules they rest on. The local time of day is picked with the
 * default TimeZone before the first frame; time passes for a running engine by moving its 07:30
 * anchor.
 */
package com.weldetia.day_of_ubuntu;

import static com.weldetia.day_of_ubuntu.WallpaperHost.attach;
import static com.weldetia.day_of_ubuntu.WallpaperHost.drawn;
import static com.weldetia.day_of_ubuntu.WallpaperHost.surfaceCanvas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.WallpaperService;
import android.view.IWindow;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Uses the same two shadows as WallpaperHost so its attach works here; the engine needs the
 * display reported as on before it counts itself visible.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WallpaperHost.NoWallpaperManager.class, WallpaperHost.ScreenOn.class})
public class DayOfUbuntuTest
{
	// at() replaces the default zone, so tearDown puts this one back for later tests.
	private final TimeZone mZone = TimeZone.getDefault();

	@After
	public void tearDown()
	{
		TimeZone.setDefault(mZone);
		// The engine count is static and outlives the test's engines.
		ReflectionHelpers.setStaticField(DayOfUbuntu.class, "sEngineCount", 0);
	}

	/** Makes the local time of day now hours:minutes. */
	private static void at(int hours, int minutes)
	{
		long day = 24 * 3600000L;
		// The offset is the target time of day minus now, taken modulo one day, so at this instant
		// the local clock reads exactly hours:minutes. For example, with UTC now at 18:00 and a
		// target of 08:00, -10 h becomes 14 h.
		long offset = Math.floorMod(hours * 3600000L + minutes * 60000L - System.currentTimeMillis(), day);
		// An offset over half a day is folded back by one day, so the zone stays within 12 hours
		// either way. In the example above, 14 h becomes -10 h.
		TimeZone.setDefault(new SimpleTimeZone((int)(offset > day / 2 ? offset - day : offset), "test"));
	}

	/** Moves the engine's anchor so that seconds, and half a second more, have passed since it. */
	private static void elapsed(WallpaperService.Engine engine, long seconds)
	{
		// The extra 500 ms puts the count midway through the requested second, so a few
		// milliseconds spent by the test don't change a whole-second reading.
		ReflectionHelpers.setField(engine, "mAnimationStart", new Date(System.currentTimeMillis() - seconds * 1000 - 500));
	}

	private static void idleFor(long ms)
	{
		// The main looper is paused under Robolectric, so the engine's scheduled redraws run only
		// as its clock is advanced here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The engine's side of the system's binder. */
	private static IWallpaperEngine wrapper(WallpaperService.Engine engine)
	{
		// setVisibility, resizePreview and destroy go through this object, as they would from the
		// system.
		return ReflectionHelpers.getField(engine, "mIWallpaperEngine");
	}

	/** The home screen's scroll, as the window manager hands it to the wallpaper's window. */
	private static void scroll(WallpaperService.Engine engine, float x) throws Exception
	{
		((IWindow)ReflectionHelpers.getField(engine, "mWindow")).dispatchWallpaperOffsets(x, 0.5f, 0.25f, 0, 1, false);
		// The offsets reach the engine by a posted message, so the looper must run before anything
		// is drawn.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap scene(String name)
	{
		// The scenes are static fields, so every engine in the process reads and replaces the same
		// bitmaps.
		return ReflectionHelpers.getStaticField(DayOfUbuntu.class, name);
	}

	@Test
	public void listedInThePicker() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		// The meta-data flag lets WallpaperInfo read the wallpaper's description from the service
		// entry.
		List<ResolveInfo> found = pm.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(DayOfUbuntu.class.getName(), found.get(0).serviceInfo.name);
		assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
		WallpaperInfo info = new WallpaperInfo(context, found.get(0));
		assertEquals(context.getString(R.string.app_name), info.loadLabel(pm).toString());
		assertEquals(context.getString(R.string.app_description), info.loadDescription(pm).toString());
		assertEquals(context.getString(R.string.app_author), info.loadAuthor(pm).toString());
		// The picker's thumbnail must come from the app icon resource.
		assertEquals(R.drawable.icon, shadowOf(info.loadThumbnail(pm)).getCreatedFromResId());
	}

	@Test
	public void drawsTheSceneForTheTimeOfDay() throws Exception
	{
		at(8, 0);
		String hold = drawn(surfaceCanvas(attach(false)));
		assertTrue(hold.contains("drawable/dawn"));
		assertFalse(hold.matches("(?s).*drawable/(noon|dusk|midnight).*"));
		// At scroll 0 the whole default 320x470 surface takes the leftmost window of the scaled
		// scene.
		assertTrue(hold.endsWith("at (0,0) with height=470 and width=320 taken from Rect(0, 0 - 320, 470)"));

		at(10, 30);
		String fade = drawn(surfaceCanvas(attach(false)));
		// Noon is drawn after dawn, so it lies over it while the scenes fade.
		assertTrue(fade.contains("drawable/dawn") && fade.lastIndexOf("drawable/dawn") < fade.lastIndexOf("drawable/noon"));
	}

	@Test
	public void movesWithTheClock() throws Exception
	{
		at(10, 30);
		WallpaperService.Engine engine = attach(false);
		Canvas canvas = surfaceCanvas(engine);
		drawn(canvas);
		// One tick short of the 15 s redraw period, nothing is drawn yet.
		idleFor(14999);
		assertEquals("", drawn(canvas));
		idleFor(1);
		String fade = drawn(canvas);
		assertTrue(fade.contains("drawable/dawn") && fade.contains("drawable/noon"));

		Bitmap next = scene("sNextBitmap");
		elapsed(engine, 7 * 3600 + 1800); // 15:00, the noon hold
		idleFor(15000);
		// When the fade ends, the scene that was next becomes current, and no scene waits behind
		// it.
		assertSame(next, scene("sCurrentBitmap"));
		assertNull(scene("sNextBitmap"));
		assertFalse(drawn(canvas).matches("(?s).*drawable/(dawn|dusk|midnight).*"));

		// The redraws go on through the hold, so the next fade begins on time.
		idleFor(15000);
		// The anchor sits at 07:30, so 9 hours after it the clock reads 16:30.
		elapsed(engine, 9 * 3600); // 16:30, noon fading to dusk
		idleFor(15000);
		fade = drawn(canvas);
		assertTrue(fade.contains("drawable/noon") && fade.lastIndexOf("drawable/noon") < fade.lastIndexOf("drawable/dusk"));
	}

	@Test
	public void followsTheHomeScreensScroll() throws Exception
	{
		at(8, 0);
		WallpaperService.Engine engine = attach(false);
		Canvas canvas = surfaceCanvas(engine);
		drawn(canvas);
		scroll(engine, 1);
		// The scene is scaled to 940 wide, so the far right offset starts the window at 940 - 320
		// = 620.
		assertTrue(drawn(canvas).endsWith("taken from Rect(620, 0 - 940, 470)"));
		scroll(engine, 0);
		assertTrue(drawn(canvas).endsWith("taken from Rect(0, 0 - 320, 470)"));
		scroll(engine, 0);
		// An offset equal to the last one draws nothing new.
		assertEquals("", drawn(canvas));
	}

	@Test
	@Config(qualifiers = "w800dp-h640dp")
	public void keepsTheCentreOfALargeSurface() throws Exception
	{
		at(8, 0);
		WallpaperService.Engine engine = attach(false);
		Canvas canvas = surfaceCanvas(engine);
		drawn(canvas);
		scroll(engine, 0);
		// A 640-high surface scales the 2:1 scene to 1280 wide, so the centred window starts at
		// (1280 - 800) / 2 = 240. The scroll that follows is ignored.
		assertTrue(drawn(canvas).endsWith("taken from Rect(240, 0 - 1040, 640)"));
		scroll(engine, 1);
		assertEquals("", drawn(canvas));
	}

	@Test
	public void previewRunsFastWithItsLabelAtTheCentre() throws Exception
	{
		WallpaperService.Engine engine = attach(true);
		Canvas canvas = surfaceCanvas(engine);
		elapsed(engine, 1); // the dawn hold of the fast day
		idleFor(20);
		scroll(engine, 0);
		// The preview ignores the scroll and takes the centre of the 940-wide scene: (940 - 320) /
		// 2 = 310.
		assertTrue(drawn(canvas).contains("taken from Rect(310, 0 - 630, 470)\nPreview Time: "));

		// Every tick of the hold draws the label again, and it follows the clock.
		idleFor(19);
		// In the preview, ticks come every 20 ms.
		assertEquals("", drawn(canvas));
		idleFor(1);
		String label = drawn(canvas);
		assertTrue(label.contains("Preview Time: "));
		elapsed(engine, 2);
		idleFor(20);
		// With the anchor moved, the label's time must change.
		assertNotEquals(label, drawn(canvas));
	}

	@Test
	public void stopsWhileHiddenAndDrawsWhenShown() throws Exception
	{
		at(10, 30);
		WallpaperService.Engine engine = attach(false);
		Canvas canvas = surfaceCanvas(engine);
		drawn(canvas);
		wrapper(engine).setVisibility(false);
		// A hidden engine draws nothing, even across four redraw periods.
		idleFor(60000);
		assertEquals("", drawn(canvas));

		wrapper(engine).setVisibility(true);
		shadowOf(Looper.getMainLooper()).idle();
		// Showing the engine draws it at once, without waiting for the next tick.
		assertTrue(drawn(canvas).contains("drawable/noon"));
		idleFor(15000);
		assertNotEquals("", drawn(canvas));
	}

	@Test
	public void sharesTheScenesBetweenEngines() throws Exception
	{
		at(10, 30);
		WallpaperService.Engine home = attach(false);
		WallpaperService.Engine preview = attach(true);
		wrapper(preview).resizePreview(new Rect(0, 0, 600, 300));
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap current = scene("sCurrentBitmap");
		// The shared scene is fitted again to the latest surface, here 300 high.
		assertEquals(300, current.getHeight());

		wrapper(preview).destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// While another engine is still attached, the scenes stay loaded.
		assertSame(current, scene("sCurrentBitmap"));
		assertFalse(current.isRecycled());

		wrapper(home).destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// Once the last engine is destroyed, the scenes are released and recycled.
		assertNull(scene("sCurrentBitmap"));
		assertTrue(current.isRecycled());
	}

	@Test
	public void computeFrameWalksTheDay() throws Exception
	{
		at(6, 0);
		DayOfUbuntu.AnimatedEngine engine = (DayOfUbuntu.AnimatedEngine)attach(false);
		long seconds = engine.getSecondsSinceAnimationStart();
		// From 07:30 the day before to 06:00 is 22.5 hours, which is 81000 s. The upper bound
		// allows for the time the test takes to run.
		assertTrue(seconds >= 81000 && seconds < 81010);
		assertEquals(R.drawable.dawn, engine.computeFrame().to);

		elapsed(engine, 3 * 3600); // 10:30
		DayOfUbuntu.AnimationEntry frame = engine.computeFrame();
		assertEquals(R.drawable.dawn, frame.from);
		assertEquals(R.drawable.noon, frame.to);
		assertEquals(85, frame.alpha);

		elapsed(engine, 27 * 3600); // 10:30 a day later
		// 27 hours from the anchor is 10:30 on the next day, so the same entry comes back and the
		// frames repeat every 24 hours.
		assertSame(frame, engine.computeFrame());
		assertEquals(85, frame.alpha);
	}

	@Test
	@Config(qualifiers = "w1000dp-h400dp")
	public void loadBitmapFitsTheSceneToTheSurface() throws Exception
	{
		WallpaperService.Engine engine = attach(true);
		// Wider than the scene: 1.5 times the surface's width. Narrower: the surface's height.
		Bitmap wide = scene("sCurrentBitmap");
		// The surface is 1000x400, wider than the scene's 2:1, so the width is 1.5 x 1000 and the
		// height follows the scene's ratio.
		assertEquals("1500x750", wide.getWidth() + "x" + wide.getHeight());
		wrapper(engine).resizePreview(new Rect(0, 0, 320, 470));
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap narrow = scene("sCurrentBitmap");
		// A 320x470 surface is narrower than 2:1, so the height matches 470 and the width is 940.
		assertEquals("940x470", narrow.getWidth() + "x" + narrow.getHeight());
	}
}
