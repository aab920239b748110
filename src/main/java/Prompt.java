/**
 * Asks purchase n of PaymentHandler (0 activation, 1 planes, 2 gold, 3 lives). The menu state is
 * kept to return to; the game loop carries the purchase out.
 */
public final class Prompt {
	public static final void show(int n) {
		MainMenu.menu.returnState = MainMenu.state[0];
		PaymentHandler.setPendingAction(n);
	}
}
