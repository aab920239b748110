/*
 * Shows the final score with two commands. Both hand the display back to the game canvas, and only
 * the OK command first queues the ranking screen through GameResources.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * ScoreForm.java 分数没有进入排行榜时显示分数的画面
 */
public final class ScoreForm extends Form implements CommandListener {
	// 查看排行命令
	public Command okCommand = null;
	// 返回命令
	public Command backCommand = null;

	public ScoreForm() {
		super("");
		append("您的分数:" + TankCanvas.score);
		okCommand = new Command("查看排行", Command.OK, 10);
		backCommand = new Command("返回", Command.CANCEL, 5);
		this.addCommand(okCommand);
		this.addCommand(backCommand);
		this.setCommandListener(this);
	}

	/**
	 * 查看排行榜(不写入),或直接返回游戏画面
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			GameResources.clear();
			// Sets loader state 7, with buffers that set the canvas layer to 1 (menus) and
			// MainMenu.state to 3; rankType is set to the mode just played.
			GameResources.setState((byte) 7);
			GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
			GameResources.addPendingBuffer(MainMenu.state, (byte) 3);
			RankStore.rankType = TankCanvas.gameMode;
		}
		Display.getDisplay(MainMIDlet.instance).setCurrent(GameCanvas.canvas);
		GameCanvas.canvas.setFullScreenMode(true);
	}
}
