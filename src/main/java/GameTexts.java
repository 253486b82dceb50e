/**
 * Holds the game's on-screen text: fixed menu, dialog, credit, instruction and mission strings,
 * plus a per-stage queue of positioned TextLabel objects. initStrings fills the fixed texts in one
 * pass. It also builds goalLabel, so GameCanvas.getInstance() and its font must already exist when
 * it runs. loadStage(stage) replaces the queue with labels made by three layout helpers, and
 * nextItem then hands those labels out in array order through the shared index cursor. loadStage
 * must run before the first nextItem call, since items starts out null.
 */
public final class GameTexts {
	/**
	 * Cursor into items for nextItem. loadStage resets it to 0 and each successful nextItem call
	 * moves it forward by one.
	 */
	private int index;
	/**
	 * Labels of the stage last passed to loadStage, in the order nextItem returns them. It is null
	 * before any load and after a load of an unlisted stage.
	 */
	public TextLabel[] items;
	public String startGame;
	public String continueLabel;
	public String settingsLabel;
	public String helpLabel;
	public String infoLabel;
	public String moreGames;
	public String menuLabel;
	public String loadGame;
	public String exitLabel;
	public String soundLabel;
	public String yesLabel;
	public String noLabel;
	public String okLabel;
	public String backLabel;
	public String confirmLabel;
	public String againLabel;
	public String offLabel;
	public String resumeLabel;
	public String pauseLabel;
	public String quitLabel;
	public String quitQuestion;
	public String soundQuestion;
	public String newGameQuestion;
	public String taskDone;
	public String allTasksDone;
	public String nextPrompt;
	public String mapLabel;
	public String menuTitle;
	public String chooseTask;
	/**
	 * Unlike its neighbours this is a ready-built label rather than a string, so it is positioned
	 * with the screen size at the moment initStrings runs.
	 */
	public TextLabel goalLabel;
	public String pressCenterHint;
	public String gameOverLabel;
	public String missionComplete;
	/**
	 * Empty strings in this array separate the groups of entries, so each group keeps its position
	 * in the array.
	 */
	public String[] credits;
	public String[] instructions;
	public String[] missionNames;
	public String[] englishTitles;

	// Returns the next label of the loaded stage, or null when all have been taken.
	public final TextLabel nextItem() {
		// With a three-label stage, successive calls return items[0], items[1] and items[2], then
		// null on every later call until loadStage resets index.
		if (this.index < this.items.length) {
			// The post-increment returns the current slot and advances the cursor in one step, so
			// no label is handed out twice.
			return this.items[this.index++];
		}
		return null;
	}

	/**
	 * All fields are plain assignments except goalLabel, which reads the canvas size and font
	 * through createGrayLabel.
	 */
	public final void initStrings() {
		this.startGame = "Начать игру";
		this.continueLabel = "Подолж.";
		this.settingsLabel = "Параметры";
		this.helpLabel = "Помощь";
		this.infoLabel = "Инфо";
		this.menuLabel = "Меню";
		this.loadGame = "Загрузить игру";
		this.exitLabel = "Выход";
		this.soundLabel = "Звук";
		// The padding spaces belong to the strings themselves, so any width measured from yesLabel
		// or noLabel includes them.
		this.yesLabel = "Да       ";
		this.noLabel = "       Нет";
		this.okLabel = "ОК";
		this.backLabel = "Назад";
		this.confirmLabel = "Да";
		this.againLabel = "Еще раз";
		this.offLabel = "Выкл.";
		this.resumeLabel = "Продолж.";
		this.pauseLabel = "Пауза";
		this.quitLabel = "Выход";
		this.quitQuestion = "Хочшь покинуть игру?";
		this.soundQuestion = "Активир. звук?";
		this.newGameQuestion = "Начать нов. игру?";
		this.taskDone = "Задание выполнено.";
		this.allTasksDone = "Все задания выполнены.";
		this.nextPrompt = "Дальше?";
		this.mapLabel = "Карта";
		this.menuTitle = "Меню";
		this.chooseTask = "Выбери задание";
		this.goalLabel = createGrayLabel("Цель: доберись до выхода.");
		this.pressCenterHint = "Жми центр. кнопку чтобы начать.";

		this.credits = new String[] { "Создатели", "", "", "Продюсер:",
				"Борис", "", "Дизайн Игры:", "Борис", "Вадим",
				"Глеб", "", " Программирование:", "Вадим(вед.)",
				"Денис", "", "", "Худ.:", "Борис", "Егор", "",
				"Звук. эф.:", "Жора", "", "Маркетинг:", "Илья",
				"Отдел контр.", "", "качества:", "КонтрольПлюс", "",
				"Версия", "1.0.0" };
		this.instructions = new String[] {
				"Чтобы сохранит мировой порядок, РедФокс отправился на секрет. базу исследовать кримин.оружие",
				"", "Инструкции", "",
				"Игрок должен постараться избежать обнаружения и выпол. все задания",
				"",
				"Ускоренное биение сердца означ., что ты вошел в зону охраны.",
				"",
				"Восклиц. знак над твоей головой означает, что рядом нах. предмет, который можно использовать.",
				"",
				"Красный квадрат показ., что тебя обнаруж. охранник. Если ты вовремя не скроешься, задание будет провалено.",
				"", "Как играть", "",
				"1. Для перемещения жми клав. направления.",
				"",
				"2. Чтобы тебя не обнаружили, скользи вдоль стены.",
				"",
				"3. Жми центр. клав. или 5 когда ты возле стены, чтобы привл. вним. охранника.",
				"",
				"4. Жми 0, чтобы выбрать, установить и взорвать бомбу C4",
				"",
				"5. Чтобы посм. карту, жми клавишу *." };
		this.missionNames = new String[] { "Миссия 1: Внедрение", "Миссия 2: Первый Бой",
				"Миссия 3: Углубляясь", "Миссия 4: Взрыватель",
				"Миссия 5: Жестокий Бой", "Миссия 6: Жизнь и Смерть",
				"Миссия 7: Криминальное Оружие", "Миссия 8: Бесстрашие",
				"Миссия 9: Победа" };
		// The array is sized explicitly at five, and every slot is then assigned by index.
		this.englishTitles = new String[5];
		this.englishTitles[0] = "ULTRA CHALLENGE TO YOUR BRAIN";
		this.englishTitles[1] = "A DOG'S ADVENTURE";
		this.englishTitles[2] = "TO BE A KNIGHT? RAISE YOUR BLADE";
		this.englishTitles[3] = "press CENTER key to visit ……";
		this.englishTitles[4] = "";
		this.gameOverLabel = "Конец игры";
		this.missionComplete = "Миссия выполнена";
		this.moreGames = "Больше игр";
	}

	/**
	 * The label sits 5 pixels in from the left, 40 pixels above the bottom edge and is screenWidth
	 * - 10 wide, leaving equal margins. Its height is one font line. On a 176x208 screen that
	 * gives y = 168 and width 166.
	 */
	private static TextLabel createGrayLabel(String text) {
		TextLabel label;
		(label = new TextLabel(text, 5,
				GameCanvas.screenHeight - 40, GameCanvas.screenWidth - 10, GameCanvas.getInstance()
						.font.getHeight(), 2, GameCanvas
						.getInstance().font))
				.setStyle((byte) 3, 11184810, -1, 0);
		return label;
	}

	/**
	 * Same layout call as createGrayLabel but shifted up and narrowed. x is 7, y is screenHeight -
	 * 80 and width is screenWidth - 23. On a 176x208 screen that gives y = 128 and width 153,
	 * ending at x = 160. The style call passes its own values.
	 */
	private static TextLabel createPlainLabel(String text) {
		TextLabel label;
		(label = new TextLabel(text, 7,
				GameCanvas.screenHeight - 80, GameCanvas.screenWidth - 23, GameCanvas.getInstance()
						.font.getHeight(), 2, GameCanvas
						.getInstance().font))
				.setStyle((byte) 0, 6401946, -1, 0);
		return label;
	}

	/**
	 * Placed highest of the three helpers, at y = screenHeight - 120 (88 on a 208-pixel screen).
	 * It keeps the gray label's width. It passes 6 instead of 2 as the sixth constructor argument,
	 * and it is the only helper whose third style argument is not -1.
	 */
	private static TextLabel createBoxedLabel(String text) {
		TextLabel label;
		(label = new TextLabel(text, 5,
				GameCanvas.screenHeight - 120, GameCanvas.screenWidth - 10, GameCanvas.getInstance()
						.font.getHeight(), 6, GameCanvas
						.getInstance().font))
				.setStyle((byte) 3, 6401946, 1386801, 0);
		return label;
	}

	/**
	 * Every label is created at load time, so positions reflect the screen dimensions current at
	 * that call, not those at startup.
	 */
	public final void loadStage(int stage) {
		// The cursor is reset first so the new queue is read from its first entry.
		this.index = 0;
		if (this.items != null) {
			// Each reference held by the old array is dropped before the array itself is released.
			for (int i = 0; i < this.items.length; i++) {
				this.items[i] = null;
			}
		}
		// items stays null while the new labels are built, so if a helper throws, no partly filled
		// array is left in place.
		this.items = null;
		TextLabel[] labels = null;
		// Stages 0 to 8 build arrays of 10, 10, 3, 11, 1, 2, 2, 10 and 14 labels. Slot positions
		// are what callers index by through nextItem's order, so reordering or inserting changes
		// which text appears.
		switch (stage) {
		case 0:
			(labels = new TextLabel[10])[0] = createPlainLabel("Ты не можешь использовать лестницу.");
			labels[1] = createBoxedLabel("Иди к левой стене, чтобы прижаться к ней спиной.");
			labels[2] = createBoxedLabel("Жми клав. направления, чтобы продвиг. по узким переходам.");
			labels[3] = createBoxedLabel("Жми  5 или центр. кнопку, чтобы активировать выключатель и открыть дверь.");
			labels[4] = createBoxedLabel("Жми  5 или центр. кнопку, чтобы стучать по стене.");
			labels[5] = createBoxedLabel("Жми 5 или центр. кнопку, чтобы убить охранника.");
			labels[6] = createPlainLabel("Добро пожаловать, мой друг. Здесь начинается поиск твоей Цели: Криминального Оружия. Чтобы помочь тебе достичь цели как можно лучше, начнем программу тренировки.");
			labels[7] = createBoxedLabel("Восклиц. знак над твоей головой означает, что рядом нах. предмет, который можно использовать.");
			labels[8] = createBoxedLabel("Ускоренное биение сердца означ., что ты вошел в зону охраны.");
			labels[9] = createBoxedLabel("Осторожно с охранниками поблизости.");
			break;
		case 1:
			(labels = new TextLabel[10])[0] = createPlainLabel("Ты ничего не находишь.");
			labels[1] = createPlainLabel("Находишь карточку доступа.");
			labels[2] = createPlainLabel("Нужно активировать переключатель.");
			labels[3] = createPlainLabel("Цель: доберись до выхода.");
			labels[4] = createBoxedLabel("Жми 0, чтобы установить бомбу; снова жми 0, чтобы ее взорвать.");
			labels[5] = createBoxedLabel("Жми клавиши направления, чтобы толкать ящик.");
			labels[6] = createBoxedLabel("Жми 5 или центр. кнопку, чтобы искать объект.");
			labels[7] = createBoxedLabel("Жми 5 или центр. кнопку, чтобы активировать переключатель, когда у тебя будет карточка доступа.");
			labels[8] = createPlainLabel("Ты ничего не находишь.");
			labels[9] = createPlainLabel("Тебе нужна карточка доступа.");
			break;
		case 2:
			(labels = new TextLabel[3])[0] = createBoxedLabel("Ударь по ближайшей стене, чтобы привлечь внимание охранника, и убить его.");
			labels[1] = createPlainLabel("Цели: уничтожь всех охранников и доберись до выхода.");
			labels[2] = createPlainLabel("Все охранники уничтожены. Иди к выходу.");
			break;
		case 3:
			(labels = new TextLabel[11])[0] = createPlainLabel("Цель: уничтожь всех охранников и доберись до выхода.");
			labels[1] = createPlainLabel("Тебе нужна карточка доступа.");
			labels[2] = createPlainLabel("Ты находишь карточку доступа.");
			labels[3] = createPlainLabel("Ты ничего не находишь.");
			labels[4] = createPlainLabel("Ты ничего не находишь.");
			labels[5] = createPlainLabel("Ты ничего не находишь.");
			labels[6] = createPlainLabel("Ты находишь бомбу С4.");
			labels[7] = createPlainLabel("Доступ разрешен");
			labels[8] = createPlainLabel("Тебе нужно найти карточку доступа.");
			labels[9] = createPlainLabel("Дверь закрыта.");
			labels[10] = createPlainLabel("Все охранники уничтожены. Направляйся к выходу.");
			break;
		case 4:
			(labels = new TextLabel[1])[0] = createPlainLabel("Цель: добраться до выхода.");
			break;
		case 5:
			(labels = new TextLabel[2])[0] = createPlainLabel("Все охранники уничтожены. Направляйся к выходу.");
			labels[1] = createPlainLabel("Цель: уничтожь всех охранников и направляйся к выходу.");
			break;
		case 6:
			(labels = new TextLabel[2])[0] = createPlainLabel("Все охранники уничтожены. Направляйся к выходу.");
			labels[1] = createPlainLabel("Цель: уничтожь всех охранников и направляйся к выходу.");
			break;
		case 7:
			(labels = new TextLabel[10])[0] = createPlainLabel("Ты ничего не находишь.");
			labels[1] = createPlainLabel("Ты находишь карточку доступа.");
			labels[2] = createPlainLabel("Ты ничего не находишь.");
			labels[3] = createPlainLabel("Ты находишь бомбу С4.");
			labels[4] = createPlainLabel("Ты ничего не находишь.");
			labels[5] = createPlainLabel("Тебе нужно найти карточку доступа.");
			labels[6] = createPlainLabel("Ты находишь бомбу С4.");
			labels[7] = createPlainLabel("Миссия не закончена.");
			labels[8] = createPlainLabel("Все охранники уничтожены. Направляйся к выходу.");
			labels[9] = createPlainLabel("Цель: уничтожь всех охранников и направляйся к выходу.");
			break;
		case 8:
			(labels = new TextLabel[14])[0] = createPlainLabel("Ты ничего не находишь.");
			labels[1] = createPlainLabel("Ты ничего не находишь.");
			labels[2] = createPlainLabel("Ты находишь бомбу С4.");
			labels[3] = createPlainLabel("Ты находишь бомбу С4.");
			labels[4] = createPlainLabel("Доступ разрешен.");
			labels[5] = createPlainLabel("Доступ разрешен.");
			labels[6] = createPlainLabel("Цель: уничтожь всех охранников и направляйся к выходу.");
			labels[7] = createPlainLabel("Ты находишь карточку доступа.");
			labels[8] = createPlainLabel("Последняя дверь открыта.");
			labels[9] = createPlainLabel("Тебе нужно найти карточку доступа.");
			labels[10] = createPlainLabel("Все охранники уничтожены. Направляйся к выходу.");
			labels[11] = createPlainLabel("Поздравляем! Ты выполнил все Задания. Можешь найти больше занимательных игр на www.mobilegames.example");
			labels[12] = createPlainLabel("В доступе отказано.");
			labels[13] = createPlainLabel("В доступе отказано.");
			break;
		// Any stage outside 0 to 8 leaves labels null. items then becomes null, and nextItem must
		// not be called until a listed stage is loaded.
		default:
			break;
		}
		// The new array is published only after every slot for the stage has been filled.
		this.items = labels;
	}
}
