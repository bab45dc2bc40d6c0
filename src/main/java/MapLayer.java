/*
 * Builds a level from a binary map resource: a tiled background plus each listed object, placed
 * into GameScreen.layers and into shared fields of the game. Use create, because it runs loadMap
 * before spawnObjects, and spawnObjects reads the static map and mapWidth that loadMap fills. Most
 * state is static, so each create replaces the previous map, object list and offsets. The static
 * block loads the images and the screen-sized off-screen buffer once.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public class MapLayer extends TiledLayer {
	
	/**
	 * Flat triples of x, y and object model from the map file, so its length is three times the
	 * object count.
	 */
	static public int[] map;	//карта
	static public  int screenWidth = 136;
	static public  int screenHeight = 176;
	static public int mapHeight;
	static public int mapWidth;
	/**
	 * Scroll position of the 136×176 view inside the map, set by create.
	 */
	static public int offsetX;
	static public int offsetY;
	
	static public Image background;
	
	public GameController game;
	static public Image[] tileImages = new Image[8];
	static public Image railImage;
	/**
	 * Tiles, rails, wagon sprites and parked tank parts built by spawnObjects. Each MapLayer
	 * constructor starts it as a new empty Vector.
	 */
	static public Vector objects;	//объекты на карте
	static public Image buffer;
	static public Graphics bufferGraphics;
	
	//создаёт тайловый фон:
	private MapLayer (GameController game) {
		
	    // A grid of 4 columns by 23 rows of 64×56 cells cut from the background image, 256 by 1288
	    // pixels in all.
	    super (4, 23, background , 64, 56);
		this.game = game;
		objects= new Vector(100);
	}
	
	public static MapLayer create (GameController game) {
		
		MapLayer layer = new MapLayer(game);
		    map = layer.loadMap();	//загрузка карты
		    layer.spawnObjects();
		    // The index walks the grid row by row, using column i%4 and row i/4, so i=5 is column
		    // 1 of row 1. Every cell shows tile 1.
		    for (int i=0; i<4*23; i++) layer.setCell(i%4, i/4, 1); 
		    
		    // Centres the view across the map and starts it at the bottom. A map 256 wide gives
		    // offsetX = (256-136)/2 = 60.
		    offsetX = (mapWidth - screenWidth) / 2;
		    offsetY = mapHeight - screenHeight;
		    
            return layer;
	}
	
	//загружает карту уровня:
	public int[] loadMap () {
		
		// The file holds mapWidth, mapHeight and an object count as ints, then three ints per
		// object. Any exception while reading returns null.
		try {
			
			String path = "/img/map" + game.level + ".bin";
			DataInputStream inputStream = new DataInputStream(MapLayer.class.getResourceAsStream(path));
			
			mapWidth = inputStream.readInt();	//ширина карты
			mapHeight = inputStream.readInt();	//высота карты
			int size = inputStream.readInt();	//количество объектов
			int[] map = new int[size*3];
			
			for (int i=0; i<map.length; i++) map[i] = inputStream.readInt();	
			inputStream.close();
			
			return map;
			
		}
		
		catch (Exception e) { return null; }
	}
	
	//генерирует объекты на карте:
	public void spawnObjects () {
		 
		Vector bushes = new Vector();	//спрайты, собираемые для game.bushes
		 
		// Triples are read from last to first, so i always points at an x value.
		for (int i= map.length-3; i>=0; i-=3) {
			
			int tile = -1;
			int x = map[i];
			int y = map[i+1];
			int model = map [i+2];	//тип объекта из файла карты
			 
			// Models pick tile images as 1→4, 2→5, 3→1, 4→2, 13→7 and 14→6. The other models build
			// their own sprites or layers and leave tile at -1.
			switch ( model ) {
			 
				case 0:
					Sprite bush = new Sprite (tileImages[3]);
					bush.setPosition(x, y);
					bushes.addElement(bush);
					// append places a layer below the existing ones, and insert at index 0 places
					// it on top. So enemies, bullets and the shed draw over appended terrain.
					GameScreen.layers.append(bush);
					break;
				case 1:
				case 2:
					tile = model + 3;
				    break;
				case 3:
				case 4:
					tile = model - 2;
				    break;
				case 5:
					try {
						game.shed = new Sprite (tileImages[0]);
						game.shed.setPosition(x, y);
						GameScreen.layers.insert(game.shed, 0);
					}
					catch (Exception e) {}
					break;
				case 6:
					try {
						
						// The sheet splits into 4 columns and 2 rows, giving eight frames, and
						// both parts show frame 6. The turret sits 3 pixels above the hull.
						Sprite turret = new Sprite (Obstacle.turretImages[0], Obstacle.turretImages[0].getWidth()/4, Obstacle.turretImages[0].getHeight()/2);
						turret.setPosition(x, y-3);
				         turret.setFrame(6);
						GameScreen.layers.append(turret);
						objects.addElement(turret);
						
						Sprite hull = new Sprite (Player2.baseImage, Player2.baseImage.getWidth()/4, Player2.baseImage.getHeight()/2);
						hull.setPosition(x, y);
				        hull.setFrame(6);
						GameScreen.layers.append(hull);
						objects.addElement(hull);
						
					}
					catch (Exception e) {}
					break;
				case 7:
					// The direction byte comes from the array index: the triple at i=9 gives 9%8+1
					// = 2. It is always from 1 to 8.
					EnemyTank enemy = new EnemyTank (game, x, y, (byte) (i%8 +1));
					game.enemies.addElement(enemy);
					GameScreen.layers.insert(enemy, 0);
					GameScreen.layers.insert(enemy.turret, 0);
					break;
				case 8:
				case 9:
					
					// Models 8 and 9 give bullet kinds 1 and 2.
					Bullet bullet = new Bullet (game, x, y, model - 7);
					game.bullets.addElement(bullet);
					GameScreen.layers.insert(bullet, 0);
					break;
            case 10:
            	try {
            		
            		Sprite train = new Sprite (Train.trainImages[0]);
            		train.setPosition(x, y);
            		GameScreen.layers.append(train);
            		objects.addElement(train);
            		
            	}
            	catch (Exception e) { }
            	break;
            case 11:
            	try {
            		
            		// n is mapWidth/4+1, so a map 256 wide gives a single row of 65 rail cells.
            		int n = mapWidth/4+1;
            		TiledLayer rails = new TiledLayer (n, 1, railImage, railImage.getWidth(), railImage.getHeight());
            		for (int k=0; k<n; k++) rails.setCell(k, 0, 1);
            		rails.setPosition(x, y);
            		objects.addElement(rails);
            		GameScreen.layers.append(rails);
            		
            	}
            	catch (Exception e) {}
            	break;
            case 12:
				// y decides the train. Train 0 is a type 1 train with wagons 0..2, and any other y
				// gives train 1, type 2, wagons 3..5. Train.update moves exactly these index
				// ranges.
				if (y < 100) {
				
				game.trains[0] = new Train (game, 1, y);
             GameScreen.layers.append(game.trains[0]);
     
             for (int k=0; k<3; k++) {
            	 
				game.wagons[k] = new Sprite (Train.trainImages[0]);
				// Wagons stand 40 pixels apart from x=363, one pixel below the locomotive's y.
				game.wagons[k].setPosition(363+k*40, y+1);
				objects.addElement(game.wagons[k]);
				GameScreen.layers.append(game.wagons[k]);
     }		
				}
				else {
    
				game.trains[1] = new Train(game, 2, y);
				GameScreen.layers.append(game.trains[1]);

				for (int k=3; k<6; k++) { 
    
				game.wagons[k] = new Sprite (Train.trainImages[0]);
				game.wagons[k].setPosition(363+(k-3)*40, y+1);
				objects.addElement(game.wagons[k]);
				GameScreen.layers.append(game.wagons[k]);
       }
			}
	           break;
            case 13:
				tile = 7;
				break;
            case 14:
				tile = 6;
				break;
			 
			}
			 
			// tile is -1 for models that build their own objects, and the upper bound keeps the
			// index inside tileImages.
			if ((tile != -1) && tile < 8) {
			TiledLayer layer = new TiledLayer (1, 1, tileImages[tile], tileImages[tile].getWidth(), tileImages[tile].getHeight());
		    layer.setCell(0, 0, 1);
		    layer.setPosition(x, y);	//позиция по данным из файла
		    GameScreen.layers.append(layer);
		    objects.addElement(layer);
			}
			 
			// game.bushes is rebuilt from all bushes gathered so far. It is left untouched when
			// the map has none.
			if (bushes.size() != 0) {
				
				//если спрайты были собраны:    
				game.bushes = new Sprite[bushes.size()];
				bushes.copyInto(game.bushes);
			}
			 
		}
		
	}
	  
	static{
		 
		try	{

			MapLayer.buffer = Image.createImage(MapLayer.screenWidth, MapLayer.screenHeight);
			MapLayer.bufferGraphics = MapLayer.buffer.getGraphics();
			background = Image.createImage("/img/fon.png");
			tileImages[0] = Image.createImage("/img/saray.png");
			tileImages[1] = Image.createImage("/img/okop.png");
			tileImages[2] = Image.createImage("/img/okop2.png");
			tileImages[3] = Image.createImage("/img/kust.png");
			tileImages[4] = Image.createImage("/img/voronka_b.png");
			tileImages[5] = Image.createImage("/img/voronka_m.png");
			tileImages[6] = Image.createImage("/img/voronka.png");
			railImage = Image.createImage("/img/relsi.png");
			tileImages[7] = Image.createImage("/img/vokzal.png");
			
		} catch(Exception e) {}
		 
    }
}
