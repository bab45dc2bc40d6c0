/*
 * A stationary shooter of one of two kinds that fires a shell every 7 s while alive. When it is
 * destroyed it plays a 20-tick explosion and is then replaced by a wreck sprite. setState turns
 * the kind-2 sprite and applies hits, update drives both firing and the death sequence, and the
 * Bounds methods give fixed hit boxes. Kind selects the image, hit box, starting health and shell
 * start point. For kind 2, state also serves as a turret index, and the value 40 marks any kind as
 * destroyed.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Bullet
extends Sprite
implements Bounds {
    private static Image[] images = new Image[2];
    public int health = 30;
    public int kind;
    public boolean barVisible = true;
    public GameController game;
    /**
     * Set to 5 by the constructor; commands 10 and 20 lower or raise it for kind 2, and 40 marks
     * the object destroyed.
     */
    public byte state = -1;
    public static int[] widths;
    public long lastShotTime;
    public static int[][] turretOffsets;
    public Bullet2 shot;
    public int deathTicks = 0;

    public void toggleBar() {
        this.barVisible = !this.barVisible;
    }

    public Bullet(GameController game, int x, int y, int kind) {
        // kind must be 1 or 2; frames are widths[kind - 1] wide and the full image high.
        super(images[kind - 1], widths[kind - 1], images[kind - 1].getHeight());
        this.game = game;
        this.state = 5;
        this.setPosition(x, y);
        this.kind = kind;
        if (this.kind == 1) {
            this.health = 30;
            return;
        }
        // Kind 2 starts on frame 1 with state 5, and setState moves frame and state one step
        // together.
        this.setFrame(1);
        this.health = 10;
    }

    public void setState(byte state) {
        // Once destroyed, every later command is ignored.
        if (this.state == 40) {
            return;
        }
        switch (state) {
            case 10: {
                // Turning applies only to kind 2.
                if (this.kind != 2) return;
                --this.state;
                this.prevFrame();
                return;
            }
            case 20: {
                if (this.kind != 2) return;
                ++this.state;
                this.nextFrame();
                return;
            }
            case 40: {
                // Kind 1 starts at 30 and survives two hits; kind 2 is destroyed by its first hit
                // whatever its health.
                this.health -= 10;
                if (this.kind != 2 && this.health > 0) return;
                this.setVisible(false);
                this.deathTicks = 0;
                this.state = state;
                return;
            }
        }
    }

    public void update() {
        // Each update while destroyed advances the explosion one tick; kind 1 uses the mirrored
        // explosion.
        if (this.state == 40) {
            ++this.deathTicks;
            if (this.kind == 1) {
                this.game.playScreen.placeExplosionMirrored(this.getX(), this.getY(), this.deathTicks);
            } else {
                this.game.playScreen.placeExplosion(this.getX(), this.getY(), this.deathTicks);
            }
            if (this.deathTicks >= 20) {
                Sprite sprite;
                if (this.kind == 1) {
                    sprite = new Sprite(MapLayer.tileImages[4]);
                } else {
                    sprite = new Sprite(MapLayer.tileImages[6]);
                }
                sprite.setPosition(this.getX(), this.getY());
                this.game.arena.objects.addElement(sprite);
                // The wreck is added to arena.objects before the insert index is computed, so the
                // count includes it.
                GameScreen.layers.insert(sprite, GameScreen.layers.getSize() - this.game.arena.objects.size() - 1);
                this.game.bullets.removeElement(this);
                GameScreen.layers.remove(this);
            }
        } else if (System.currentTimeMillis() - this.lastShotTime > 7000) {
            // Kind 2 fires from turret row state - 4, e.g. the starting state 5 gives offset (5,
            // 10); kind 1 always fires from (13, 21) with last argument 3 instead of 1.
            this.shot = this.kind == 2 ? new Bullet2(this.game, this.getX() + Bullet.turretOffsets[this.state - 4][0], this.getY() + Bullet.turretOffsets[this.state - 4][1], this.state, 1) : new Bullet2(this.game, this.getX() + 13, this.getY() + 21, this.state, 3);
            this.game.playScreen.shells.addElement(this.shot);
            // Index 1 puts the shell just below the topmost layer.
            GameScreen.layers.insert(this.shot, 1);
            this.lastShotTime = System.currentTimeMillis();
        }
    }

    public int boundWidth() {
        // Hit boxes are fixed per kind, 31 by 29 or 12 by 14, whatever the frame size.
        if (this.kind == 1) {
            return 31;
        }
        return 12;
    }

    public int boundHeight() {
        if (this.kind == 1) {
            return 29;
        }
        return 14;
    }

    public int boundX() {
        return this.getX();
    }

    public int boundY() {
        return this.getY();
    }

    /**
     * Overlap test along each axis using the size of whichever box lies further left or up. A
     * negative margin shrinks the reach and a positive one widens it. For example, with x = 0,
     * width 31 and other x = 40, there is a hit only if margin > 9.
     */
    public boolean collidesWith(Bounds bounds, int margin) {
        boolean collision = false;
        if (bounds != null) {
            int w = this.boundX() < bounds.boundX() ? this.boundWidth() : bounds.boundWidth();
            int h = this.boundY() < bounds.boundY() ? this.boundHeight() : bounds.boundHeight();
            collision = Math.max(this.boundX(), bounds.boundX()) - Math.min(this.boundX(), bounds.boundX()) < w + margin && Math.max(this.boundY(), bounds.boundY()) - Math.min(this.boundY(), bounds.boundY()) < h + margin;
        }
        return collision;
    }

    static {
        // Image 1 holds three frames side by side, so its frame width is a third of the image;
        // image 0 is one frame. Exceptions are swallowed, leaving unloaded images null.
        widths = new int[2];
        turretOffsets = new int[3][];
        try {
            Bullet.images[0] = Image.createImage("/img/dot.png");
            Bullet.images[1] = Image.createImage("/img/peh.png");
            Bullet.widths[0] = Bullet.images[0].getWidth();
            Bullet.widths[1] = Bullet.images[1].getWidth() / 3;
            // Rows 0 to 2 are shell start offsets for kind-2 states 4 to 6.
            Bullet.turretOffsets[0] = new int[]{8, 10};
            Bullet.turretOffsets[1] = new int[]{5, 10};
            Bullet.turretOffsets[2] = new int[]{2, 10};
        }
        catch (Exception e) {
        }
    }
}
