/*
 * A 36×36 multi-frame sprite cut from one of two shared images, whose frame the key codes step or
 * set.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Obstacle extends Sprite {
	
	/**
	 * A 1-based copy of the shown frame. Keys 20 and 10 wrap it between 8 and 1.
	 */
	public byte frame = 1;
	
	public static Image[] turretImages;
	
	public GameController game;
	
	static {	//статический блок для установки изображений
		
		turretImages = new Image[2];
		try	{
			
			turretImages[0] = Image.createImage("/img/bash.png");
			turretImages[1] = Image.createImage("/img/bash_vr.png");
			
		} catch(Exception e) {}
		
	}
	
	public Obstacle (GameController game, int model) {
		
		// model 1 or 2 selects turretImages[0] or turretImages[1].
		super(turretImages[model-1], 36, 36);

		this.game = game;
	}

	public void onKey (byte key) {

		switch (key) {
		    case 20: 
		        if (frame < 8) frame++; else frame = 1;
		        nextFrame();
			    break;
		    case 10:
		        if (frame > 1) frame--; else frame = 8;
		        prevFrame();
		 	    break;
		    case 40:
		    	break;
			default:
				// Any other code is used as a 1-based frame number, so key 3 shows frame index 2.
				frame = key;
				setFrame (frame-1);
			}

	}
	
}
