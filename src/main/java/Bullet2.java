/*
 * A 2×2 red projectile sprite that moves in one of eight directions and tests box overlap against
 * any Bounds object. The static block draws its image once, and every instance shares it. update
 * moves the bullet on each call, and collidesWith compares boxes built from boundX, boundY,
 * boundWidth and boundHeight.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Bullet2 extends Sprite implements Bounds {
	
	public GameController game;
	
	public int direction;
	
	public static Image bulletImage;	//картинка пули
	public int damage;  //повреждения
	
	public Bullet2 (GameController game, int x, int y, int direction, int damage) {
		
		super(bulletImage);
		this.game = game;
		
		this.direction = direction;

		setPosition(x, y);
		
		this.damage = damage;
	}
	
	//сместить пулю на 6 пикселей в заданном направлении:
	public void update() {
		
		// Codes 1 to 8 go clockwise from straight up, and codes 11 to 18 make the same moves. Any
		// other code leaves the bullet still. A diagonal step shifts 6 pixels on both axes.
		int step = 6;
		
		switch (direction) {
		
		case 1: 
	    case 11: 
	    	move (0, -step);
	    	break;
	    case 2:
	    case 12:
	    	move (step, -step);
	    	break;
	    case 3:
	    case 13:
	    	move (step, 0);
	    	break;
	    case 4:
	    case 14:
	    	move (step, step);
	    	break;
	    case 5:
	    case 15:
	    	move (0, step);
	    	break;
	    case 6:
	    case 16:
	    	move (-step, step);
	    	break;
	    case 7:
	    case 17:
	    	move (-step, 0);
	    	break;
	    case 8:
	    case 18:
	    	move (-step, -step);
	    	break;
		}
	}

	public int boundWidth()  {
		
		return 2;
	}

	public int boundHeight() {
		
		return 2;
	}

	public int boundX() {
		
		return getX();
	}

	public int boundY() {
		
		return getY();
	}
	
	//возвращает true, если пуля столкнулась с указанным объектом
	 public boolean collidesWith (Bounds bounds, int delta) {
		  
		    boolean collision = false;
		    if( bounds != null ) {
		    	// The gap between the two left edges is checked against the width of the box that
		    	// starts further left, plus delta. Example: this bullet at x=10 and the other box
		    	// at x=13 give a gap of 3 and w=2, so the x test passes only when delta is at
		    	// least 1.
		    	int w = boundX() < bounds.boundX() ? boundWidth() : bounds.boundWidth();
		    	int h = boundY() < bounds.boundY() ? boundHeight() : bounds.boundHeight();
		      	collision = (Math.max( boundX(), bounds.boundX() ) - Math.min( boundX(), bounds.boundX() ) <= w + delta)
		    		&& (Math.max( boundY(), bounds.boundY() ) - Math.min( boundY(), bounds.boundY() ) <= h + delta);
		    }
		    return collision;
		  }
	
	static {	//статический блок для установки изображений
		
		try	{
			
			bulletImage = Image.createImage (2, 2);
			Graphics g = bulletImage.getGraphics();
			g.setColor(0xff0000);
			g.fillRect(0, 0, 2, 2);
			
		} catch(Exception e) {}
		
	}

}
