/*
 * Runs every screen of the game from one state-keyed draw routine. drawScreen paints the current
 * state each frame and also acts on the last key action, moving to other screens through
 * pushState, setScreen or direct writes to state. changeState prepares the state it is given: it
 * loads images and text and resets fields that the drawing code then relies on, such as helpLines
 * for state 7 or titleImages for state 22. keyPressed folds device key codes into the small action
 * codes tested by drawScreen and the in-game handlers. hideNotify parks the game in pause state 9,
 * and keyPressed leaves that state for the saved one.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends GameEngine {

	public String[] helpLines;
	public String[] aboutLines;
	/**
	 * Pixel offset of the help or about text; it stays at zero or below, because any scroll step
	 * that would make it positive is undone.
	 */
	public int scrollOffset;

	public String[] dialogLines;
	/**
	 * Index into dialogLines of the line being shown; it also selects which face frames state 11
	 * draws, from 0 to 2.
	 */
	public int dialogStep;
	/**
	 * Frame counter for state 0: image 59 shows for the first 35 frames, then image 58, and state
	 * 1 follows once the counter passes 70.
	 */
	public int introTimer;

	/**
	 * Holds the twelve images title/001.png to title/012.png; they are loaded on entering state 22
	 * and dropped on entering state 2.
	 */
	public Image[] titleImages;
	/**
	 * Below 100 while the title dialog is open; afterwards it steps through 100 to 112, mostly one
	 * stage per frame.
	 */
	public int titleStage;
	public int titleTimer;
	/**
	 * Subtracted from 176 as the x of the stage 103 animation.
	 */
	public int titleSlide;
	/**
	 * Grows by 10 per frame in stage 110 until it equals the width of titleImages[5], sliding that
	 * image in from the left edge.
	 */
	public int titleReveal;

	public GameCanvas() {
		setFullScreenMode(true);
		loadResource(0);
		loadResource(58);
		loadResource(59);
		initEngine();
		// The help and about files are appended to texts[25] and texts[26] with nothing between
		// lines; changeState later wraps them at 171 pixels and passes '^' as the break character.
		texts = readLines("/res/l_ch.txt", 2);
		String[] extra = readLines("/res/help.txt", 2);
		for (int i = 0; i < extra.length; i++) {
			texts[25] += extra[i];
		}
		extra = readLines("/res/about.txt", 2);
		for (int i = 0; i < extra.length; i++) {
			texts[26] += extra[i];
		}

		// Registers name-to-number pairs as strings through putConfig; the numbers are used
		// exactly as written here.
		putConfig("GAME_SAVE", "20");
		putConfig("GAME_END", "19");
		putConfig("DEAD", "3840");
		putConfig("STAND", "0");
		putConfig("自动触发", "0");
		putConfig("坐标触发", "1");
		putConfig("行列触发", "2");
		putConfig("时间触发", "3");
		putConfig("精灵触发", "4");
		putConfig("人数触发", "5");
		putConfig("ATT", "512");
		putConfig("ACT_FOOT0", "26");
		putConfig("ACT_FOOT2", "26");
		putConfig("ACT_ATT1", "24");
		putConfig("ACT_ATT2", "25");
		putConfig("ACT_ATT3", "26");
		putConfig("ACT_ATT4", "27");
		putConfig("ACT_ATT5", "28");
		putConfig("红兵", "4");
		putConfig("蓝兵", "5");
		putConfig("刀兵", "6");
		putConfig("BOSS1", "14");
		putConfig("BOSS2", "15");
		putConfig("BOSS3", "16");
		putConfig("BOSS4", "17");
		putConfig("BOSS5", "18");
		putConfig("BOSS6", "19");
		// Takes totalCount as it stands after initEngine; later changes to it are not reflected in
		// this entry.
		putConfig("ALL_DEAD", "" + totalCount);
	}

	/**
	 * Dropping the wrapped lines makes changeState rebuild them the next time state 7 or 8 is
	 * entered.
	 */
	private void clearTextLines() {
		helpLines = null;
		aboutLines = null;
		scrollOffset = 0;
	}

	private void clearDialog() {
		dialogLines = null;
		dialogStep = 0;
	}

	/**
	 * Opens the first line of the title dialog before loading images; state 22 waits on that
	 * dialog before starting its animation.
	 */
	private void loadTitleImages() {
		setBgm(1);
		titleStage = 0;
		titleImages = new Image[12];
		showDialog("", readLines("/res/title/dialog.txt", 2)[0], 176, 2);
		for (int i = 0; i < titleImages.length; i++) {
			// Pads the number to three digits: i = 0 gives "001.png", i = 9 gives "010.png", i =
			// 11 gives "012.png".
			String pad = i + 1 < 10 ? "00" : "0";
			titleImages[i] = loadImage("title/" + pad + (i + 1) + ".png");
		}
	}

	private void releaseTitleImages() {
		titleImages = null;
	}

	/**
	 * Paints one frame for the current state and applies the action code stored by keyPressed.
	 * Many states change screen from here, so a key takes effect on the next frame that is drawn.
	 */
	public final void drawScreen(Graphics g) {
		switch (state) {
		case 0: {
			fillScreen(g, 0xFFFFFF);
			if (introTimer < 35) {
				g.drawImage(getImage(59), 88, 104,
						Graphics.VCENTER | Graphics.HCENTER);
			} else {
				g.drawImage(getImage(58), 88, 104,
						Graphics.VCENTER | Graphics.HCENTER);
			}
			introTimer += 1;
			if (introTimer > 70) {
				introTimer = 0;
				pushState(1, true);
			}
			break;
		}
		case 1: {
			fillScreen(g, 0);
			drawPanel(g, 88, 104, 176, lineHeight + 4, null, panelImage, true,
					8, 8, Graphics.VCENTER | Graphics.HCENTER);
			g.setColor(0xFFFFFF);
			drawText(g, texts[2], 88, 104, Graphics.VCENTER
					| Graphics.HCENTER);
			// choice records which key was used: state 5 and the in-game menu show texts[2] when
			// it is 1 and texts[3] otherwise.
			drawOption(g, 12, getImage(1));
			handleKey(action);
			if (isSelectKey(action)) {
				choice = 1;
				pushState(22, true);
				break;
			}
			if (isBackKey(action)) {
				choice = 0;
				pushState(22, true);
				break;
			}
			break;
		}
		case 2: {
			fillScreen(g, 0);
			drawMainMenu(g);
			drawOption(g, 1, getImage(1));
			break;
		}
		// Gameplay: the world is stepped first, then the draw list is rebuilt from scratch with
		// the player added first.
		case 3:
			updateWorld();
			spawnEnemies();
			resetWorld();
			clearEffects();
			addSprite(player);

			int heroOnScreen = 0;
			SpriteList staged = new SpriteList();
			staged.add(player);
			// The loop starts at index 1, so index 0 is not re-added here. Player-type sprites
			// beyond maxPlayers are neither added nor staged: with maxPlayers 2 and three such
			// sprites, the third is skipped. The player added above is not counted.
			for (int i = 1; i < spriteCount(); i++) {
				GameSprite spr = spriteAt(i);
				if (isPlayerType(spr.type)) {
					if (heroOnScreen < maxPlayers) {
						addSprite(spr);
						staged.add(spr);
						heroOnScreen++;
					}
				} else {
					addSprite(spr);
					staged.add(spr);
				}
			}

			sortSprites();
			drawWorld(g);

			int count = staged.size;
			int[] keys = new int[count];
			int[] order = new int[count];
			for (int i = 0; i < count; i++) {
				GameSprite spr = (GameSprite) staged.get(i);
				// Sort key is z shifted left by depth; for example, z 40 with depth 1 gives 80.
				keys[i] = spr.z << spr.depth;
				order[i] = i;
			}
			// The player sits at index 0 of staged, and its depth key is bumped by one so it never
			// ties with another sprite at the same z and depth. Which side of that sprite it lands
			// on depends on the ordering sortByKey uses.
			keys[0]++;
			sortByKey(keys, order);

			// Sprites are drawn in sorted order. Type 0 and the default case draw a dark rounded
			// shadow at the ground position (x, z), then the body offset down by half its height.
			for (int i = 0; i < count; i++) {
				GameSprite actor = (GameSprite) staged.get(order[i]);
				switch (actor.type) {
				case 0: {
					if (!actor.hidden) {
						g.setColor(0x2E2E2E);
						g.fillRoundRect(
								actor.x - (actor.width >> 1) - cameraX,
								actor.z - (actor.height >> 1) - cameraY,
								actor.width,
								actor.height, 8, 8);
					}
					// While blinking, the body is skipped on each frame where blinkCount, before
					// the decrement, is a multiple of 3. Starting at 6, frames 6, 3 and 0 are
					// skipped. On the frame at 0 the count falls to -1, so blinking ends there
					// unless the game is paused.
					if (blinkOn && blinkCount-- % 3 == 0) {
						if (!isPaused() && blinkCount <= 0) {
							blinkOn = !blinkOn;
							blinkCount = 0;
						}
					} else {
						drawSprite(g, actor, actor.x - cameraX, actor.y
								+ (actor.height >> 1) - cameraY, false,
								(actor.flags & 1) != 0, false);
					}
					// A child is drawn at its parent's x and its own y plus 15, flipped the same
					// way as the parent. marked is set the first frame the child is seen attacking
					// and is not cleared here.
					if (actor.child != null) {
						drawSprite(g, actor.child, actor.x - cameraX,
								actor.child.y + 15 - cameraY,
								false, (actor.flags & 1) != 0, false);
						if (actor.child.attacking && !actor.child.marked) {
							actor.child.marked = true;
						}
					}
				}
					break;
				// Type 40 gets no shadow, and its body is drawn raised by half of data.height
				// instead of lowered.
				case 40: {
					drawSprite(g, actor, actor.x - cameraX, actor.y
							- (actor.data.height >> 1) - cameraY, false, (actor.flags & 1) != 0, false);
				}
					break;
				default: {
					if (actor != null) {
						if (!actor.hidden) {
							g.setColor(0x2E2E2E);
							g.fillRoundRect(actor.x - (actor.width >> 1)
									- cameraX, actor.z
									- (actor.height >> 1) - cameraY,
									actor.width, actor.height, 8, 8);
						}
						drawSprite(g, actor, actor.x - cameraX, actor.y
								+ (actor.height >> 1) - cameraY, false,
								(actor.flags & 1) != 0, false);
						if (actor.child != null) {
							drawSprite(g, actor.child, actor.x - cameraX,
									actor.child.y + 15 - cameraY,
									false, (actor.flags & 1) != 0, false);
							if (actor.child.attacking && !actor.child.marked) {
								actor.child.marked = true;
							}
						}
					}
					break;
				}
				}
			}

			// HUD: unit info for the player sits above the bottom edge by the height of image 19,
			// and the score is drawn at the top left.
			drawUnitInfo(g, player, 0, 208 - getImage(19)
					.getHeight());
			drawNumber(getImage(3), Integer.toString(score), 10, 10, 0, g, 10, 10,
					1, 6);

			if (popup != null) {
				int px = getH(32);
				int py = getH(32);
				// A popup whose action is 15 is skipped on every third frame, which makes it
				// flicker; other popups draw on every frame.
				if (actionOf(popup.status) != 15 || popupTimer % 3 != 0) {
					drawAnim(popup.frame, getImage(32), 110, 5, 0, g, px, py);
					drawRect(g, 109, 4, px + 2, py + 2, 0xFFFFFF, false, 0);
					drawUnitInfo(g, popup, 110 + px + 4, 5 + py - 5);
				}
				// Post-increment means the popup is cleared on the frame that starts with
				// popupTimer at 31, so it lasts 32 frames.
				if (popupTimer++ > 30) {
					popup = null;
					popupTimer = 0;
				}
			}

			// While flash is set, the screen alternates white and black with the parity of the
			// player's frame and only the player is drawn, at the screen centre. The flag clears
			// once the player's hp is 0.
			if (flash) {
				if (player.getHp() == 0) {
					flash = false;
				} else {
					if (player.getFrame() % 2 == 0) {
						fillScreen(g, 0xFFFFFF);
					} else {
						fillScreen(g, 0);
					}
					drawSprite(g, player, 88, 104, false, false, false);
				}
			}

			drawEffects(g);
			drawOverlay(g);
			drawLayer(g, 0, 208 - lineHeight * 3);
			drawControls(g);
			break;
		// Select or action 6 flips choice with XOR (1 becomes 0, 0 becomes 1); action 7 returns to
		// the main menu with the cursor reset to 0.
		case 5: {
			fillScreen(g, 0);
			drawPanel(g, 88, 104, 176, lineHeight + 4, null, panelImage, true,
					8, 8, Graphics.VCENTER | Graphics.HCENTER);
			g.setColor(0x999999);
			String msg = texts[3];
			if (choice == 1) {
				g.setColor(0xFFFFFF);
				msg = texts[2];
			}
			drawText(g, msg, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
			drawOption(g, 3, getImage(1));

			if (isSelectKey(action) || action == 6) {
				choice ^= 1;
				refreshScreen();
			} else if (action == 7) {
				selected = 0;
				setScreen(2);
				refreshScreen();
			}
			break;
		}
		case 6: {
			fillScreen(g, 0x16594A);
			drawRecords(g, getImage(49), getImage(48), getImage(47), 0xFF0000);
			onRecordsKey(action);
			break;
		}
		// States 7 and 8 share one scrolling view; only the source lines differ.
		case 7:
		case 8: {
			String[] lines = helpLines;
			if (state == 8) {
				lines = aboutLines;
			}
			g.setClip(0, 0, 176, 208);
			// One extra line of height is added. With lineHeight 16 and 30 lines, totalHeight is
			// 496 and barHeight is 43056 / 496 = 86.
			int totalHeight = (lines.length + 1) * lineHeight;
			int barHeight = 207 * 208 / totalHeight;
			int scrollStep = lineHeight;
			fillScreen(g, 0);
			g.setColor(0xFFFFFF);
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], 0, scrollOffset + i * lineHeight, 0);
			}
			// The scrollbar is drawn only when the text is taller than 207 pixels.
			if (lines.length * lineHeight > 207) {
				g.setColor(0xFF0000);
				g.fillRect(174, 0, 1, 208);
				g.setColor(0xFF);
				// The thumb top is 207 * -scrollOffset / totalHeight. At offset -160 with total
				// 496 this is 66: yellow runs from 66 for 86 pixels, and blue starts 43 pixels
				// lower.
				g.fillRect(174, 207 * -scrollOffset / totalHeight
						+ (barHeight >> 1), 1, barHeight);
				g.setColor(0xFFFF00);
				g.fillRect(174, 207 * -scrollOffset / totalHeight, 1,
						barHeight);
			}
			g.setClip(0, 0, 176, 228);
			drawOption(g, 2, getImage(1));
			switch (action) {
			// Up (1 or the '2' key) moves the text down one line; the step is undone if the offset
			// would become positive, so the first line never leaves the top edge.
			case 1:
			case Canvas.KEY_NUM2: {
				scrollOffset += scrollStep;
				if (scrollOffset > 0) {
					scrollOffset -= scrollStep;
				}
				break;
			}
			case 2:
			case Canvas.KEY_NUM8: {
				// Down is undone once |scrollOffset| exceeds totalHeight - 207. With total 496 and
				// step 16, the deepest reachable offset is -288.
				scrollOffset -= scrollStep;
				if (Math.abs(scrollOffset) > totalHeight - 207) {
					scrollOffset += scrollStep;
				}
				break;
			}
			case 7: {
				// Clearing the lines here means the next visit wraps the text again.
				clearTextLines();
				setScreen(2);
				refreshScreen();
				break;
			}
			}
			break;
		}
		// Only draws; keyPressed handles keys in state 9 and returns before any other handling.
		case 9: {
			fillScreen(g, 0);
			drawPanel(g, 88, 104, 176, lineHeight + 4, null, panelImage, true,
					8, 8, Graphics.VCENTER | Graphics.HCENTER);
			g.setColor(0xFFFFFF);
			drawText(g, texts[7], 88, 104, Graphics.VCENTER
					| Graphics.HCENTER);
			drawOption(g, 3, getImage(1));
			break;
		}
		case 10: {
			// Coming from gameplay, the last game frame is left on screen under the menu.
			if (prevState != 3) {
				fillScreen(g, 0);
			}
			if (!confirm) {
				String[] opts = {
						texts[13],
						choice == 1 ? texts[2] : texts[3],
						texts[14], texts[15] };
				// Centres the four options vertically; with lineHeight 16, y = (208 - 64) >> 1 =
				// 72.
				int y = (208 - opts.length * lineHeight) >> 1;
				drawPanel(g, 88, y, 176, opts.length * lineHeight + 8, null,
						panelImage, true, 8, 8, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0xFFFFFF);
				for (int i = 0; i < opts.length; i++) {
					// A reference comparison: opts[1] is the very String object texts[3] when
					// choice is not 1, so that label is drawn grey.
					if (opts[i] == texts[3]) {
						g.setColor(0x999999);
					} else {
						g.setColor(0xFFFFFF);
					}
					int optY = y + lineHeight * i + 4;
					// Subtraction binds tighter than the shift, so this is (176 - width) >> 1; a
					// width of 60 gives x 58.
					int x = 176 - textWidth(opts[i]) >> 1;
					drawText(g, opts[i], x, optY,
							0);
					if (i == selected) {
						// The cursor sits left of the selected label and shifts with frame % 4.
						drawAt(g, getImage(1),
								x - getImage(1).getHeight() + 2
							- frame % 4, y - 4 + selected * lineHeight + (lineHeight >> 1), 0);
					}
				}
				drawOption(g, 3, getImage(1));
				// 3 is the last option index here.
				moveCursor(action, opts.length - 1, 1);
				if (isBackKey(action)) {
					state = 3;
					refreshScreen();
				} else if (isSelectKey(action)) {
					// Option 0 writes state directly instead of going through pushState or
					// setScreen. Option 1 toggles choice, option 2 returns to the main menu, and
					// option 3 switches to the confirmation view on the next frame.
					switch (selected) {
					case 0: {
						state = 3;
						refreshScreen();
						break;
					}
					case 1: {
						if (choice == 1) {
							choice = 0;
						} else if (choice == 0) {
							choice = 1;
						}
						break;
					}
					case 2: {
						pushState(2, false);
						break;
					}
					case 3: {
						confirm = true;
						break;
					}
					}
					// action is kept between frames, so it is cleared here to keep one press from
					// being handled again on the next frame.
					action = 0;
				}
				break;
			}
			fillScreen(g, 0);
			drawPanel(g, 88, 104, 176, lineHeight + 4, null, panelImage, true,
					8, 8, Graphics.VCENTER | Graphics.HCENTER);
			g.setColor(0xFFFFFF);
			drawText(g, texts[15], 88, 104, Graphics.VCENTER
					| Graphics.HCENTER);
			drawOption(g, 9, getImage(1));
			// A start key ends the session; any other key cancels the confirmation and shows the
			// menu again.
			if (isStartKey(action)) {
				confirm = false;
				action = 0;
				Mi.instance.stop();
			} else if (action != 0) {
				confirm = false;
			}
			break;
		}
		case 11: {
			fillScreen(g, 0);
			drawRect(g, 0, 0, 176, 100, 0x5F5F5F, true, 0);
			drawRect(g, 0, 100, 176, 108, 0x383838, true, 0);
			// Image 44 is split into four equal-width frames; the left and right faces each pick
			// one frame per dialogStep.
			int faceW = getW(44) >> 2;
			int faceH = getH(44);
			int boxHeight = 3 * lineHeight;
			int boxY = 208 - boxHeight;
			int boxX = 0;
			int faceTopY = boxY - faceH;

			drawRect(g, boxX, boxY, 176, 208 - boxY, 0, true, 0);
			drawFrame(g, getImage(45), 40, faceTopY
					- getH(45) + 20, 0, 0);

			switch (dialogStep) {
			case 0: {
				drawAnim(0, getImage(44), 24, faceTopY, 0, g,
						faceW, faceH);
				drawAnim(2, getImage(44), faceW + 16 + 24,
						faceTopY, 0, g, faceW, faceH);
				drawRect(g, boxX, boxY, 172, boxHeight, 0, true, 0);
				drawLayer(g, 0, boxY);
				onDialogKey(action);
				// Each step advances once the dialog closes and opens the next line, so
				// dialogLines needs at least three entries. After step 2 the dialog data is
				// released and gameplay starts.
				if (!dialogOpen) {
					dialogStep++;
					showDialog("", dialogLines[dialogStep], 172, 3);
				}
				break;
			}
			case 1: {
				drawAnim(1, getImage(44), 24, faceTopY, 0, g,
						faceW, faceH);
				drawAnim(2, getImage(44), faceW + 16 + 24,
						faceTopY, 0, g, faceW, faceH);
				drawLayer(g, 0, boxY);
				onDialogKey(action);

				if (!dialogOpen) {
					dialogStep++;
					showDialog("", dialogLines[dialogStep], 172, 3);
				}
				break;
			}
			case 2: {
				drawAnim(0, getImage(44), 24, faceTopY, 0, g,
						faceW, faceH);
				drawAnim(3, getImage(44), faceW + 16 + 24,
						faceTopY, 0, g, faceW, faceH);
				drawLayer(g, 0, boxY);
				onDialogKey(action);
				if (!dialogOpen) {
					dialogStep++;
					clearDialog();
					pushState(3, false);
				}
				break;
			}
			}
			break;
		}
		case 18: {
			fillScreen(g, 0);
			drawFrame(g, getImage(43), 88, 104, 0, Graphics.VCENTER
					| Graphics.HCENTER);
			if (action != 0) {
				pushState(6, true);
			}
			break;
		}
		// Both branches lead to the records screen, so any nonzero action leaves.
		case 19: {
			fillScreen(g, 0);
			drawFrame(g, getImage(42), 88, 104, 0, Graphics.VCENTER
					| Graphics.HCENTER);
			drawOption(g, 1, getImage(1));
			if (isStartKey(action)) {
				pushState(6, true);
			} else if (action != 0) {
				pushState(6, true);
			}
			break;
		}
		case 20: {
			// Banner sequence driven by bannerTicks: tick 0 sets the text, tick 2 calls
			// finishLoad, and past 30 gameplay starts. The panel is still drawn on that last
			// frame.
			if (bannerTicks == 0) {
				banner = texts[19];
			} else if (bannerTicks == 2) {
				finishLoad();
			} else if (bannerTicks > 30) {
				fillScreen(g, 0);
				bannerTicks = 0;
				setScreen(3);
				startGame();
			}
			bannerTicks += 1;
			drawPanel(g, 88, 104, 176, lineHeight + 4, null, panelImage, true,
					8, 8, Graphics.VCENTER | Graphics.HCENTER);
			g.setColor(0xFFFFFF);
			drawText(g, banner, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
			break;
		}
		case 21: {
			// The loader starts only once, while its task is unset; the loading view repeats until
			// busy clears, then the loader is dropped.
			if (loader.task == null) {
				loader.start();
			}
			drawLoading(g);
			if (!busy) {
				setScreen(nextScreen);
				adjustSound(sound, sound == 0 ? -1 : 1);
				loader = null;
			}
			break;
		}
		case 22: {
			fillScreen(g, 0);
			// titleImages[1] is placed so its bottom-right corner meets that of titleImages[0],
			// using the differences in width and height.
			drawFrame(g, titleImages[0], 0, 0, 0, 0);
			switch (titleStage) {
			case 100: {
				setBgm(2);
				titleStage += 1;
				drawFrame(g, titleImages[1], titleImages[0].getWidth()
						- titleImages[1].getWidth(), titleImages[0].getHeight()
						- titleImages[1].getHeight(), 0, 0);
			}
				break;
			case 101: {
				if (titleWait == 0) {
					titleStage += 1;
				}
				drawFrame(g, titleImages[1], titleImages[0].getWidth()
						- titleImages[1].getWidth(), titleImages[0].getHeight()
						- titleImages[1].getHeight(), 0, 0);
			}
				break;
			case 102: {
				titleStage += 1;
			}
				break;
			case 103: {
				drawAnim(6, titleImages[10], 176 - titleSlide, 70, 0, g,
						32, titleImages[10].getHeight());
				drawFrame(g, titleImages[1], titleImages[0].getWidth()
						- titleImages[1].getWidth(), titleImages[0].getHeight()
						- titleImages[1].getHeight(), 0, 0);
				// Post-increment keeps stage 103 for seven frames (timer values 0 to 6) before it
				// advances.
				if (titleTimer++ > 5) {
					titleStage += 1;
					titleTimer = 0;
				}
				break;
			}
			case 104: {
				drawFrame(g, titleImages[1],
						titleImages[0].getWidth() - titleImages[1].getWidth(),
						titleImages[0].getHeight() - titleImages[1].getHeight(),
						0, 0);
				// Stages 104 to 109 swap the background between titleImages[3] and [4] on
				// alternate frames, one stage per frame.
				drawFrame(g, titleImages[2], 176, 208, 0, Graphics.BOTTOM | Graphics.RIGHT);
				titleStage++;
				break;
			}
			case 105: {
				drawFrame(g, titleImages[3], 0, 0, 0, 0);
				drawFrame(g, titleImages[2], 176, 208, 0, Graphics.BOTTOM | Graphics.RIGHT);
				titleStage++;
				break;
			}
			case 106: {
				drawFrame(g, titleImages[4], 0, 0, 0, 0);
				drawFrame(g, titleImages[2], 176, 208, 0, Graphics.BOTTOM | Graphics.RIGHT);
				titleStage++;
				break;
			}
			case 107: {
				drawFrame(g, titleImages[3], 0, 0, 0, 0);
				drawFrame(g, titleImages[2], 176, 208, 0, Graphics.BOTTOM | Graphics.RIGHT);
				titleStage++;
				break;
			}
			case 108: {
				drawFrame(g, titleImages[4], 0, 0, 0, 0);
				drawFrame(g, titleImages[2], 176, 208, 0, Graphics.BOTTOM | Graphics.RIGHT);
				titleStage++;
				break;
			}
			case 109: {
				drawFrame(g, titleImages[3], 0, 0, 0, 0);
				drawFrame(g, titleImages[2], 176, 208, 0, Graphics.BOTTOM | Graphics.RIGHT);
				titleStage++;
				break;
			}
			case 110: {
				drawFrame(g, titleImages[4], 0, 0, 0, 0);
				drawFrame(g, titleImages[5], titleReveal
								- titleImages[5].getWidth(), 0, 0, 0);
				drawFrame(g, titleImages[2], 176, 208, 0, Graphics.BOTTOM | Graphics.RIGHT);
				titleReveal += 10;
				if (titleReveal > titleImages[5].getWidth()) {
					titleReveal = titleImages[5].getWidth();
					drawFrame(g, titleImages[6], 0,
							titleImages[5].getHeight() / 2 + 5, 0, 0);
					titleStage++;
				}
				break;
			}
			case 111: {
				drawFrame(g, titleImages[4], 0, 0, 0, 0);
				drawFrame(g, titleImages[5], titleReveal
						- titleImages[5].getWidth(), 0, 0, 0);
				drawFrame(g, titleImages[2], 176, 208, 0, Graphics.BOTTOM | Graphics.RIGHT);
				drawFrame(g, titleImages[7], 0,
						titleImages[5].getHeight() / 2 + 5, 0, 0);
				titleStage++;
				break;
			}
			case 112: {
				drawFrame(g, titleImages[4], 0, 0, 0, 0);
				drawFrame(g, titleImages[5], titleReveal
						- titleImages[5].getWidth(), 0, 0, 0);
				drawFrame(g, titleImages[2], 176, 208, 0, Graphics.BOTTOM | Graphics.RIGHT);
				drawFrame(g, titleImages[6], 0,
						titleImages[5].getHeight() / 2 + 5, 0, 0);
				// Stage 112 stays set and calls pushState on every frame drawn until the state
				// changes.
				pushState(2, true);
			}
				break;
			}

			if (titleStage < 104) {
				drawFrame(g, titleImages[1], titleImages[0].getWidth()
						- titleImages[1].getWidth(), titleImages[0].getHeight()
						- titleImages[1].getHeight(), 0, 0);
			}
			drawOverlay(g);
			drawLayer(g, 0, 208 - lineHeight * 2 - 2);
			onDialogKey(action);
			// Any stage below 100 jumps to 100 as soon as the intro dialog is closed.
			if (!dialogOpen && titleStage < 100) {
				titleStage = 100;
			}
			break;
		}
		}

		g.setColor(0xFF0000);
	}

	/**
	 * Prepares the state passed in by loading its resources and resetting its fields; states 5, 9,
	 * 10 and 14 to 17 need nothing.
	 */
	public final void changeState(int next) {
		switch (next) {
		case 1: {
			resetMenu();
			break;
		}
		case 2: {
			// Entering the main menu drops the title images and the player, marks the level for
			// reload and loads the menu images.
			releaseTitleImages();
			clearLayer();
			needsReload = true;
			player = null;
			resetMenu();
			clearLayer();
			resetLevel();
			clearLayer();
			prepareMenu();
			selected = 0;
			break;
		}
		case 3: {
			resetMenu();
			needsReload = true;
			score = 0;
			// A new game always starts from the stage1 script with score 0. The loop below steps
			// the world until loadStep reaches 5 and has no other exit.
			setScript(readScript("s/stage1.s"));
			runStage();
			for (;;) {
				if (loadStep == 5) {
					break;
				}
				updateWorld();
			}
			break;
		}
		case 4: {
			resetLevel();
			resetMenu();
			// Save slot 1 holds the stage name at entry 0, the score at 1 and the player's hp at
			// 2. The hp is applied only after the stage has finished loading.
			SpriteList loadedState = loadSave(1);
			stageName = loadedState.getString(0);
			score = loadedState.getInt(1);
			clearLayer();
			setScript(readScript(stageName));
			runStage();
			for (;;) {
				if (loadStep == 5) {
					break;
				}
				updateWorld();
			}

			clearLayer();
			player.hp = loadedState.getInt(2);
			stageName = null;
			break;
		}
		case 5:
			break;
		case 6: {
			resetMenu();
			loadResource(47);
			loadResource(48);
			clearLayer();
			loadResource(49);
			loadRecords();
			clearLayer();
			break;
		}
		case 7: {
			SpriteList lines = wrapText(texts[25], font, 171, '^');
			helpLines = new String[lines.size];
			lines.readStrings(helpLines);
			scrollOffset = 0;
			break;
		}
		case 8: {
			SpriteList lines = wrapText(texts[26], font, 171, '^');
			aboutLines = new String[lines.size];
			lines.readStrings(aboutLines);
			scrollOffset = 0;
			break;
		}
		case 9:
			break;
		case 10:
			break;
		case 11: {
			dialogStep = 0;
			loadResource(44);
			loadResource(45);
			loadResource(46);
			clearLayer();
			// dialogLines comes from resource 46, which is loaded just above.
			dialogLines = loadStrings(46);
			clearLayer();
			showDialog("", dialogLines[0], 172, 3);
			break;
		}
		case 14:
			break;
		case 15:
			break;
		case 16:
			break;
		case 17:
			break;
		case 19: {
			resetMenu();
			loadResource(42);
			break;
		}
		case 22: {
			loadTitleImages();
			break;
		}
		}
	}

	public final void keyPressed(int keyCode) {
		// abs folds negative device codes onto positive ones. getGameAction maps directions to 1
		// up, 2 down, 3 left and 4 right, and codes it rejects are ignored by the catch.
		key = Math.abs(keyCode);
		int raw = key;
		try {
			switch (getGameAction(keyCode)) {
			case Canvas.UP:
				key = 1;
				break;
			case Canvas.LEFT:
				key = 3;
				break;
			case Canvas.RIGHT:
				key = 4;
				break;
			case Canvas.DOWN:
				key = 2;
				break;
			}
		} catch (Exception ignored) {
		}
		// Codes 20, 22 and 21 are treated as 5, 6 and 7, so each pair triggers the same action.
		switch (key) {
		case 5:
		case 20:
			key = 5;
			break;
		case 6:
		case 22:
			key = 6;
			break;
		case 7:
		case 21:
			key = 7;
			break;
		default:
			break;
		}
		// While paused, only start or back resumes, returning to the saved state; all other keys
		// are dropped.
		if (state == 9) {
			if (isStartKey(key) || isBackKey(key)) {
				if (sound == 0 && savedState != 21) {
					adjustSound(sound, -1);
				}
				setScreen(savedState);
				if (savedState == 21) {
					clearLayer();
				}
			}
			return;
		}
		// Input is discarded while locked or busy.
		if (locked || busy) {
			key = 0;
			return;
		}
		// The character codes of '2', '4', '6' and '8' override any direction mapping, so digit
		// keys keep their own codes. The scrolling screens test for 2 and 8.
		switch (raw) {
		case Canvas.KEY_NUM2:
			key = Canvas.KEY_NUM2;
			break;
		case Canvas.KEY_NUM4:
			key = Canvas.KEY_NUM4;
			break;
		case Canvas.KEY_NUM6:
			key = Canvas.KEY_NUM6;
			break;
		case Canvas.KEY_NUM8:
			key = Canvas.KEY_NUM8;
			break;
		default:
			break;
		}
		action = key;
		// onStageKey may rewrite key, so action is copied again. The dialog, then the overlay,
		// take the key before the game does. Start opens the in-game menu and back opens pause,
		// and both save preferences first.
		if (state == 3) {
			onStageKey(key);
			action = key;
			if (dialogOpen) {
				onDialogKey(action);
				return;
			}
			if (overlay != null) {
				onOverlayKey(action);
				return;
			}
			if (player != null) {
				if (isStartKey(action)) {
					setScreen(10);
					savePrefs(0);
				} else if (isBackKey(action)) {
					setScreen(9);
					savedState = 3;
					savePrefs(0);
				}
				onGameKey(action);
			}
		}

	}

	/**
	 * Releasing any key clears the held key. During gameplay a player in status 1 or 2 is stopped
	 * with STAND.
	 */
	public final void keyReleased(int keyCode) {
		key = 0;
		if (heldCount != 0) {
			releaseKey();
		}
		switch (state) {
		case 3:
			if (player != null
					&& (player.status == 1 || player.status == 2)) {
				stopSprite(player, STAND);
			}
		}
	}

	/**
	 * Loads the images drawMainMenu uses and resets the score.
	 */
	private void prepareMenu() {
		clearLayer();
		score = 0;
		loadResource(34);
		loadResource(9);
		loadResource(35);
		loadResource(36);
		loadResource(37);
		clearLayer();
	}

	private void drawMainMenu(Graphics g) {
		int menuW = getW(9);
		// Image 9 holds seven rows of equal height, one per menu entry, and the row for selected
		// is drawn.
		int menuH = getH(9) / 7;

		drawFrame(g, getImage(34), 0, 0, 0, 0);
		drawFrame(g, getImage(33), 0, 0, 0, 0);
		drawFrame(g, getImage(35), 0, getImage(33)
				.getHeight() / 2 + 5, 0, 0);
		drawFrame(g, getImage(37), 176, 208, 0, Graphics.BOTTOM | Graphics.RIGHT);
		drawFrame(g, getImage(36), 88, 168
				- getH(36) / 2 + menuH / 2, 0,
				Graphics.TOP | Graphics.HCENTER);
		drawAnim(selected, getImage(9), 88, 168,
				Graphics.TOP | Graphics.HCENTER, g, menuW, menuH);
		moveCursor(action, 6, 1);

		if (isSelectKey(action)) {
			switch (selected) {
			case 0: {
				pushState(11, true);
				break;
			}
			case 1: {
				try {
					// With a save in slot 1 the game resumes it through state 4; otherwise, or if
					// checking fails, a new game starts.
					if (hasSave(1)) {
						switchState(4, 3, false);
					} else {
						pushState(3, false);
					}
				} catch (Exception e) {
					logError(e, "load");
					pushState(3, false);
				}
				break;
			}
			case 2: {
				pushState(6, true);
				break;
			}
			case 3: {
				pushState(5, true);
				break;
			}
			case 4: {
				pushState(7, true);
				break;
			}
			case 5: {
				pushState(8, true);
				break;
			}
			case 6: {
				saveProgress();
				Mi.instance.stop();
				break;
			}
			}
			// The cursor is reset after any selection.
			selected = 0;
		}
	}

	/**
	 * Preferences are saved only when saveData exists. The current state is remembered only when
	 * it is not already 9, so a second notify does not overwrite the saved state with the pause
	 * state.
	 */
	public final void hideNotify() {
		if (saveData != null) {
			savePrefs(sound);
		}
		if (state != 9) {
			savedState = state;
			state = 9;
		}
	}
}
