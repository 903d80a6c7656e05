/*
 * Registers up to 512 texture slots by asset name and loads each into OpenGL ES on its first bind.
 * initialize assigns consecutive slot indices starting at 1. bindTexture calls loadTextureById,
 * which finds a density folder through openAssetStream, uploads the bitmap, records its size and
 * then applies fixed logical sizes in setTextureSizes. deleteTextures frees the GL names and
 * clears loaded, so the next bind reloads. lastAssetLength passes from openAssetStream to
 * loadTextureById through static state, so loads must not run concurrently.
 */
package com.selvorix.mayhem.engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.util.DisplayMetrics;

import com.selvorix.mayhem.MainActivity;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public final class TextureManager {
	public static boolean initialized = false;
	
	// menu textures
	public static int[] menuMainTextures;
	public static int menuOptionTextures[];
	public static int menuPlayTextures[];
	public static int menuDiffTextures[];
	public static int menuPauseTextures[];
	public static int menuSplashTextures[];

	public static int blackBackground;

	// dpad textures
	public static int dpadTextures[];

	// joystick textures
	public static int joystickTextures[];
	
	public static boolean texturesReady = false;

	// buttons
	public static int buttonABTextures[];
	
	// score
	public static int menuScoreTextures[];
	
	// rate
	public static int menuRateTextures[];

	// skeleton textures
	public static int skeletonTextures[];

	// player textures
	public static int playerTextures[];

	// bomb textures
	public static int bombTextures[];
	public static int bombExplosionTextures[];
	
	// map textures
	public static int doorOpenTexture;
	public static int doorClosedTexture;
	public static int chestTexture;
	public static int treasureTexture;
	
	// effects textures
	public static int bonusTextures[];
	public static int iconTextures[];
	public static int flameTextures[];
	public static int flameETextures[];
	public static int flameBTextures[];
	public static int powerIconTextures[];
	public static int powerTexture;
	
	// skull textures
	public static int skullTextures[];

	// slime textures
	public static int slimeTextures[];

	// toad textures
	public static int toadTextures[];

	// toadb textures
	public static int toadBTextures[];
	
	// troll textures
	public static int trollTextures[];

	// boss textures
	public static int bossTextures[];
	
	// player effect
	public static int playerFlameTextures[];
	public static int barrelTexture;
	public static int splashTexture;
	
	// digits
	public static int digitTextures[];
	
	//spawner
	public static int spawnerTexture;
	
	// slimeAa textures
	public static int slimeAaTextures[];

	// slimeAb textures
	public static int slimeAbTextures[];
	
	public static int baseTextureId = 0;
	/**
	 * Evaluated once when the class initializes, from baseTextureId, giving 257.
	 */
	public static int textureIdOffset = TextureManager.baseTextureId+257;
	/**
	 * Holds at most 512 slots; bindTexture and loadTextureById ignore ids outside 0 to 511.
	 */
	public static TextureInfo[] textures = new TextureInfo[512];
	public static int textureCount = 0;
	private static boolean lowResolution;
	/**
	 * Byte length of the most recently opened asset; after a successful upload it is stored as
	 * atlasIndex.
	 */
	private static long lastAssetLength = 0;
	/**
	 * Ordered from lowest to highest density; densityIndex returns positions in this array.
	 */
	private static String[] densityFolders = { "ldpi", "mdpi", "hdpi", "xhdpi"};

	public static void markUninitialized() {
		initialized = false;
	}

	public static void markInitialized() {
		if (!initialized)
			initialized = true;
	}
	
	public static void clearAll() {
	}
	
	/**
	 * If loading is delayed or fails, nothing is bound and the previous GL binding stays current.
	 * Slot 0 and unregistered ids are ignored.
	 */
	public static void bindTexture(int textureId, GL10 gl, Context context) {
		if (textureId >= 0 && textureId < 512) {
			if (textures[textureId] != null) {
				if (!textures[textureId].loaded) {
					loadTextureById(textureId, gl, context);
				}
				if (textures[textureId].loaded)
					gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[textureId].glTextureIds[0]);
			}
		}
	}

	// registers every texture slot; the images are loaded lazily on first bind
	public static void initialize() {
		// Also fixes the filtering of every TextureInfo created below, so ScreenInfo.minDimension
		// must be set before this runs.
		lowResolution = ScreenInfo.minDimension < 324;

		// Slot 0 is never registered. Every call passes textureCount as its start index, so the
		// groups pack one after another. The full list fills slots 1 to 278 and leaves
		// textureCount at 279.
		textureCount = 1;

		digitTextures = loadTextureArray(10, textureCount, "digits/digit");
		slimeTextures = loadTextureArray(3, textureCount, "enemies/slime");
		bossTextures = loadTextureArray(12, textureCount, "enemies/boss");
		toadTextures = loadTextureArray(12, textureCount, "enemies/toad");
		toadBTextures = loadTextureArray(3, textureCount, "enemies/toadb");
		skeletonTextures = loadTextureArray(12, textureCount, "enemies/skeleton");
		skullTextures = loadTextureArray(12, textureCount, "enemies/skull");
		trollTextures = loadTextureArray(12, textureCount, "enemies/troll");
		slimeAaTextures = loadTextureArray(3, textureCount, "enemies/slimeaa");
		slimeAbTextures = loadTextureArray(3, textureCount, "enemies/slimeab");
		bombTextures = loadTextureArray(6, textureCount, "bomb");
		bombExplosionTextures = loadTextureArray(6, textureCount, "bombe");
		bonusTextures = loadTextureArray(3, textureCount, "bonus");
		chestTexture = loadTexture(textureCount, "chest");
		doorOpenTexture = loadTexture(textureCount, "doorOpen");
		doorClosedTexture = loadTexture(textureCount, "doorClosed");
		flameTextures = loadTextureArray(6, textureCount, "flame");
		flameBTextures = loadTextureArray(6, textureCount, "flameb");
		flameETextures = loadTextureArray(6, textureCount, "flamee");
		iconTextures = loadTextureArray(3, textureCount, "icon");
		playerTextures = loadTextureArray(12, textureCount, "player");
		powerTexture = loadTexture(textureCount, "power0");
		powerIconTextures = loadTextureArray(12, textureCount, "powerI");
		spawnerTexture = loadTexture(textureCount, "spawner0");
		splashTexture = loadTexture(textureCount, "splash");
		treasureTexture = loadTexture(textureCount, "treasure");

		for (int i = 0; i < 15; i++)
		{
			// Each tileset takes four consecutive slots, floor first. textures[textureCount-1] is
			// the floor just registered, switched to repeat wrapping in both directions.
			loadTexture(textureCount, "tileset"+i+"/floor");
			textures[textureCount-1].clampT = false;
			textures[textureCount-1].clampS = false;
			loadTexture(textureCount, "tileset"+i+"/brick");
			loadTexture(textureCount, "tileset"+i+"/wall0");
			loadTexture(textureCount, "tileset"+i+"/rock0");
		}

		dpadTextures = loadTextureArray(5, textureCount, "dpad");
		blackBackground = loadTexture(textureCount, "blackbk");
		joystickTextures = loadTextureArray(2, textureCount, "joy");
		menuMainTextures = loadTextureArray(8, textureCount, "menu/main");
		menuOptionTextures = loadTextureArray(12, textureCount, "menu/option");
		menuPlayTextures = loadTextureArray(6, textureCount, "menu/play");
		menuDiffTextures = loadTextureArray(5, textureCount, "menu/diff");
		menuPauseTextures = loadTextureArray(2, textureCount, "menu/pause");
		menuSplashTextures = loadTextureArray(7, textureCount, "menu/splash");
		playerFlameTextures = loadTextureArray(4, textureCount, "playerf");
		barrelTexture = loadTexture(textureCount, "barrel");
		buttonABTextures = loadTextureArray(4, textureCount, "btnAB");
		menuScoreTextures = loadTextureArray(2, textureCount, "menu/score");
		menuRateTextures = loadTextureArray(10, textureCount, "menu/rate");
	}

	private static int[] loadTextureArray(int count, int textureIndex, String textureName)
	{
		int[] resources = new int[count];
		for (int i = 0; i < count; i++)
		{
			// For example, count 10 from index 1 gives slots 1 to 10, named digits/digit0 to
			// digits/digit9.
			resources[i] = textureIndex+i;
			textures[resources[i]] = new TextureInfo(textureName + i, lowResolution);
		}
		// Advances textureCount itself; passing any start index other than textureCount would let
		// later registrations overwrite these slots.
		textureCount += count;
		return resources;
	}

	private static int loadTexture(int textureIndex, String textureName)
	{
		textures[textureIndex] = new TextureInfo(textureName, lowResolution);
		textureCount++;
		return textureIndex;
	}

	/**
	 * Failed flags are not cleared, so textures that failed earlier stay unloaded.
	 */
	public static void deleteTextures(GL10 gl) {
		int deleted = 0;
		for (int i = 0; i < textures.length; i++)
		{
			if (textures[i] != null && textures[i].loaded)
			{
				gl.glDeleteTextures(1, textures[i].glTextureIds, 0);
				// Clearing loaded makes the next bindTexture generate and upload this texture
				// again.
				textures[i].loaded = false;
				deleted++;
			}
		}
		StringBuilder s = new StringBuilder();
		s.append("Deleted ").append(deleted).append(" textures. ");
	}

	public static void loadTextureById(int textureId, GL10 gl, Context context) {
		if (textures == null || textureId < 0 || textureId >= 512
				|| textures[textureId] == null || textures[textureId].loaded
				|| textures[textureId].failed) {
			return;
		}

		int i = textureId;
		// While delayFrames is positive, each call only counts it down, so a texture with delay 2
		// loads on the third attempt.
		if (textures[i].delayFrames > 0) {
			textures[i].delayFrames--;
			return;
		}
		// A new GL name is generated and bound before the bitmap is read, so the parameters and
		// the upload below apply to it.
		gl.glGenTextures(1, textures[i].glTextureIds, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[i].glTextureIds[0]);

		if (textures[i].linearFilter) {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
					GL10.GL_LINEAR);
		} else {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
					GL10.GL_NEAREST);
		}

		// Both clamp flags default to true; initialize switches only the tileset floors to repeat.
		if (textures[i].clampS) {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_CLAMP_TO_EDGE);
		} else {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_REPEAT);
		}

		// Same for T
		if (textures[i].clampT) {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_CLAMP_TO_EDGE);
		} else {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_REPEAT);
		}

		Bitmap b = null;
		InputStream input = null;
		try {
			// A null stream, from a missing asset or a null context, leaves b null and is handled
			// below as a failed texture.
			input = openAssetStream(textures[i].fileName, context);
			if (input != null) {
				b = BitmapFactory.decodeStream(input);
				try {
					input.close();
				} catch (IOException e) {
					// ignore
				}
			}
		} catch (Error e) {
			// Errors such as running out of memory while decoding land here. The slot is marked
			// failed, so later binds skip it.
			try {
				if (input != null)
					input.close();
			} catch (IOException closeError) {
				// ignore
			}
			System.gc();
			StringBuilder s = new StringBuilder();
			s.append("error while loading texture: ").append(i).append(" err: ").append(e.getLocalizedMessage());
			e.printStackTrace();
			textures[i].failed = true;
			return;
		}
		// Setting failed stops every future attempt; only a new TextureInfo from initialize clears
		// it.
		if (b == null) {
			StringBuilder s = new StringBuilder();
			s.append("cannot find texture: ").append(i).append(" fname: ").append(textures[i].fileName);
			textures[i].failed = true;
			return;
		}
		// Uploads mip level 0 in the bitmap's own format into the texture bound above.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, b, 0);

		// Any GL error after the upload marks the slot failed instead of loaded.
		int err = gl.glGetError();
		if (err != 0) {
			textures[i].failed = true;
			StringBuilder s = new StringBuilder();
			s.append("texture bugged: ").append(i).append(" objid: ").append(i - 257)
					.append(" :  err: ").append(err)
					.append(" w: ").append(b.getWidth())
					.append(" h: ").append(b.getHeight());
		} else {
			textures[i].loaded = true;
			textures[i].width = b.getWidth();
			textures[i].height = b.getHeight();
			// Runs after width and height are recorded, so the fixed sizes in setTextureSizes
			// override the bitmap size for the textures it lists.
			setTextureSizes(i, (int) lastAssetLength);
		}
		if (b != null) {
			// GL keeps its own copy after texImage2D, so the bitmap can be freed.
			b.recycle();
		}
	}

	/**
	 * Reapplies the same fixed sizes on every successful load, so a 384 by 96 menu/main0 bitmap
	 * still ends up 192 by 48. It reads the texture arrays, so initialize must have run first.
	 */
	private static void setTextureSizes(int textureId, int atlasDim) {

		textures[menuMainTextures[0]].setSize(192, 48);
		textures[menuMainTextures[5]].setSize(40, 20);
		textures[menuMainTextures[6]].setSize(48, 24);
		textures[menuMainTextures[7]].setSize(40, 20);
		for(int i=0; i<menuSplashTextures.length; ++i)
			textures[menuSplashTextures[i]].setSize(162, 162);
		
		for(int i=0; i<flameTextures.length; ++i)
		{
			// Indexes all three flame groups by flameTextures' length, which relies on each group
			// having 6 entries.
			textures[flameTextures[i]].inUse = false;
			textures[flameBTextures[i]].inUse = false;
			textures[flameETextures[i]].inUse = false;
		}
		
		// Stores the asset's byte length, not a position, in atlasIndex.
		textures[textureId].atlasIndex = atlasDim;
		
		{
			// treasure
			textures[treasureTexture].setSize(16, 16);
			
			// player
			for(int i=0; i<playerTextures.length; ++i)
				textures[playerTextures[i]].setSize(16, 16);
			
			// player effects
			for(int i=0; i<playerFlameTextures.length; ++i)
				textures[playerFlameTextures[i]].setSize(16, 16);
			textures[barrelTexture].setSize(16, 16);
			
			// score
			textures[menuScoreTextures[0]].setSize(40, 20);
			textures[menuScoreTextures[1]].setSize(40, 20);
			
			// rate
			for(int i=0; i<menuRateTextures.length; ++i)
				textures[menuRateTextures[i]].setSize(162, 162);
		}
	}

	private static InputStream openAssetStream(String textureName, Context context) {
		// When there are no assets it sets MainActivity.pendingReset and returns null, which makes
		// the load fail.
		if(context==null || context.getAssets()==null)
		{
			MainActivity.pendingReset = true;
			return null;
		}
		
		InputStream s = null;
		// Searches from the device density down to ldpi, then from the device density up to xhdpi,
		// so the device folder is tried twice. For example, dpi 240 tries hdpi, mdpi, ldpi, hdpi,
		// xhdpi.
		for (int i = densityIndex(ScreenInfo.dpi); i >= 0; i--) {
			try {
				s = context.getAssets().open(
						densityFolders[i] + "/" + textureName + ".png");
				// Opens a second descriptor just to read the length, and closes it.
				AssetFileDescriptor fd = context.getAssets()
						.openFd(densityFolders[i] + "/" + textureName + ".png");
				lastAssetLength = fd.getLength();
				fd.close();
			} catch (IOException e) {
				s = null;
			}
			if (s != null)
				return s;
		}
		for (int i = densityIndex(ScreenInfo.dpi); i < densityFolders.length; i++) {
			try {
				s = context.getAssets().open(
						densityFolders[i] + "/" + textureName + ".png");
				AssetFileDescriptor fd = context.getAssets()
						.openFd(densityFolders[i] + "/" + textureName + ".png");
				lastAssetLength = fd.getLength();
				fd.close();
			} catch (IOException e) {
				s = null;
			}
			if (s != null)
				return s;
		}
		return null;
	}

	private static int densityIndex(int density) {
		// Maps 120, 240 and 320 dpi to ldpi, hdpi and xhdpi; every other density, medium included,
		// falls back to mdpi.
		switch (density) {
		case DisplayMetrics.DENSITY_LOW:
			return 0;
		case DisplayMetrics.DENSITY_HIGH:
			return 2;
		case DisplayMetrics.DENSITY_XHIGH:
			return 3;
		}
		return 1;
	}
}
