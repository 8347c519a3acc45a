/*
 * Binds DayOfUbuntu and attaches an engine the way the wallpaper picker or the home screen does,
 * with Robolectric as the Android host, then prints what the engine draws on each redraw for a
 * simulated minute. Run by `mvn -B -q test -Dtest=WallpaperHost`, with -Dpreview=true for the
 * picker's preview. The tests reuse its attach.
 */
package com.weldetia.day_of_ubuntu;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WallpaperHost.NoWallpaperManager.class, WallpaperHost.ScreenOn.class})
public class WallpaperHost
{
	/** Replaces Robolectric's own WallpaperManager shadow, which fails on the attach path at sdk 35. */
	@Implements(WallpaperManager.class)
	public static class NoWallpaperManager
	{
	}

	/** The screen is on: only then does the engine report itself visible. */
	@Implements(Display.class)
	public static class ScreenOn extends ShadowDisplay
	{
		@Implementation
		protected int getCommittedState()
		{
			return Display.STATE_ON;
		}
	}

	/** Binds the service, attaches an engine as the system does and shows its window. */
	static WallpaperService.Engine attach(boolean preview) throws Exception
	{
		DayOfUbuntu service = Robolectric.setupService(DayOfUbuntu.class);
		IWallpaperService binder = IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
		IWallpaperEngine[] attached = new IWallpaperEngine[1];
		binder.attach(new IWallpaperConnection.Stub() {
			public void attachEngine(IWallpaperEngine engine, int displayId) { attached[0] = engine; }
			public void engineShown(IWallpaperEngine engine) { }
			public ParcelFileDescriptor setWallpaper(String name) { return null; }
			public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) { }
			public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) { }
		}, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, 0, 0, new Rect(),
				Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
		shadowOf(Looper.getMainLooper()).idle();
		attached[0].setVisibility(true);
		shadowOf(Looper.getMainLooper()).idle();
		return ReflectionHelpers.getField(attached[0], "mEngine");
	}

	/** The surface's Canvas, reached by locking and unlocking the engine's holder once. */
	static Canvas surfaceCanvas(WallpaperService.Engine engine)
	{
		SurfaceHolder holder = engine.getSurfaceHolder();
		Canvas canvas = holder.lockCanvas();
		holder.unlockCanvasAndPost(canvas);
		return canvas;
	}

	/**
	 * What was drawn on the surface since the last call, then the drawn text. The shared cache
	 * keeps a record of every scene composited into it; that record starts afresh here, so a
	 * redraw that reuses the cache shows only the window taken from it.
	 */
	static String drawn(Canvas canvas)
	{
		String drawn = shadowOf(canvas).getDescription();
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
			drawn += "\n" + shadowOf(canvas).getDrawnTextEvent(i).text;
		shadowOf(canvas).resetCanvasHistory();
		Bitmap cache = ReflectionHelpers.getStaticField(DayOfUbuntu.class, "sBlitMap");
		if (cache != null)
			shadowOf(cache).setDescription("");
		return drawn;
	}

	@Test
	public void run() throws Exception
	{
		WallpaperService.Engine engine = attach(Boolean.getBoolean("preview"));
		Canvas canvas = surfaceCanvas(engine);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long start = SystemClock.uptimeMillis();
		do
		{
			String drawn = drawn(canvas);
			if (!drawn.isEmpty())
				System.out.println("+" + (SystemClock.uptimeMillis() - start) + " ms: " + drawn.trim());
			looper.runToNextTask();
		} while (SystemClock.uptimeMillis() - start < 60000 && !looper.getNextScheduledTaskTime().isZero());
	}
}
