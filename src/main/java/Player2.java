/*
 * A 30×30 tank sprite has eight facings, frame 1 up through 8 up-left clockwise, and carries an
 * Obstacle turret that it moves and rotates in lockstep. onKey rotates the facing or sets it
 * outright. update steps 2 pixels in the facing direction, kept inside the visible area, and when
 * this object is game.player it also shifts the shared MapLayer offsets to scroll the view. shoot
 * spawns a Bullet2 at the turret muzzle, at most once per second. The two collision tests compare
 * boxes with an optional margin.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Player2 extends Sprite implements Bounds {
	public GameController game;
	/**
	 * Facing is 1-based (1..8) while Sprite frames are 0-based, so the default branch of onKey
	 * calls setFrame(frame - 1).
	 */
	public byte frame = 1;
	/**
	 * Loaded once by the static block below; a loading failure is swallowed and leaves it null.
	 */
	public static Image baseImage;
	public Obstacle turret;
	/**
	 * Only checked in update, and only when this object is game.player.
	 */
	public boolean active;
	public boolean barVisible = true;
	public int hp = 30;
	/**
	 * Milliseconds from System.currentTimeMillis; starting at 0 lets the first shot through at
	 * once.
	 */
	public long lastShotTime;
	/**
	 * Muzzle offsets from the turret's top-left, indexed by frame - 1. For example, frame 3 gives
	 * (33, 17), just past the right edge of the 30-pixel sprite.
	 */
	public int[][] gunOffsets = new int[8][];	

	static {
		try {
			baseImage = Image.createImage("/img/baza.png");
		} catch (Exception e) {
		}
	}

	public Player2(GameController game) {
		// The image is cut into 30×30 frames, matching boundWidth and boundHeight.
		super(baseImage, 30, 30);
		this.game = game;
		turret = new Obstacle(game, 1);
		// boshlang'ich kadr
		onKey((byte) 1);
		
		// bosh qurol uchun
        gunOffsets[0] = new int[] {15, -2};
        gunOffsets[1] = new int[] {28, 6};
        gunOffsets[2] = new int[] {33, 17};
        gunOffsets[3] = new int[] {29, 30};
        gunOffsets[4] = new int[] {16, 35};
        gunOffsets[5] = new int[] {4, 30};
        gunOffsets[6] = new int[] {-2, 17};
        gunOffsets[7] = new int[] {4, 3};
        
	}

	// tank joylashuvi
	public void placeAt(int x, int y) {
		setPosition(x, y);
		// The turret sits 2 pixels up and left of the tank, and every move applies the same delta
		// to both, which keeps that offset.
		turret.setPosition(x - 2, y - 2);
	}

	// tugma bosilganda
	public void onKey(byte key) {
		// Keys 10 and 20 step the facing back or forward by one with wrap-around (frame 1 with key
		// 10 becomes 8) and pass the key on so the turret turns too. Any other key except 40 is
		// taken as an absolute facing, which must be 1..8 or setFrame throws.
		switch (key) {
		case 10:
			if (frame > 1)
				frame--;
			else
				frame = 8;
			prevFrame();
			turret.onKey(key);
			break;
		case 20:
			if (frame < 8)
				frame++;
			else
				frame = 1;
			nextFrame();
			turret.onKey(key);
			break;
		case 40:
			// Key 40 acts only once hp has dropped to zero or below.
			if (hp <= 0) {
				game.showTransition(1);
			}
			
			break;
		default:
			frame = key;
			setFrame(frame - 1);
			break;
		}
	}

	// o'q otish 
	public void shoot() {
		// Strictly more than 1000 ms must pass: with lastShotTime 5000 and now 6000 the difference
		// is 1000, so nothing fires.
		if (System.currentTimeMillis() - lastShotTime > 1000L) {
			// The muzzle is placed from the turret's position and frame, and the bullet direction
			// is 11 to 18 for frames 1 to 8.
			Bullet2 b = new Bullet2(game, 
					turret.getX() + gunOffsets[turret.frame - 1][0],
					turret.getY() + gunOffsets[turret.frame - 1][1],
					turret.frame + 10, 0);
			game.playScreen.shells.addElement(b);
			// Index 0 in a LayerManager is the topmost layer, so the new bullet is drawn above
			// everything else.
			GameScreen.layers.insert(b, 0);
			lastShotTime = System.currentTimeMillis();
		}
	}

	// yo'nalish bo'yicha harakat
	public void update() {
		// dr is the step per update; cell is the 30-pixel tile size used for the scroll margins.
		int dr = 2;
		int cell = 30;
		// Only game.player scrolls the map, and when it is inactive it does not move at
		// all. GameScreen's playerProbe, which tries the player's next step, never scrolls.
		boolean isPlayer = equals(game.player);
		if (!active && isPlayer)
			return;
		switch (frame) {
		case 1: // yuqoriga
			// Moving only when y >= offsetY + 2 keeps the tank inside the top of the view.
			// Scrolling starts when it is within four cells plus 2 (122 px) of the view top, and
			// the view shifts by the same 2 px as the tank.
			if (getY() >= dr + MapLayer.offsetY) {
				move(0, -dr);
				turret.move(0, -dr);
			} else if (isPlayer && getY() <= 0 && game.level == 3) {
				game.showTransition(2);					
			}
			if (isPlayer && MapLayer.offsetY > 0 && getY() < MapLayer.offsetY + cell * 4 + dr) {
				MapLayer.offsetY -= dr;				
			}
			break;
		case 2: // diagonaldan o'ngga
			// x <= screenWidth - 32 + offsetX keeps the 30-px sprite inside the right edge of the
			// screen.
			if (getY() >= dr + MapLayer.offsetY && getX() <= game.screenWidth - dr - 30 + MapLayer.offsetX) {
				move(dr, -dr);
				turret.move(dr, -dr);
			} else if (isPlayer && getY() <= 0 && game.level == 3) {
				game.showTransition(2);					
			}
			// Either margin is enough to scroll diagonally. For example, with screenWidth 240 and
			// offsetX 0, the right margin is passed once x exceeds 240 - 30 - 2 - 30 = 178.
			if (isPlayer && MapLayer.offsetY > 0 && MapLayer.offsetX <= MapLayer.mapWidth - MapLayer.screenWidth - 1
					&& (getY() < MapLayer.offsetY + cell * 4 + dr
							|| getX() > MapLayer.offsetX + MapLayer.screenWidth - cell  - dr - boundWidth())) {
				MapLayer.offsetX += dr;
				MapLayer.offsetY -= dr;						
			}
			break;
		case 3: // damdan o'ngga
			if (getX() <= game.screenWidth - dr - 30 + MapLayer.offsetX) {
				move(dr, 0);
				turret.move(dr, 0);
			}
			if (isPlayer && MapLayer.offsetX <= MapLayer.mapWidth - MapLayer.screenWidth - 1 
					&& getX() > MapLayer.offsetX + MapLayer.screenWidth - cell  - dr - boundWidth()) {
				MapLayer.offsetX += dr;
			}
			break;
		case 4:	//(o'ng pastga)
			// Level 4 adds a second lower limit tied to the map height, three cells above the
			// usual bound.
			if (((getY() <= game.screenHeight - dr - 30 + MapLayer.mapHeight - MapLayer.screenHeight - cell * 3 && game.level == 4) || game.level != 4) &&
				getY() <= game.screenHeight - dr - 30 + MapLayer.offsetY && 
					getX() <= game.screenWidth - dr - 30 + MapLayer.offsetX) {
				move(dr, dr);
				turret.move(dr, dr);
			} 
			if (isPlayer && MapLayer.offsetY < MapLayer.mapHeight - MapLayer.screenHeight
					&& MapLayer.offsetX <= MapLayer.mapWidth - MapLayer.screenWidth - 1
					) {
				// Level 4 keeps a two-cell bottom margin before scrolling; other levels keep one
				// cell.
				if ((game.level != 4 && getY() > MapLayer.offsetY + MapLayer.screenHeight - cell  - dr - boundHeight())
						|| (game.level == 4 && getY() > MapLayer.offsetY + MapLayer.screenHeight - cell * 2 - dr - boundHeight())) {
				
					MapLayer.offsetX += dr;
					MapLayer.offsetY += dr;
				} else if (getX() > MapLayer.offsetX + MapLayer.screenWidth - cell  - dr - boundWidth()) {
					MapLayer.offsetX += dr;
					MapLayer.offsetY += dr;
				}
			}
			break;
		case 5: // pastga
			// On level 4 the downward limit is 40 px above the map-height bound, and every level
			// also checks against 36 px above the view bottom.
			if (getY() <= game.screenHeight - dr - 30 + MapLayer.mapHeight - MapLayer.screenHeight - 40 && game.level == 4 || game.level != 4) {
				System.out.println(game.screenHeight +" "+ MapLayer.offsetY);
				if (getY() <= game.screenHeight - dr - 36 + MapLayer.offsetY) {
					move(0, dr);
					turret.move(0, dr);
				}
			} 
			if (isPlayer && MapLayer.offsetY < MapLayer.mapHeight - MapLayer.screenHeight
			&& ((game.level != 4 && getY() > MapLayer.offsetY + MapLayer.screenHeight - cell  - dr - boundHeight())
					|| (game.level == 4 && getY() > MapLayer.offsetY + MapLayer.screenHeight - cell * 2 - dr
							- 30))) {				
				MapLayer.offsetY += dr;
			}
			System.out.println(game.screenHeight +" "+ MapLayer.offsetY);
			break;
		case 6: // chap pastga
			if (((getY() <= game.screenHeight - dr - 30 + MapLayer.mapHeight - MapLayer.screenHeight - 40 && game.level == 4) || game.level != 4) && 
					getY() <= game.screenHeight - dr - 30 + MapLayer.offsetY && getX() >= dr + MapLayer.offsetX) {
				move(-dr, dr);
				turret.move(-dr, dr);
			}

			if (isPlayer && MapLayer.offsetY < MapLayer.mapHeight - MapLayer.screenHeight
					&& MapLayer.offsetX > 0
					&& ((game.level != 4 && getY() > MapLayer.offsetY + MapLayer.screenHeight - cell  - dr - boundHeight())
							|| (game.level == 4 && getY() > MapLayer.offsetY + MapLayer.screenHeight - cell * 2 - dr - boundHeight())
							|| getX() < MapLayer.offsetX + cell + dr)) {
				MapLayer.offsetX -= dr;
				MapLayer.offsetY += dr;
			}
			break;
		case 7: // chapga
			if (getX() >= dr + MapLayer.offsetX) {
				move(-dr, 0);
				turret.move(-dr, 0);
			}
			// The left scroll margin is one cell plus the step, so x < offsetX + 32.
			if (isPlayer && MapLayer.offsetX > 0 && (getX() < MapLayer.offsetX + cell + dr)) {
				MapLayer.offsetX -= dr;
			}
			break;
		case 8: // diagonaldan chap
			if (getY() >= dr + MapLayer.offsetY && getX() >= dr + MapLayer.offsetX) {
				move(-dr, -dr);
				turret.move(-dr, -dr);
			} 
			// Both offsets must be at least 2, so subtracting the step keeps them non-negative.
			if (isPlayer && MapLayer.offsetY >= dr && MapLayer.offsetX >= dr
					&& (getY() < MapLayer.offsetY + cell * 4 + dr
							|| getX() < MapLayer.offsetX + cell + dr)) {
				MapLayer.offsetX -= dr;
				MapLayer.offsetY -= dr;
			}	
			// Unlike cases 1 and 2, this check runs whether or not the tank moved.
			if (isPlayer && getY() <= 0 && game.level == 3) {
				game.showTransition(2);					
			}
			break;
		}
	}

	public int boundWidth() {
		return 30;
	}

	public int boundHeight() {
		return 30;
	}

	public int boundX() {
		return getX();
	}

	public int boundY() {
		return getY();
	}

	/**
	 * On each axis the distance between the two corners must be less than the leftmost or topmost
	 * box's size plus safeArea. For example, this at x=10 and b at x=35 gives 25 < 30, which
	 * overlaps on x.
	 */
	public boolean collidesWith(Bounds b, int safeArea) {
		boolean c = false;
		if (b != null) {
			int w = boundX() < b.boundX() ? boundWidth() : b.boundWidth();
			int h = boundY() < b.boundY() ? boundHeight()
					: b.boundHeight();
			c = ((Math.max(boundX(), b.boundX()) - Math.min(boundX(), b.boundX()) < w
					+ safeArea) && (Math.max(boundY(), b.boundY())
					- Math.min(boundY(), b.boundY()) < h + safeArea));
		}
		return c;
	}

	/**
	 * Works like collidesWith, but the other sprite is treated as 33 wide and 25 high whenever it
	 * lies left of or above this tank.
	 */
	public boolean collidesWithSprite(Sprite s, int safeArea) {
		boolean c = false;
		if (s != null) {
			int w = boundX() < s.getX() ? boundWidth() : 33;
			int h = boundY() < s.getY() ? boundHeight()
					: 25;
			c = ((Math.max(boundX(), s.getX()) - Math.min(boundX(), s.getX()) < w + safeArea) && (Math.max(
					boundY(), s.getY()) - Math.min(getY(), s.getY()) < h + safeArea));
		}
		return c;
	}
}
