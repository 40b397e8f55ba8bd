/**
 * Plain data for a sprite, blow or popup; flags bit 0 set faces left.
 */
public class GameSprite {

	public int type;
	public int x;
	public int y;
	public int z;
	public int depth;
	public int width;
	public int height;
	public int flags;
	public int status;
	public int hp;
	public int frame;
	public boolean hidden;
	public boolean attacking;
	public boolean marked;
	// child is the sprite of an attack under way; data holds the type's full HP and cell size.
	public GameSprite child;
	public GameSprite data;

	public int getHp() {
		return hp;
	}

	public int getFrame() {
		return frame;
	}
}
