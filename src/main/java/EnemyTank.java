/*
 * An enemy tank is built from a 36 by 36 hull sprite plus a turret Obstacle, and the turret is
 * moved and sent the same commands as the hull. Directions 1 to 8 run clockwise from up, 10 and 20
 * are turn commands, and 40 means destroyed. setDirection applies these commands and forwards each
 * one to the turret. On even ticks update moves the tank one pixel and picks a turn toward a
 * target direction, trying that turn first on the shared GameController.probe. A destroyed tank
 * plays a 20-tick explosion and leaves a wreck, and tryFire shoots at most every 7 s while the
 * tank is on screen.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class EnemyTank
extends Sprite
implements Bounds {
    public GameController game;
    /**
     * -1 until the constructor sets 1; 1 to 8 while alive, 40 once destroyed.
     */
    public byte direction = -1;
    /**
     * Movement and steering in update act only when this is even.
     */
    public int tick;
    public static Image baseImage;
    public static Image explosionImage;
    public Obstacle turret;
    public long lastShotTime;
    public int health = 30;
    /**
     * When false, update turns the tank by fallbackDirection instead of steering toward a target.
     */
    public boolean armed;
    public boolean barVisible = true;
    public int deathTicks = 0;
    public static int[][] turretOffsets;
    public Bullet2 shot;
    /**
     * Turn command used while unarmed: 10 at first, switched to 20 when the tank meets the right
     * map edge.
     */
    public byte fallbackDirection = 10;

    public EnemyTank(GameController game) {
        // setDirection(1) runs while direction is still -1, so its game.enemies check is
        // short-circuited before the tank can be listed.
        super(EnemyTank.baseImage, 36, 36);
        this.game = game;
        this.tick = 1;
        this.turret = new Obstacle(game, 2);
        this.setDirection((byte)1);
    }

    public EnemyTank(GameController game, int x, int y, byte dir) {
        this(game);
        this.moveTo(x, y);
        // Passing 40 would count as a hit, so the initial direction 1 is kept instead.
        if (dir != 40) {
            this.setDirection(dir);
        }
    }

    public void moveTo(int x, int y) {
        this.setPosition(x, y);
        // The turret shares the hull's top-left corner.
        this.turret.setPosition(x, y);
    }

    public void toggleBar() {
        this.barVisible = !this.barVisible;
    }

    public void tryFire() {
        // Fires only after more than 7000 ms, when the 36 px box overlaps the visible window
        // starting at MapLayer.offsetX/offsetY and spanning the screen size, and when the tank is
        // alive and still in game.enemies.
        if ((System.currentTimeMillis() - this.lastShotTime > 7000) && (this.getX() < this.game.screenWidth + MapLayer.offsetX && this.getX() + this.boundWidth() > MapLayer.offsetX) && (this.getY() < this.game.screenHeight + MapLayer.offsetY && this.getY() + this.boundHeight() > MapLayer.offsetY) && (this.direction != 40 && this.game.enemies.contains(this))) {
            // The offset row is turret.frame - 1, e.g. turret frame 3 starts the shell at (36, 17)
            // from the turret's corner.
            this.shot = new Bullet2(this.game, this.turret.getX() + EnemyTank.turretOffsets[this.turret.frame - 1][0], this.turret.getY() + EnemyTank.turretOffsets[this.turret.frame - 1][1], this.turret.frame, 3);
            this.game.playScreen.shells.addElement(this.shot);
            GameScreen.layers.insert(this.shot, 1);
            this.lastShotTime = System.currentTimeMillis();
        }
    }

    public void setDirection(byte direction) {
        // Commands are dropped only for a destroyed tank still listed in game.enemies; the turret
        // receives them in every case.
        if (this.direction != 40 || !this.game.enemies.contains(this)) {
            switch (direction) {
                case 10: {
                    // Counter-clockwise step with wrap, e.g. 1 becomes 8.
                    this.direction = this.direction > 1 ? (byte)(this.direction - 1) : (byte)8;
                    this.prevFrame();
                    break;
                }
                case 20: {
                    // Clockwise step with wrap, e.g. 8 becomes 1.
                    this.direction = this.direction < 8 ? (byte)(this.direction + 1) : (byte)1;
                    this.nextFrame();
                    break;
                }
                case 40: {
                    // Health 30 takes three hits; the third hides hull and turret and marks the
                    // tank destroyed.
                    this.health -= 10;
                    if (this.health <= 0) {
                        this.turret.setVisible(false);
                        this.setVisible(false);
                        this.direction = direction;
                    }
                    break;
                }
                default: {
                    // Any other value is an absolute direction selecting frame direction - 1, e.g.
                    // 5 gives frame 4.
                    this.direction = direction;
                    this.setFrame(this.direction - 1);
                    break;
                }
            }
        }
        this.turret.onKey(direction);
    }

    public void update() {
        int step = 1;
        // && binds tighter than ||, so the tank moves on even ticks while armed and alive, and on
        // every update while it is not in game.enemies.
        if (this.tick % 2 == 0 && this.armed && this.direction != 40 || !this.game.enemies.contains(this)) {
            switch (this.direction) {
                case 1: {
                    // Each move is 1 px and is skipped when it would leave the map, e.g. upward
                    // needs y >= 1 so y never drops below 0.
                    if (this.getY() < step) break;
                    this.move(0, -step);
                    this.turret.move(0, -step);
                    break;
                }
                case 2: {
                    if (this.getY() < step || this.getX() > MapLayer.mapWidth - step - 36) break;
                    this.move(step, -step);
                    this.turret.move(step, -step);
                    break;
                }
                case 3: {
                    // A rightward move needs x <= mapWidth - 37, so the 36 px hull stops flush at
                    // mapWidth - 36; a blocked tank here also switches its fallback turn to
                    // clockwise.
                    if (this.getX() > MapLayer.mapWidth - step - 36) {
                        this.fallbackDirection = 20;
                        break;
                    }
                    this.move(step, 0);
                    this.turret.move(step, 0);
                    break;
                }
                case 4: {
                    if (this.getY() > MapLayer.mapHeight - step - 36 || this.getX() > MapLayer.mapWidth - step - 36) {
                        // On level 1, reaching the bottom edge, or a side edge when moving
                        // diagonally down, ends the game through showTransition(3); other levels
                        // just stop.
                        if (this.game.level != 1) break;
                        this.game.showTransition(3);
                        break;
                    }
                    this.move(step, step);
                    this.turret.move(step, step);
                    break;
                }
                case 5: {
                    if (this.getY() > MapLayer.mapHeight - step - 36) {
                        if (this.game.level == 1) {
                            this.game.showTransition(3);
                        }
                    } else {
                        this.move(0, step);
                        this.turret.move(0, step);
                    }
                    break;
                }
                case 6: {
                    if (this.getY() > MapLayer.mapHeight - step - 36 || this.getX() < step) {
                        if (this.game.level != 1) break;
                        this.game.showTransition(3);
                        break;
                    }
                    this.move(-step, step);
                    this.turret.move(-step, step);
                    break;
                }
                case 7: {
                    if (this.getX() < step) break;
                    this.move(-step, 0);
                    this.turret.move(-step, 0);
                    break;
                }
                case 8: {
                    if (this.getY() < step || this.getX() < step) break;
                    this.move(-step, -step);
                    this.turret.move(-step, -step);
                    break;
                }
            }
        }
        // A tank not in game.enemies stops after moving, so it never steers, turns or explodes.
        if (!this.game.enemies.contains(this)) {
            return;
        }
        if (this.tick % 2 == 0 && this.direction != 40 && this.armed) {
            // Level 1 always aims down (5); other levels ask the play screen.
            byte target = this.game.level == 1 ? (byte)5 : this.game.playScreen.computeDirection(this);
            // Try the turn on the probe tank first; apply it here only if the probe stays free.
            GameController.probe.moveTo(this.getX(), this.getY());
            GameController.probe.setDirection(this.direction);
            int turn = -1;
            if (target != this.direction) {
                // Turns the shorter way round the eight directions, e.g. from 2 to 7 the gap is 5,
                // so turn 10 goes 2, 1, 8, 7; a gap of exactly 4 goes clockwise when the target is
                // higher and counter-clockwise when lower.
                if (Math.abs(target - this.direction) <= 4) {
                    turn = target > this.direction ? 20 : 10;
                } else if (target < this.direction) {
                    turn = 20;
                } else {
                    turn = 10;
                }
            }
            if (turn != -1) {
                GameController.probe.setDirection((byte)turn);
            }
            // The turn is applied only if the probe is still armed after resolveCollisions and
            // does not overlap the player with the box shrunk by 4 px.
            this.game.playScreen.resolveCollisions(GameController.probe);
            if (GameController.probe.collidesWith(this.game.player, -4)) {
                GameController.probe.armed = false;
            }
            if (GameController.probe.armed && turn != -1) {
                this.setDirection((byte)turn);
            }
            // The shared probe is re-armed so the next tank's check starts armed.
            GameController.probe.armed = true;
        } else if (this.tick % 2 == 0 && this.direction != 40 && !this.armed) {
            // An unarmed tank turns one step each even tick, counter-clockwise unless
            // fallbackDirection was set to 20.
            this.setDirection(this.fallbackDirection);
        } else if (this.direction == 40) {
            // deathTicks is incremented before use, so the explosion runs through ticks 1 to 20.
            this.game.playScreen.placeExplosionMirrored(this.getX(), this.getY(), ++this.deathTicks);
            if (this.deathTicks >= 20) {
                Sprite sprite = new Sprite(MapLayer.tileImages[4]);
                sprite.setPosition(this.getX(), this.getY());
                this.game.arena.objects.addElement(sprite);
                // The wreck joins arena.objects before the insert index is computed; then hull,
                // turret and the enemies entry are dropped.
                GameScreen.layers.insert(sprite, GameScreen.layers.getSize() - this.game.arena.objects.size() - 1);
                GameScreen.layers.remove(this.turret);
                GameScreen.layers.remove(this);
                this.game.enemies.removeElement(this);
            }
        }
    }

    public int boundWidth() {
        return 36;
    }

    public int boundHeight() {
        return 36;
    }

    public int boundX() {
        return this.getX();
    }

    public int boundY() {
        return this.getY();
    }

    public boolean collidesWith(Bounds bounds, int margin) {
        boolean collision = false;
        if (bounds != null) {
            // Same per-axis test as Bullet's, using the fixed 36 px box.
            int w = this.boundX() < bounds.boundX() ? this.boundWidth() : bounds.boundWidth();
            int h = this.boundY() < bounds.boundY() ? this.boundHeight() : bounds.boundHeight();
            collision = Math.max(this.boundX(), bounds.boundX()) - Math.min(this.boundX(), bounds.boundX()) < w + margin && Math.max(this.boundY(), bounds.boundY()) - Math.min(this.boundY(), bounds.boundY()) < h + margin;
        }
        return collision;
    }

    public boolean collidesWithSprite(Sprite sprite, int margin) {
        boolean collision = false;
        if (sprite != null) {
            // The sprite counts as a 33 by 25 box whatever its image, e.g. tank at x 0 and sprite
            // at x 30 give w 36, a hit on that axis when 30 < 36 + margin.
            int w = this.boundX() < sprite.getX() ? this.boundWidth() : 33;
            int h = this.boundY() < sprite.getY() ? this.boundHeight() : 25;
            collision = Math.max(this.boundX(), sprite.getX()) - Math.min(this.boundX(), sprite.getX()) < w + margin && Math.max(this.boundY(), sprite.getY()) - Math.min(this.getY(), sprite.getY()) < h + margin;
        }
        return collision;
    }

    static {
        // Rows 0 to 7 are shell start offsets for turret frames 1 to 8; negative entries start the
        // shell left of or above the turret's corner. Load errors are swallowed.
        turretOffsets = new int[8][];
        try {
            EnemyTank.baseImage = Image.createImage("/img/baza_vr.png");
            EnemyTank.explosionImage = Image.createImage("/img/vzriv.png");
            EnemyTank.turretOffsets[0] = new int[]{17, -4};
            EnemyTank.turretOffsets[1] = new int[]{34, 1};
            EnemyTank.turretOffsets[2] = new int[]{36, 17};
            EnemyTank.turretOffsets[3] = new int[]{30, 29};
            EnemyTank.turretOffsets[4] = new int[]{17, 34};
            EnemyTank.turretOffsets[5] = new int[]{0, 30};
            EnemyTank.turretOffsets[6] = new int[]{-3, 18};
            EnemyTank.turretOffsets[7] = new int[]{-2, 0};
        }
        catch (Exception e) {
        }
    }
}
