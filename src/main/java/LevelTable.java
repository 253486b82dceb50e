/**
 * The missions: which are unlocked, kept through Storage as one byte each under "level_" +
 * index, and which one is played.
 */
public final class LevelTable {
	/** Reads the unlocked missions back; mission 1 is always open. */
	public final void load() {
		GameState world = GameState.getInstance();
		Storage storage = Storage.getInstance();
		for (int i = 0; i < world.unlockedLevels.length; i++) {
			byte[] value = storage.get("level_" + i);
			// A missing or empty record, or any byte but 1, reads as locked. Index 0 is always
			// true.
			world.unlockedLevels[i] = i == 0 || (value != null && value.length > 0 && value[0] == 1);
		}
	}

	/** Loads the texts of the mission played. */
	public final void select(int level) {
		GameState.getInstance().texts.loadStage(level);
	}
}
