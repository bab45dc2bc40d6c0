/*
 * Runs one game level on a GameCanvas. The constructor paints intro text into MapLayer's shared
 * buffer, and a timer calls startGame 2 s later. startGame builds the static LayerManager, the
 * player, the arena, reusable probe objects and three explosion sprites, then starts a thread
 * whose run loop calls updateGame, repaints and sleeps 50 ms while game.active holds. updateGame
 * moves tanks, bullets, trains and shells, and places probe copies on real objects and advances
 * them one step to decide which objects are stopped this frame. The level ends through
 * game.showTransition(2) when a per-level condition holds. paint draws the layers through a view
 * window at MapLayer's scroll offset, then health bars and a countdown, and releaseResources
 * empties layers and nulls the shared lists.
 */
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public class GameScreen extends GameCanvas implements Runnable, CommandListener {

  /**
   * The thread that runs the update loop. run keeps looping only while the current thread is this
   * one, and the intro timer starts a game only when this is null or no longer alive.
   */
  public Thread gameThread;
  public GameController game;

  /**
   * Matched by identity in commandAction; keyPressed passes it for key code -1.
   */
  private Command menuCommand = new Command("MENU", Command.SCREEN, 1);

  /**
   * Taken from game.menuScreen, so the frame sequence and position set in drawIntro stay on that
   * shared sprite.
   */
  public Sprite animSprite;

  // emptied in releaseResources
  public static LayerManager layers;

  /**
   * Bullet2 shells in flight; updateGame drops those that leave the view or hit something,
   * removing them from layers as well.
   */
  public Vector shells;
  /**
   * Visible play time is elapsedMillis + (now - startTime). hideNotify folds the visible stretch
   * into elapsedMillis and showNotify restarts startTime, so hidden time is not counted.
   * reinforcedMinute holds the last minute index that received reinforcements; -1 lets minute 0
   * qualify.
   */
  public long   startTime,
                elapsedMillis,
                reinforcedMinute = -1;
  /**
   * Scratch enumerations kept as fields and shared between methods, so nested loops must use
   * different ones: updateGame walks enemies with enumeration while resolveCollisions, which it
   * calls, uses tankEnumeration.
   */
  public Enumeration enumeration,
                     tankEnumeration,
                     enemyEnumeration;
  /**
   * tankProbe is a spare tank moved onto a real one and stepped forward to test its next move;
   * currentTank holds whichever real tank a loop is handling.
   */
  public EnemyTank tankProbe,
                   currentTank;
  /**
   * Spare player placed on the real player and stepped forward to test its next move without
   * moving the real one.
   */
  public Player2 playerProbe;
  /**
   * Most recent tank built by the level 1 reinforcement code.
   */
  public EnemyTank spawnedTank;

  /**
   * Three sprites reused for every explosion, each showing one third of explosionImage's width per
   * frame.
   */
  public Sprite[] explosionSprites = new Sprite[3];
  /**
   * Loaded once for all screens by the static block; if loading fails the empty catch leaves it
   * null.
   */
  public static Image explosionImage;

  /**
   * Seven x,y offset pairs; the explosion placers index them with ticks/3, which stays in 0..6
   * while ticks is 0..19.
   */
  public static int[][] explosionOffsets = new int[7][];

  static {
    // If the image load throws, the offset rows after it are never filled and the exception is
    // dropped.
    try {
      explosionImage = Image.createImage("/img/vzriv.png");
      // offsets of the explosion sprites, indexed by animation step
      explosionOffsets[0] = new int[] {3, 4};
      explosionOffsets[1] = new int[] {15, 18};
      explosionOffsets[2] = new int[] {3, 10};
      explosionOffsets[3] = new int[] {13, 14};
      explosionOffsets[4] = new int[] {18, 4};
      explosionOffsets[5] = new int[] {20, 10};
      explosionOffsets[6] = new int[] {7, 17};
    } catch (Exception e) {
    }
  }

  /**
   * Draws the intro into MapLayer.bufferGraphics, which paint shows while game.player is null. It
   * then starts the game after 2 s unless a game thread is still alive.
   */
  public GameScreen(GameController game) {
    // false means key events are not suppressed, so keyPressed and keyRepeated receive them.
    super(false);
    this.game = game;
    animSprite = game.menuScreen.animSprite;
    drawIntro(MapLayer.bufferGraphics);
    // One-shot timer: the task cancels its own timer when it fires, so the timer thread ends after
    // the single run.
    final Timer introTimer = new Timer();
    TimerTask timerTask = new TimerTask() {
      public void run() {
        introTimer.cancel();
        // Skips startGame while an earlier game thread is still alive.
        if (gameThread == null || (gameThread != null && ! gameThread.isAlive())) {
          startGame();
        }
      }
    };
    introTimer.schedule(timerTask, 2000L);
  }

  /**
   * Clears the screen to black and draws each non-null row of seqs as glyph frames of animSprite,
   * 7 px apart, with glyph u of row m at (5+7u, 5+7m). For example, the third glyph of row 1 lands
   * at (19, 12).
   */
  public void drawIntro(Graphics g) {
    g.setClip(0, 0, game.screenWidth, game.screenHeight);
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, game.screenWidth, game.screenHeight);
    // each row is a sequence of glyph frames of animSprite
    int[][] seqs = new int[6][];
    // The last frame of this row depends on game.level.
    seqs[0] = new int[] {19, 16, 14, 2, 5, 13, 27, 43, game.level + 32};
    switch (game.level) {
      case 0:
        seqs[1] = new int[] {19, 13, 8, 23, 18, 14, 6, 27, 18, 5};
        seqs[2] = new int[] {2, 17, 5, 21, 43, 20, 0, 24, 8, 17, 18, 14, 2};
        break;
      case 1:
        seqs[1] = new int[] {15, 16, 14, 4, 5, 16, 6, 8, 18, 5, 17, 27};
        seqs[2] = new int[] {36, 43, 12, 8, 13, 19, 18};
        break;
      case 2:
        seqs[1] = new int[] {19, 13, 8, 23, 18, 14, 6, 27, 18, 5};
        seqs[2] = new int[] {10, 14, 12, 12, 0, 13, 4, 8, 16, 17, 10, 8, 9};
        seqs[3] = new int[] {18, 0, 13, 10};
        break;
      // Level 4 fills rows 4 and 5, then takes rows 1 to 3 from case 3, so it draws all six rows.
      case 4:
        seqs[4] = new int[] {19, 13, 8, 23, 18, 14, 6, 27, 18, 5};
        seqs[5] = new int[] {15, 14, 5, 7, 4};
        // falls through to the rows shared with level 3
      case 3:
        seqs[1] = new int[] {15, 16, 14, 16, 2, 8, 18, 5, 17, 27};
        seqs[2] = new int[] {23, 5, 16, 5, 7, 43, 11, 8, 13, 8, 29};
        seqs[3] = new int[] {20, 16, 14, 13, 18, 0};
        break;
      default:
        break;
    }
    // setFrameSequence resets the sprite to the first entry, and nextFrame after each paint
    // advances it, so glyph u of the row is seqs[m][u].
    for (int m=0; m<seqs.length; m++) {
      if (seqs[m] != null) {
        animSprite.setFrameSequence(seqs[m]);
        for (int u=0; u<seqs[m].length; u++) {
          animSprite.setPosition(5+7*u, 5+m*7);
          animSprite.paint(g);
          animSprite.nextFrame();
        }
      }
    }
  } // end of drawIntro

  /**
   * Builds a fresh level. Each start replaces layers, shells, enemies and bullets with new
   * containers before the arena is created from game.
   */
  public void startGame() {
    try {
      layers = new LayerManager();
      shells = new Vector();
      game.enemies = new Vector();
      game.bullets = new Vector();
      game.player = new Player2(game);
      game.arena = MapLayer.create(game);
      // The player starts 60 px right of the scroll offset, 140 px down, or 100 px down on level
      // 4.
      if (game.level != 4) {
        game.player.placeAt(MapLayer.offsetX+60, MapLayer.offsetY+140);
      }
      else {
        game.player.placeAt(MapLayer.offsetX+60, MapLayer.offsetY+100);
      }
      // LayerManager index 0 is drawn on top. The arena goes to the bottom, the turret lands above
      // the player, and the explosion sprites above both.
      layers.insert(game.arena, layers.getSize());
      layers.insert(game.player, 0);
      layers.insert(game.player.turret, 0);
      // The probes are created once and reused every frame by updateGame and resolveCollisions.
      tankProbe = new EnemyTank(game);
      currentTank = new EnemyTank(game);
      playerProbe = new Player2(game);
      GameController.probe = new EnemyTank(game);
      playerProbe.active = true;
      // Each explosion sprite splits the image into three equal-width frames of full height.
      // Inserting at index 0 puts each above everything added before it, and it stays hidden until
      // an explosion is placed.
      explosionSprites[0] = new Sprite(explosionImage, explosionImage.getWidth()/3, explosionImage.getHeight());
      layers.insert(explosionSprites[0], 0);
      explosionSprites[0].setVisible(false);
      explosionSprites[1] = new Sprite(explosionImage, explosionImage.getWidth()/3, explosionImage.getHeight());
      layers.insert(explosionSprites[1], 0);
      explosionSprites[1].setVisible(false);
      explosionSprites[2] = new Sprite(explosionImage, explosionImage.getWidth()/3, explosionImage.getHeight());
      layers.insert(explosionSprites[2], 0);
      explosionSprites[2].setVisible(false);
    } catch (Exception e) {
      // A failure while building is printed, and the game thread is still started below.
      e.printStackTrace();
    }
    try {
      gameThread = new Thread(this);
      gameThread.setPriority(Thread.MAX_PRIORITY);
      gameThread.start();
      repaint();
      game.display.callSerially(this);
      // Marks the start of the first visible stretch for the play-time sum.
      startTime = System.currentTimeMillis();
    } catch (Exception e) {
      e.printStackTrace();
    }
  } // end of startGame

  /**
   * Removes every layer put into layers and drops the lists. layers is static, so it is cleared
   * for every GameScreen. Only the first two trains are cleared.
   */
  public void releaseResources() {
    // With layers already null, the removals are skipped, but layers is still set to null and gc
    // is still requested.
    if (layers != null) {
      if (game.player != null) {
        layers.remove(game.player);
      }
      game.player = null;
      if (explosionSprites != null) {
        for (int i=0; i < explosionSprites.length; i++) {
          layers.remove(explosionSprites[i]);
        }
      }
      if (game.arena != null) {
        layers.remove(game.arena);
        // Arena objects are inserted into layers individually, so each is removed before the list
        // is emptied and dropped.
        enumeration = game.arena.objects.elements();
        while (enumeration.hasMoreElements()) { 
          layers.remove((Layer)enumeration.nextElement());  
        }
        game.arena.objects.removeAllElements();
        game.arena.objects = null;
        game.arena = null;
      }
      if (shells != null) {
        enumeration = shells.elements();
        while (enumeration.hasMoreElements()) {
          layers.remove((Bullet2)enumeration.nextElement());
        }
        shells.removeAllElements();
        shells = null;
      }
      if (game.enemies != null) {
        enumeration = game.enemies.elements();
        while (enumeration.hasMoreElements()) {
          layers.remove((EnemyTank)enumeration.nextElement());
        }
        game.enemies.removeAllElements();
        game.enemies = null;
      }
      if (game.bullets != null) {
        enumeration = game.bullets.elements();
        while (enumeration.hasMoreElements()) {
          layers.remove((Bullet)enumeration.nextElement());
        }
        game.bullets.removeAllElements();
        game.bullets = null;
      }
      if (game.bushes != null && game.bushes.length != 0) {
        for (int i=0; i < game.bushes.length; i++) {
          layers.remove(game.bushes[i]);
        }
      }
      game.bushes = null;
      if (game.trains != null && game.trains.length != 0) {
        for (int i=0; i < 2; i++) {
          if (game.trains[i] != null) {
            layers.remove(game.trains[i]);
            game.trains[i] = null;
          }
        }
      }
      if (game.shed != null) {
        layers.remove(game.shed);
      }
      game.shed = null;
    }
    // Nulling layers makes paint and updateGame depend on the next startGame building a new
    // manager; System.gc is only a request.
    layers = null;
    System.gc();
  } // end of releaseResources

  /**
   * Resumes play: active true and paused false end run's sleep loop, and startTime restarts the
   * visible-time stretch.
   */
  public void showNotify() {
    super.showNotify();
    game.active = true;
    game.paused = false;
    repaint();
    game.display.callSerially(this);
    startTime = System.currentTimeMillis();
  } // end of showNotify

  /**
   * Setting paused true and active false holds run in its sleep loop until showNotify reverses
   * both.
   */
  public void hideNotify() {
    super.hideNotify();
    game.paused = true;
    game.active = false;
    // Example: shown at 10000 ms and hidden at 25000 ms adds 15000 ms to elapsedMillis.
    elapsedMillis += System.currentTimeMillis() - startTime;
  } // end of hideNotify

  /**
   * Flips the health bar of every bullet, every enemy and the player. Pressing KEY_NUM1 twice
   * restores the previous state.
   */
  public void toggleBars() {
    // Uses game.bullets and game.enemies as set by startGame; both must be non-null here.
    enumeration = game.bullets.elements();
    while (enumeration.hasMoreElements()) {
      ((Bullet)enumeration.nextElement()).toggleBar();
    }
    enumeration = game.enemies.elements();
    while (enumeration.hasMoreElements()) {
      ((EnemyTank)enumeration.nextElement()).toggleBar();
    }
    game.player.barVisible = !game.player.barVisible;
  }

  /**
   * Treats sprite as a 140x70 area with its centre 70 px right of and 35 px below its position.
   * The centre of bounds is measured from that point in percent of width and height, and the sum
   * of both must be under 63. Example: a bounds centre 30 px right and 10 px below gives 3000/140
   * = 21 and 1000/70 = 14, sum 35, so it hits. updateGame calls this with the stepped player probe
   * and the shed.
   */
  public boolean hitsBounds(Bounds bounds, Sprite sprite) {
    boolean collision = false;
    int x, y, xBound, yBound, wBound, hBound;
    if (bounds != null) {
      x = sprite.getX() + 70;              // mid X point of first bounds
      y = sprite.getY() + 35;              // mid Y point of first bounds
      xBound = bounds.boundX();            // X coord of second bounds
      yBound = bounds.boundY();            // Y coord of second bounds
      wBound = bounds.boundWidth();        // width of second bounds
      hBound = bounds.boundHeight();       // height of second bounds
      xBound += wBound/2;                  // center the X coord
      yBound += hBound/2;                  // center the Y coord
      xBound -= x;                         // take the difference between 
                                           // the two X coords
      xBound *= 100;                       // avoid truncated integer division
      yBound -= y;                         // take the difference between
                                           // the two Y coords
      yBound *= 100;                       // avoid truncated integer division
      xBound /= 140;                       // collision area width
      yBound /= 70;                        // collision area height
      if ((Math.abs(xBound) + Math.abs(yBound)) < 63) {
                                           // distances are percentages of the
                                           // area size; the summed test gives
                                           // a diamond-shaped hit zone
        collision = true;
      }
    }
    return collision;
  }

  // resolves any collision between two or more objects
  public void resolveCollisions(EnemyTank tank) {
    // The probe starts on the tank in its direction. Each pair test below places it again before
    // stepping it.
    tankProbe.moveTo(tank.getX(), tank.getY());
    tankProbe.setDirection(tank.direction);
    // tanks about to run into each other are disarmed for this step
    tankEnumeration = game.enemies.elements();
    while (tankEnumeration.hasMoreElements()) {
      EnemyTank other = (EnemyTank)tankEnumeration.nextElement();
      // each pair is only checked once
      if (game.enemies.indexOf(other) > game.enemies.indexOf(tank) && (other.getX() != tank.getX() || other.getY() != tank.getY())
          && tank.armed && tank.collidesWith(other, -6)) {
        // Steps the probe from this tank. If the stepped copy still touches other, this tank is
        // disarmed. The probe is then placed on other and stepped, and other is disarmed if this
        // tank touches that copy.
        tankProbe.moveTo(tank.getX(), tank.getY());
        tankProbe.setDirection(tank.direction);
        tankProbe.update();
        if (tankProbe.collidesWith(other, -7) && game.enemies.contains(tank)) {
          tank.armed = false;
        }
        tankProbe.moveTo(other.getX(), other.getY());
        tankProbe.setDirection(other.direction);
        tankProbe.update();
        if (tank.collidesWith(tankProbe, -7)) {
          other.armed = false;
        }
      }
    } // all tanks are now different

    // updateGame resets armed to true for every tank at the start of each frame, so checks here
    // can only clear it for the current frame. Later checks run only while the tank is still
    // armed.
    if (tank.armed) {
      tankEnumeration = game.bullets.elements();
      while (tankEnumeration.hasMoreElements()) {
        Bullet bullet = (Bullet)tankEnumeration.nextElement();
        // if the tank is still armed and the bullet collides with it
        if (tank.armed && bullet.collidesWith(tank, -5)) {
          // A bullet touching the tank disarms it only if it also touches the tank's stepped
          // probe.
          tankProbe.moveTo(tank.getX(), tank.getY());
          tankProbe.setDirection(tank.direction);
          tankProbe.update();
          if (bullet.collidesWith(tankProbe, -6)) {
            tank.armed = false;
          }
        }
      }
    }

    // Bushes are tested the same way, with the tank's current spot first and then its stepped
    // probe.
    if (tank.armed && game.bushes != null) {
      for (int i=0; i<game.bushes.length; i++) {
        if (tank.armed && tank.collidesWithSprite(game.bushes[i], -3)) {
          tankProbe.setDirection(tank.direction);
          tankProbe.moveTo(tank.getX(), tank.getY());
          tankProbe.update();
          if (tankProbe.collidesWithSprite(game.bushes[i], -4)) {
            tank.armed = false;
          }
        }
      }
    }
  } // end of resolveCollisions

  /**
   * Returns 1..8 for the direction from the player's centre to target's centre. It uses the slope
   * dy/dx scaled by 100, so integer division keeps two decimals. E.g. dx 50, dy 10 gives 20,
   * within 41, so 7. dx 10, dy 50 gives 500, so 1. dx -10, dy 50 gives -500, which falls to the
   * last branch and also gives 1.
   */
  public byte computeDirection(Bounds target) {
    int direction = -1;
    int aX, aY, bX, bY;
    aX = game.player.getX() + game.player.boundWidth()/2;
    aY = game.player.getY() + game.player.boundHeight()/2;
    bX = target.boundX()+target.boundWidth()/2;
    bY = target.boundY()+target.boundHeight()/2;
    aX = bX - aX;
    aY = bY - aY;
    // When dx is 0 the slope is undefined, so the direction comes from the sign of dy alone.
    if (aX != 0) {
      // slope times 100; 41 and 241 are about 100*tan(pi/8) and 100*tan(3pi/8)
      aY = 100*aY / aX;
      if (Math.abs(aY) <= 41) { 
        if (aX > 0) {
          direction = 7;
        }
        else {
          direction = 3;
        }
      }
      else if (Math.abs(aY) > 41 && aY<=241 && aY>0) {
        if (aX > 0) {
          direction = 8;
        }
        else {
          direction = 4;
        }
      }
      else if (Math.abs(aY) > 41 && aY>=-241 && aY<0) {
        if (aX > 0) {
          direction = 6;
        }
        else {
          direction = 2;
        }
      }
      else if (aY > 241) {
        if (aX > 0) {
          direction = 1;
        }
        else {
          direction = 5;
        }
      }
      else if (aX < 0) {
        direction = 1;
      }
      else {
        direction = 5;
      }
    }
    else if (aY > 0) {
      direction = 1; 
    }
    else {
      direction = 5;
    }
    return (byte)direction;
  } // end of computeDirection

  /**
   * One frame of game logic: enemies are handled, then bullets, bushes, the shed and trains
   * against the player, then the player moves, trains and shells update, and last the level-end
   * checks run.
   */
  public void updateGame() {
    // Re-arms every tank first, so this frame's collision checks start from a clean state.
    enumeration = game.enemies.elements();
    while (enumeration.hasMoreElements()) {
      currentTank = ((EnemyTank)enumeration.nextElement());
      currentTank.armed = true;
    }
    enumeration = game.enemies.elements();
    while (enumeration.hasMoreElements()) {
      currentTank = ((EnemyTank)enumeration.nextElement());
      // On screen means the tank's box overlaps the view window from the scroll offset to the
      // offset plus the screen size.
      boolean onScreen = currentTank.getX() <= game.screenWidth+MapLayer.offsetX &&
                         currentTank.getX()+currentTank.boundWidth() >= MapLayer.offsetX &&
                         currentTank.getY()+currentTank.boundHeight() >= MapLayer.offsetY &&
                         currentTank.getY() <= game.screenHeight+MapLayer.offsetY;
      // A tank with tick nonzero gets tick 2 when on screen and tick 3 when it touches the player
      // with margin 10, except on level 1; a tick of 0 is never changed here.
      if (currentTank.tick != 0) {
        if (onScreen) {
          currentTank.tick = 2;
        }
        // or it will directly collide with player
        if (game.player.collidesWith(currentTank, 10) &&
            game.level != 1) {
          currentTank.tick = 3;
        }
      }
      // probe the next step of tank and player to prevent them from colliding
      if (currentTank.tick != 1 && onScreen) {
        playerProbe.placeAt(game.player.getX(),
                            game.player.getY());
        playerProbe.onKey(game.player.frame);
        tankProbe.moveTo(currentTank.getX(),
                         currentTank.getY());
        tankProbe.setDirection(currentTank.direction);
        if (game.player.collidesWith(currentTank, -4)) {
          tankProbe.update();
          if (game.player.collidesWith(tankProbe, -4)) {
            currentTank.armed = false;
          }
          playerProbe.update();
          if (currentTank.collidesWith(playerProbe, -5)) {
            game.player.active = false;
          }
        }
      }
      // Collisions are resolved before update, so a tank disarmed here is disarmed for its own
      // move this frame; tryFire comes after the move.
      resolveCollisions(currentTank);
      currentTank.update();
      currentTank.tryFire();
      // direction 40 is the value a shell hit gives a tank; such tanks and tanks with tick 1 do
      // not aim.
      if (onScreen && currentTank.direction != 40 && currentTank.tick != 1) {
        // turn the turret one step toward the player
        byte b = computeDirection(currentTank);
        if ((b - currentTank.turret.frame) != 0) {
          // For a difference of up to 4 the key follows the sign: 20 when the target frame is
          // higher, 10 when lower. Above 4 the choice flips, so target 8 with turret 1 sends 10.
          if (Math.abs(b - currentTank.turret.frame) <= 4) {
            if (b > currentTank.turret.frame) {
              currentTank.turret.onKey((byte)20);
            }
            else {
              currentTank.turret.onKey((byte)10);
            }
          } else {
            if (b < currentTank.turret.frame) {
              currentTank.turret.onKey((byte)20);
            }
            else { 
              currentTank.turret.onKey((byte)10);
            }
          }
        }
      }
    }

    // Player checks run only while a player exists, and the player's own update comes after all of
    // them.
    if (game.player != null) {
      playerProbe.placeAt(game.player.getX(), game.player.getY());
      playerProbe.onKey(game.player.frame);
      enumeration = game.bullets.elements();
      while (enumeration.hasMoreElements()) {
        Bullet bullet = (Bullet)enumeration.nextElement();
        int bX = bullet.getX();
        int bY = bullet.getY();
        // Bullets update only near the view, which is widened by 10 px on the left and top edges.
        if (bX <= game.screenWidth+MapLayer.offsetX &&
            bX+bullet.boundWidth() >= MapLayer.offsetX-10 &&
            bY+bullet.boundHeight() >= MapLayer.offsetY-10 &&
            bY <= game.screenHeight+MapLayer.offsetY) {
          bullet.update();
          // A hit needs both the current touch and a touch with the player's stepped probe. Kind 1
          // bullets stop the player; any other kind is turned into a wreck.
          if (bullet.collidesWith(game.player, -3)) {
            playerProbe.setPosition(game.player.getX(), game.player.getY());
            playerProbe.onKey(game.player.frame);
            playerProbe.update();
            if (bullet.collidesWith(playerProbe, -4)) {
              if (bullet.kind == 1) {
                game.player.active = false;
              }
              else {
                // the object is destroyed and replaced by a ruin tile
                game.bullets.removeElement(bullet);
                layers.remove(bullet);
                // The wreck uses tileImages[6] and joins the arena objects. Example: with 20
                // layers and 5 objects after the add, it is inserted at index 14.
                Sprite wreck = new Sprite(MapLayer.tileImages[6]);
                wreck.setPosition(bullet.getX(), bullet.getY());
                game.arena.objects.addElement(wreck);
                layers.insert(wreck, (layers.getSize()-game.arena.objects.size()-1));
                explosionSprites[0].setVisible(false);
                explosionSprites[1].setVisible(false);
                explosionSprites[2].setVisible(false);
              }
            }
          }
          // Kind 2 bullets not in state 40 turn toward the player, but only when the direction to
          // the player is 4, 5 or 6. A lower value than the state sends 10, otherwise 20, e.g.
          // state 6 and direction 4 gives 10.
          if (bullet.kind == 2 && bullet.state != 40) {
            byte b = computeDirection(bullet);
            if (b > 3 && b < 7 && b != bullet.state) {
              if (b < bullet.state) {
                bullet.setState((byte)10);
              }
              else {
                bullet.setState((byte)20);
              }
            }
          }
        }
      } // bullets
      // 33 and 25 are used as the bush size for the near-view test. A bush that also stops the
      // player's stepped probe stops the player.
      if (game.bushes != null) {
        for (int i=0; i<game.bushes.length; i++) {
          if (game.bushes[i].getX()<= game.screenWidth+MapLayer.offsetX &&
              game.bushes[i].getX()+33 >= MapLayer.offsetX-10 &&
              game.bushes[i].getY()+25 >= MapLayer.offsetY-10 &&
              game.bushes[i].getY() <= game.screenHeight+MapLayer.offsetY &&
              game.player.collidesWithSprite(game.bushes[i], -3)) {
            playerProbe.setPosition(game.player.getX(), game.player.getY());
            playerProbe.onKey(game.player.frame);
            playerProbe.update();
            if (playerProbe.collidesWithSprite(game.bushes[i], -4)) {
              game.player.active = false;
            }
          }
        }
      }
    
      // The probe is placed on the player again because the bush loop may have stepped it.
      playerProbe.placeAt(game.player.getX(),
                          game.player.getY());
      playerProbe.onKey(game.player.frame);
      // A rectangle test (pixelLevel false) against the shed comes first, then hitsBounds on the
      // stepped probe decides.
      if (game.shed != null && playerProbe.collidesWith(game.shed, false)) {
        playerProbe.update();
        if (hitsBounds(playerProbe, game.shed)) {
          game.player.active = false;
        }
      }
      if (game.trains != null && game.trains[0] != null) {
        playerProbe.placeAt(game.player.getX(),
                            game.player.getY());
        playerProbe.onKey(game.player.frame);
        // A player whose X plus 22 is at or left of train 0's X gets hp 0 and onKey(40). Otherwise
        // only the player's next step is tested.
        if (game.player.collidesWith(game.trains[0], -4) && game.trains[0].state != 40) {
          // Example: player X 100 and train X 122 gives 122 <= 122, so hp drops to 0.
          if (game.player.getX() + 22 <= game.trains[0].getX()) {
            game.player.hp = 0;
            game.player.onKey((byte)40);
          }
          else {
            playerProbe.update();
            if (playerProbe.collidesWith(game.trains[0], -5)) {
              game.player.active = false;
            }
          }
        }
      }
      // Runs after every check above has had the chance to clear player.active for this frame.
      game.player.update();
    }

    // Trains update while train 0's right edge is less than 120 px left of x 0, or for 11 s after
    // lastMoveTime. E.g. width 30 at X -150 gives -150+30+120 = 0, so only the 11 s window keeps it
    // updating.
    if (game.trains != null && game.trains[0] != null && game.trains[1] != null &&
        (game.trains[0].getX() + game.trains[0].getWidth() + 120 > 0 || System.currentTimeMillis()-game.trains[0].lastMoveTime < 11000L)) {
      // Both trains update together, so the condition depends only on train 0's position and time.
      game.trains[0].update();
      game.trains[1].update();
    }

    // Shells, enemies and bullets are removed while their Vector enumerations are still being
    // read. A NoSuchElementException this can raise ends the shell pass for this frame.
    try {
      if (shells != null && shells.size() != 0) {
        enumeration = shells.elements();
        while (enumeration.hasMoreElements()) {
          Bullet2 shell = (Bullet2)enumeration.nextElement();
          shell.update();
          // shells leaving the screen are dropped
          if (shells.contains(shell) && ((shell.getX() > game.screenWidth+MapLayer.offsetX)||
                                         (shell.getX() < MapLayer.offsetX)||
                                         (shell.getY() < MapLayer.offsetY)||
                                         (shell.getY() > game.screenHeight+MapLayer.offsetY))) {
            // The shell is removed from both the list and the layers when it leaves the view.
            shells.removeElement(shell);
            layers.remove(shell);
            // With shell null, the later shells.contains(shell) tests are false, so the remaining
            // checks skip it before dereferencing it.
            shell = null;
          }
        
          // A shell with direction above 10 that hits train 0 sets its state to 40 and health to
          // 0; paint then shows the explosion at the train.
          if (shells.contains(shell) && shell.collidesWith(game.trains[0], 0) &&
              shell.direction > 10) {
            game.trains[0].setState((byte)40);
            game.trains[0].health = 0;
            shells.removeElement(shell);
            layers.remove(shell);
          }
        
          // Shells with direction below 10 can only hit the player; those above 10 hit train 0,
          // enemy tanks and bullets.
          if (shells.contains(shell) && shell.collidesWith(game.player, 0) &&
              shell.direction < 10) {
            // The shell's damage is subtracted straight from hp, and onKey(40) is sent to the
            // player.
            game.player.hp -= shell.damage;
            game.player.onKey((byte)40);
            shells.removeElement(shell);
            layers.remove(shell);
          }
        
          // The loop does not stop at the first hit, so one shell can set direction 40 on several
          // overlapping tanks in the same frame.
          if (shells.contains(shell) && shell.direction > 10) {
            tankEnumeration = game.enemies.elements();
            while (tankEnumeration.hasMoreElements()) {
              currentTank = ((EnemyTank)tankEnumeration.nextElement());
              if (shell.collidesWith(currentTank, 0)) {
                currentTank.setDirection((byte)40);
                if (shells.contains(shell)) {
                  shells.removeElement(shell);
                }
                layers.remove(shell);
              }
            }
          }
        
          // The contains test inside the loop stops further hits after the first, so only one
          // bullet per shell gets state 40.
          if (shells.contains(shell) && shell.direction > 10) {
            tankEnumeration = game.bullets.elements();
            while (tankEnumeration.hasMoreElements()) {
              Bullet bullet = (((Bullet)tankEnumeration.nextElement()));
              if (shells.contains(shell) && shell.collidesWith(bullet, 0)) {
                bullet.setState((byte)40);
                shells.removeElement(shell);
                layers.remove(shell);
              }
            }
          }
        }
      }
    }
    catch (NoSuchElementException e) {
    }

    // Level 0 ends once no bullets or enemies remain and the player still has hp.
    if (game.level == 0 && game.bullets != null && game.bullets.isEmpty() && game.enemies != null && game.enemies.isEmpty() && game.player != null && game.player.hp > 0) {
      game.showTransition(2);
    }
   
    // Level 1 ends after 300000 ms, five minutes of visible play counted by elapsedMillis and
    // startTime.
    if (game.level == 1 && elapsedMillis + (System.currentTimeMillis() - startTime) > 300000L) {
      game.showTransition(2);
    }

    // Level 2 ends when no enemies remain; levels 3 and 4 have no end check in this method.
    if (game.level == 2 && game.enemies != null && game.enemies.isEmpty()) {
      game.showTransition(2);
    }
  } // end of updateGame

  public void run() {
    // sleeps 50 ms between frames
    Thread currentThread = Thread.currentThread();
    // Only the thread stored in gameThread sets active and enters the loop; any other caller
    // returns at once.
    if (currentThread == gameThread) {
      game.active = true;
    }
    while (game.active && currentThread == gameThread) {
      try {
        updateGame();
        // once a minute reinforcements arrive, on the first frame in the minute's first 100 ms
        long played = elapsedMillis + (System.currentTimeMillis() - startTime);
        if ((game.level == 1 || game.level == 4) && game.player != null &&
            played%60000L<100L && played/60000L != reinforcedMinute) {
          reinforcedMinute = played/60000L;
          // Level 4 sends the trains back to X 280 and lines up the wagons in groups of three 40
          // px apart, e.g. wagon 4 at 363+40 = 403.
          if (game.level == 4) {
            if (game.trains[0] != null) {
              game.trains[0].setPosition(280, game.trains[0].getY());
            }
            if (game.trains[1] != null) {
              game.trains[1].setPosition(280, game.trains[1].getY());
            }
            for (int i=0; i<game.wagons.length; i++) {
              game.wagons[i].setPosition(363+(i%3)*40, game.wagons[i].getY());
            }

            // Starts the 11 s window during which updateGame keeps moving the trains.
            game.trains[0].lastMoveTime = System.currentTimeMillis();

            // A new passenger tank sits 8 px above train 0 at X 363, with its turret inserted at
            // index 5 right after it so the turret is drawn above the tank.
            game.trains[0].passenger = new EnemyTank(game);
            game.trains[0].passenger.moveTo(363, game.trains[0].getY()-8);
            game.trains[0].passenger.setDirection((byte)7);
            game.trains[0].passenger.tick = 0;

            layers.insert(game.trains[0].passenger, 5);
            layers.insert(game.trains[0].passenger.turret, 5);
          }
          if (game.level == 1) {
            // Level 1 brings in minute+1 tanks 50 px apart at Y -36, e.g. at minute 2 three tanks
            // at X 0, 50 and 100. A tank is added only while fewer than 5 enemies exist.
            for (int i=0, k=(int)(elapsedMillis+System.currentTimeMillis()-startTime)/60000+1; i<k; i++) {
              spawnedTank = new EnemyTank(game, i*50, -36, (byte)5);
              spawnedTank.tick = 2;
              if (game.enemies.size() < 5) {
                game.enemies.addElement(spawnedTank);
                layers.insert(spawnedTank, 5);
                layers.insert(spawnedTank.turret, 5);
              }
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        System.out.println("in updte");
      }
      try {
        // serviceRepaints waits until paint has run, so each frame is drawn before the sleep.
        repaint();
        serviceRepaints();
      } catch (Exception e) {
        e.printStackTrace();
      }
      // keeps sleeping while the screen is hidden
      do {
        // Always sleeps 50 ms once per frame, then keeps sleeping while the screen is hidden.
        try {
          Thread.sleep(50L);
        } catch (Exception e) {
        }
      } while (!game.active && game.paused);
    }
  } // end of run

  public void paint(Graphics g) {
    try {
      // Before startGame creates the player, the intro buffer from drawIntro is shown instead.
      if (game.player != null) {
        // Layers are painted through a view window placed at the scroll offset. The graphics is
        // then translated by the offset so the bars below use world coordinates, and translated
        // back before the countdown.
        layers.setViewWindow(MapLayer.offsetX, MapLayer.offsetY, game.screenWidth, game.screenHeight);
        layers.paint(g, 0, 0);
        
        g.translate(-MapLayer.offsetX, -MapLayer.offsetY);

        // The clip is reset after the translate so the bar code below starts from the full screen
        // in world coordinates.
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
    
        // health bar of the player
        int x = game.player.getX();
        int y = game.player.getY();
        // The bar is 30 px red with a green part hp pixels long, so hp 12 shows 12 green px; the
        // 30x2 clip also cuts off any hp above 30.
        if (game.player.barVisible) {
          g.setClip(x, y + 29, 30, 2);
          g.setColor(0xff, 0, 0);
          g.drawLine(x, y + 30, x + 30, y + 30);
          g.drawLine(x, y + 29, x + 30, y + 29);
          g.setColor(0, 0xff, 0);
          g.drawLine(x, y + 30, x + game.player.hp, y + 30);
          g.drawLine(x, y + 29, x + game.player.hp, y + 29);
        }

        // Errors while drawing enemy bars are ignored so the rest of the frame still draws.
        try {
          tankEnumeration = game.enemies.elements();
          while (tankEnumeration.hasMoreElements()) {
            currentTank = ((EnemyTank)tankEnumeration.nextElement());
            if (currentTank.barVisible) {
              g.setClip(currentTank.getX(), currentTank.getY()-1, 30, 2);
              g.setColor(0xff, 0, 0);
              g.drawLine(currentTank.getX(), currentTank.getY(), currentTank.getX() + 30, currentTank.getY());
              g.drawLine(currentTank.getX(), currentTank.getY()-1, currentTank.getX() + 30, currentTank.getY()-1);
              g.setColor(0, 0xff, 0);
              g.drawLine(currentTank.getX(), currentTank.getY(), currentTank.getX() + currentTank.health, currentTank.getY());
              g.drawLine(currentTank.getX(), currentTank.getY()-1, currentTank.getX() + currentTank.health, currentTank.getY()-1);
            }
          }
        } catch (Exception e) {}
        try {
          enemyEnumeration = game.bullets.elements();
          while (enemyEnumeration.hasMoreElements()) {
            Bullet bullet = (((Bullet)enemyEnumeration.nextElement()));
            int bX = bullet.getX();
            int bY = bullet.getY();
            if (bX <= game.screenWidth+MapLayer.offsetX &&
                bX+bullet.boundWidth() >= MapLayer.offsetX-10 &&
                bY+bullet.boundHeight() >= MapLayer.offsetY-10 &&
                bY <= game.screenHeight+MapLayer.offsetY) {
              // Kind 1 bullets get a 30 px bar and kind 2 a 10 px bar, both with green length
              // equal to health.
              if (bullet.barVisible && bullet.kind==1) {
                g.setClip(bX, bY-1, 30, 2);
                g.setColor(0xff, 0, 0);
                g.drawLine(bX, bY, bX + 30, bY);
                g.drawLine(bX, bY-1, bX + 30, bY-1);
                g.setColor(0, 0xff, 0);
                g.drawLine(bX, bY, bX + bullet.health, bY);
                g.drawLine(bX, bY-1, bX + bullet.health, bY-1);
              }
              if (bullet.barVisible && bullet.kind==2) {
                g.setClip(bX, bY-1, 30, 2);
                g.setColor(0xff, 0, 0);
                g.drawLine(bX, bY, bX + 10, bY);
                g.drawLine(bX, bY-1, bX + 10, bY-1);
                g.setColor(0, 0xff, 0);
                g.drawLine(bX, bY, bX + bullet.health, bY);
                g.drawLine(bX, bY-1, bX + bullet.health, bY-1);
              }
            }
          }
        } catch (Exception e) {}

        // The explosion sprites are moved after the layers were painted, so their new positions
        // show on the next frame.
        if (game.trains[0] != null && game.trains[0].state == 40) {
          placeExplosionMirrored(game.trains[0].getX(), game.trains[0].getY(), game.trains[0].deathTicks);
        }
        // Undoes the earlier translate, so the countdown is drawn in screen coordinates.
        g.translate(MapLayer.offsetX, MapLayer.offsetY);
        g.setClip(0, 0, 101, 85);
        // countdown of the timed level
        if (game.level == 1) {
          g.setColor(0);
          // Example: 125000 ms left gives "2:", then "0" because 5 seconds is below 10, then "5",
          // for "2:05".
          long remainingMs = 300000L - elapsedMillis - (System.currentTimeMillis() - startTime);
          String timeLeft = Long.toString(remainingMs/60000L)+":";
          if (((remainingMs%60000L)/1000L) < 10L) {
            timeLeft += "0";
          }
          timeLeft += Long.toString((remainingMs%60000L)/1000L);
          g.setClip(2, 2, 50, 50);
          g.setColor(0, 0, 0);
          g.drawString(timeLeft, 2, 2, Graphics.TOP|Graphics.LEFT);
        }
      }
      else {
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        g.drawImage(MapLayer.buffer, 0, 0, Graphics.TOP|Graphics.LEFT);
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("in paint");
    }
  } // end of paint

  /**
   * While ticks is 0..19, each sprite is shown at an offset chosen by ticks/3: sprite 0 uses
   * 6-ticks/3, sprite 1 uses ticks/3, and sprite 2 uses |4-ticks/3|. Example: ticks 7 gives step
   * 2, so sprite 0 uses offsets[4] = (18, 4) and sprites 1 and 2 use offsets[2]. Each call
   * advances each sprite one frame; larger ticks hide all three and park them at (-10, -10).
   */
  public void placeExplosionMirrored(int x, int y, int ticks) {
    if (ticks <= 3*6+1) {
      explosionSprites[0].setVisible(true);
      explosionSprites[1].setVisible(true);
      explosionSprites[2].setVisible(true);
      explosionSprites[0].setPosition(x+explosionOffsets[6-ticks/3][0],
      y+explosionOffsets[6-ticks/3][1]);
      explosionSprites[0].nextFrame();
      explosionSprites[1].setPosition(x+explosionOffsets[ticks/3][0],y+explosionOffsets[ticks/3][1]);
      explosionSprites[1].nextFrame();
      explosionSprites[2].setPosition(x+explosionOffsets[Math.abs(4-ticks/3)][0],
      y+explosionOffsets[Math.abs(4-ticks/3)][1]);
      explosionSprites[2].nextFrame();
    } 
    else {
      explosionSprites[0].setVisible(false);
      explosionSprites[0].setPosition(-10, -10);
      explosionSprites[1].setVisible(false);
      explosionSprites[1].setPosition(-10, -10);
      explosionSprites[2].setVisible(false);
      explosionSprites[2].setPosition(-10, -10);
    }
  } // end of placeExplosionMirrored

  /**
   * Same as placeExplosionMirrored, but sprites 0 and 1 swap offset orders and every offset is
   * shifted 6 px up and left.
   */
  public void placeExplosion(int x, int y, int ticks) {
    if (ticks <= 3*6+1) {
      explosionSprites[0].setVisible(true);
      explosionSprites[1].setVisible(true);
      explosionSprites[2].setVisible(true);
      explosionSprites[0].setPosition(x+explosionOffsets[ticks/3][0]-6,
      y+explosionOffsets[ticks/3][1]-6);
      explosionSprites[0].nextFrame();
      explosionSprites[1].setPosition(x+explosionOffsets[6-ticks/3][0]-6,
      y+explosionOffsets[6-ticks/3][1]-6);
      explosionSprites[1].nextFrame();
      explosionSprites[2].setPosition(x+explosionOffsets[Math.abs(4-ticks/3)][0]-6,
      y+explosionOffsets[Math.abs(4-ticks/3)][1]-6);
      explosionSprites[2].nextFrame();
    } else {
      explosionSprites[0].setVisible(false);
      explosionSprites[0].setPosition(-10, -10);
      explosionSprites[1].setVisible(false);
      explosionSprites[1].setPosition(-10, -10);
      explosionSprites[2].setVisible(false);
      explosionSprites[2].setPosition(-10, -10);
    }
  } // end of placeExplosion

  public void commandAction(Command c, Displayable d) {
    try {
      // Switches to the menu screen only once an arena exists; exceptions here are swallowed.
      if ((c == menuCommand) && (game.arena != null) && game.menuScreen != null) {
        game.display.setCurrent(game.menuScreen);
      }
    } catch (Exception e) {
    }
  } // end of commandAction

  /**
   * Held keys repeat the same action as a single press.
   */
  public void keyRepeated(int keycode) {
    keyPressed(keycode);
  }

  /**
   * Keys are ignored until startGame has created the player. Each negative code shares a case with
   * a number key and acts the same.
   */
  public void keyPressed(int keyCode) {
    if (game.player != null) {
      switch (keyCode) {
        case -62:
        case KEY_NUM6:
          if (game.player != null) {
            game.player.onKey((byte)20);
          }
          break;
        case -61:
        case KEY_NUM4:
          if (game.player != null) {
            game.player.onKey((byte)10);
          }
          break;
        case -60:
        case KEY_NUM8:
          if (game.player != null) {
            // Both NUM8 and NUM2 set the player active, and each may flip the facing depending on
            // frame and getFrame. Example: frame 3 with getFrame 2 flips to 7 on NUM8, and NUM2
            // leaves 3.
            game.player.active = true;
            // For directions 1..8, adding or subtracting 4 gives the opposite one, e.g. 3 becomes
            // 7 and 6 becomes 2. NUM8 flips only when frame equals getFrame() + 1; NUM2 only when
            // it does not.
            if (game.player.frame - game.player.getFrame() == 1) {
              if (game.player.frame <= 4) {
                game.player.frame += 4;
              }
              else {
                game.player.frame -= 4;
              }
            }
          }
          break;
        case -59:
        case KEY_NUM2:
          if (game.player != null) {
            game.player.active = true;
            if ((game.player.frame - game.player.getFrame()) != 1) {
              if (game.player.frame <= 4) {
                game.player.frame += 4;
              }
              else {
                game.player.frame -= 4;
              }
            }
          }
          break;
        // Key code -1 opens the menu through the same path as the menu command.
        case -1:
          commandAction(menuCommand, this);
          break;
        case KEY_NUM1:
          if (game.player != null) {
            toggleBars();
          }
          break;
        case KEY_NUM3:
          if (game.player != null) {
            game.player.shoot();
          }
          break;
        // NUM5 clears player.active, the same flag the collision checks clear to stop the player.
        case KEY_NUM5:
          if (game.player != null) {
            game.player.active = false;
          }
          break;
        // NUM7 and NUM9 turn only the turret, with the same 10 and 20 values the enemy turrets
        // use.
        case KEY_NUM7:
          if (game.player != null) {
            game.player.turret.onKey((byte)10);
          }
          break;
        case KEY_NUM9:
          if (game.player != null) {
            game.player.turret.onKey((byte)20);
          }
          break;
        default:
          break;
      }
    }
  } // end of keyPressed
}
