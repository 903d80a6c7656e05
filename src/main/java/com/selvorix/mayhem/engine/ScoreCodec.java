/*
 * Converts scores to strings of shifted characters and back, and hides ints as noisy transformed
 * values. encodeScore writes a random four-digit key, shifted by a stream seeded from a fixed
 * string. It then appends the score plus a fixed suffix, each char shifted by the key-seeded
 * stream and the previous output char. decodeScoreOr reverses both stages and accepts only a
 * matching suffix, else returning the caller's default.
 */
package com.selvorix.mayhem.engine;

import java.util.Random;

/**
 * Encodes and decodes score strings and hides ints in memory; both codecs share the static
 * GameRandom, so calls must not interleave.
 */
public final class ScoreCodec {
	private static Random random = new Random();
	
	/**
	 * Adds the first four bytes as signed values; it throws for arrays shorter than four.
	 */
	private static int sumBytes(byte[] bytes){
		return bytes[3] + bytes[1] + bytes[2] + bytes[0];
	}
	
	public final static int decodeScore(String enc)
	{
		int score = 0;
		try {
			GameRandom.seed(sumBytes("play".getBytes()));
			String s2 = "";
			for(int p2 = 0; p2 < 4; p2++)
			{
				int off = GameRandom.rand.nextInt(256);
				s2 += (char) (enc.charAt(p2)-off);
			}
			GameRandom.seed(Integer.parseInt(s2));
			s2 = "";
			// decodeScore subtracts only the raw stream offset from each char after the header.
			// Any exception, or a missing suffix, makes it return 0.
			for(int p2 = 4; p2 < enc.length(); p2++)
			{
				int off = GameRandom.rand.nextInt(256);
				s2 += (char) (enc.charAt(p2)-off);
			}
			if(s2.substring(s2.length()-5).equals("okvok"))
				score = Integer.parseInt(s2.substring(0, s2.length()-5));
		} catch(Exception e){}
		return score;
	}
	
	public final static String encodeScore(int score)
	{
		GameRandom.seed(sumBytes("play".getBytes()));
		// Always four digits, which is why both decoders read a fixed four-char header.
		int rd = random.nextInt(9000)+1000;
		String s = "";
		for(int p2 = 0; p2 < String.valueOf(rd).length(); p2++)
		{
			int off = GameRandom.rand.nextInt(256);
			s += ((char) (String.valueOf(rd).charAt(p2)+off));
		}
		GameRandom.seed(rd);
		for(int p2 = 0; p2 < String.valueOf(score +  "okvok").length(); p2++)
		{
			int off = GameRandom.rand.nextInt(256);
			int c = s.charAt(s.length()-1);
			// Adds the previous output char modulo 256 (offset 200 after char 300 gives 244), so
			// each char depends on its predecessor.
			off = (off+c)%256;
			s += ((char) (String.valueOf(score + "okvok").charAt(p2)+off));
		}
		return s;
	}
	
	public final static int decodeScoreOr(String enc, int other)
	{
		int score  = other;
		try {
			GameRandom.seed(sumBytes("play".getBytes()));
			String s2 = "";
			for(int p2 = 0; p2 < 4; p2++)
			{
				int off = GameRandom.rand.nextInt(256);
				s2 += (char) (enc.charAt(p2)-off);
			}
			GameRandom.seed(Integer.parseInt(s2));
			s2 = "";
			for(int p2 = 4; p2 < enc.length(); p2++)
			{
				int off = GameRandom.rand.nextInt(256);
				// Mirrors encodeScore; at p2 = 4 the predecessor is the last header char.
				int c = enc.charAt(p2-1);
				off = (off+c)%256;
				s2 += (char) (enc.charAt(p2)-off);
			}
			if(s2.substring(s2.length()-5).equals("okvok"))
				score = Integer.parseInt(s2.substring(0, s2.length()-5));
		} catch(Exception e){}
		return score;
	}
	
	public final static int encodedKeys[] = {2147463653, 2147461299, 2147461703, 
		2147474253, 2147464027,	2147461307, 2147461731, 2147463857, 2147463445, 
		2147460701, 2147474443, 2147461837, 2147464111, 2147459405, 2147462833,
		2147463373, 2147461803};
	
	public static String prefsName() {
		String s="";
		for(int i=0; i<encodedKeys.length; ++i)
			s+=((char)deobfuscateValue(encodedKeys[i]));
		return new String(s).replace(".", "")+"Prefs";
	}
	
	public static int obfuscateValue(int i)
	{
	    // For example, i = 7 with noise 42 stores MAX_VALUE - 1484. Values above 10,737,417
	    // overflow this arithmetic.
	    return Integer.MAX_VALUE - (2*(100*i + random.nextInt(100)));
	}
	
	public static int deobfuscateValue(int i)
	{
	    // Integer division strips the noise: (1484 / 2) / 100 = 7.
	    return ((Integer.MAX_VALUE - i)/2)/100;
	}
	
}
