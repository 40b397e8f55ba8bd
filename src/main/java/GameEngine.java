/*
 * Base canvas for the game: it runs a paint loop, a state machine of numbered screens, resource
 * and text loading, HUD drawing and the fighting world. A thread calls run, which repaints about
 * every 50 ms while Mi.instance is set; paint calls the subclass's drawScreen and then applies any
 * pending sound choice. A screen change goes through changeState and setScreen, either on the
 * caller's thread or through a Loader thread while screen 21 shows. A stage loads in five
 * updateWorld calls. After that, each updateWorld tick moves the acting sprites, lands blows and
 * drops the dead, and spawnEnemies runs the stage script's events in order. The prefs record keeps
 * the sound setting and best score, and each save slot keeps the stage file, score and HP.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public abstract class GameEngine extends Canvas implements Runnable {

	/**
	 * Status codes. actionOf reads bits 8 to 11, so STAND and the walk and run statuses 1 and 2
	 * use sheet row 0, ATT uses row 2 and DEAD uses row 15.
	 */
	public static final int STAND = 0;
	public static final int ATT = 512;
	public static final int DEAD = 3840;
	// Images loaded with each stage: digits, HUD, portraits, background and the sprite sheets,
	// which are numbered 60 + the sprite type.
	private static final int[] STAGE_IMAGES = { 3, 19, 32, 38, 60, 61, 64, 65, 66, 74, 100 };

	/**
	 * The current screen number; setScreen moves the old one into prevState.
	 */
	public int state;
	public int prevState;
	public int savedState;
	/**
	 * The screen that a waited switch stores while the loading screen 21 is up.
	 */
	public int nextScreen;
	public int frame;
	public int action;
	public int key;
	/**
	 * Ticks a direction key has been held. At 0 movePlayer does nothing, onStageKey sets it to 1
	 * and each move tick adds one.
	 */
	public int heldCount;
	public int titleWait;
	public boolean locked;
	public boolean busy;
	public Loader loader;

	public int selected;
	public boolean confirm;
	public int choice;
	public int sound;
	public int bgm;
	public Player music;
	public byte[] saveData;
	public int best;

	public String[] texts;
	public Font font;
	public int lineHeight;
	public Image panelImage;
	/**
	 * Cache by resource id, 0 to 100. A slot holds an Image, or the String[] lines of the text
	 * file when no PNG with that id loads.
	 */
	private Object[] resources = new Object[101];
	private Hashtable config = new Hashtable();

	public boolean dialogOpen;
	private SpriteList layerLines;
	private String layerName;
	private int layerWidth;
	private int layerRows;
	private int layerPage;

	public GameSprite player;
	/**
	 * sprites holds every sprite newSprite made and loses the dead in updateWorld. acting is the
	 * list updateWorld moves and strike searches, and only addSprite fills it. effects holds hit
	 * rings.
	 */
	public SpriteList sprites = new SpriteList();
	public SpriteList acting = new SpriteList();
	public SpriteList effects = new SpriteList();
	public int maxPlayers = 1;
	/**
	 * The count of living enemies. newSprite adds one for each type from 4 to 39 and hit removes
	 * one for each kill; the count trigger of the script compares against it.
	 */
	public int totalCount;
	public int cameraX;
	public int cameraY;
	public int score;
	public GameSprite popup;
	public int popupTimer;
	public boolean flash;
	public int flashTicks;
	public boolean blinkOn;
	public int blinkCount;
	public String overlay;
	public String banner;
	public int bannerTicks;
	public String stageName;
	public boolean needsReload;
	/**
	 * 5 means the stage is loaded. runStage sets 0, and each updateWorld call then does one step
	 * until it is back at 5.
	 */
	public int loadStep = 5;
	public String[] script;
	/**
	 * Events done so far. The next event is script[eventIndex + 1], because script[0] is the title
	 * line.
	 */
	public int eventIndex;
	/**
	 * Ticks since the stage loaded or since the last event fired; the time trigger compares
	 * against this.
	 */
	public int stageTicks;

	public abstract void drawScreen(Graphics g);

	public abstract void changeState(int next);

	/**
	 * Runs changeState for a waited screen change on a thread of its own. busy is cleared
	 * afterwards whether or not changeState threw an Exception, which is logged with the state
	 * number.
	 */
	public final class Loader implements Runnable {

		public Thread task;
		private int next;

		Loader(int next) {
			this.next = next;
		}

		public void start() {
			task = new Thread(this);
			task.start();
		}

		public void run() {
			try {
				changeState(next);
			} catch (Exception e) {
				logError(e, "state " + next);
			}
			busy = false;
		}
	}

	/**
	 * Reads the prefs record. With no record, five zero bytes are used, so sound starts off and
	 * the best score at 0. choice and sound both take byte 0, so paint sees no pending change.
	 */
	public void initEngine() {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		lineHeight = font.getHeight();
		panelImage = getImage(0);
		saveData = readRecord("prefs");
		if (saveData == null) {
			saveData = new byte[5];
		}
		choice = sound = saveData[0];
	}

	public void run() {
		while (Mi.instance != null) {
			// serviceRepaints waits for each paint to finish before the sleep, so requests do not
			// pile up; the loop ends once destroyApp clears Mi.instance.
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		frame++;
		if (titleWait > 0) {
			titleWait--;
		}
		g.setFont(font);
		drawScreen(g);
		// A press is seen by one frame only; the choice of screens 1, 5 and 10 is the sound.
		action = 0;
		// A choice of 0 stops the music; any other choice starts it again when nothing is playing.
		if (choice != sound) {
			adjustSound(choice, choice == 0 ? -1 : 1);
		}
	}

	public void setScreen(int next) {
		prevState = state;
		state = next;
	}

	public void pushState(int next, boolean wait) {
		switchState(next, next, wait);
	}

	/**
	 * With wait, busy is set, show is stored in nextScreen and the loading screen 21 comes up; the
	 * Loader made here runs changeState(load) once it is started. Without wait, changeState runs
	 * on this thread before setScreen, so the screen is set up before it shows.
	 */
	public void switchState(int load, int show, boolean wait) {
		if (wait) {
			busy = true;
			nextScreen = show;
			loader = new Loader(load);
			setScreen(21);
		} else {
			changeState(load);
			setScreen(show);
		}
	}

	public void refreshScreen() {
		// Drops any pending action, key and hold count, so a press from the old screen does not
		// carry over.
		action = 0;
		key = 0;
		releaseKey();
	}

	public boolean isPaused() {
		return dialogOpen || overlay != null;
	}

	public void resetMenu() {
		selected = 0;
		confirm = false;
	}

	public void clearLayer() {
		dialogOpen = false;
		// Dropping the wrapped lines lets the gc call reclaim them.
		layerLines = null;
		System.gc();
	}

	// Keys

	public boolean isSelectKey(int a) {
		return a == 5;
	}

	public boolean isStartKey(int a) {
		return a == 6;
	}

	public boolean isBackKey(int a) {
		return a == 7;
	}

	public void handleKey(int a) {
		// The soft keys answer yes (left) and no (right).
		if (isStartKey(a)) {
			// Action 5 is what onGameKey treats as the attack press.
			action = 5;
		}
	}

	/**
	 * Up (1 or key 2) and down (2 or key 8) move by step and wrap to the far end, not by
	 * remainder. With max 3, up from 0 gives 3, down from 3 gives 0, and with step 2 up from 1
	 * also gives 3.
	 */
	public void moveCursor(int a, int max, int step) {
		if (a == 1 || a == Canvas.KEY_NUM2) {
			selected = selected - step < 0 ? max : selected - step;
		} else if (a == 2 || a == Canvas.KEY_NUM8) {
			selected = selected + step > max ? 0 : selected + step;
		}
	}

	public void onStageKey(int k) {
		// Only a direction key starts a hold, at count 1.
		if (stepX(k) != 0 || stepZ(k) != 0) {
			heldCount = 1;
		}
	}

	public void onGameKey(int a) {
		// Only a standing, walking or running player takes these keys. Key 0 needs more than 10
		// HP, so it cannot bring HP to 0. It also needs no flash to be running; it costs 10 HP and
		// starts a 16-tick flash that updateWorld resolves.
		if (player.status == STAND || player.status == 1 || player.status == 2) {
			if (a == 5) {
				attack(player);
			} else if (a == Canvas.KEY_NUM0 && player.hp > 10 && !flash) {
				player.hp -= 10;
				flash = true;
				flashTicks = 16;
			}
		}
	}

	public void onOverlayKey(int a) {
		// Any key clears the title card, which lets updateWorld and spawnEnemies run again.
		if (a != 0) {
			overlay = null;
		}
	}

	public void releaseKey() {
		heldCount = 0;
	}

	public void stopSprite(GameSprite s, int status) {
		// Resetting frame starts the new status's animation and timers from 0; clearing child
		// drops any attack under way.
		s.status = status;
		s.frame = 0;
		s.child = null;
	}

	// The step of a held key: left/right or 4/6 across, up/down or 2/8 in depth.
	private static int stepX(int k) {
		return k == 3 || k == Canvas.KEY_NUM4 ? -1 : k == 4 || k == Canvas.KEY_NUM6 ? 1 : 0;
	}

	private static int stepZ(int k) {
		return k == 1 || k == Canvas.KEY_NUM2 ? -1 : k == 2 || k == Canvas.KEY_NUM8 ? 1 : 0;
	}

	// Resources and text

	public void loadResource(int id) {
		// Tries /res/id.png first. Any failure falls back to /res/id.txt, read as UTF-16LE lines.
		try {
			resources[id] = Image.createImage("/res/" + id + ".png");
		} catch (Exception e) {
			resources[id] = readLines("/res/" + id + ".txt", 2);
		}
	}

	public Image getImage(int id) {
		if (resources[id] == null) {
			loadResource(id);
		}
		return (Image) resources[id];
	}

	public int getW(int id) {
		return getImage(id).getWidth();
	}

	public int getH(int id) {
		return getImage(id).getHeight();
	}

	/**
	 * Returns only what loadResource already cached. Nothing is loaded here, so an id not yet
	 * loaded gives null.
	 */
	public String[] loadStrings(int id) {
		return (String[]) resources[id];
	}

	public Image loadImage(String name) {
		try {
			return Image.createImage("/res/" + name);
		} catch (Exception e) {
			logError(e, name);
			return null;
		}
	}

	public String[] readScript(String name) {
		return readLines("/res/" + name, 0);
	}

	// A file with a 2-byte byte-order mark is UTF-16LE text; without one it is UTF-8.
	public String[] readLines(String path, int bom) {
		try {
			// Reads the whole stream one byte at a time, then decodes it. Any failure, including a
			// missing resource, is logged and gives an empty array.
			InputStream in = getClass().getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b = in.read(); b >= 0; b = in.read()) {
				out.write(b);
			}
			in.close();
			byte[] data = out.toByteArray();
			String text;
			if (bom == 2) {
				char[] chars = new char[(data.length - 2) / 2];
				for (int i = 0; i < chars.length; i++) {
					// Low byte first: the bytes 0x41 0x00 make 'A'. Halving the length drops an
					// odd trailing byte.
					chars[i] = (char) (data[2 + 2 * i] & 0xFF | (data[3 + 2 * i] & 0xFF) << 8);
				}
				text = new String(chars);
			} else {
				text = new String(data, "UTF-8");
			}
			// Lines keep any carriage return; spawnEnemies trims its lines.
			return split(text, '\n');
		} catch (Exception e) {
			logError(e, path);
			return new String[0];
		}
	}

	/**
	 * Keeps empty pieces. "a,,b" split on ',' gives "a", "", "b"; a text ending in c gives an
	 * empty last piece; a text without c gives one piece.
	 */
	private static String[] split(String text, char c) {
		SpriteList parts = new SpriteList();
		int start = 0;
		for (int end = text.indexOf(c); end >= 0; end = text.indexOf(c, start)) {
			parts.add(text.substring(start, end));
			start = end + 1;
		}
		parts.add(text.substring(start));
		String[] out = new String[parts.size];
		parts.readStrings(out);
		return out;
	}

	public void putConfig(String name, String value) {
		config.put(name, value);
	}

	/**
	 * A word missing from the table is parsed as a number, so "37" gives 37. A word that is
	 * neither throws NumberFormatException.
	 */
	public int getConfig(String word) {
		String value = (String) config.get(word);
		return Integer.parseInt(value == null ? word : value);
	}

	public int textWidth(String s) {
		return font.stringWidth(s);
	}

	public void drawText(Graphics g, String s, int x, int y, int anchor) {
		// drawString takes no VCENTER, so the text moves up half a line and is drawn TOP-anchored
		// instead. Here and in the other drawing helpers, anchor 0 means TOP|LEFT.
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= font.getHeight() >> 1;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}
		g.setFont(font);
		g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	// Wraps text to width pixels, breaking also at each br character.
	public SpriteList wrapText(String text, Font f, int width, char br) {
		SpriteList lines = new SpriteList();
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			// An end or a br closes the line and the br itself is skipped. Text ending in br gives
			// an empty last line, and empty text gives one empty line.
			if (i == text.length() || text.charAt(i) == br) {
				lines.add(text.substring(start, i));
				start = i + 1;
			} else if (i > start && f.substringWidth(text, start, i - start + 1) > width) {
				lines.add(text.substring(start, i));
				start = i;
			}
		}
		return lines;
	}

	public void showDialog(String name, String text, int width, int rows) {
		layerName = name;
		layerWidth = width;
		layerRows = rows;
		layerPage = 0;
		// Text wraps 4 px narrower than the box, 2 px on each side, and ^ forces a break.
		layerLines = wrapText(text, font, width - 4, '^');
		dialogOpen = true;
	}

	public void onDialogKey(int a) {
		if (dialogOpen && a != 0 && ++layerPage * layerRows >= layerLines.size) {
			clearLayer();
		}
	}

	public void drawLayer(Graphics g, int x, int y) {
		if (!dialogOpen) {
			return;
		}
		drawRect(g, x, y, layerWidth, layerRows * lineHeight, 0, true, 0);
		drawRect(g, x, y, layerWidth - 1, layerRows * lineHeight - 1, 0xFFFFFF, false, 0);
		g.setColor(0xFFFFFF);
		// The name, if any, sits one line above the box. Only the lines of layerPage are drawn, so
		// the last page can be short.
		if (layerName.length() > 0) {
			drawText(g, layerName, x + 2, y - lineHeight, 0);
		}
		for (int i = 0; i < layerRows && layerPage * layerRows + i < layerLines.size; i++) {
			drawText(g, layerLines.getString(layerPage * layerRows + i), x + 2, y + i * lineHeight, 0);
		}
	}

	// Drawing

	public void fillScreen(Graphics g, int colour) {
		g.setColor(colour);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	public void drawFrame(Graphics g, Image img, int x, int y, int transform, int anchor) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
				anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public void drawAt(Graphics g, Image img, int x, int y, int anchor) {
		g.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public void drawAnim(int cell, Image img, int x, int y, int anchor, Graphics g, int w, int h) {
		// Cells are numbered in reading order across the sheet. For a 40 px wide sheet and w = 10
		// there are 4 columns, so cell 6 is taken from x 20, y h.
		int columns = img.getWidth() / w;
		g.drawRegion(img, cell % columns * w, cell / columns * h, w, h, 0, x, y,
				anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public void drawRect(Graphics g, int x, int y, int w, int h, int colour, boolean filled, int arc) {
		g.setColor(colour);
		if (filled) {
			g.fillRoundRect(x, y, w, h, arc, arc);
		} else {
			g.drawRoundRect(x, y, w, h, arc, arc);
		}
	}

	public void drawPanel(Graphics g, int x, int y, int w, int h, Image back, Image border,
			boolean filled, int cw, int ch, int anchor) {
		// Centre anchors become a top-left corner by halving w and h. Cells 0 to 3 of border go to
		// the corners: bit 0 of i moves a cell to the right edge and bit 1 to the bottom.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w >> 1;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h >> 1;
		}
		if (filled) {
			drawRect(g, x, y, w, h, 0x1C2A5A, true, 8);
		}
		if (back != null) {
			drawAt(g, back, x, y, 0);
		}
		drawRect(g, x, y, w - 1, h - 1, 0xC0C0C0, false, 8);
		for (int i = 0; border != null && i < 4; i++) {
			drawAnim(i, border, x + (i & 1) * (w - cw), y + (i >> 1) * (h - ch), 0, g, cw, ch);
		}
	}

	// Soft-key labels by bit: 1 ok, 2 back, 4 yes, 8 no; even bits on the left, odd on the right.
	public void drawOption(Graphics g, int mask, Image icon) {
		for (int i = 0; i < 4; i++) {
			if ((mask & 1 << i) != 0) {
				// Bits 0 and 1 take texts 0 and 1; bits 2 and 3 skip to texts 4 and 5.
				drawSoftKey(g, texts[i < 2 ? i : i + 2], (i & 1) != 0, icon);
			}
		}
	}

	public void drawControls(Graphics g) {
		drawSoftKey(g, texts[8], false, getImage(1));
		drawSoftKey(g, texts[7], true, getImage(1));
	}

	private void drawSoftKey(Graphics g, String label, boolean right, Image icon) {
		int anchor = Graphics.BOTTOM | (right ? Graphics.RIGHT : Graphics.LEFT);
		// Fixed pixels: the icon sits at the bottom corner at x 2 or 174, y 206, and the label
		// sits just inside it.
		drawAt(g, icon, right ? 174 : 2, 206, anchor);
		g.setColor(0xFFFFFF);
		drawText(g, label, right ? 172 - icon.getWidth() : 4 + icon.getWidth(), 206, anchor);
	}

	public void drawNumber(Image digits, String text, int cw, int ch, int anchor, Graphics g,
			int x, int y, int gap, int width) {
		// Pads with zeros on the left to width, so "42" at width 4 shows 0042. Each digit picks
		// cell 0 to 9 of digits, and cells are cw + gap apart. A longer text is not cut.
		while (text.length() < width) {
			text = "0" + text;
		}
		for (int i = 0; i < text.length(); i++) {
			drawAnim(text.charAt(i) - '0', digits, x + i * (cw + gap), y, anchor, g, cw, ch);
		}
	}

	public void drawUnitInfo(Graphics g, GameSprite s, int x, int y) {
		Image frameImage = getImage(19);
		drawAt(g, frameImage, x, y, 0);
		// The bar is the inner width times hp over full HP, multiplied first so integer division
		// does not round it to 0. An inner width of 36 with 15 of 30 HP gives 18 px.
		drawRect(g, x + 2, y + 2, (frameImage.getWidth() - 4) * s.hp / s.data.hp,
				frameImage.getHeight() - 4, 0xE02020, true, 0);
	}

	public void drawLoading(Graphics g) {
		fillScreen(g, 0);
		g.setColor(0xFFFFFF);
		// frame / 4 % 4 gives 0 to 3 dots, one more every 4 frames.
		drawText(g, texts[6] + "...".substring(0, frame / 4 % 4), 60, 104,
				Graphics.VCENTER | Graphics.LEFT);
	}

	public void drawOverlay(Graphics g) {
		if (overlay != null) {
			// 88 and 104 are the centre of a 176 by 208 screen. The card holds the title, with the
			// texts[11] prompt one line below it.
			drawPanel(g, 88, 90, 176, lineHeight * 2 + 8, null, panelImage, true, 8, 8,
					Graphics.VCENTER | Graphics.HCENTER);
			g.setColor(0xFFFFFF);
			drawText(g, overlay, 88, 94 - lineHeight, Graphics.TOP | Graphics.HCENTER);
			drawText(g, texts[11], 88, 94, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public void drawRecords(Graphics g, Image top, Image middle, Image bottom, int colour) {
		drawAt(g, top, 88, 0, Graphics.TOP | Graphics.HCENTER);
		drawAt(g, middle, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
		drawAt(g, bottom, 88, 208, Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(colour);
		drawText(g, texts[9] + " " + best, 88, 104 - lineHeight, Graphics.TOP | Graphics.HCENTER);
		drawText(g, texts[10] + " " + score, 88, 104, Graphics.TOP | Graphics.HCENTER);
		// Mask 2 puts only the back label on the right.
		drawOption(g, 2, getImage(1));
	}

	public void onRecordsKey(int a) {
		// Back or select returns to screen 2 through the loading screen.
		if (isBackKey(a) || isSelectKey(a)) {
			pushState(2, true);
		}
	}

	// World and play

	public int spriteCount() {
		return sprites.size;
	}

	public GameSprite spriteAt(int i) {
		return (GameSprite) sprites.get(i);
	}

	public void resetWorld() {
		acting = new SpriteList();
	}

	public void addSprite(GameSprite s) {
		acting.add(s);
	}

	// The sprites that act are kept nearest the player first, so a blow lands on the nearest.
	public void sortSprites() {
		// Only the horizontal gap counts; depth z does not. order ends up as indices into acting,
		// nearest first, and acting is rebuilt from it.
		int[] distance = new int[acting.size];
		int[] order = new int[acting.size];
		for (int i = 0; i < acting.size; i++) {
			distance[i] = Math.abs(((GameSprite) acting.get(i)).x - player.x);
			order[i] = i;
		}
		sortByKey(distance, order);
		SpriteList sorted = new SpriteList();
		for (int i = 0; i < order.length; i++) {
			sorted.add(acting.get(order[i]));
		}
		acting = sorted;
	}

	// Sorts keys ascending and moves order with them; equal keys keep their order.
	public void sortByKey(int[] keys, int[] order) {
		// Insertion sort. It shifts only strictly greater keys, so equal keys stay in order: keys
		// 160, 30, 160, 10 give order 3, 1, 0, 2.
		for (int i = 1; i < keys.length; i++) {
			int k = keys[i];
			int o = order[i];
			int j = i - 1;
			for (; j >= 0 && keys[j] > k; j--) {
				keys[j + 1] = keys[j];
				order[j + 1] = order[j];
			}
			keys[j + 1] = k;
			order[j + 1] = o;
		}
	}

	public boolean isPlayerType(int type) {
		return type == 0;
	}

	private static boolean isEnemyType(int type) {
		// Types 4 to 39 are enemies. Other types are neither moved by moveEnemy nor counted in
		// totalCount.
		return type >= 4 && type < 40;
	}

	public int actionOf(int status) {
		// 512 gives 2 and 3840 gives 15; the low byte is ignored.
		return status >> 8 & 15;
	}

	public void drawWorld(Graphics g) {
		// The background image 38 is the whole stage, shifted by the camera.
		drawAt(g, getImage(38), -cameraX, -cameraY, 0);
	}

	// Sheets hold 4 frames across and a row for each of the 16 actions.
	public void drawSprite(Graphics g, GameSprite s, int x, int y, boolean front, boolean mirror,
			boolean still) {
		Image sheet = getImage(60 + s.type);
		// The column changes every 3 frames and cycles through 4; the row is the status's action.
		// The cell is drawn with its bottom centre at x, y and mirrored when asked.
		int w = sheet.getWidth() >> 2;
		int h = sheet.getHeight() >> 4;
		g.drawRegion(sheet, s.frame / 3 % 4 * w, actionOf(s.status) * h, w, h,
				mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	public GameSprite newSprite(int type, int x, int z, int status) {
		// Adds the sprite to sprites only. y is set equal to depth z, and data keeps the type's
		// full HP and cell size.
		GameSprite s = new GameSprite();
		Image sheet = getImage(60 + type);
		s.type = type;
		s.x = x;
		s.y = s.z = z;
		s.status = status;
		s.data = new GameSprite();
		s.data.width = s.width = sheet.getWidth() >> 2;
		s.data.height = sheet.getHeight() >> 4;
		s.height = 8;
		// Full HP by type: the player has 100; types under 14 get ten for each step above 2, so
		// type 4 gets 20 and type 6 gets 40; the rest get 150.
		s.data.hp = s.hp = type == 0 ? 100 : type < 14 ? (type - 2) * 10 : 150;
		if (isEnemyType(type)) {
			totalCount++;
		}
		sprites.add(s);
		return s;
	}

	public void setScript(String[] lines) {
		script = lines;
	}

	public void runStage() {
		// updateWorld then reloads the stage, one step per call.
		loadStep = 0;
	}

	public void resetLevel() {
		// score, player and cameraY are kept. The player is kept so that load step 2 can carry its
		// HP over.
		sprites = new SpriteList();
		acting = new SpriteList();
		effects = new SpriteList();
		popup = null;
		overlay = null;
		flash = false;
		blinkOn = false;
		totalCount = 0;
		cameraX = 0;
	}

	public void updateWorld() {
		// Each call does one load step and returns, so the world moves only once loadStep is back
		// at 5.
		if (loadStep < 5) {
			switch (loadStep++) {
			case 0:
				resetLevel();
				break;
			case 1:
				// Images are read again only when needsReload is set; the flag is then cleared.
				for (int i = 0; needsReload && i < STAGE_IMAGES.length; i++) {
					loadResource(STAGE_IMAGES[i]);
				}
				needsReload = false;
				break;
			case 2:
				// A player carried over from the last stage keeps its HP.
				int hp = player == null ? 0 : player.hp;
				player = newSprite(0, 24, 170, STAND);
				if (hp > 0) {
					player.hp = hp;
				}
				break;
			case 3:
				eventIndex = 0;
				stageTicks = 0;
				break;
			case 4:
				// script[0] is the title line. It shows as the overlay, pausing the stage until a
				// key clears it.
				overlay = script[0];
				break;
			}
			return;
		}
		if (isPaused() || player == null) {
			return;
		}
		stageTicks++;
		// When the 16-tick flash ends, every living enemy in acting within 88 px across, at any
		// depth, takes 30. That kills a type 4 enemy at 20 HP and leaves a type 6 enemy at 10 of
		// 40.
		if (flash && --flashTicks == 0) {
			flash = false;
			for (int i = 0; i < acting.size; i++) {
				GameSprite s = (GameSprite) acting.get(i);
				if (isEnemyType(s.type) && s.status != DEAD && Math.abs(s.x - player.x) < 88) {
					hit(s, 30);
				}
			}
		}
		for (int i = 0; i < acting.size; i++) {
			GameSprite s = (GameSprite) acting.get(i);
			s.frame++;
			if (s.status == ATT) {
				// An attack lands once its sprite has been drawn, and ends after 10 ticks.
				if (s.child != null && s.child.marked && s.child.attacking) {
					// Clearing attacking makes each attack land at most once.
					s.child.attacking = false;
					strike(s);
				}
				if (s.frame > 10) {
					stopSprite(s, STAND);
				}
			} else if (s == player && s.status != DEAD) {
				movePlayer(s);
			} else if (isEnemyType(s.type) && s.status != DEAD) {
				moveEnemy(s);
			}
		}
		// The dead lie for 30 ticks, then go; the player's death ends the game.
		SpriteList staying = new SpriteList();
		for (int i = 0; i < sprites.size; i++) {
			GameSprite s = (GameSprite) sprites.get(i);
			// A sprite that dies has its frame reset to 0, so it stays through frame 30 and is
			// dropped once frame reaches 31.
			if (s.status != DEAD || s.frame <= 30) {
				staying.add(s);
			} else if (s == player) {
				// Returning here leaves sprites and the camera unchanged for this tick.
				setScreen(18);
				return;
			}
		}
		sprites = staying;
		// Keeps the player centred within the background. With a 512 px background and the player
		// at x 400, cameraX = min(312, 336) = 312. With a background narrower than 176 it stays at
		// 0.
		cameraX = Math.max(0, Math.min(player.x - 88, getW(38) - 176));
	}

	private void movePlayer(GameSprite s) {
		// heldCount starts at 1 and becomes 2 on the first move tick, so the 20th move tick makes
		// it 21 and the walk turns into a run.
		int dx = stepX(key);
		int dz = stepZ(key);
		if (heldCount == 0 || dx == 0 && dz == 0) {
			return;
		}
		// Held for more than 20 ticks, a walk becomes a run.
		int run = ++heldCount > 20 ? 2 : 1;
		// stopSprite runs only when the status changes, so the walk animation is not reset every
		// tick.
		if (s.status != run) {
			stopSprite(s, run);
		}
		// Walking moves 2 px per tick and running 4 px. x stays 10 px inside the background, and
		// z, which y copies, stays between 130 and 200.
		s.x = Math.max(10, Math.min(s.x + dx * 2 * run, getW(38) - 10));
		s.y = s.z = Math.max(130, Math.min(s.z + dz * 2 * run, 200));
		if (dx != 0) {
			// Bit 0 set means facing left. A move straight in depth keeps the old facing.
			s.flags = dx < 0 ? 1 : 0;
		}
	}

	private void moveEnemy(GameSprite s) {
		int dx = player.x - s.x;
		int dz = player.z - s.z;
		s.flags = dx < 0 ? 1 : 0;
		// Near means within 24 px across and 3 in depth. Once near, the enemy stops. It attacks
		// after more than 40 standing ticks, and the attack's end resets its frame, so each attack
		// is followed by another 41-tick wait.
		boolean near = Math.abs(dx) <= 24 && Math.abs(dz) <= 3;
		if (!near && player.status != DEAD) {
			if (s.status != 1) {
				stopSprite(s, 1);
			}
			// Each axis steps 1 px toward the player only while it is out of range, so an enemy
			// can line up on one axis while still closing on the other.
			s.x += Math.abs(dx) > 24 ? (dx > 0 ? 1 : -1) : 0;
			s.z += Math.abs(dz) > 3 ? (dz > 0 ? 1 : -1) : 0;
			s.y = s.z;
		} else if (s.status != STAND) {
			stopSprite(s, STAND);
		} else if (s.frame > 40 && player.status != DEAD) {
			attack(s);
		}
	}

	private void attack(GameSprite s) {
		// The child, 15 px above the attacker, carries the attack; updateWorld lands it once the
		// child is marked.
		stopSprite(s, ATT);
		s.child = new GameSprite();
		s.child.type = 1;
		s.child.y = s.y - 15;
		s.child.attacking = true;
	}

	// The player's blow lands on the nearest enemy in reach; an enemy's on the player.
	private void strike(GameSprite s) {
		// acting is searched in its current order, and only the first sprite that matches is hit.
		for (int i = 0; i < acting.size; i++) {
			GameSprite t = (GameSprite) acting.get(i);
			int dx = t.x - s.x;
			if ((s == player ? isEnemyType(t.type) : t == player) && t.status != DEAD
					&& Math.abs(dx) <= 32 && Math.abs(t.z - s.z) <= 10
					&& (s.flags & 1) == 0 == dx >= 0) {
				// The player deals 10. Enemies of types under 14 deal 4, and the others deal 8.
				hit(t, s == player ? 10 : s.type < 14 ? 4 : 8);
				return;
			}
		}
	}

	public void hit(GameSprite t, int damage) {
		// HP stops at 0. A ring effect starts 20 px above the target.
		t.hp = Math.max(0, t.hp - damage);
		GameSprite effect = new GameSprite();
		effect.x = t.x;
		effect.y = t.y - 20;
		effects.add(effect);
		if (t.hp == 0) {
			stopSprite(t, DEAD);
			t.hidden = true;
			// A kill scores 100 on top of the 10 every hit on an enemy scores, so a killing blow
			// gives 110.
			if (t != player) {
				totalCount--;
				score += 100;
			}
		}
		// A hit on the player makes it blink for 30 and scores nothing.
		if (t == player) {
			blinkOn = true;
			blinkCount = 30;
			return;
		}
		score += 10;
		popup = new GameSprite();
		popup.type = t.type;
		popup.hp = t.hp;
		popup.status = t.status;
		popup.data = t.data;
		// Portrait cell: types under 14 use type - 4, so type 4 gives 0; the rest use type - 11,
		// so type 20 gives 9.
		popup.frame = t.type < 14 ? t.type - 4 : t.type - 11;
		popupTimer = 0;
	}

	public void clearEffects() {
		SpriteList running = new SpriteList();
		for (int i = 0; i < effects.size; i++) {
			// Drops rings that have been drawn 6 times.
			if (((GameSprite) effects.get(i)).frame < 6) {
				running.add(effects.get(i));
			}
		}
		effects = running;
	}

	public void drawEffects(Graphics g) {
		g.setColor(0xFFFFFF);
		for (int i = 0; i < effects.size; i++) {
			GameSprite e = (GameSprite) effects.get(i);
			// drawEffects advances the frame, so the radius grows 4, 7, 10, 13, 16, 19 over frames
			// 0 to 5.
			int r = 4 + 3 * e.frame++;
			g.drawArc(e.x - r - cameraX, e.y - r - cameraY, 2 * r, 2 * r, 0, 360);
		}
	}

	// Stage scripts: a title line, then one event a line, each a trigger with its parameters and
	// then what it does. Events are taken in order: each waits for its trigger before the next.
	// The tile trigger takes a 16-pixel column and row, -1 for any.
	public void spawnEnemies() {
		// Runs only on screen 3, after loading, and while nothing is paused. Several ready events
		// can fire in one call.
		while (loadStep == 5 && state == 3 && !isPaused() && eventIndex + 1 < script.length) {
			String[] e = split(script[eventIndex + 1].trim(), ' ');
			if (e[0].length() > 0) {
				int trigger = getConfig(e[0]);
				// Parameter count: trigger 0 takes none, triggers 2 and 4 take two, and the others
				// take one.
				int n = trigger == 0 ? 0 : trigger == 2 || trigger == 4 ? 2 : 1;
				int a = n == 0 ? 0 : getConfig(e[1]);
				int b = n == 2 ? getConfig(e[2]) : 0;
				// Trigger 0 fires at once; 1 fires when player.x reaches a; 2 fires when the
				// player stands in tile column a and row b; 3 fires after a ticks; 4 fires when a
				// sprite of type a has status b; 5 fires when at most a enemies live. An unmet
				// trigger stops the loop until the next call.
				if (!(trigger == 0 || trigger == 1 && player.x >= a
						|| trigger == 2 && (a < 0 || player.x / 16 == a) && (b < 0 || player.z / 16 == b)
						|| trigger == 3 && stageTicks >= a
						|| trigger == 4 && hasSprite(a, b)
						|| trigger == 5 && totalCount <= a)) {
					return;
				}
				int what = getConfig(e[n + 1]);
				// What follows the trigger's parameters: one word changes the screen; two words
				// set stageName and then change the screen; more words spawn sprite type what at
				// x, z with a status.
				if (e.length == n + 2) {
					pushState(what, false);
				} else if (e.length == n + 3) {
					stageName = e[n + 2];
					pushState(what, false);
				} else {
					newSprite(what, getConfig(e[n + 2]), getConfig(e[n + 3]), getConfig(e[n + 4]));
				}
			}
			// An empty line also counts as done. Resetting stageTicks makes the time trigger count
			// from the previous event.
			eventIndex++;
			stageTicks = 0;
		}
	}

	private boolean hasSprite(int type, int status) {
		// Searches every sprite, so a dead sprite still counts while it lies, before updateWorld
		// drops it.
		for (int i = 0; i < sprites.size; i++) {
			GameSprite s = (GameSprite) sprites.get(i);
			if (s.type == type && s.status == status) {
				return true;
			}
		}
		return false;
	}

	public void startGame() {
		refreshScreen();
	}

	// Screen 20: the game is saved in slot 1 and the next stage loaded, keeping score and HP.
	public void finishLoad() {
		// Saves before the new script is read, so slot 1 holds the stage name the event set
		// together with the current score and HP.
		saveGame(1);
		setScript(readScript(stageName));
		runStage();
		// All five load steps run at once here instead of one per tick.
		while (loadStep < 5) {
			updateWorld();
		}
	}

	// Saving and sound

	private byte[] readRecord(String name) {
		// Always uses record 1. A missing store or any other failure gives null.
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	private void writeRecord(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// An empty store gets record 1 added; otherwise record 1 is overwritten.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			logError(e, name);
		}
	}

	public boolean hasSave(int slot) {
		return readRecord("save" + slot) != null;
	}

	public void saveGame(int slot) {
		try {
			// The layout must match loadSave's read order: UTF stage name, then score, then HP.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(stageName);
			out.writeInt(score);
			out.writeInt(player.hp);
			writeRecord("save" + slot, bytes.toByteArray());
		} catch (Exception e) {
			logError(e, "save");
		}
	}

	// The stage file, score and HP of a saved game; a slot that cannot be read throws.
	public SpriteList loadSave(int slot) {
		try {
			// Item 0 is a String and items 1 and 2 are Integer, so read them with getString and
			// getInt.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord("save" + slot)));
			SpriteList fields = new SpriteList();
			fields.add(in.readUTF());
			fields.add(new Integer(in.readInt()));
			fields.add(new Integer(in.readInt()));
			return fields;
		} catch (Exception e) {
			throw new RuntimeException("save " + slot + ": " + e);
		}
	}

	// Prefs: the sound setting, then the best score in 4 bytes.
	public void savePrefs(int unused) {
		saveData[0] = (byte) sound;
		writeRecord("prefs", saveData);
	}

	public void saveProgress() {
		savePrefs(sound);
	}

	public void loadRecords() {
		best = 0;
		// Bytes 1 to 4 hold a big-endian number, so 0, 0, 1, 44 give 300.
		for (int i = 1; i < 5; i++) {
			best = best << 8 | saveData[i] & 0xFF;
		}
		if (score > best) {
			best = score;
			for (int i = 1; i < 5; i++) {
				// Shifts of 24, 16, 8 and 0 store the number back high byte first. Nothing is
				// written unless the score beats the best.
				saveData[i] = (byte) (best >> 32 - 8 * i);
			}
			savePrefs(sound);
		}
	}

	public void logError(Exception e, String where) {
		System.err.println(where + ": " + e);
	}

	public void setBgm(int n) {
		// Closing first and then reopening makes the new track start even while music is playing.
		bgm = n;
		adjustSound(sound, -1);
		adjustSound(sound, 1);
	}

	// A negative step stops the music, a positive one plays it again while sound is on.
	public void adjustSound(int on, int step) {
		sound = on;
		if (music != null && (step < 0 || on == 0)) {
			music.close();
			music = null;
		}
		// Only a positive step with sound on and a track above 0 opens /res/bgm.mid. Nothing is
		// opened while music is already playing.
		if (step > 0 && on != 0 && music == null && bgm > 0) {
			try {
				music = Manager.createPlayer(getClass().getResourceAsStream("/res/" + bgm + ".mid"),
						"audio/midi");
				// A loop count of -1 repeats the track without end.
				music.setLoopCount(-1);
				music.start();
			} catch (Exception e) {
				logError(e, "music");
			}
		}
	}
}
