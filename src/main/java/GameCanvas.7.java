import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen handling map scrolling, tile and actor collision, script triggers, the HUD and
 * message boxes.
 */
public class GameCanvas extends BaseCanvas implements Runnable, CommandListener {

	static final String[] onOffLabels = { "开", "关" };

	static final String[] effectHelpItems = { "光影效果", "帮助提示" };

	static final int[] layoutValues = { 10, 25, 45, 11, 25, 42, 25 };

	static byte state;

	byte defaultView;

	static ResourceLoader mainScript;

	Image avatar;

	Image background2;

	Image barImage;

	Image barTile;

	static Image mapBuffer;

	static Image panelImage;

	static int[][] maskPixels = new int[3][1];

	static int[][] pixelBuffer = new int[3][1];

	static int[] bufferWidths = new int[3];

	static int[] bufferHeights = new int[3];

	/**
	 * Entries 0 and 1 choose the first or second label in updateOptionLabels.
	 */
	public static byte[] flagBits = new byte[4];

	byte[] collisionMap;

	Image[] tileImages;

	static Actor player;

	static Vector drawables = new Vector();

	static Vector effects = new Vector();

	byte bytesPerCell = 2;

	int cameraX;

	int cameraY;

	String[] entryNames;

	int mapWidth;

	int mapHeight;

	int tileWidth;

	int tileHeight;

	int lastSpriteIndex;

	int checkedTile;

	boolean blocked;

	boolean aggressive;

	int lastTile;

	String stageName;

	String label = new String(" ");

	int queueSize = 5;

	/**
	 * queueX holds the id and queueY the count of each spawnSprites call.
	 */
	int[] queueX = new int[queueSize];

	int[] queueY = new int[queueSize];

	int queueCount;

	int emptyTile;

	Image[] iconFrames;

	static byte[] inventory;

	int saveSlotA;

	int saveSlotB;

	Menu infoPanel;

	Menu activeMenu;

	Menu effectsMenu;

	int pageIndex;

	static String[] pageLines;

	/**
	 * 5 allows tile and actor scripts to fire, and firing sets 3. scanMap and showMessage hold 4
	 * while they run.
	 */
	public static int scriptState;

	public int viewOffsetX;

	public int viewOffsetY;

	public static Image drawMaskedSprite(Graphics graphics, Image srcImage, Image maskImage, int srcX, int srcY, int destX,
			int destY, int frameIndex, int maskOffset, boolean returnNull, boolean skipBlack) {
		// The frame must lie fully inside the screen with one pixel to spare. Otherwise nothing is
		// read or drawn and null is returned.
		if (srcX < 0 || srcY < 0 || srcX > BaseCanvas.screenWidth - bufferWidths[frameIndex] - 1
				|| srcY > BaseCanvas.screenHeight - bufferHeights[frameIndex] - 1) {
			return null;
		}
		int[] pixels = pixelBuffer[frameIndex];
		srcImage.getRGB(pixels, 0, bufferWidths[frameIndex], srcX + destX, srcY + destY, bufferWidths[frameIndex],
				bufferHeights[frameIndex]);

		int[] colors = maskPixels[frameIndex];
		// processed ten pixels per pass; pixels beyond the last full group of ten stay as read
		int step = bufferWidths[frameIndex] * bufferHeights[frameIndex] / 10 * 10;
		// A 15x7 buffer has 105 pixels, so 100 are processed and the last 5 stay as read.
		for (int i = 0; i < step; i += 10) {
			// A mask pixel equal to transparentMask clears the output pixel to 0, which drawRGB
			// with alpha shows as transparent. Other pixels are blended using the mask bits from
			// 16 up as the level.
			if (colors[i] != BaseCanvas.transparentMask) {
				pixels[i] = Game.colorBlender.blendColor(pixels[i], maskOffset, colors[i] >> 16);
			} else {
				pixels[i] = 0;
			}
			if (colors[i + 1] != BaseCanvas.transparentMask) {
				pixels[i + 1] = Game.colorBlender.blendColor(pixels[i + 1], maskOffset, colors[i + 1] >> 16);
			} else {
				pixels[i + 1] = 0;
			}
			if (colors[i + 2] != BaseCanvas.transparentMask) {
				pixels[i + 2] = Game.colorBlender.blendColor(pixels[i + 2], maskOffset, colors[i + 2] >> 16);
			} else {
				pixels[i + 2] = 0;
			}
			if (colors[i + 3] != BaseCanvas.transparentMask) {
				pixels[i + 3] = Game.colorBlender.blendColor(pixels[i + 3], maskOffset, colors[i + 3] >> 16);
			} else {
				pixels[i + 3] = 0;
			}
			if (colors[i + 4] != BaseCanvas.transparentMask) {
				pixels[i + 4] = Game.colorBlender.blendColor(pixels[i + 4], maskOffset, colors[i + 4] >> 16);
			} else {
				pixels[i + 4] = 0;
			}
			if (colors[i + 5] != BaseCanvas.transparentMask) {
				pixels[i + 5] = Game.colorBlender.blendColor(pixels[i + 5], maskOffset, colors[i + 5] >> 16);
			} else {
				pixels[i + 5] = 0;
			}
			if (colors[i + 6] != BaseCanvas.transparentMask) {
				pixels[i + 6] = Game.colorBlender.blendColor(pixels[i + 6], maskOffset, colors[i + 6] >> 16);
			} else {
				pixels[i + 6] = 0;
			}
			if (colors[i + 7] != BaseCanvas.transparentMask) {
				pixels[i + 7] = Game.colorBlender.blendColor(pixels[i + 7], maskOffset, colors[i + 7] >> 16);
			} else {
				pixels[i + 7] = 0;
			}
			if (colors[i + 8] != BaseCanvas.transparentMask) {
				pixels[i + 8] = Game.colorBlender.blendColor(pixels[i + 8], maskOffset, colors[i + 8] >> 16);
			} else {
				pixels[i + 8] = 0;
			}
			if (colors[i + 9] != BaseCanvas.transparentMask) {
				pixels[i + 9] = Game.colorBlender.blendColor(pixels[i + 9], maskOffset, colors[i + 9] >> 16);
			} else {
				pixels[i + 9] = 0;
			}
		}

		// With returnNull set, the blended pixels come back as a new image and nothing is drawn.
		if (returnNull) {
			return Image.createRGBImage(pixels, bufferWidths[frameIndex], bufferHeights[frameIndex], true);
		}
		graphics.drawRGB(pixels, 0, bufferWidths[frameIndex], srcX, srcY, bufferWidths[frameIndex],
				bufferHeights[frameIndex], true);
		return null;
	}

	/**
	 * Each channel mixes toward a tint as (c * (255 - i) + tint * i) / 255. For example, red 100
	 * with id 0 and level 128 gives (100*127 + 105*128) / 255 = 102. A level below 5 yields 0, a
	 * fully transparent pixel. An id outside 0 to 3 leaves the tint at zero, so the result darkens
	 * toward black.
	 */
	public int blendColor(int color, int id, int level) {
		int red = (byte) (color >> 16) & 0xFF;
		int green = (byte) (color >> 8) & 0xFF;
		byte blue = (byte) (color & 0xFF);

		int r = 0;
		int g = 0;
		int b = 0;
		int i = level & 0xFF;
		if (i < 5) {
			return 0;
		}

		switch (id) {
		case 0:
			r = red + 5;
			g = green + 100;
			b = blue + 10;
			break;
		case 1:
			r = red + 5;
			g = green + 80;
			b = blue + 5;
			break;
		case 2:
			r = red + 5;
			g = green + 5;
			b = blue + 80;
			break;
		case 3:
			r = red + 30;
			g = green + 10;
			b = blue + 140;
		}

		if (r > 255) {
			r = 255;
		}
		if (g > 255) {
			g = 255;
		}
		if (b > 255) {
			b = 255;
		}
		return 0xFF000000 | (red * (255 - i) + r * i) / 255 << 16 | (green * (255 - i) + g * i) / 255 << 8
				| (blue * (255 - i) + b * i) / 255;
	}

	public void drawHud(Graphics graphics) {
		graphics.drawImage(barImage, 0, 0, 20);
		graphics.drawImage(barTile, 0, BaseCanvas.screenHeight - 22, 0);
		graphics.drawImage(barTile, 20, BaseCanvas.screenHeight - 22, 0);
		graphics.drawImage(barTile, 39, BaseCanvas.screenHeight - 22, 0);
		graphics.setColor(255, 0, 0);
		// Bars are 24 pixels wide when full, so hp 30 of 60 fills 12. The exp bar fills by exp
		// over exp plus getLevelSpan().
		graphics.fillRect(20, 3, 24 * player.hp / player.maxHp, 3);
		graphics.setColor(0, 0, 255);
		graphics.fillRect(20, 7, 24 * player.mp / player.maxMp, 3);
		graphics.setColor(0, 255, 0);
		graphics.fillRect(20, 11, 24 * player.exp / (getLevelSpan() + player.exp), 3);
		// A negative slot or stored icon index draws nothing.
		if (saveSlotA >= 0 && inventory[saveSlotA] >= 0) {
			graphics.drawImage(iconFrames[inventory[saveSlotA]], 22, BaseCanvas.screenHeight - 19, 20);
		}
		if (saveSlotB >= 0 && inventory[saveSlotB] >= 0) {
			graphics.drawImage(iconFrames[inventory[saveSlotB]], 44, BaseCanvas.screenHeight - 19, 20);
		}
		graphics.drawImage(avatar, 3, BaseCanvas.screenHeight - 19, 20);
	}

	public void movePlayer(int stance) {
		player.setFacing(stance);
		int tile = tileIndex(player.posX + player.offsetX + player.hitWidth / 2,
				player.posY + player.offsetY + player.hitHeight / 2);
		int k = findEntryIndex(tile);
		// A tile script fires only on entering a new tile while scriptState is 5. It sets
		// scriptState to 3, so it will not fire again until that is reset. lastTile is updated
		// after the check, so standing still never retriggers.
		if (k != -1 && lastTile != tile && scriptState == 5) {
			runScript(mainScript, new StringBuffer().append("/").append(entryNames[k]).toString());
			scriptState = 3;
		}

		lastTile = tile;
		// In state 11, moving at speed 6 drains cooldown. With cooldownMax 100, the player stays
		// at 6 while cooldown is above 20, then drops to 4.
		if (state == 11) {
			if (player.cooldown > 0 && player.speed == 6) {
				player.cooldown--;
			}
			if (player.cooldown > player.cooldownMax / 5) {
				player.speed = 6;
			} else {
				player.speed = 4;
			}
		}

		if (stance <= 4) {
			player.stance = stance;
			if (canMove(player)) {
				scrollOrMove(stance);
			}
		} else {
			player.stance = stance;

			// A diagonal stance is tried one axis at a time, so one axis can still move when the
			// other is blocked. The stance is restored afterwards.
			int j = player.stances.length;
			for (int l = 0; l < j; l++) {
				player.setFacing(player.stances[l]);
				if (canMove(player)) {
					scrollOrMove(player.stances[l]);
				}
			}

			player.setStance(player.stance);
		}
	}

	public boolean canMove(Actor actor) {
		blocked = false;
		aggressive = false;
		checkedTile = -1;
		int j = 1;

		int x = actor.posX + actor.offsetX;
		int y = actor.posY + actor.offsetY;
		int checkX = actor.posX;
		int checkY = actor.posY;

		// diagonal stances move at half speed vertically
		int movePixels = actor.speed;
		if (actor.stance > 4) {
			movePixels /= 2;
		}

		switch (actor.facing) {
		case 1:
			x += 0;
			y += movePixels;
			checkX += 0;
			checkY += movePixels;
			break;
		case 2:
			x -= actor.speed;
			y += 0;
			checkX -= actor.speed;
			checkY += 0;
			break;
		case 3:
			x += 0;
			y -= movePixels;
			checkX += 0;
			checkY -= movePixels;
			break;
		case 4:
			x += actor.speed;
			y += 0;
			checkX += actor.speed;
			checkY += 0;
		}

		// The map bounds use the position without offset, while the tile tests use the offset
		// position. Leaving the map clears lastSpriteIndex for actor 0.
		if (checkX < 0 || checkY < 0 || checkX + actor.width >= mapWidth * tileWidth
				|| checkY + actor.height >= mapHeight * tileHeight) {
			if (actor.id == 0) {
				lastSpriteIndex = -1;
			}
			return false;
		}

		// Nine points of the moved hit box are tested: the edge midpoints, the corners and the
		// center. checkedTile keeps the first point that fails.
		int tile = tileIndex(x + actor.hitWidth / 2, y);
		checkedTile = tile;
		if (!isWalkable(tile)) {
			blocked = true;
			return false;
		}

		tile = tileIndex(x + actor.hitWidth / 2, y + actor.hitHeight);
		checkedTile = tile;
		if (!isWalkable(tile)) {
			blocked = true;
			return false;
		}

		tile = tileIndex(x, y + actor.hitHeight / 2);
		checkedTile = tile;
		if (!isWalkable(tile)) {
			blocked = true;
			return false;
		}

		tile = tileIndex(x + actor.hitWidth, y + actor.hitHeight / 2);
		checkedTile = tile;
		if (!isWalkable(tile)) {
			blocked = true;
			return false;
		}

		tile = tileIndex(x, y);
		checkedTile = tile;
		if (!isWalkable(tile)) {
			blocked = true;
			return false;
		}

		tile = tileIndex(x + actor.hitWidth, y);
		checkedTile = tile;
		if (!isWalkable(tile)) {
			blocked = true;
			return false;
		}

		tile = tileIndex(x + actor.hitWidth, y + actor.hitHeight);
		checkedTile = tile;
		if (!isWalkable(tile)) {
			blocked = true;
			return false;
		}

		tile = tileIndex(x, y + actor.hitHeight);
		checkedTile = tile;
		if (!isWalkable(tile)) {
			blocked = true;
			return false;
		}

		tile = tileIndex(x + actor.hitWidth / 2, y + actor.hitHeight / 2);
		checkedTile = tile;
		if (!isWalkable(tile)) {
			blocked = true;
			return false;
		}

		// Only actors less than two tiles away on both axes are tested, and any contact stops the
		// move. If the mover is not kind 1, is alive and talkable, the first drawable was hit and
		// scriptState is 5, the mover's own script runs. A kind 1 mover instead turns the touched
		// actor to the player's facing and runs that actor's script. Any exception here lets the
		// move through.
		try {
			int count = drawables.size();

			for (int i = 0; i < count; i++) {
				Actor other = (Actor) drawables.elementAt(i);
				int dxTiles = Math.abs(other.posX - actor.posX) / tileWidth;
				int dyTiles = Math.abs(other.posY - actor.posY) / tileHeight;

				if (other.id != actor.id && dxTiles < 2 && dyTiles < 2) {
					if (other.containsPoint(x, y)) {
						j = 0;
					} else if (other.containsPoint(x + actor.hitWidth, y)) {
						j = 0;
					} else if (other.containsPoint(x, y + actor.hitHeight)) {
						j = 0;
					} else if (other.containsPoint(x + actor.hitWidth, y + actor.hitHeight)) {
						j = 0;
					} else if (other.containsPoint(x + actor.hitWidth / 2, y + actor.hitHeight / 2)) {
						j = 0;
					}

					if (j == 0) {
						if (actor.kind != 1 && i == 0 && actor.talkable && actor.hp > 0 && scriptState == 5) {
							aggressive = true;
							lastSpriteIndex = actor.id;
							if (player.hp > 0) {
								runScript(mainScript, actor.name);
							}
							scriptState = 3;
						}

						if (actor.kind == 1) {
							lastSpriteIndex = ((Actor) drawables.elementAt(i)).id;
							Actor target = findSpriteById(lastSpriteIndex);
							if (target != null && scriptState == 5 && target.talkable) {
								target.setFacing(player.facing);
								if (player.hp > 0) {
									runScript(mainScript, target.name);
								}
								scriptState = 3;
								return false;
							}

						}

						return false;
					}
				}
			}

			return true;
		} catch (Exception e) {
			return true;
		}
	}

	public void updateOptionLabels() {
		String s = onOffLabels[0];
		if (flagBits[0] == 0) {
			s = onOffLabels[1];
		}

		effectsMenu.options[0] = new StringBuffer().append(effectHelpItems[0]).append(s).toString();

		s = onOffLabels[0];
		if (flagBits[1] == 0) {
			s = onOffLabels[1];
		}

		effectsMenu.options[1] = new StringBuffer().append(effectHelpItems[1]).append(s).toString();
	}

	public void maybeTurn(Actor actor, int chance) {
		int choice = 0;
		// Roughly one call in chance picks a new facing from 1 to 4; chance must not be zero.
		// Otherwise the stance is left alone.
		if (BaseCanvas.random.nextInt() % chance == 0) {
			choice = Math.abs(BaseCanvas.random.nextInt() % 4) + 1;
		}

		switch (choice) {
		case 1:
			actor.setStance(1);
			break;
		case 2:
			actor.setStance(2);
			break;
		case 3:
			actor.setStance(3);
			break;
		case 4:
			actor.setStance(4);
		}
	}

	public void advanceSprite(Actor actor) {
		if (actor.moving && actor.animated) {
			switch (actor.facing) {
			case 1:
				actor.posY += actor.speed;
				break;
			case 2:
				actor.posX -= actor.speed;
				break;
			case 3:
				actor.posY -= actor.speed;
				break;
			case 4:
				actor.posX += actor.speed;
			}

			actor.frame++;

			// Frames wrap to 0 at frameCount. This step does no collision test.
			if (actor.frame >= actor.frameCount) {
				actor.frame = 0;
			}
		}

	}

	public boolean isWalkable(int tile) {
		try {
			// Each cell is two bytes, after a four-byte header. A cell blocks when its first byte
			// is zero or any of its first bytesPerCell bytes is negative. An index outside the
			// array, including a negative tile, counts as not walkable.
			if (collisionMap[tile * 2 + 4] == 0) {
				return false;
			}
			for (int i = 0; i < bytesPerCell; i++) {
				if (collisionMap[tile * 2 + i + 4] < 0) {
					return false;
				}
			}

			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public int tileIndex(int x, int y) {
		// Tiles are numbered row by row. With 16-pixel tiles and mapWidth 20, point (40, 35) is
		// tile 2*20 + 2 = 42.
		return y / tileHeight * mapWidth + x / tileWidth;
	}

	public boolean isOnScreen(Actor actor) {
		// tryScroll drives the camera into negative values as the view advances, so the absolute
		// value gives the map pixel at the screen's top-left.
		int x = Math.abs(cameraX);
		int y = Math.abs(cameraY);

		if (actor.posX + actor.width > x && actor.posY + actor.height > y && actor.posX < x + BaseCanvas.screenWidth
				&& actor.posY < y + BaseCanvas.screenHeight) {
			return true;
		}
		return false;
	}

	/**
	 * Direction 2 needs the player's center at or right of screen center, 4 at or left, 3 at or
	 * below and 1 at or above. Any other value allows scrolling.
	 */
	public boolean canScrollDir(int dir) {
		int posX = player.screenX + player.width / 2;
		int posY = player.screenY + player.height / 2;
		int centerX = BaseCanvas.screenWidth / 2;
		int centerY = BaseCanvas.screenHeight / 2;

		if (dir == 2) {
			if (posX < centerX) {
				return false;
			} else {
				return true;
			}
		}
		if (dir == 4) {
			if (posX > centerX) {
				return false;
			} else {
				return true;
			}
		}
		if (dir == 3) {
			if (posY < centerY) {
				return false;
			} else {
				return true;
			}
		}
		if (dir == 1) {
			if (posY > centerY) {
				return false;
			} else {
				return true;
			}
		}

		return true;
	}

	public Actor findSpriteById(int id) {
		try {
			int index = indexOfSprite(id);
			// An id that is not found gives index -1, which elementAt rejects, so null is
			// returned.
			return (Actor) drawables.elementAt(index);
		} catch (Exception e) {
			return null;
		}
	}

	public int indexOfSprite(int id) {
		Object obj = null;
		int count = drawables.size();
		for (int i = 0; i < count; i++) {
			if (((Actor) drawables.elementAt(i)).id == id) {
				return i;
			}
		}
		return -1;
	}

	public boolean tryScroll(int dir, int amount) {
		int step = amount;
		// Diagonal stances halve only the vertical scroll, matching canMove. At a map edge this
		// returns false, so scrollOrMove clamps the player instead.
		if (player.stance > 4) {
			step = amount / 2;
		}
		switch (dir) {
		case 1:
			if (cameraY < 0) {
				cameraY += step;
				return true;
			} else {
				return false;
			}
		case 2:
			if (cameraX > BaseCanvas.screenWidth - mapWidth * tileWidth) {
				cameraX -= amount;
				return true;
			} else {
				return false;
			}
		case 3:
			if (cameraY > BaseCanvas.screenHeight - mapHeight * tileHeight) {
				cameraY -= step;
				return true;
			} else {
				return false;
			}
		case 4:
			if (cameraX < 0) {
				cameraX += amount;
				return true;
			} else {
				return false;
			}

		}
		return true;
	}

	private void scrollOrMove(int dir) {
		if (canScrollDir(dir)) {
			if (tryScroll(dir, player.speed)) {
				player.move(dir);
			} else {
				player.clampTo(dir, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
			}
		} else {
			player.clampTo(dir, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		}
	}

	public void scanMap(int columns, int rows) {
		scriptState = 4;
		cameraY = 0;
		cameraX = 0;
		player.reset();
		player.stance = 1;
		int speed = player.speed;
		// Speed is set to one tile so each call scrolls or moves exactly one tile; ten columns
		// means ten calls. The saved speed is restored after both passes.
		player.speed = tileWidth;

		int limitX = columns * tileWidth;
		int limitY = rows * tileHeight;

		for (int i = 0; i < limitX; i += player.speed) {
			scrollOrMove(2);
		}

		player.speed = tileHeight;
		for (int i = 0; i < limitY; i += player.speed) {
			scrollOrMove(3);
		}
		player.speed = speed;

		scriptState = 3;
	}

	public void showMessage(String text, int id, boolean bflag) {
		pageIndex = id;
		pageLines = wrapText(text, BaseCanvas.screenWidth - 40);

		int visible = pageLines.length;
		// At most four lines show at once, but the vertical centering uses the full line count at
		// 17 pixels each.
		if (visible >= 5)
			visible = 4;

		activeMenu = new Menu(null, pageLines, 8, (BaseCanvas.screenHeight - pageLines.length * 17) / 2, visible, 1,
				BaseCanvas.screenWidth - 26);
		activeMenu.wrapping = false;
		activeMenu.closable = bflag;
		activeMenu.activate(true);
		activeMenu.reset();

		// The current state is kept in defaultView before switching to 14, so it can be returned
		// to.
		defaultView = state;
		state = 14;
		scriptState = 4;
	}

	public void releaseResources() {
		// References are dropped before System.gc, so the memory is free when loadImages reloads.
		effects.removeAllElements();
		label = " ";
		stageName = null;
		tileImages = null;
		entryNames = null;

		clearImageCache();
		collisionMap = null;
		infoPanel = null;

		panelImage = null;
		mapBuffer = null;
		barImage = null;
		avatar = null;

		System.gc();

		viewOffsetX = 0;
		viewOffsetY = 0;
		loadImages();
	}

	public void spawnSprites(int id, int count) {
		// Only four requests are recorded in the five slots. Later calls still spawn but go
		// unrecorded.
		if (queueCount + 1 < queueSize) {
			queueX[queueCount] = id;
			queueY[queueCount] = count;
			queueCount++;
		}
		int x = 0;
		int y = 0;
		boolean valid = false;

		// Cells come from columns 0 to mapWidth-1 and rows 1 to mapHeight-3, so the row below
		// stays inside the map. mapHeight must exceed 3, and the search repeats forever if no cell
		// qualifies.
		for (int i = 0; i < count; i++) {
			// pick a random free cell whose cell below is also free
			while (!valid) {
				x = Math.abs(BaseCanvas.random.nextInt() % mapWidth);
				y = Math.abs(BaseCanvas.random.nextInt() % (mapHeight - 3)) + 1;

				if (getTileValue(x, y, 0) == emptyTile && getTileValue(x, y + 1, 0) == emptyTile
						&& isWalkable(y * mapWidth + x) && isWalkable((y + 1) * mapWidth + x)
						&& !isCellOccupied(x, y)) {
					valid = true;
				}
			}

			addSprite(id, Math.abs(BaseCanvas.random.nextInt() % 4) + 1, x, y);
			valid = false;
		}
	}

	private boolean isCellOccupied(int x, int y) {
		Object obj = null;
		int count = drawables.size();
		for (int i = 0; i < count; i++) {
			Actor a = (Actor) drawables.elementAt(i);
			// Only the actor's top-left tile is compared, against both row y and row y + 1.
			if (a.posX / tileWidth == x && a.posY / tileHeight == y) {
				return true;
			}

			if (a.posX / tileWidth == x && a.posY / tileHeight == y + 1) {
				return true;
			}
		}

		return false;
	}

}
