/*
 * JUnit tests of play. Each test builds a fresh GameCanvas, sets it up on screen 3, then drives it
 * by calling paint on an off-screen 176 by 208 image and sending key codes directly. Results are
 * read from the canvas's public fields and methods.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Play on a canvas of its own, painted frame by frame as the running MIDlet paints it. */
public class PlayTest extends Game {

	GameCanvas c;
	Graphics g = Image.createImage(176, 208).getGraphics();

	@Before
	public void newGame() {
		c = new GameCanvas();
		// No wait, so changeState(3) runs on the test thread and screen 3 is set before any paint.
		c.pushState(3, false);
	}

	void paint(int n) {
		for (int i = 0; i < n; i++) {
			c.paint(g);
		}
	}

	void play(String... events) {
		// script[0] is the title. runStage and six paints cover the five load steps, then a key
		// clears the title card.
		String[] script = new String[events.length + 1];
		script[0] = "test";
		System.arraycopy(events, 0, script, 1, events.length);
		c.setScript(script);
		c.runStage();
		paint(6);
		c.keyPressed(-5);
		paint(1);
	}

	GameSprite enemy(int type, int dx) {
		// Spawns level with the player in depth, dx px across, so depth never blocks a blow.
		return c.newSprite(type, c.player.x + dx, c.player.z, GameEngine.STAND);
	}

	@Test
	public void stageOneLoadsWithItsTitleCardThenItsEvents() {
		assertEquals(5, c.loadStep);
		assertEquals(c.player, c.spriteAt(0));
		assertEquals("第一关 街头", c.overlay);
		paint(3);
		assertEquals("the world waits for the card", 1, c.spriteCount());
		c.keyPressed(-2);
		paint(1);
		assertEquals(null, c.overlay);
		assertEquals("a soldier and a prop", 3, c.spriteCount());
		assertEquals(1, c.totalCount);
	}

	@Test
	public void playerWalksRunsAndStops() {
		play();
		int x = c.player.x;
		c.keyPressed(54);
		paint(5);
		assertEquals(1, c.player.status);
		assertTrue(c.player.x > x);
		paint(20);
		assertEquals("running", 2, c.player.status);
		c.keyReleased(54);
		assertEquals(0, c.player.status);
	}

	@Test
	public void aBlowLandsOnceOnTheNearestEnemyAndScores() {
		play();
		GameSprite near = enemy(4, 20);
		GameSprite far = enemy(5, 30);
		paint(1);
		c.keyPressed(-5);
		assertNotNull(c.player.child);
		paint(12);
		// Type 4 starts at 20 HP, so one player blow of 10 leaves 10; type 5 keeps its 30.
		assertEquals(10, near.hp);
		assertEquals(30, far.hp);
		assertEquals(10, c.score);
		assertEquals(near.type, c.popup.type);
		c.keyPressed(-5);
		paint(12);
		assertEquals(GameEngine.DEAD, near.status);
		assertEquals(0, c.totalCount - 1);
		// 10 for the first hit, then 100 plus 10 for the kill.
		assertEquals(120, c.score);
		paint(32);
		// The dead sprite goes after its 30 lying ticks, leaving the player and far.
		assertEquals("the dead go", 2, c.spriteCount());
	}

	@Test
	public void specialMoveFlashesCostsHpAndHitsAll() {
		play();
		GameSprite a = enemy(4, 60);
		GameSprite b = enemy(6, -60);
		c.keyPressed(48);
		assertTrue(c.flash);
		// The special move costs 10 of the player's 100 HP.
		assertEquals(90, c.player.hp);
		paint(16);
		// Both enemies are within 88 px: 30 kills type 4 at 20 HP and leaves type 6 at 40 - 30 =
		// 10.
		assertTrue(!c.flash && a.status == GameEngine.DEAD && b.hp == 10);
	}

	@Test
	public void enemiesCloseInHitThePlayerAndItsDeathEndsTheGame() {
		play();
		GameSprite e = enemy(4, 60);
		paint(20);
		assertEquals("walking in", 1, e.status);
		assertTrue(e.x < c.player.x + 60);
		c.player.hp = 8;
		for (int i = 0; i < 80 && c.player.hp == 8; i++) {
			paint(1);
		}
		// A type 4 enemy deals 4, taking the player from 8 to 4; the next hit brings it to 0.
		assertTrue("a hit player blinks", c.player.hp == 4 && c.blinkOn);
		paint(100);
		// After the player's 30 lying ticks, updateWorld sets screen 18.
		assertEquals(18, c.state);
		c.keyPressed(-5);
		paint(1);
		// A waited switch shows the loading screen 21.
		assertEquals(21, c.state);
	}

	@Test
	public void eachTriggerWaitsForItsCondition() {
		// The events fire one at a time, each on its own condition: spawns raise spriteCount by
		// one, and the last event changes the screen once few enough enemies remain.
		play("自动触发 红兵 600 140 STAND", "坐标触发 100 红兵 600 140 STAND", "行列触发 12 -1 蓝兵 600 140 STAND",
				"时间触发 10 40 600 140 STAND", "精灵触发 蓝兵 DEAD 刀兵 600 140 STAND", "人数触发 1 GAME_END");
		assertEquals(2, c.spriteCount());
		c.player.x = 99;
		paint(1);
		assertEquals(2, c.spriteCount());
		c.player.x = 100;
		paint(1);
		assertEquals(3, c.spriteCount());
		c.player.x = 200;
		// 200 / 16 = 12 meets the tile trigger's column, with any row.
		paint(2);
		assertEquals(4, c.spriteCount());
		paint(8);
		assertEquals(4, c.spriteCount());
		paint(2);
		assertEquals("the prop", 40, c.spriteAt(4).type);
		c.hit(c.spriteAt(3), 99);
		paint(1);
		assertEquals(6, c.spriteCount());
		assertEquals(3, c.state);
		c.hit(c.spriteAt(5), 99);
		c.hit(c.spriteAt(1), 99);
		paint(1);
		assertEquals(19, c.state);
	}

	@Test
	public void gameSaveShowsTheBannerSavesAndLoadsTheNextStage() {
		play("人数触发 ALL_DEAD GAME_SAVE s/stage2.s");
		c.score = 70;
		c.player.hp = 55;
		paint(1);
		assertEquals(20, c.state);
		paint(40);
		assertEquals(3, c.state);
		assertEquals("第二关 黑帮总部", c.overlay);
		assertEquals(70, c.score);
		assertEquals(55, c.player.hp);
		assertEquals("s/stage2.s", c.loadSave(1).getString(0));
	}

	@Test
	public void rules() {
		assertEquals(0, c.actionOf(1));
		assertEquals(2, c.actionOf(c.getConfig("ATT")));
		assertEquals(15, c.actionOf(c.getConfig("DEAD")));
		assertEquals("a word from the table", 5, c.getConfig("蓝兵"));
		assertEquals("a number as itself", 37, c.getConfig("37"));
		int[] depth = { 40 << 2, 30, 160, 10 };
		int[] order = { 0, 1, 2, 3 };
		c.sortByKey(depth, order);
		// Keys 160, 30, 160, 10 sort ascending to indices 3, 1, 0, 2, and the two 160s keep their
		// order.
		assertEquals("far first, ties in order", "3102", "" + order[0] + order[1] + order[2] + order[3]);
	}
}
