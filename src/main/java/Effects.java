/**
 * The particle effects the game knows, by name, with the frames each one plays.
 */
public final class Effects {
	private static final String[] NAMES = { "cointPS" };
	private static final int[] LIVES = { 16 };

	private Effects() {
	}

	/** Gives the effect its life and starts it; an unknown name gets no frames. */
	public static void register(Particle effect) {
		// A reused particle starts over. An unknown name leaves life 0, so isAlive is false and it
		// never renders.
		effect.age = 0;
		effect.life = 0;
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(effect.name)) {
				effect.life = LIVES[i];
			}
		}
	}
}
