/*
 * Draws a live wallpaper that shows a dawn, noon, dusk or midnight bitmap, or a fade between two
 * of them, chosen by how much time has passed since 07:30 local time. Surface changes, visibility
 * changes and a self-reposting handler runnable all lead to updateAnimation, which picks the
 * timeline entry and loads bitmaps. Next, updateBlitMap pre-composites the fade into a cached
 * bitmap, and drawInternal copies a scrolled window of it onto the surface. The bitmaps, the cache
 * and the current frame are static, so every engine shares them. They are freed on surface changes
 * and when the last engine goes away.
 */
package com.weldetia.day_of_ubuntu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.text.DateFormat;
import java.util.Date;

public class DayOfUbuntu extends WallpaperService
{
	private static final String TAG = "DayOfUbuntu";
	private static final boolean LOGD = false;
    /**
     * One handler serves every engine, and each engine cancels only its own runnable, so redraw
     * loops never cancel each other.
     */
    private final Handler mHandler = new Handler();
    /**
     * Counts live engines: onCreate raises it and onDestroy lowers it. onSurfaceDestroyed reads it
     * to decide whether the shared bitmaps can be freed.
     */
    private static int sEngineCount;

    @Override
    public Engine onCreateEngine()
    {
    	return new AnimatedEngine();
    }

    /**
     * One timeline segment: show from for duration seconds, or, when to is not -1, fade to in over
     * from. alpha holds the fade progress from 0 to 255 and is written by computeFrame.
     */
    static class AnimationEntry
    {
    	long duration;
    	int from;
    	int to;
    	int alpha;

    	AnimationEntry(long duration, int from)
    	{
    		// -1 marks a segment with no fade target.
    		this(duration, from, -1);
    	}

    	AnimationEntry(long duration, int from, int to)
    	{
    		this.duration = duration;
    		this.from = from;
    		this.to = to;
    	}

    	@Override
    	public boolean equals(Object o)
    	{
    		if (!(o instanceof AnimationEntry))
    			return false;
    		if (o == this)
    			return true;

    		AnimationEntry entry = (AnimationEntry)o;
    		// alpha is left out, so the same segment compares equal on every tick while its fade
    		// advances.
    		if (duration == entry.duration && from == entry.from && to == entry.to)
    			return true;

        	return false;
    	}
    }

    class AnimatedEngine extends Engine {

    	private static final long UPDATE_INTERVAL = 15000; // 15 seconds

        /**
         * drawInternal only redraws when this window changes, so setting bottom to 0 forces the
         * next draw through.
         */
        private Rect mSrcRect = new Rect();
        private Rect mDestRect = new Rect();
        private boolean mHasSurface = false;
        private boolean mUpdateBlitMap = true;

    	private Runnable mDrawRunnable = new Runnable() {
    		@Override
    		public void run() {
    			update();
    		}
    	};
    	private Rect mBlitRect = new Rect();
    	private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    	private Paint mNextPaint = new Paint();

    	private int mSurfaceWidth;
    	private int mSurfaceHeight;
    	private Canvas mBlitCanvas;
    	/**
    	 * Simulated time of day, in seconds after midnight, shown as text in preview mode.
    	 */
    	private long mPreviewTime;
    	/**
    	 * Horizontal scroll fraction from 0 to 1, or pinned to 0.5 by useFixedOffset.
    	 */
    	private float mOffsetX;
    	private Date mAnimationStart;

    	public AnimatedEngine()
    	{
    		super();
    	}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			super.onSurfaceChanged(holder, format, width, height);

	    	mSurfaceWidth = width;
	    	mSurfaceHeight = height;
			mDestRect.right = width;
			mDestRect.bottom = height;
			mSrcRect.bottom = 0; // Force an update

			// loadBitmap scales to the surface size, so bitmaps sized for the old surface are
			// dropped. They are static, so this affects every engine.
			cleanup();

			if (hasValidSurface())
			{
				updateAnimation();
				updateBlitMap();
				// The loop is only scheduled after a successful draw.
				if (draw())
				{
					if (isPreview())
						mHandler.postDelayed(mDrawRunnable, 20);
					else
						mHandler.postDelayed(mDrawRunnable, UPDATE_INTERVAL);
				}
			}
		}

		/**
		 * The cache matches the current bitmap's size. On OutOfMemoryError it stays null and
		 * drawInternal composites on every frame instead.
		 */
		private void createBlitMap()
		{
			try {
				sBlitMap = Bitmap.createBitmap(sCurrentBitmap.getWidth(), sCurrentBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError er) {
				Log.w(TAG, "Failed to create cache, reduced draw performance!");
				sBlitMap = null;
			}
		}

		/**
		 * The anchor is 07:30 today, taken on the first call and then kept. Example: at 06:00 the
		 * difference is -1.5 h, which wraps to 22.5 h, or 81000 s.
		 */
		long getSecondsSinceAnimationStart()
		{
			if (mAnimationStart == null)
			{
				mAnimationStart = new Date();
				mAnimationStart.setHours(7);
				mAnimationStart.setMinutes(30);
				mAnimationStart.setSeconds(0);
			}

			long diffMs = System.currentTimeMillis() - mAnimationStart.getTime();
			if (diffMs < 0)
				diffMs += 24 * 60 * 60 * 1000;

			return diffMs / 1000;
		}

		/**
		 * Walks TIMELINE, subtracting durations until the remaining time fits in an entry, and
		 * repeats the cycle if needed. Example at 10:30: 10800 s minus the 3600 s entry leaves
		 * 7200 s of a 21600 s fade, so rd = 0.667 and alpha = 85. The returned object is the
		 * shared TIMELINE entry itself.
		 */
		AnimationEntry computeFrame()
		{
			long time = getSecondsSinceAnimationStart();

			mPreviewTime = (7 * 60 + 30) * 60;
			// Cycle through the timeline until the elapsed time falls inside an entry
			while (true)
			{
				for (AnimationEntry e : TIMELINE)
				{
					long duration = e.duration;
					if (isPreview())
						duration /= 1000;
					if (time <= duration)
					{
						long remaining = duration - time;
						float rd = (float)remaining / duration;
						mPreviewTime += e.duration - e.duration * rd;
						e.alpha = 255 - (int)(255 * rd);
						if (e.alpha > 255)
							e.alpha = 255;
						if (e.alpha < 0)
							e.alpha = 0;
						return e;
					}
					mPreviewTime += e.duration;
					time -= duration;
				}
			}
		}

		/**
		 * There are three cases. On the first call both bitmaps load. For the same segment only
		 * the alpha moves, and fades force a recomposite each tick. For a new segment the bitmaps
		 * are swapped or reloaded.
		 */
		void updateAnimation()
		{
			AnimationEntry cframe = computeFrame();

			if (sCurrentFrame == null)
			{
				sCurrentFrame = cframe;
				setCurrentBitmap(sCurrentFrame.from);
				if (sCurrentFrame.to != -1)
					setNextBitmap(sCurrentFrame.to);

				mUpdateBlitMap = true;
			}
			else if (cframe.equals(sCurrentFrame))
			{
				// We reused the same frame, still could be a state change
				// If we had a transition, then we need to update every frame to update alpha
				if (!mUpdateBlitMap)
					mUpdateBlitMap = (sCurrentFrame.to != -1);

				sCurrentFrame.alpha = cframe.alpha;
			}
			else
			{
				mUpdateBlitMap = true;

				// The finished fade's target is this segment's source, so the already decoded next
				// bitmap is promoted instead of decoding again.
				if (cframe.from == sCurrentFrame.to)
				{
					// Reuse the next bitmap as the current one
					sCurrentBitmap = sNextBitmap;
					sNextBitmap = null;
				}
				else
				{
					setCurrentBitmap(cframe.from);
				}

				if (cframe.to != -1)
				{
					setNextBitmap(cframe.to);
				}
				else
				{
					if (sNextBitmap != null)
						sNextBitmap.recycle();
					sNextBitmap = null;
				}

				sCurrentFrame = cframe;
			}
		}

		void setCurrentBitmap(int id)
		{
			// Below API 11 the old bitmap is freed first. From 11 on it is passed to loadBitmap as
			// a reuse candidate.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				freeCurrentBitmap();
			sCurrentBitmap = loadBitmap(id, sCurrentBitmap);
		}

		void setNextBitmap(int id)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				freeNextBitmap();
			sNextBitmap = loadBitmap(id, sNextBitmap);
		}

		private void freeCurrentBitmap()
		{
			if (sCurrentBitmap != null)
			{
				sCurrentBitmap.recycle();
				sCurrentBitmap = null;
			}
		}

		private void freeNextBitmap()
		{
			if (sNextBitmap != null)
			{
				sNextBitmap.recycle();
				sNextBitmap = null;
			}
		}

		private void freeBlitMap()
		{
			if (sBlitMap != null)
			{
				sBlitMap.recycle();
				sBlitMap = null;
			}
		}

		/**
		 * Run by mDrawRunnable. It reposts itself only while visible and unless a draw failed, so a
		 * failed draw stops the loop until the next visibility or surface change.
		 */
		void update()
		{
			if (hasValidSurface())
			{
				updateAnimation();

				boolean success = true;
				if (mUpdateBlitMap)
				{
					updateBlitMap();
					mSrcRect.bottom = 0; // Force an update
					success = draw();
					mUpdateBlitMap = false;
				}
				else if (isPreview())
				{
					// We have to redraw the text
					mSrcRect.bottom = 0; // Force an update
					success = draw();
				}

				if (success && isVisible())
				{
					if (isPreview())
						mHandler.postDelayed(mDrawRunnable, 20);
					else
						mHandler.postDelayed(mDrawRunnable, UPDATE_INTERVAL);
				}
			}
		}

		/**
		 * Draws the current bitmap, then the next one at the frame alpha, into the cache at full
		 * size.
		 */
		void updateBlitMap()
		{
			if (sBlitMap == null)
				createBlitMap();

			if (sBlitMap != null)
			{
				if (mBlitCanvas == null)
					mBlitCanvas = new Canvas(sBlitMap);
				else
					mBlitCanvas.setBitmap(sBlitMap);

				mBlitRect.set(0, 0, sBlitMap.getWidth(), sBlitMap.getHeight());
				mBlitCanvas.drawBitmap(sCurrentBitmap, mBlitRect, mBlitRect, mPaint);

				if (sNextBitmap != null)
				{
					mNextPaint.setAlpha(sCurrentFrame.alpha);
					mBlitCanvas.drawBitmap(sNextBitmap, mBlitRect, mBlitRect, mNextPaint);
				}
			}
		}

		/**
		 * First decodes bounds only, to read the natural size. Example: a 1000x500 bitmap on a
		 * 480x800 surface gives 0.6 <= 2, so the target is 1600x800. On a 1600x600 surface, 2.67 >
		 * 2, so the target is 2400x1200.
		 */
		Bitmap loadBitmap(int id, Bitmap recycle)
		{
			int width = mSurfaceWidth;
			int height = mSurfaceHeight;
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inScaled = false;
			opt.inDither = false;
			opt.inJustDecodeBounds = true;
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			BitmapFactory.decodeResource(getResources(), id, opt);

			float bAR = (float)opt.outWidth / opt.outHeight;
			float sAR = (float)width / height;
			int dstWidth;
			int dstHeight;
			if (sAR <= bAR)
			{
				// The bitmap is at least as wide as the surface, so height is fixed
				dstHeight = height;
				dstWidth = (int)(dstHeight * bAR);
			}
			else
			{
				// The surface is wider than the bitmap, so use 50% extra width and keep the aspect ratio
				dstWidth = (int)(width * 1.5);
				dstHeight = (int)(dstWidth / bAR);
			}

			Bitmap ret;

			// A degenerate size yields a 1x1 solid-filled bitmap, so callers always receive a
			// bitmap.
			if (dstHeight <= 0 || dstWidth <= 0)
			{
				// Best we can do is give back a 1x1 bitmap
				ret = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				ret.eraseColor(Color.GREEN);
			}
			else
			{
				opt.inJustDecodeBounds = false;
				opt.inSampleSize = 1;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
					opt.inPreferQualityOverSpeed = true;

				// Decode reuse is offered only when the old bitmap has exactly the resource's
				// natural dimensions.
				if (recycle != null && recycle.getWidth() == opt.outWidth && recycle.getHeight() == opt.outHeight)
				{
					opt.inBitmap = recycle;
				}

				// Bitmaps are only ever scaled down. When the target is at least the natural
				// height, the natural size is kept and drawInternal stretches it.
				if (dstHeight >= opt.outHeight)
				{
					ret = BitmapFactory.decodeResource(getResources(), id, opt);
				}
				else
				{
					Bitmap decoded = BitmapFactory.decodeResource(getResources(), id, opt);
					ret = Bitmap.createScaledBitmap(decoded, dstWidth, dstHeight, true);
					decoded.recycle();
				}
			}

			return ret;
		}

		private boolean useFixedOffset()
		{
			// Surfaces above 500000 pixels (for example 800x640 = 512000) and previews always show
			// the centre.
			if (mSurfaceHeight * mSurfaceWidth > 500000)
				return true;
			return isPreview();
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset)
		{
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);

			if (useFixedOffset())
				xOffset = .5f;
			// Redraws only when the effective offset changes.
			if (mOffsetX != xOffset)
			{
				mOffsetX = xOffset;
				draw();
			}
		}

		/**
		 * Exceptions from drawing become a false return, which update uses to stop rescheduling.
		 */
		boolean draw()
		{
			boolean success = false;
			try {
				drawInternal();
				success = true;
			} catch (Exception ex) {
				// Failure is reported through the return value
			}
			return success;
		}

		void drawInternal()
		{
			if (hasValidSurface())
			{
				SurfaceHolder holder = getSurfaceHolder();
				int bitwidth = sCurrentBitmap.getWidth();
				int bitheight = sCurrentBitmap.getHeight();
				// The larger ratio makes the bitmap cover the surface in both directions. availw
				// is the extra width, in surface pixels, available for scrolling. Example: a
				// 1600x800 bitmap on a 480x800 surface gives scale 1 and availw 1120. Offset 0.5
				// then gives a source window from 560 to 1040, 800 high.
				float scale = Math.max((float)mSurfaceHeight / bitheight, (float)mSurfaceWidth / bitwidth);
				int availw = (int)Math.max(0, bitwidth * scale) - mSurfaceWidth;
				int xPixels = (int)Math.abs(availw * mOffsetX + .5f);
				// The offset is converted back into bitmap pixels, because mSrcRect indexes the
				// bitmap.
				xPixels /= scale;
				int newLeft = xPixels;
				int newRight = (int)(xPixels + mSurfaceWidth / scale);
				int newBottom = (int)(mSurfaceHeight / scale);

				if (mSrcRect.left != newLeft || mSrcRect.right != newRight ||  mSrcRect.bottom != newBottom)
				{
					mSrcRect.left = newLeft;
					mSrcRect.right = newRight;
					mSrcRect.bottom = newBottom;

					Canvas canvas = null;
					try {
						canvas = holder.lockCanvas();
						if (canvas != null)
						{
							// With a cache one blit is enough. Without one the fade is composited
							// directly onto the surface.
							if (sBlitMap != null)
							{
								// Just blit away!
								canvas.drawBitmap(sBlitMap, mSrcRect, mDestRect, null);
							}
							else
							{
								// Draw the current bitmap first
								canvas.drawBitmap(sCurrentBitmap, mSrcRect, mDestRect, mPaint);
								if (sNextBitmap != null)
								{
									mNextPaint.setAlpha(sCurrentFrame.alpha);
									canvas.drawBitmap(sNextBitmap, mSrcRect, mDestRect, mNextPaint);
								}
							}

							if (isPreview())
							{
								Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
								p.setColor(Color.WHITE);
								p.setTextSize(23);

								// Midnight today plus mPreviewTime seconds gives the time shown in
								// the preview label.
								Date date = new Date();
								date.setHours(0);
								date.setMinutes(0);
								date.setSeconds(0);
								long tms = date.getTime() + (mPreviewTime * 1000);

								canvas.drawText("Preview Time: " + DateFormat.getTimeInstance().format(tms), 20, mDestRect.bottom - 100, p);
							}
						}
					}
					finally {
						// Unlock the surface after all drawing is complete
						if (canvas != null)
							holder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}

		/**
		 * Frees the shared static bitmaps and frame, which every engine relies on.
		 */
		void cleanup()
		{
			sCurrentFrame = null;
			freeBlitMap();
			freeCurrentBitmap();
			freeNextBitmap();
		}

		boolean hasValidSurface()
		{
			// A surface must exist and have a non-zero size before any bitmap is loaded or drawn.
			return mHasSurface && mSurfaceHeight > 0 && mSurfaceWidth > 0;
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			super.onSurfaceDestroyed(holder);
			mHandler.removeCallbacks(mDrawRunnable);
			// A count of one means this is the only live engine, so no other engine still needs
			// the shared bitmaps.
			if (sEngineCount == 1)
			{
				// This was the last engine, so forcibly free up our resources
				cleanup();
			}
			else
			{
				// Just clean up the current frame since it is now invalid
				sCurrentFrame = null;
			}
			mHasSurface = false;
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder)
		{
			super.onSurfaceCreated(holder);
			mHasSurface = true;
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
			sEngineCount++;
		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();
			mHandler.removeCallbacks(mDrawRunnable);
			// The last engine to be destroyed frees the shared resources.
			if (--sEngineCount <= 0)
			{
				cleanup();
			}
		}

		@Override
		public void onVisibilityChanged(boolean visible)
		{
			super.onVisibilityChanged(visible);
			if (visible)
			{
				// Becoming visible restarts the redraw loop at once.
				if (hasValidSurface())
					update();
			}
			else
			{
				// Don't waste time drawing while we aren't visible
				mHandler.removeCallbacks(mDrawRunnable);
			}
		}
    }

    /**
     * Shared by all engines and written only on the main thread through handler and lifecycle
     * callbacks.
     */
    private static Bitmap sBlitMap;
    private static Bitmap sCurrentBitmap;
    private static Bitmap sNextBitmap;
    private static AnimationEntry sCurrentFrame;

    /**
     * Durations total 86400 s, so one cycle spans a full day from 07:30. Hold entries alternate
     * with fades into the next scene, and computeFrame overwrites each entry's alpha.
     */
    private static AnimationEntry[] TIMELINE = new AnimationEntry[]
    {
    	new AnimationEntry(1 * 60 * 60, R.drawable.dawn),
    	new AnimationEntry(6 * 60 * 60, R.drawable.dawn, R.drawable.noon),
    	new AnimationEntry(1 * 60 * 60, R.drawable.noon),
    	new AnimationEntry(6 * 60 * 60, R.drawable.noon, R.drawable.dusk),
    	new AnimationEntry(1 * 60 * 60, R.drawable.dusk),
    	new AnimationEntry(4 * 60 * 60, R.drawable.dusk, R.drawable.midnight),
    	new AnimationEntry(1 * 60 * 60, R.drawable.midnight),
    	new AnimationEntry(4 * 60 * 60, R.drawable.midnight, R.drawable.dawn)
    };
}
