/*
 * Main menu screen. It draws five menu rows from glyphs of a bitmap alphabet, moves a selection
 * marker with the keys and runs the chosen action through commandAction. Two flags switch the same
 * canvas to an about page or a credits page, and the up and down keys do nothing while either page
 * is shown. A MIDI tune starts when the canvas becomes visible and stops when it is hidden. At its
 * end it starts again while the canvas is still on screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MenuCanvas extends Canvas implements CommandListener {
	
	public GameController game;
	public Command selectCommand = new Command("SELECT", Command.SCREEN, 1);
	
	static public Image alphabetImage;
	static public Image menuStringImage;
	static public Image tankImage;
	static public Image nadpImage;
	static public Image starImage;
	
	/**
	 * Each row is a list of glyph frame indices in the 5×5 alphabet sheet, one entry per
	 * character.
	 */
	public int[][] menuItems = new int[5][];
	
	public int[][] creditsLines = new int[7][];
	
	public Sprite animSprite;
	
	private boolean dirty = false;
	
	public Player midiPlayer;
	
	public int selectedIndex;
	
	public boolean showAbout = false;
	public boolean showCredits = false;
	
	public MenuCanvas (GameController game) {
		
		// Frames are 5×5 cells of the alphabet image, and paint swaps in one row's frame sequence
		// at a time.
		this.animSprite = new Sprite (MenuCanvas.alphabetImage, 5, 5);
		this.game = game;
		selectedIndex = 0;
		
		menuItems[0] = new int[]{13, 14, 2, 0, 30, 43, 8, 3, 16, 0};
		menuItems[1] = new int[]{15, 16, 14, 4, 14, 11, 6, 8, 18, 27};
		menuItems[2] = new int[]{8, 13, 17, 18, 16, 19, 10, 22, 8, 30};
		menuItems[3] = new int[]{16, 0, 7, 16, 0, 1, 14, 18, 23, 8, 10, 8};
		menuItems[4] = new int[]{2, 26, 21, 14, 4};
		
		creditsLines[0] = new int[]{32, 43, 42, 43, 6, 8, 7, 13, 8};
		creditsLines[1] = new int[]{33, 42, 39, 43, 42, 43, 4, 2, 8, 6, 5, 13, 8, 5};
		creditsLines[2] = new int[]{35, 42, 37, 43, 42, 43, 15, 14, 2, 14, 16, 14, 18};
		creditsLines[3] = new int[]{36, 43, 42, 43, 14, 17, 18, 0, 13, 14, 2, 10, 0};
		creditsLines[4] = new int[]{34, 43, 42, 43, 17, 18, 16, 5, 11, 30, 18, 27};
		creditsLines[5] = new int[]{38, 42, 40, 43, 42, 43, 15, 14, 2, 14, 16, 14, 18};
		creditsLines[6] = new int[]{43, 43, 43, 43, 43, 1, 0, 24, 13, 8};
		
		try {
			
			midiPlayer = Manager.createPlayer(MenuCanvas.class.getResourceAsStream("/img/melody.mid"), "audio/midi");
			midiPlayer.realize();
			midiPlayer.prefetch();
			// The tune plays twice per start, and the listener below starts it again only while
			// the menu is visible.
			midiPlayer.setLoopCount(2);
			midiPlayer.addPlayerListener(new PlayerListener() {
             
				public void playerUpdate(Player player, String event
	                    , Object eventData) {
					
	                if(event == PlayerListener.END_OF_MEDIA) {
	                    if( isShown() ) {
	                        try {
	                        	player.start();
	                        } catch(MediaException me) {
	                            me.printStackTrace();
	                        } catch(Exception e) {
	                            e.printStackTrace();
	                        }
	       }
	                    }
	                }
	            });
	        } catch(Exception e) {}
	    }
	
	public void showNotify() {
		
		// midiPlayer stays null when the player could not be created, and then playback is
		// skipped.
		try{if( midiPlayer != null )midiPlayer.start();
		}catch(Exception e){}
		repaint();
	}

	public void hideNotify() {
		
		try {
			midiPlayer.stop();
		}
		catch (Exception e) {}
		dirty = false;
	}

	public void keyPressed(int keyCode) {
		switch (keyCode) {
		// Key -1 acts as select, and -59 and -60 work the same as number keys 2 and 8.
		case -1:
			commandAction(selectCommand , this);
			break;
		case -59:
		// Selection wraps, so up from 0 goes to 4.
		case KEY_NUM2:	//если нажата кнопка вверх:
			if (!showAbout && !showCredits) selectedIndex = (selectedIndex > 0) ? selectedIndex-1 : menuItems.length-1;
			break;
		case -60:
		case KEY_NUM8:	//если нажата кнопка вниз:
			// Down wraps too, from 4 back to 0.
			if (!showAbout && !showCredits) selectedIndex = (selectedIndex < (menuItems.length-1)) ? selectedIndex+1 : 0;
			break;
		}
		repaint();
	}

	public void commandAction (Command c, Displayable d) {
		if (c == selectCommand){
		// Indices match the painted rows: 0 starts a new game at level 0, 1 resumes the existing
		// play screen or starts one, 2 shows credits, 3 shows the about page and 4 returns to the
		// title canvas.
		switch (selectedIndex) {
		case 0:
			game.level = 0;
			game.startGame();
			break;
		case 1:
			if (game.playScreen == null) game.startGame();
			else {
				game.paused = false;
				game.active = true;
				game.display.setCurrent(game.playScreen);
			}
			dirty = false;
			break;
		case 4:
			dirty = false;
			game.display.setCurrent(game.midlet.titleCanvas);
			break;	
		case 2:
			// Up and down are locked while a page is shown, so selectedIndex stays on 2 or 3 and
			// the next select closes the page.
			showCredits = !showCredits;
			dirty = false;
			repaint();
			break;
		case 3:
            dirty = false;
            showAbout = !showAbout;
            repaint();
            break;
			
	            }
		}
		
	}

	public void paint (Graphics g) {
		try{
		
		if (!showAbout && !showCredits){
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, game.screenWidth, game.screenHeight);
			g.setClip(0, 0, game.screenWidth, game.screenHeight);	
			for (byte i=0; i<menuItems.length; i++){
				// Setting the sequence resets the sprite to its first entry. nextFrame after each
				// glyph steps to the next character, so glyph k of the row lands at x = 28+7k.
				animSprite.setFrameSequence(menuItems[i]);
				for (byte k = 0; k<menuItems[i].length; k++){
					animSprite.setPosition(28+7*k, 40+i*15);
					animSprite.paint(g);
			        animSprite.nextFrame();
				}	
			}
			g.setClip(0, 0, game.screenWidth, game.screenHeight);	
			// The marker uses the same 15-pixel row pitch from y=40, so selectedIndex 2 puts it at
			// y=70.
			g.drawImage(MenuCanvas.menuStringImage, 11, 40+15*selectedIndex, Graphics.TOP|Graphics.LEFT);
			g.drawImage(MenuCanvas.tankImage, 72, 113, Graphics.TOP|Graphics.LEFT);
			g.drawImage(MenuCanvas.nadpImage, 0, 0, Graphics.TOP|Graphics.LEFT);
			g.drawImage(MenuCanvas.starImage, 50, 0, Graphics.TOP|Graphics.LEFT);
			}
		
		else if (showAbout){
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, game.screenWidth, 22);
			g.setColor(255, 255, 255);
			g.drawString("ACME GAMES", 50, 5, Graphics.TOP|Graphics.HCENTER);
			g.fillRect(0, 22, game.screenWidth, game.screenHeight);
			g.setColor(0, 0, 0);
			g.drawString("contact@studio.example", 50, 25, Graphics.TOP|Graphics.HCENTER);
			g.drawString("support@studio.example", 50, 40, Graphics.TOP|Graphics.HCENTER);
			g.drawString("+10000000001", 50, 55, Graphics.TOP|Graphics.HCENTER);
			g.drawString("+10000000002", 50, 70, Graphics.TOP|Graphics.HCENTER);
		}
		
		else if (showCredits){
	        g.setColor(0, 0, 0);
	        g.fillRect(0, 0, game.screenWidth, game.screenHeight);
			// Credits use the same glyph sprite on a tighter grid, 6 pixels per character and 9
			// per line, starting at (5, 5).
			for (byte i=0; i<creditsLines.length; i++){
				animSprite.setFrameSequence(creditsLines[i]);
				for (byte k = 0; k<creditsLines[i].length; k++){
					    animSprite.setPosition(5+6*k, 5+i*9);
					    animSprite.paint(g);
			            animSprite.nextFrame();
				}	
			
			}
		}

		}
		catch (Exception e) {e.printStackTrace();}
	}
	static {
		 
		try	{

			
			MenuCanvas.alphabetImage = Image.createImage("/img/alfabet.png");
			MenuCanvas.menuStringImage = Image.createImage("/img/menu_str.png");
			MenuCanvas.tankImage = Image.createImage("/img/tank_m.png");
			MenuCanvas.nadpImage = Image.createImage("/img/nadp.png");
			MenuCanvas.starImage = Image.createImage("/img/zvezda_m.png");
			
		} catch(Exception e) {}
		 
	}
}
