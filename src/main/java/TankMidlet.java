/*
 * MIDlet entry point: on first start it shows a drawn title screen and creates the GameController,
 * and on resume it returns to the current play screen. Key presses on the title screen go to
 * commandAction as START or EXIT. START opens the menu, while EXIT releases game resources and
 * ends the MIDlet. pauseApp marks the game paused and inactive.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class TankMidlet
extends MIDlet
implements CommandListener {
    /**
     * commandAction tells the two commands apart by identity.
     */
    private Command exitCommand = new Command("EXIT", Command.EXIT, 1);
    private Command startCommand = new Command("START", Command.SCREEN, 1);
    public Canvas titleCanvas;
    public Display display = Display.getDisplay(this);
    public GameController game;

    public void destroyApp(boolean unconditional) {
        try {
            // Errors while releasing are ignored so shutdown continues.
            if (this.game != null && this.game.playScreen != null) {
                this.game.playScreen.releaseResources();
            }
            this.display.setCurrent(null);
        }
        catch (Exception e) {
            return;
        }
    }

    public void pauseApp() {
        if (this.game != null) {
            // Only flags change; playScreen stays set, so startApp shows it again.
            this.game.paused = true;
            this.game.active = false;
        }
    }

    public void startApp() {
        // With a live play screen the game resumes on it; otherwise a new title canvas and a new
        // GameController replace any earlier ones.
        if (this.game != null && this.game.playScreen != null) {
            this.display.setCurrent(this.game.playScreen);
        } else {
            this.titleCanvas = new Canvas(){
                public Image logo;

                {
                    try {
                        // A failed load leaves logo null, and paint then skips it.
                        this.logo = Image.createImage("/img/logo.png");
                    }
                    catch (Exception e) {
                    }
                }

                public void keyPressed(int keyCode) {
                    // Key codes -1 and -4 call commandAction directly with the START and EXIT
                    // commands.
                    if (keyCode == -1) {
                        TankMidlet.this.commandAction(startCommand, this);
                    }
                    if (keyCode == -4) {
                        TankMidlet.this.commandAction(exitCommand, this);
                    }
                }

                public void paint(Graphics graphics) {
                    graphics.setColor(0, 0, 0);
                    // A 35 px black header, then white over the rest, then a 25 px blue footer
                    // behind the labels.
                    graphics.fillRect(0, 0, this.getWidth(), 35);
                    graphics.setColor(255, 255, 255);
                    // The text is centred horizontally and hangs below y = 5.
                    graphics.drawString("EXAMPLE-STUDIO", this.getWidth() / 2, 5, Graphics.HCENTER | Graphics.TOP);
                    graphics.fillRect(0, 35, this.getWidth(), this.getHeight());
                    graphics.setColor(0, 0, 0);
                    graphics.drawString("TANK IS-2", this.getWidth() / 2, this.getHeight() / 3, Graphics.HCENTER | Graphics.TOP);
                    graphics.setColor(0, 0, 255);
                    graphics.fillRect(0, this.getHeight() - 25, this.getWidth(), 25);
                    graphics.setColor(0, 0, 0);
                    // The two labels sit 5 px in from the bottom corners.
                    graphics.drawString("START", 5, this.getHeight() - 5, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString("EXIT", this.getWidth() - 5, this.getHeight() - 5, Graphics.BOTTOM | Graphics.RIGHT);
                    // The logo is drawn last at the top-left, over the header.
                    if (this.logo != null) {
                        graphics.drawImage(this.logo, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
            };
            this.game = new GameController(this);
            this.display.setCurrent(this.titleCanvas);
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // EXIT releases resources through destroyApp before telling the platform the MIDlet is
        // finished.
        if (command == this.exitCommand) {
            this.destroyApp(false);
            this.notifyDestroyed();
            return;
        }
        // Commands other than these two are ignored.
        if (command != this.startCommand) return;
        this.game.showMenu();
    }
}
