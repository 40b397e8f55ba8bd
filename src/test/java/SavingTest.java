/*
 * Checks that a saved stage, the best score and the sound setting survive a restart, with the
 * record store carrying data from one canvas to the next. Continuing is always driven through the
 * same menu path by continueFromMenu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Saving across restarts: each new GameCanvas is the game started again. */
public class SavingTest extends Game {

	Graphics g = Image.createImage(176, 208).getGraphics();

	/**
	 * Puts the canvas in state 2, selects entry 1, presses fire (-5) and paints once before the
	 * caller reads its state.
	 */
	GameCanvas continueFromMenu() {
		GameCanvas c = new GameCanvas();
		c.pushState(2, false);
		c.selected = 1;
		c.keyPressed(-5);
		c.paint(g);
		return c;
	}

	@Test
	public void continueResumesTheSavedStageWithScoreAndHp() {
		GameCanvas played = new GameCanvas();
		played.pushState(3, false);
		played.stageName = "s/stage2.s";
		played.score = 300;
		played.player.hp = 44;
		// The game is saved from state 3, the state that continuing is expected to come back to.
		played.saveGame(1);
		GameCanvas c = continueFromMenu();
		assertEquals(3, c.state);
		assertEquals("第二关 黑帮总部", c.overlay);
		assertEquals(300, c.score);
		assertEquals(44, c.player.hp);
	}

	@Test
	public void continueWithoutAReadableSaveStartsANewGame() throws Exception {
		try {
			// The store may not exist yet, so a failed delete is ignored; only its absence matters
			// here.
			RecordStore.deleteRecordStore("save1");
		} catch (Exception noSave) {
		}
		GameCanvas c = continueFromMenu();
		assertEquals(3, c.state);
		assertEquals("第一关 街头", c.overlay);
		// A single byte is not a readable save, so continuing must still start the first stage
		// with score 0.
		RecordStore store = RecordStore.openRecordStore("save1", true);
		store.addRecord(new byte[] { 1 }, 0, 1);
		store.closeRecordStore();
		c = continueFromMenu();
		assertEquals(3, c.state);
		assertEquals("第一关 街头", c.overlay);
		assertEquals(0, c.score);
	}

	@Test
	public void recordsKeepTheBestScoreAcrossARestart() {
		GameCanvas c = new GameCanvas();
		c.score = 500;
		// The second canvas has a lower score of 100 but must report the 500 stored by the first
		// one.
		c.pushState(6, false);
		c = new GameCanvas();
		c.score = 100;
		c.pushState(6, false);
		assertEquals(500, c.best);
	}

	@Test
	public void theSoundSettingIsRestoredAtTheNextStart() {
		// Runs with on=1 and then on=0; fire is pressed only when the current setting differs, and
		// a fresh canvas must read back the value stored by hideNotify.
		for (int on = 1; on >= 0; on--) {
			GameCanvas c = new GameCanvas();
			c.pushState(5, false);
			if (c.sound != on) {
				c.keyPressed(-5);
				c.paint(g);
			}
			c.hideNotify();
			assertEquals(on, new GameCanvas().sound);
		}
	}
}
