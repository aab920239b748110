/*
 * A form where the player enters a name of up to three characters after a game. OK with a
 * non-empty name stores TankCanvas.score in the ranking for the current game mode. It then queues
 * the ranking screen load (state 7) with two pending writes, canvasState[0] = 1 and
 * MainMenu.state[0] = 3, applied when the player confirms the loading screen, and shows the game
 * canvas full screen. Back returns to the canvas without saving anything.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * NameInputForm.java 玩家对自己名字进行设置的画面
 */
public final class NameInputForm extends Form implements CommandListener {
	// 输入名字框
	public TextField nameField = null;
	// 确定命令
	public Command okCommand = null;
	// 返回命令
	public Command backCommand = null;

	/**
	 * 构造函数
	 */
	public NameInputForm() {
		super("");

		// 创建输入名字框
		nameField = new TextField("请输入您的名字:", "", 3, TextField.ANY);
		// The field's maximum size of 3 limits the name to three characters.
		append(nameField);

		// 创建确定与返回命令
		okCommand = new Command("确定", Command.OK, 10);
		backCommand = new Command("返回", Command.CANCEL, 5);

		// 将确定与返回命令加入到命令菜单里
		this.addCommand(okCommand);
		this.addCommand(backCommand);

		// 设置命令监测器
		this.setCommandListener(this);
	}

	/**
	 * 处理命令，保存玩家的名字与分数，然后返回游戏界面
	 * 
	 * @param command
	 *            命令
	 * @param displayable
	 *            显示对象
	 */
	public final void commandAction(Command command, Displayable displayable) {

		if (command == okCommand) {
			// 如果名字不为空，就保存，然后返回
			String sName = nameField.getString();
			// An empty name does nothing; the form stays on screen.
			if (sName.length() > 0) {
				RankStore.updateRank(new StringBuffer().append(TankCanvas.gameMode).toString(), sName, TankCanvas.score);
				// clear() must come first: only two pending writes fit, and both are queued here.
				GameResources.clear();
				GameResources.setState((byte) 7);
				GameResources.addPendingBuffer(GameCanvas.canvasState, (byte) 1);
				GameResources.addPendingBuffer(MainMenu.state, (byte) 3);
				// 显示排行榜数据画面
				RankStore.rankType = TankCanvas.gameMode;
				// 切换回游戏画布
				Display.getDisplay(MainMIDlet.instance).setCurrent(GameCanvas.canvas);
				GameCanvas.canvas.setFullScreenMode(true);
			}
		} else if (command == backCommand) {
			// 直接返回上一画面
			Display.getDisplay(MainMIDlet.instance).setCurrent(GameCanvas.canvas);
			// Back leaves the ranking and loading state unchanged.
			GameCanvas.canvas.setFullScreenMode(true);
		}
	}
}
