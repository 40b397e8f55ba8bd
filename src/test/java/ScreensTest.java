import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest extends Game {

	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Opens the menu, state 2, moves down entry times from the selection that toScreen leaves,
	 * then fires.
	 */
	static void menuEntry(int entry) throws Exception {
		toScreen(2);
		for (int i = 0; i < entry; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	@Test
	public void a_logoSoundQuestionTitleAndMenu() throws Exception {
		waitState(1);
		// The right soft key at the sound question answers with sound off, which is why sound
		// stays 0.
		press(RIGHT_SOFT);
		waitState(22);
		assertEquals("no sound", 0, canvas.sound);
		assertTrue("the intro dialog", canvas.dialogOpen);
		while (canvas.dialogOpen) {
			press(FIRE);
		}
		waitState(2);
		press(DOWN);
		assertEquals(1, canvas.selected);
		// From entry 1, two UP presses pass entry 0 and wrap to 6, the last of seven entries, and
		// one DOWN wraps back to 0.
		press(UP);
		press(UP);
		assertEquals("wraps to the last entry", 6, canvas.selected);
		press(DOWN);
		assertEquals("wraps to the first entry", 0, canvas.selected);
	}

	@Test
	public void b_soundScreenStartsAndStopsMusic() throws Exception {
		// Entry 3 opens state 5; fire turns sound on, the left soft key turns it off and clears
		// music, and the right soft key returns to the menu.
		menuEntry(3);
		waitState(5);
		press(FIRE);
		assertEquals("sound on", 1, canvas.sound);
		press(LEFT_SOFT);
		assertEquals("sound off", 0, canvas.sound);
		assertNull(canvas.music);
		press(RIGHT_SOFT);
		waitState(2);
	}

	@Test
	public void c_helpAndAboutWrapAndScrollWithinBounds() throws Exception {
		onGameThread(() -> {
			// Pushing with true shows state 21 first, so the test waits for state 7 afterwards.
			canvas.pushState(7, true);
			assertEquals("loading screen", 21, canvas.state);
		});
		waitState(7);
		// The height counts one extra line and must exceed the 208-pixel screen, so scrolling is
		// really exercised.
		int total = (canvas.helpLines.length + 1) * canvas.lineHeight;
		assertTrue("taller than the screen", total > 208);
		for (String line : canvas.helpLines) {
			assertTrue(line, canvas.font.stringWidth(line) <= 171 && line.indexOf('^') < 0);
		}
		press(UP);
		assertEquals(0, canvas.scrollOffset);
		// Key 56 is pressed once per line, enough to reach the end, so the offset is negative, no
		// deeper than total - 207, and within one line of that limit.
		for (int i = 0; i < canvas.helpLines.length; i++) {
			press(56);
		}
		assertTrue(canvas.scrollOffset < 0 && -canvas.scrollOffset <= total - 207);
		assertTrue("the end is reached", -canvas.scrollOffset + canvas.lineHeight > total - 207);
		press(RIGHT_SOFT);
		waitState(2);
		menuEntry(5);
		waitState(8);
		assertTrue(canvas.aboutLines[0].startsWith(canvas.texts[26].substring(0, 2)));
		press(RIGHT_SOFT);
		waitState(2);
	}

	@Test
	public void d_storyThenNewGame() throws Exception {
		menuEntry(0);
		waitState(11);
		assertEquals(3, canvas.dialogLines.length);
		for (int i = 0; i < 3; i++) {
			assertEquals(i, canvas.dialogStep);
			press(FIRE);
		}
		waitState(3);
		assertEquals(0, canvas.score);
	}

	@Test
	public void e_pauseMenuAndPausedScreen() throws Exception {
		// Continues the game that d_ started: fire closes the title card and the left soft key
		// opens the pause menu, state 10.
		press(FIRE);
		assertNull("the title card closes", canvas.overlay);
		press(LEFT_SOFT);
		waitState(10);
		press(DOWN);
		press(FIRE);
		assertEquals("sound toggled from the pause menu", 1, canvas.sound);
		press(UP);
		press(FIRE);
		waitState(3);
		// In state 9 fire is ignored, and either soft key press or hideNotify moves between play
		// and the paused screen.
		press(RIGHT_SOFT);
		waitState(9);
		press(FIRE);
		assertEquals("only the soft keys resume", 9, canvas.state);
		press(LEFT_SOFT);
		waitState(3);
		onGameThread(() -> canvas.hideNotify());
		waitState(9);
		press(RIGHT_SOFT);
		waitState(3);
	}

	@Test
	public void f_quitAfterConfirmEndsTheMidlet() throws Exception {
		// UP then fire raises the quit confirmation; another fire cancels it, and fire followed by
		// the left soft key confirms, after which Mi.instance is null.
		press(LEFT_SOFT);
		waitState(10);
		press(UP);
		press(FIRE);
		assertTrue(canvas.confirm);
		press(FIRE);
		assertFalse("another key cancels", canvas.confirm);
		press(FIRE);
		press(LEFT_SOFT);
		assertNull(Mi.instance);
	}

	@Test
	public void textCentredOnItsMiddle() {
		// Draws white text centred at (88, 104) on a black 176x208 image and finds the first and
		// last rows holding any non-black pixel; these must lie within half a line height of row
		// 104 and span rows 100 to 104.
		Image image = Image.createImage(176, 208);
		Graphics g = image.getGraphics();
		canvas.fillScreen(g, 0);
		g.setColor(0xFFFFFF);
		canvas.drawText(g, "Test", 88, 104, Graphics.VCENTER | Graphics.HCENTER);
		int[] row = new int[176];
		int top = 208, bottom = 0;
		for (int y = 0; y < 208; y++) {
			image.getRGB(row, 0, 176, 0, y, 176, 1);
			for (int x = 0; x < 176; x++) {
				if ((row[x] & 0xFFFFFF) != 0) {
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		assertTrue(top + " " + bottom, top >= 104 - canvas.lineHeight / 2 && bottom < 104 + canvas.lineHeight / 2);
		assertTrue(top < 104 && bottom > 100);
	}

	@Test
	public void textWrapsAtWidthAndAtBreaks() {
		// With a 40-pixel width and '^' as the break, the break ends the first line at "abc"; the
		// rest is split into lines no wider than 40 that join back without loss.
		SpriteList lines = canvas.wrapText("abc^defghijklmnopqrstuvwxyz", canvas.font, 40, '^');
		assertEquals("abc", lines.getString(0));
		String joined = "abc";
		for (int i = 1; i < lines.size; i++) {
			assertTrue(canvas.font.stringWidth(lines.getString(i)) <= 40);
			joined += lines.getString(i);
		}
		assertTrue(lines.size > 2);
		assertEquals("abcdefghijklmnopqrstuvwxyz", joined);
	}
}
