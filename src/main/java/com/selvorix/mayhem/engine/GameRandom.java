package com.selvorix.mayhem.engine;

/**
 * The Class GameRandom.
 */
public final class GameRandom {

	/** The random (mersenne twister). */
	public static MersenneTwister rand;

	/**
	 * Chance.
	 *
	 * @return true, if successful
	 */
	public static boolean chance() {
		// Values 0..49 of 0..99 return true, an even chance; seed must have been called first.
		return (rand.nextInt(100) < 50.0F) ? true
				: false;
	}

	/**
	 * Seed.
	 *
	 * @param _r the _r
	 */
	public static void seed(long _r) {
		// The first call creates the generator; later calls reseed the same instance.
		if (rand == null)
			rand = new MersenneTwister(_r);
		else
			rand.setSeed(_r);
	}

}
