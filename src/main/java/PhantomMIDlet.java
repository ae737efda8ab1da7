import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class PhantomMIDlet extends MIDlet implements CommandListener {

	public MainCanvas game;
	public TextField nameField;
	public Command saveCommand;

	public PhantomMIDlet() {
		super();
		if (this.game == null) {
			this.game = new MainCanvas(this);
		}
	}

	public void startApp() throws MIDletStateChangeException {
		Display.getDisplay(this).setCurrent(this.game);
		// startApp runs again on every resume, so an existing GameLoop is kept rather than
		// rebuilt; it is only created once the canvas is already current.
		if (this.game.game == null) {
			this.game.game = new GameLoop(this.game);
		}
	}

	public void destroyApp(boolean arg0) throws MIDletStateChangeException {
		// ready is cleared first, then progress is saved before notifyDestroyed ends the MIDlet.
		this.game.ready = false;
		this.game.game.saveProgress();
		notifyDestroyed();
	}

	public void pauseApp() {
		if (this.game.state != 1) {
			return;
		} else if (this.game.loadProgress < 8) {
			this.game.game.loaded = true;
			this.game.game.currentState = 6;
			this.game.cursor = 0;
			this.game.state = 2;

			// release held keys so the game does not resume with them pressed
			this.game.keyStates[this.game.KEY_SELECT] = false;
			this.game.keyStates[Canvas.FIRE] = false;
		}
	}

	public void quit() {
		try {
			this.game.ready = false;
			destroyApp(true);
			notifyDestroyed();
		} catch (Exception e) {
		}
	}

	public void showNameEntry() {
		Form editForm = new Form("    High Score    ");

		// Add a stringItem for instructional text
		editForm.append("Please Enter Name");
		// Add text field for name 5 letters only
		this.nameField = new TextField("", "", 5, TextField.ANY);
		editForm.append(nameField);
		// Add save command
		saveCommand = new Command("Save", Command.BACK, 1);
		editForm.addCommand(saveCommand);
		editForm.setCommandListener(this);
		Display.getDisplay(this).setCurrent(editForm);
	}

	public void commandAction(Command cmd, Displayable disp) {
		if (cmd == this.saveCommand) {
			// scoreRow picks the table slot, so the entered name and the current score are stored
			// at the same index before saveScores writes them.
			this.game.game.names[this.game.game.scoreRow] = this.nameField.getString();
			this.game.game.highScores[this.game.game.scoreRow] = this.game.game.score;
			this.game.game.saveScores();
			this.game.state = 2;
			this.game.game.currentState = 7;
			this.game.cursor = -1;
			this.game.arrowUp = false;
			this.game.arrowDown = false;
			System.gc();
		}
		// Any command, not only Save, returns the display to the game canvas.
		Display.getDisplay(this).setCurrent(this.game);
		System.gc();
	}

}
