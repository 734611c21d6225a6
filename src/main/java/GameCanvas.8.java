import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends BaseCanvas implements Runnable, CommandListener {
	static final int[] tileSizes = { 13, 15, 14, 14, 17, 16, 15 };

	static byte[] sceneFlags = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	static final String[] sceneNames = { "封魔镇",
			"伏牛山",
			"冷血密林",
			"神魔幻境"
	};

	int sceneIndex;
	static final byte MAX_ITEMS = 9;
	static byte state;
	public static boolean running;
	public static int mode;

	String[] title;

	static ResourceLoader mainScript;
	static ResourceLoader fallbackScript;
	Image[] panelImages;
	public Image[] sceneImages;
	static Image scrollBuffer;
	static Image scrollImage;
	byte[] sceneRecord;
	public static byte[] flagBits = new byte[4];
	public static int panelColor = -2063597568;
	static Actor player;
	static Vector sprites = new Vector();

	int savedX;
	int savedY;
	String lastCommand;
	int[] positions;
	int tileWidth;
	int tileHeight;
	int scrollMax;
	int lastSpriteIndex;
	int fadeCounter;
	int pendingIndex;
	String pendingSceneName = null;
	String pendingScript;
	int spriteCount;
	boolean needsReset;
	int baseLevel;
	int savedDirection;
	int savedFacing;
	int startX;
	int startY;
	int savedFlagA;
	int savedFlagB;
	byte savedFlagC;
	String[] itemNames;
	String[] skillDescs;
	String saveSuffix;
	boolean buyMode;
	public static boolean inBattle;
	boolean showTitle = true;
	String savedCommand = " ";
	String currentCommand = " ";
	int pendingX;
	int pendingY;
	int menuState = -1;
	static byte[] inventory;
	int saveSlotA;
	int saveSlotB;
	Menu mainMenu;
	Menu subMenu;
	Menu sceneMenu;
	boolean paused = true;
	String message;
	private static int scriptPos;
	public int scriptLabelIndex;
	private static Vector scriptLines;
	public static Vector variables;
	public static int scriptState;
	String scriptName;
	public boolean firstFrame = true;
	boolean loadingScript;
	public int lastScrollX;
	public int lastScrollY;

	public Actor addSprite(int spriteNum, int stage, int col, int row) {
		++this.spriteCount;
		// scriptState stays 4 while the sprite is being built and returns to 3 once it is in the
		// list.
		GameCanvas.scriptState = 4;
		final Actor sprite = new Actor(spriteNum, this.spriteCount);
		final int levelDiff = GameCanvas.player.level - this.baseLevel;
		// Applies once, since scaleFlag is cleared. A level gap of 1-3 adds 2%, 4-5 adds 5%, and
		// more adds 10%. Integer division truncates: hp 150 at +5% becomes 157.
		if (sprite.scaleFlag && levelDiff > 0) {
			if (levelDiff <= 3) {
				sprite.hp = (102 * sprite.hp / 100);
				sprite.attack = (102 * sprite.attack / 100);
				sprite.defense = (102 * sprite.defense / 100);
			} else if (levelDiff <= 5) {
				sprite.hp = (105 * sprite.hp / 100);
				sprite.attack = (105 * sprite.attack / 100);
				sprite.defense = (105 * sprite.defense / 100);
			} else {
				sprite.hp = (110 * sprite.hp / 100);
				sprite.attack = (110 * sprite.attack / 100);
				sprite.defense = (110 * sprite.defense / 100);
			}
			sprite.scaleFlag = false;
		}
		sprite.setStage(stage);
		sprite.posX = col * this.tileWidth;
		sprite.posY = row * this.tileHeight;
		// The fallbacks try below, above, right, then left. The last try is kept even if canMove
		// still fails.
		if (sprite.hp == 30000 && sprite.attack == 0) {
			// Try the free spots around the last sprite (or the own spot) until one fits
			if (!this.canMove(sprite)) {
				final Actor last = this.findSpriteById(this.lastSpriteIndex);
				if (last != null) {
					sprite.posY = last.posY + sprite.height;
					if (!this.canMove(sprite)) {
						sprite.posY = last.posY - sprite.height;
					}
					if (!this.canMove(sprite)) {
						sprite.posX = last.posX + sprite.width;
						sprite.posY = last.posY;
					}
					if (!this.canMove(sprite)) {
						sprite.posX = last.posX - sprite.width;
						sprite.posY = last.posY;
					}
				} else {
					final int cx = sprite.posX;
					final int cy = sprite.posY;
					sprite.posY = cy + sprite.height;
					if (!this.canMove(sprite)) {
						sprite.posY = cy - sprite.height;
					}
					if (!this.canMove(sprite)) {
						sprite.posX = cx + sprite.width;
						sprite.posY = cy;
					}
					if (!this.canMove(sprite)) {
						sprite.posX = cx - sprite.width;
						sprite.posY = cy;
					}
				}
			}
		} else if (sprite.kind != 1) {
			// Move the sprite away if it overlaps one of the player's corners
			final int px = this.startX + GameCanvas.player.offsetX;
			final int py = this.startY + GameCanvas.player.offsetY;
			if (sprite.occupies(px, py)
					|| sprite.occupies(px, py + GameCanvas.player.height)
					|| sprite.occupies(px + GameCanvas.player.width, py + GameCanvas.player.height)
					|| sprite.occupies(px + GameCanvas.player.width, py)) {
				sprite.posY += this.tileHeight;
				if (!this.canMove(sprite)) {
					// Twice the step undoes the downward move and goes one tile above the original
					// spot.
					sprite.posY -= this.tileHeight * 2;
				}
				if (!this.canMove(sprite)) {
					sprite.posX += this.tileWidth;
					// Side tries use the player's row rather than the sprite's original row.
					sprite.posY = GameCanvas.player.posY;
				}
				if (!this.canMove(sprite)) {
					sprite.posX -= this.tileWidth * 2;
					sprite.posY = GameCanvas.player.posY;
				}
			}
		}
		GameCanvas.sprites.addElement(sprite);
		GameCanvas.scriptState = 3;

		return sprite;
	}

	public void removeSprite(final int spriteIndex) {
		// Clears the anchor used by addSprite, so later placements fall back to the sprite's own
		// spot.
		this.lastSpriteIndex = -1;
		final int idx = indexOfSprite(spriteIndex);
		GameCanvas.sprites.removeElementAt(idx);
	}

	public void setMode(final int modeVal) {
		if (modeVal == 0) {
			mode = 0;
			this.mainMenu = new Menu( null, null, 1, 1, 1, 1, 0);
			this.mainMenu.itemCount = 1;
			this.buyMode = true;
			this.addMenu(this.mainMenu, 0, 1);
			this.subMenu = this.createMenu(1);
			this.showTitle = false;
		} else if (modeVal == 1) {
			mode = 1;
			this.mainMenu = new Menu( null, null, 1, 1, 1, 1, 0);
			this.mainMenu.itemCount = 1;
			this.buyMode = true;
			this.addMenu(this.mainMenu, 0, 1);
			this.subMenu = this.createMenu(2);
			this.showTitle = false;
			System.out.println("||||||||||||||||||||||||||||||||||||----------+   " + this.title);
		}
	}

	public int addItem(final byte item, final boolean showMsg) {
		int i = -1;
		// A slot holding -1 is free. Returns the slot used, or -1 when the inventory is full.
		for (int j = 0; j < GameCanvas.inventory.length; ++j) {
			if (GameCanvas.inventory[j] == -1) {
				i = j;
				break;
			}
		}
		if (i >= 0) {
			GameCanvas.inventory[i] = item;
			if (showMsg) {
				showMessage("得到:" + this.itemNames[item], 1000, false);
			}
		} else {
			showMessage("物品箱已满", 1000, false);
		}
		// Recomputed even when nothing was added.
		this.initSaveSlots();
		return i;
	}

	public void initSaveSlots() {
		this.saveSlotA = this.computeSlot(0, 1);
		this.saveSlotB = this.computeSlot(2, 3);
	}

	public void setMessage(final String msg) {
		this.message = msg;
		this.fadeCounter = 0;
		GameCanvas.state = 13;
		GameCanvas.running = true;
		GameCanvas.inBattle = true;
		this.paused = false;
	}

	public void resolvePending() {
		if (this.needsReset) {
			this.needsReset = false;
			this.savedX = this.savedDirection;
			this.savedY = this.savedFacing;
			GameCanvas.player.posX = this.startX;
			GameCanvas.player.posY = this.startY;
			GameCanvas.player.flagA = this.savedFlagA;
			GameCanvas.player.flagB = this.savedFlagB;
			GameCanvas.player.flagC = this.savedFlagC;
		}
		// Order matters: a menuState of 1 becomes 2 here, so the following check still runs in
		// this same call.
		if (this.menuState == 0 && this.lastCommand.compareTo(this.currentCommand) == 0) {
			this.queuePending();
		}
		if (this.menuState == 1) {
			this.menuState = 2;
		}
		if (this.menuState == 2 && this.lastCommand.compareTo("/1.s") == 0) {
			final Actor s = this.addSprite(4, 1, GameCanvas.player.posX / this.tileWidth - 1, GameCanvas.player.posY / this.tileHeight);
			s.visible = false;
		}
		// Scanning resets the pending tile to -1, which queuePending treats as "not set".
		if (this.menuState == 3) {
			this.scanMap(this.pendingX, this.pendingY);
			this.menuState = -1;
			this.pendingX = -1;
			this.pendingY = -1;
		}
		if (GameCanvas.player.hp < 0) {
			GameCanvas.player.hp = 0;
		}
		// Saving happens after hp is clamped at 0, so a negative hp is never stored.
		this.saveGame();
		GameCanvas.state = 11;
		this.paused = true;
		GameCanvas.running = false;
	}

	public void runMainScript() {
		this.loadingScript = true;
		GameCanvas.variables = new Vector();
		GameCanvas.scriptLines = new Vector();
		this.loadScript(GameCanvas.mainScript, "/var.s");
		GameCanvas.scriptState = 3;
		// Busy-loops until a ';' line or the end of the lines sets state 5.
		while (GameCanvas.scriptState != 5) {
			this.stepScript();
		}
		this.loadingScript = false;
	}

	private void addScriptLine(final String line) {
		GameCanvas.scriptLines.addElement(line);
	}

	private boolean loadScript(ResourceLoader loader, final String scriptFile) {
		this.scriptLabelIndex = 0;
		if (scriptFile == null) {
			System.out.println(scriptFile);
			return false;
		}
		// Uses fallbackScript when mainScript does not contain the file.
		if (loader.indexOf(scriptFile) < 0) {
			loader = GameCanvas.fallbackScript;
		}
		GameCanvas.scriptState = 4;
		this.scriptName = scriptFile;
		String content = loader.readText(scriptFile);
		// The trailing '\r' terminates the last line so it is not lost. lineStart keeps the
		// previous '\r', and trim() strips it along with any '\n'.
		content = String.valueOf(content) + '\r';
		int lineStart = 0;
		int lineEnd = 0;
		GameCanvas.scriptPos = 0;
		GameCanvas.scriptLines.removeAllElements();
		final int len = content.length();
		String line = null;
		System.out.println("com=" + len);
		for (int i = 0; i < len; ++i) {
			if (content.charAt(i) == '\r') {
				lineEnd = i;
				line = new String(content.substring(lineStart, lineEnd).trim());
				lineStart = i;
				// Blank lines are dropped, so line indexes count only non-empty lines.
				if (line.trim().length() > 0) {
					final char ch0 = line.charAt(0);
					if ((ch0 == '4' || ch0 == 'I')
							&& this.scriptLabelIndex == 0) {
						// Records the index of the first line starting with '4' or 'I'. If none is
						// found, it becomes the line count.
						this.scriptLabelIndex = GameCanvas.scriptLines.size();
					}
					GameCanvas.scriptLines.addElement(line);
				}
			}
			System.out.print(String.valueOf(content.charAt(i)) + " ");
		}
		if (this.scriptLabelIndex == 0) {
			this.scriptLabelIndex = GameCanvas.scriptLines.size();
		}
		System.gc();
		GameCanvas.scriptState = 3;
		return true;
	}

	private void loadScriptFile(final String relPath) {
		this.pendingScript = this.pendingSceneName;
		GameCanvas.scriptState = 5;
		this.loadScript(GameCanvas.mainScript, relPath);
		GameCanvas.scriptPos = -1;
	}

	public final boolean runCommand(final String line) {
		// A line ending in ':' is a label and does nothing.
		if (line.charAt(line.length() - 1) == ':') {
			return true;
		}
		final RoleEntry entry = new RoleEntry();
		// The first character selects the command, and the rest is a comma-separated argument
		// list.
		switch (line.charAt(0)) {
			case '0': {
				this.scanMap(this.getIntArg(line, 1), this.getIntArg(line, 2));
				break;
			}

			case '2': {
				this.saveGame();
				this.showCreateForm();
				break;
			}

			case '3': {
				this.loadLevel(this.getArg(line, 1), this.getArg(line, 2));
				break;
			}

			case '4': {
				int duration = this.getIntArg(line, 2);
				if (duration <= 0) {
					duration = 1000;
				}
				this.showMessage(this.getArg(line, 1), duration,
						this.getBoolArg(line, 3));
				break;
			}

			case '6': {
				this.loadScriptFile(this.getArg(line, 1));
				break;
			}

			case '7': {
				final String varName = this.getArg(line, 1);
				final int varValue = this.getIntArg(line, 2);
				entry.name = varName;
				entry.value = varValue;
				// Always appends. A repeated name adds a second entry, and lookups keep returning
				// the first one.
				GameCanvas.variables.addElement(entry);
				break;
			}

			case '8': {
				RoleEntry target;
				// An unknown name falls back to the first variable, so at least one '7' line must
				// run before any '8'.
				if (this.findVariable(this.getArg(line, 1)) < 0) {
					target = (RoleEntry)GameCanvas.variables.elementAt(0);
				} else {
					target = (RoleEntry)GameCanvas.variables.elementAt(this.findVariable(this.getArg(line, 1)));
				}
				target.value = this.getIntArg(line, 2);
				this.sceneIndex = target.value;
				if (this.sceneIndex > 0) {
					// Mark the reached scene in the record store
					try {
						RecordStore store = RecordStore.openRecordStore(String.valueOf("SCENE") + this.saveSuffix, true);
						if (store.getNumRecords() <= 0) {
							for (int i = 0; i < 15; ++i) {
								GameCanvas.sceneFlags[i] = 0;
							}
							// sceneIndex is 1-based, and the record holds one byte per scene, 15
							// in all.
							GameCanvas.sceneFlags[this.sceneIndex - 1] = 1;
							store.addRecord(GameCanvas.sceneFlags, 0, GameCanvas.sceneFlags.length);
						} else {
							final byte[] v = store.getRecord(1);
							v[this.sceneIndex - 1] = 1;
							int count = 0;
							for (int j = 0; j < v.length; ++j) {
								if (v[j] == 1) {
									++count;
								}
							}
							// The stored record is rewritten only when sceneIndex is at least the
							// number of scenes marked as reached.
							if (this.sceneIndex >= count) {
								store.setRecord(1, v, 0, v.length);
							}
						}
						store.closeRecordStore();
					} catch (Exception ex) {}
				}
				break;
			}

			case '9': {
				// Condition false: skip ahead to the next "a" line
				if (!this.evalCondition(this.getArg(line, 1))) {
					// Stops on the line that is exactly "a", and stepScript then steps past it.
					// There is no nesting: the first "a" closes the block. With no "a", scriptPos
					// reaches the end and the script finishes.
					for (int i = GameCanvas.scriptLines.size(), j = GameCanvas.scriptPos; j < i && ((String)GameCanvas.scriptLines.elementAt(j)).compareTo("a") != 0; ++j) {
						++GameCanvas.scriptPos;
					}
				}
				break;
			}

			case ';': {
				GameCanvas.scriptState = 5;
				// Moving scriptPos to the end stops stepScript, in addition to the state change.
				GameCanvas.scriptPos = GameCanvas.scriptLines.size();
				break;
			}

			case '<': {
				this.addSprite(this.getIntArg(line, 1),
						this.parseDirection(this.getArg(line, 2).toLowerCase()),
						this.getIntArg(line, 3),
						this.getIntArg(line, 4));
				break;
			}

			case '>': {
				GameCanvas.player.setStage(this.parseDirection(this.getArg(line, 1).toLowerCase()));
				break;
			}

			case 'C': {
				this.findSpriteById(this.getIntArg(line, 1)).visible = this.getBoolArg(line, 2);
				break;
			}

			case 'G': {
				int _mode = this.getIntArg(line, 1);
				this.setMode(_mode);
				break;
			}

			case 'H': {
				this.setMessage(this.getArg(line, 1));
				break;
			}

			case 'I': {
				this.resolvePending();
				if (GameCanvas.flagBits[1] == 1) {
					this.repaintNow();
					GameCanvas.state = 39;
				}
				if (this.sceneImages != null) {
					// Drops the scene images so System.gc() can reclaim them.
					this.sceneImages=null;
					System.gc();
				}
				break;
			}

			case 'M': {
				this.loadGame(this.getArg(line, 1));
				break;
			}

			case 'O': {
				final int itemId = this.getIntArg(line, 1);
				final boolean hint = this.getBoolArg(line, 2);
				this.addItem((byte)itemId, hint);
				break;
			}

			case 'V': {
				this.restoreHp(GameCanvas.player.hpMax);
				this.restoreEnergy(GameCanvas.player.energyMax);
				this.restoreMp(GameCanvas.player.mpMax);
				break;
			}

			case ']': {
				this.levelUp();
				break;
			}

			case 'd': {
				this.spawnSprites(this.getIntArg(line, 1),
						this.getIntArg(line, 2));
				break;
			}

			case 'f': {
				GameCanvas.inBattle = false;
				break;
			}

			case 'g': {
				// menuState 0 starts a new script. Otherwise the saved state and command are
				// reloaded, and menuState 3 triggers a map scan in resolvePending.
				if (this.menuState == 0) {
					this.loadScriptFile("/start.s");
					this.menuState = 1;
					break;
				}
				this.loadGame(this.savedCommand);
				this.loadScriptFile(this.currentCommand);
				this.menuState = 3;
				break;
			}

			case 'i': {
				this.showSceneSelect();
				break;
			}

			case 'j': {
				this.onTick(99);
				break;
			}
		}
		return true;
	}

	public void showSceneSelect() {
		try {
			RecordStore store = RecordStore.openRecordStore(String.valueOf("SCENE") + this.saveSuffix, true);
			// With no record, no menu is shown and state is left unchanged.
			if (store.getNumRecords() <= 0) {
				store.closeRecordStore();
				return;
			}
			this.sceneRecord = store.getRecord(1);
			for (int i = 0; i < this.sceneRecord.length; ++i) {}
			store.closeRecordStore();
			final String[] items = new String[this.sceneRecord.length];
			for (int j = 0; j < this.sceneRecord.length; ++j) {
				if (this.sceneRecord[j] == 1) {
					items[j] = GameCanvas.sceneNames[j];
				} else {
					// Unreached scenes get a placeholder label instead of their name.
					items[j] = "未到达";
				}
			}
			(this.sceneMenu = new Menu( "选择场景", items, 22, 12, 6, 2, 60)).build();
			this.sceneMenu.layout();
			this.sceneMenu.setVisible(true);
			this.sceneMenu.show();
			GameCanvas.state = 43;
		}
		catch (Exception ex) {}
	}

	private void queuePending() {
		this.savedCommand = this.pendingScript;
		this.currentCommand = this.lastCommand;
		// -1 means no stored tile, so the player's current tile is used.
		if (this.pendingX == -1) {
			this.pendingX = GameCanvas.player.posX / this.tileWidth;
		}
		if (this.pendingY == -1) {
			this.pendingY = GameCanvas.player.posY / this.tileHeight;
		}
		this.menuState = 0;
		final Actor sprite = this.addSprite(4, 1, this.pendingX, this.pendingY);
		sprite.visible = false;
	}

	/**
	 * Only the first character counts: l=2, r=4, u=3, and anything else is 1.
	 */
	public int parseDirection(final String dir) {
		final char c = dir.charAt(0);
		if (c == 'l') {
			return 2;
		}
		if (c == 'r') {
			return 4;
		}
		if (c == 'u') {
			return 3;
		}
		return 1;
	}

	/**
	 * Returns the opposite of a parseDirection code: 1 and 3 swap, and 2 and 4 swap.
	 */
	public int mapDirection(final int dir) {
		switch (dir) {
			case 1: {
				return 3;
			}

			case 2: {
				return 4;
			}

			case 3: {
				return 1;
			}

			case 4: {
				return 2;
			}

			default: {
				return 1;
			}
		}
	}

	public final boolean evalCondition(final String expr) {
		String left = "";
		int index = 0;
		final String[] pattern = { "<", "=", ">", "!" };
		int token = 0;
		int opPos = 0;
		// Operators are tried in this array order, not by where they appear. So "hp!=3" splits at
		// "=" and reads the variable "hp!". Only single-character forms work, with "!" meaning
		// not-equal, as in "hp!3".
		for (int i = 0, len = pattern.length; i < len; ++i) {
			opPos = expr.indexOf(pattern[i]);
			if (opPos >= 0) {
				token = i;
				break;
			}
		}
		// An expression with no operator is false, so the guarded block is skipped.
		if (opPos < 0) {
			return false;
		}
		// An unknown variable reads as 0, and an unparsable right side also gives 0.
		final int varValue = this.getVariable(expr.substring(0, opPos));
		final int constVal = this.parseInt(expr.substring(opPos + 1,
				expr.length()));
		switch (token) {
			case 0: {
				return varValue < constVal;
			}

			case 1: {
				return varValue == constVal;
			}

			case 2: {
				return varValue > constVal;
			}

			case 3: {
				return varValue != constVal;
			}

			default: {
				return true;
			}
		}
	}

	public final int findVariable(final String name) {
		for (int total = GameCanvas.variables.size(), i = 0; i < total; ++i) {
			// Matching ignores case, and the first match wins.
			if (((RoleEntry)GameCanvas.variables.elementAt(i)).name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
				return i;
			}
		}
		return -1;
	}

	public final int getVariable(final String name) {
		final int total = GameCanvas.variables.size();
		RoleEntry entry = null;
		String varName = null;
		for (int i = 0; i < total; ++i) {
			entry = (RoleEntry)GameCanvas.variables.elementAt(i);
			if (entry.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
				return entry.value;
			}
		}
		return 0;
	}

	public final String getArg(final String line, final int argIndex) {
		try {
			// Drops the command character and appends ',' so the last field is terminated. Fields
			// are 1-based, and a missing field gives null.
			final String content = new String(line.substring(1, line.length()).trim());
			return splitField(String.valueOf(content) + ",", argIndex, ",");
		} catch (Exception e) {
			return null;
		}
	}

	public final boolean getBoolArg(final String line, final int argIndex) {
		try {
			// Only "true", in any case, is true. A missing field also gives false.
			final String val = this.getArg(line, argIndex).toLowerCase();
			if (val.compareTo("true") != 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public final int getIntArg(final String line, final int argIndex) {
		try {
			// A null or malformed field makes parseInt return 0, so missing numbers read as 0.
			return this.parseInt(this.getArg(line, argIndex));
		} catch (Exception e) {
			return 0;
		}
	}

	public final void stepScript() {
		// Only state 3 advances. Any other state leaves scriptPos where it is.
		if (GameCanvas.scriptState == 3) {
			if (GameCanvas.scriptPos < GameCanvas.scriptLines.size()) {
				this.runCommand((String)GameCanvas.scriptLines.elementAt(GameCanvas.scriptPos));
				++GameCanvas.scriptPos;
			} else {
				GameCanvas.scriptState = 5;
				GameCanvas.scriptLines.removeAllElements();
				this.scriptLabelIndex = 0;
			}
		}
	}

	public void drawPanel(final Graphics g, int py, int x, int width,
			int height, final boolean flat) {
		if (!flat) {
			g.setColor(7929856);
			g.fillRect(py, x, width, height);
		}
		if (!flat) {
			g.setColor(7929856);
			g.fillRect(py + 3, x + 3, width - 6, height - 6);
		}
		// The minimum size of 8x16 keeps the inner block's width-6 and height-6 positive.
		if (flat) {
			if (width < 8) {
				width = 8;
			}
			if (height < 16) {
				height = 16;
			}
			GameCanvas.panelColor = -2063597568;
			this.drawColorBlock(g, GameCanvas.panelColor, py + 3, x + 3,
					width - 6, height - 6);
		}
		// py is the left edge and x the top edge. Edges are tiled one extra time, and the clip
		// trims the overflow.
		g.setClip(py - 3, x, width - 4, height);
		for (int i = 0; i < width / this.panelImages[1].getWidth() + 1; ++i) {
			this.drawImage(g, this.panelImages[1],
					py + this.panelImages[1].getWidth() * i + 4, x);
			this.drawImage(g, this.panelImages[7],
					py + this.panelImages[1].getWidth() * i + 4, x + height
							- this.panelImages[7].getHeight());
		}
		g.setClip(py, x + 3, width, height - 6);
		for (int i = 0; i < height / this.panelImages[3].getHeight() + 1; ++i) {
			this.drawImage(g, this.panelImages[3], py, x
					+ this.panelImages[3].getHeight() * i);
			this.drawImage(g, this.panelImages[5], py + width
					- this.panelImages[5].getWidth(), x
					+ this.panelImages[5].getHeight() * i);
		}
		// The clip is reset before drawing the corners, so they overlay the edge tiles.
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		this.drawImage(g, this.panelImages[0], py, x);
		this.drawImage(g, this.panelImages[2], py + width
				- this.panelImages[2].getWidth(), x);
		this.drawImage(g, this.panelImages[6], py, x + height
				- this.panelImages[6].getHeight());
		this.drawImage(g, this.panelImages[8], py + width
				- this.panelImages[8].getWidth(), x + height
				- this.panelImages[8].getHeight());
	}

	public void drawColorBlock(final Graphics g, final int color, final int x,
			final int y, final int width, final int height) {
		// Allocates width*height ints on every call.
		final int n = width * height;
		final int[] data = new int[n];
		for (int i = 0; i < n; ++i) {
			data[i] = color;
		}
		// processAlpha is true, so the alpha byte of color is honored.
		g.drawRGB(data, 0, width, x, y, width, height, true);
	}

	public String splitField(final String str, final int index,
			final String delim) {
		final int start = this.findFieldStart(str, index, delim);
		if (start == -1) {
			return null;
		}
		final int end = this.findFieldEnd(str, index, delim);
		return new String(str.substring(start, end));
	}

	public int findFieldStart(final String str, final int index,
			final String delim) {
		// For "a,b,c," with index 3, returns 4, the position after the second delimiter.
		if (index == 1) {
			return 0;
		}
		int start = 0;
		int pos = 0;
		int count = 1;
		do {
			pos = str.indexOf(delim, start);
			++count;
			if (pos == -1) {
				return -1;
			}
			start = pos + delim.length();
		} while (count != index);
		return start;
	}

	public int findFieldEnd(final String str, final int index,
			final String delim) {
		// Returns the position of the index-th delimiter. For "5,10," with index 2, the field is
		// 2..4, which gives "10".
		int pos = 0;
		int start = 0;
		int count = 0;
		while (true) {
			pos = str.indexOf(delim, start);
			++count;
			if (pos == -1) {
				return str.length();
			}
			if (count == index) {
				return pos;
			}
			start = pos + delim.length();
		}
	}

	public int parseInt(final String str) {
		try {
			return Integer.valueOf(str);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void updateScroll() {
		if (this.firstFrame) {
			// The first frame draws the whole visible map, so there is no previous position to
			// shift from.
			this.renderFullMap();
			this.firstFrame = false;
			return;
		}
		final int tx = this.getTileX();
		final int ty = this.getTileY();
		final int wt = this.getMaxTileX();
		final int ht = this.getMaxTileY();
		// Only one axis is handled per call, and horizontal takes priority. A vertical change is
		// applied on a later call.
		if (this.lastScrollX == tx && this.lastScrollY == ty) {
			return;
		}
		final Graphics g = GameCanvas.scrollBuffer.getGraphics();
		final Graphics gi = GameCanvas.scrollImage.getGraphics();
		final int iw = GameCanvas.scrollImage.getWidth();
		final int ih = GameCanvas.scrollImage.getHeight();
		gi.setColor(0);
		final int endY = ty + ht;
		final int endX = tx + wt;
		final int lastY = endY - 1;
		final int lastX = endX - 1;
		if (this.lastScrollX < tx) {
			// Scrolling right copies the buffer onto itself shifted one tile left, then draws the
			// new right column.
			this.drawImage(g, GameCanvas.scrollBuffer, -this.tileWidth, 0);
			for (int row = endY - 1; row >= ty; --row) {
				this.drawTile(g, lastX, row, tx, ty);
			}
			this.lastScrollX = tx;
		} else if (this.lastScrollX > tx) {
			// Leftward and upward shifts go through scrollImage one row strip at a time, bottom
			// row first, instead of copying the buffer onto itself.
			for (int row = this.scrollMax; row >= 0; --row) {
				gi.fillRect(0, 0, iw, ih);
				this.drawImage(gi, GameCanvas.scrollBuffer, 0, -row * this.tileHeight);
				this.drawImage(g, GameCanvas.scrollImage, this.tileWidth, row * this.tileHeight);
			}
			for (int row = endY - 1; row >= ty; --row) {
				this.drawTile(g, tx, row, tx, ty);
			}
			this.lastScrollX = tx;
		} else if (this.lastScrollY < ty) {
			this.drawImage(g, GameCanvas.scrollBuffer, 0, -this.tileHeight);
			for (int col = endX - 1; col >= tx; --col) {
				this.drawTile(g, col, lastY, tx, ty);
			}
			this.lastScrollY = ty;
		} else if (this.lastScrollY > ty) {
			for (int row = this.scrollMax; row >= 0; --row) {
				gi.fillRect(0, 0, iw, ih);
				this.drawImage(gi, GameCanvas.scrollBuffer, 0, -row * this.tileHeight);
				this.drawImage(g, GameCanvas.scrollImage, 0, (row + 1) * this.tileHeight);
			}
			for (int col = endX - 1; col >= tx; --col) {
				this.drawTile(g, col, ty, tx, ty);
			}
			this.lastScrollY = ty;
		}
	}
}
