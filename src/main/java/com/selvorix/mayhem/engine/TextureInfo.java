/*
 * Describes one lazily loaded texture slot: its asset name, GL name, size, and the flags
 * TextureManager reads when uploading and binding.
 */
package com.selvorix.mayhem.engine;

public final class TextureInfo {
	
	private TextureInfo(String fileName)
	{
		this.fileName = fileName;
		clampT = true;
		clampS = true;
		loaded = false;
		delayFrames = 0;
		failed = false;
		linearFilter = true;
		inUse = true;
	}
	
	public TextureInfo(String fileName, boolean lowResolution)
	{
		this(fileName);
		// Linear filtering is on only when lowResolution is true; otherwise nearest-neighbour
		// filtering is used.
		linearFilter = lowResolution;
	}
	
	public int atlasIndex;
	public boolean loaded;
	public boolean clampT;
	public boolean clampS;
	public boolean inUse;
	public boolean linearFilter;
	public boolean failed;
	public int[] glTextureIds = new int[1];
	public String fileName;
	public int width;
	public int height;
	/**
	 * Number of load attempts TextureManager skips before it actually loads this texture.
	 */
	public int delayFrames;
	
	public final void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}
