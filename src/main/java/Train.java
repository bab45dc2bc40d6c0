import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Locomotive that drives one of the two wagon groups in game.wagons.
 */
public class Train extends Sprite implements Bounds{
	
	public GameController game;
	public static Image[] trainImages = new Image[2];
	
	public long lastMoveTime;
	
	public EnemyTank passenger;
	
	public byte state = 7;
	
	public int health = 30;
	
	public int type;
	public int deathTicks = 0;
	
	//создаёт поезд в позиции (280, y); тип 1 везёт пассажира:
	public Train(GameController game, int type, int y) {
		
		super(trainImages[1]);
		
		this.game = game;
		this.type = type;
		setPosition(280 , y);

		if (this.type == 1) passenger = new EnemyTank(game);
	}

	//устанавливает состояние 40, если оно ещё не установлено:
	
	public void setState(byte state) {
		
		// Only 40 is accepted, and only once. Every other value is ignored.
		if ((state == 40) && (this.state != 40)) this.state = state;
	}

	/**
	 * Fixed box of 181x19, independent of the image size.
	 */
	public int boundWidth() { return 181; }
	public int boundHeight() { return 19; }
	public int boundX() { return getX(); }
	public int boundY() { return getY(); }
	
	//в состоянии 40 по таймеру вызывает showTransition(2), иначе двигает поезд
	public void update() {
		
		if (state == 40) {
			deathTicks++;
			// After 21 updates in state 40, showTransition(2) fires on each update while health
			// stays at or below 0.
			if (deathTicks > 20) {
				if (health <= 0) game.showTransition (2);
			}
		}
		else if (type == 1) {
			
			// lastMoveTime starts at 0, so the 8000 ms branch moves the train 4 px per update from
			// x=280. 280-32 = 248 = 62*4, so it lands exactly on 32. Any other start x must keep
			// that difference a multiple of 4.
			if (getX() <= 32) {
			if (getX() == 32) {
				
				passenger.move(-1, 0);
				passenger.turret.move(-1, 0);
				// Stepping to 31 stamps the time that the 4, 8 and 10 second waits count from.
				lastMoveTime = System.currentTimeMillis();
				move(-1, 0);
			for (int k=0; k<3; k++) game.wagons[k].move(-1, 0);
			}
			}
			
			//если поезд остановился:
			if (getX() == 31) {
				
				//поезд ждёт 4 секунды, чтобы сбросить тех, кого он привёз:
				if (System.currentTimeMillis() - lastMoveTime > 4000) {
					if (game.enemies != null) {
						// The passenger joins only while fewer than 5 enemies exist. The train
						// then moves on to x=28 and waits there until 8 s.
						if (game.enemies.size() < 5) {
							game.enemies.addElement(passenger);
							this.passenger.setDirection((byte) 5);
						}
					}
					move(-3, 0);
			for (int k=0; k<3; k++) game.wagons[k].move(-3, 0);
				}
			}
			
			//поезд следует дальше в 1 сторону:
			if (System.currentTimeMillis() - lastMoveTime > 8000) {
				move(-4 , 0);
				if (!game.enemies.contains(passenger)) {
					passenger.move(-4, 0);
					passenger.turret.move(-4, 0);
				}
			for (int k=0; k<3; k++) game.wagons[k].move(-4, 0);
			}
			
			//спустя 10 секунд пассажиру выставляется значение 2:
			if (System.currentTimeMillis() - lastMoveTime > 10000)
	 passenger.tick = 2;
			
		}
		else {
			
			move(-4, 0);
			for (int k=3; k<6; k++) game.wagons[k].move(-4, 0);
		}
	}
	
	static {
		
		try {
			
			trainImages[0] = Image.createImage("/img/vagon.png");
			trainImages[1] = Image.createImage("/img/parovoz.png");
		}
		catch (Exception e) {	}
	}
}
