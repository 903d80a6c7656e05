package com.selvorix.mayhem.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;

import com.selvorix.mayhem.GameThread;
import com.selvorix.mayhem.engine.text.GlyphQuad;
import com.selvorix.mayhem.engine.text.TextRenderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The OpenGL renderer of the game.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {

	/** The last frame count. */
	// frame rate measuring data
	private Long lastFrameCount;
	
	/** The frame count. */
	private long lastTimeMs, elapsedMs, frameCount;

	/** Whether the surface changed and the menu is to be built again. */
	public static boolean reloadRequested = false;

	/**
	 * Instantiates a new game renderer.
	 *
	 * @param context the context
	 */
	public GameRenderer(Context context)
	{
		this.context = context;
	}
	
	
	
	/** The game thread. */
	public GameThread gameThread;
	
	/** The font renderer. */
	private TextRenderer fontRenderer;
	
	/** The context. */
	private Context context;

	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView.Renderer#onSurfaceCreated(javax.microedition.khronos.opengles.GL10, javax.microedition.khronos.egl.EGLConfig)
	 */
	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Runs on the GL thread each time a context is created, so the font texture and image
		// cache are rebuilt with it.
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_LIGHTING);
		// MODULATE multiplies texels by the current colour, so glColor4f tints both text and
		// sprites.
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glClearColor(0f, 0f, 0f, 1f);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		// Standard alpha blending: result = src * a + dst * (1 - a).
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Checks the extension string for a "draw_texture" substring.
		Capabilities.drawTextureSupported = (gl.glGetString(GL10.GL_EXTENSIONS)).contains("draw_texture");
		// Built anew for each context, because the font texture belongs to the GL context.
		this.fontRenderer = new TextRenderer(gl,context.getAssets());

		// Build the font texture with the characters ' '..'~' plus one extra space cell
		TextRenderer font = this.fontRenderer;
		font.padX = 2;
		font.padY = 2;
		Typeface typeface = Typeface.createFromAsset(font.assets, "8bitworld.ttf");
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(45f);
		paint.setColor(0xffffffff);
		paint.setTypeface(typeface);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Height spans top to bottom, rounded up to whole pixels.
		font.fontHeight = (float) Math.ceil(Math.abs(metrics.bottom) + Math.abs(metrics.top));
		font.fontAscent = (float) Math.ceil(Math.abs(metrics.ascent));
		font.fontDescent = (float) Math.ceil(Math.abs(metrics.descent));
		char[] chars = new char[2];
		font.charHeight = 0f;
		font.charWidthMax = 0f;
		float[] widths = new float[2];
		int count = 0;
		// The 95 characters ' '..'~' fill widths 0..94; the extra space at 95 makes the 96 cells
		// the later loops expect.
		for (char c = ' '; c <= '~'; c++) {
			chars[0] = c;
			paint.getTextWidths(chars, 0, 1, widths);
			font.charWidths[count] = widths[0];
			if (font.charWidths[count] > font.charWidthMax)
				font.charWidthMax = font.charWidths[count];
			count++;
		}
		chars[0] = ' ';
		paint.getTextWidths(chars, 0, 1, widths);
		font.charWidths[count] = widths[0];
		if (font.charWidths[count] > font.charWidthMax)
			font.charWidthMax = font.charWidths[count];
		font.charHeight = font.fontHeight;
		// A cell is the widest glyph plus padding on both sides; e.g. a widest glyph of 30.4 gives
		// 30 + 4 = 34.
		font.cellWidth = (int) font.charWidthMax + font.padX * 2;
		font.cellHeight = (int) font.charHeight + font.padY * 2;
		int maxSize = font.cellWidth > font.cellHeight ? font.cellWidth : font.cellHeight;
		// Outside 6..180 no texture is built and the glyph regions are not set. Example: a largest
		// cell side of 50 gives 1024, holding 20 columns and 5 rows.
		if (maxSize >= 6 && maxSize <= 180) {
			// Each size holds at least 10 cells per row at its largest allowed cell: 256/24 = 10,
			// 512/40 = 12, 1024/80 = 12, 2048/180 = 11.
			if (maxSize <= 24)
				font.textureSize = 256;
			else if (maxSize <= 40)
				font.textureSize = 512;
			else if (maxSize <= 80)
				font.textureSize = 1024;
			else
				font.textureSize = 2048;
			// ALPHA_8 stores coverage only. Glyph shape becomes alpha, and the colour comes from
			// glColor4f through MODULATE.
			Bitmap bitmap = Bitmap.createBitmap(font.textureSize, font.textureSize, Bitmap.Config.ALPHA_8);
			Canvas canvas = new Canvas(bitmap);
			bitmap.eraseColor(0);
			// rows = ceil(96 / columns); e.g. 20 columns give 5 rows.
			font.columns = font.textureSize / font.cellWidth;
			font.rows = (int) Math.ceil(96f / font.columns);
			float x = font.padX;
			// The baseline sits above the bottom padding by the descent, so descenders stay inside
			// the cell.
			float y = font.cellHeight - 1 - font.fontDescent - font.padY;
			for (char c = ' '; c <= '~'; c++) {
				chars[0] = c;
				canvas.drawText(chars, 0, 1, x, y, paint);
				x += font.cellWidth;
				// Same wrap point as the region loop below, since drawing x is offset by padX.
				if (x + font.cellWidth - font.padX > font.textureSize) {
					x = font.padX;
					y += font.cellHeight;
				}
			}
			chars[0] = ' ';
			// Cell 95 gets a space, so characters outside ' '..'~' draw blank.
			canvas.drawText(chars, 0, 1, x, y, paint);
			int[] textureIds = new int[1];
			font.gl.glGenTextures(1, textureIds, 0);
			font.textureId = textureIds[0];
			font.gl.glBindTexture(GL10.GL_TEXTURE_2D, font.textureId);
			// Linear filtering for scaled text. Clamping keeps edge cells from sampling the
			// opposite edge of the texture.
			font.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			font.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			font.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			font.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			// The bitmap can be recycled once uploaded; the texture is unbound afterward.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			font.gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
			bitmap.recycle();
			x = 0f;
			y = 0f;
			for (int i = 0; i < 96; i++) {
				// Each region is one pixel smaller than its cell in both directions. For example,
				// cellWidth 34 at x = 0 spans u 0 to 33/1024 in a 1024 texture.
				font.charRegions[i] = new GlyphQuad(font.textureSize, font.textureSize, x, y, font.cellWidth - 1, font.cellHeight - 1);
				x += font.cellWidth;
				if (x + font.cellWidth > font.textureSize) {
					x = 0f;
					y += font.cellHeight;
				}
			}
			// Covers the whole texture, u and v from 0 to 1.
			font.textureRegion = new GlyphQuad(font.textureSize, font.textureSize, 0f, 0f, font.textureSize, font.textureSize);
		}

		TextureManager.clearAll();	// Clear all image and buffer data before we continue
		TextureManager.initialized = false; // BEAWARE: reset lazy load flag.
		// GlState.render skips the sprite reload while running is false.
		GameContext.running = false;
	}

	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView.Renderer#onSurfaceChanged(javax.microedition.khronos.opengles.GL10, int, int)
	 */
	// Changes:
	@Override
	public final void onSurfaceChanged(GL10 gl, int w, int h) {
		if (h == 0) { // Prevent A Divide By Zero By
			h = 1; // Making Height Equal One
		}
		GameContext.pixelHeight = h;
		GameContext.pixelWidth = w;
		gl.glViewport(0, 0, w, h); // Reset The Current Viewport And
		// Perspective Transformation
		PointerTracker.scale = 162.0f / (float) h;
		// Width in GL units keeps the pixel aspect ratio. For example, 1920 x 1080 gives 288.
		GameContext.screenWidth = (int) (((float) w / (float) h)* 162.0f);
		// 8 times the smaller pixel side over 162; 1080 gives 53.3.
		GameContext.scaleFactor = 8f * (Math.min((float) GameContext.pixelHeight, (float) GameContext.pixelWidth) / 162.0f);
		gl.glMatrixMode(GL10.GL_PROJECTION); // Select The Projection Matrix
		gl.glLoadIdentity();
		// Origin at the bottom-left with y growing upward, the opposite of the font texture's v.
		gl.glOrthof(0.0f, GameContext.screenWidth, 0.0f, 162.0f, 0.0f, 100f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		// Reset The FPS Counter
		frameCount = lastFrameCount = 0L;
		elapsedMs = 0;
		lastTimeMs = SystemClock.uptimeMillis();
		if (!reloadRequested) {
			reloadRequested = true;
		}
		// Every non-null image among the 512 slots is reloaded, with GlState.reloading set first.
		reloadAllSprites();
	}

	// Reload:
	/**
	 * Reload all sprites.
	 */
	private static void reloadAllSprites() {
			GlState.reloading = true;
			for (int i = 0; i < 512; i++)
				if (TextureManager.textures[i] != null)
					GlState.reloadSprite(i);
	}

	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView.Renderer#onDrawFrame(javax.microedition.khronos.opengles.GL10)
	 */
	// Frame:
	@Override
	public final void onDrawFrame(GL10 gl) {
		// Calculate the FPS:
		long now = SystemClock.uptimeMillis();
		// uptimeMillis is monotonic, so d is never negative.
		long d = now - lastTimeMs;
		lastTimeMs = now;
		frameCount += 1L;
		elapsedMs += d;
		// Once a second the frame count becomes framesPerSecond; time past 1000 ms is dropped on
		// reset.
		if (elapsedMs >= 1000L) {
			lastFrameCount = frameCount;
			GameContext.framesPerSecond = lastFrameCount.longValue();
			elapsedMs = 0L;
			frameCount = 0L;
		}

		// gameThread is read here without a null check, so it must be assigned before the first
		// frame.
		if (gameThread.paused) {
			GameContext.start();
		}
		// Set every frame so drawing code uses the current GL handle and font.
		SpriteBatch.gl = gl;
		SpriteBatch.textRenderer = fontRenderer;
		// The order matters: clear the frame, then draw the queue and empty it, then wake the game
		// thread to queue the next frame.
		GlState.beginFrame();
		GlState.render(1);
		if (gameThread != null)
			gameThread.notifyFrame();
	}
}
