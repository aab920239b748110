/**
 * Runs one queued purchase at a time. setPendingAction stores a code: 0 unlocks play, 1 is
 * airstrikes, 2 is gold, and 3 is lives or a base. processPending passes that code to
 * PayService.pay with the product's resource files, then applies the result. A result of 9 grants
 * the item and saves, while -1 and 10 only clear the queue. Any other result leaves pendingAction
 * set, so the next processPending repeats the payment.
 */
public final class PaymentHandler {
	public static PaymentHandler instance = new PaymentHandler();
	public static byte pendingAction = -1;

	public static final void setPendingAction(int i) {
		// The int is narrowed to a byte, so values outside the byte range wrap (256 becomes 0);
		// only 0 to 3 reach a case.
		pendingAction = (byte) i;
	}

	public static final void processPending() {
		instance.dispatchPayment();
	}

	private final void dispatchPayment() {
		switch (pendingAction) {
			case 0: {
				byte result = PayService.pay(MainMIDlet.instance, GameCanvas.canvas, (byte) 0, "FolieTankActive", "/pay/index.i", "/pay/pay_one.txt");
				switch (result) {
					case -1: {
						System.out.println("表示未知原因的错误");
						pendingAction = -1;
						break;
					}
					case -2:
					// For this code, -2 counts as success just like 9: both go back to the menu's
					// saved state and continue with the entry chosen there.
					case 9: {
						pendingAction = -1;
						MainMenu.setState(MainMenu.menu.returnState);
						// Activated: the chosen entry starts, behind the tutorial until it is done.
						if (MainMenu.finishProgress == 0 && MainMenu.menu.selectedIndex < 3) {
							MainMenu.tutorialPrompt = true;
						} else {
							MainMenu.startMode(MainMenu.menu.selectedIndex);
						}
						return;
					}
					case 10:
						pendingAction = -1;
						return;
					default:
				}
				return;
			}
			case 1: {
				byte result = PayService.pay(MainMIDlet.instance, GameCanvas.canvas, (byte) 1, "FolieTankBuyPlane", "/pay/index2.i", "/pay/pay_plane.txt");

				switch (result) {
					case -1: {
						System.out.println("表示未知原因的错误");
						pendingAction = -1;
						break;
					}
					case -2: {
						pendingAction = -1;
						return ;
					}
					case 9: {
						// Charges are set to 100, not added, and then saved.
						TankCanvas.airstrikeCharges = 100;
						TankCanvas.saveGame();
						pendingAction = -1;
						return;
					}
					case 10:
						pendingAction = -1;
						return;
					default:
				}
				return;
			}
			case 2: {
				byte result = PayService.pay(MainMIDlet.instance, GameCanvas.canvas, (byte) 1, "FolieTankBuyGold", "/pay/index2.i", "/pay/pay_gold.txt");
				switch (result) {
					case -1: {
						System.out.println("表示未知原因的错误");
						pendingAction = -1;
						break;
					}
					case -2: {
						pendingAction = -1;
						return;
					}
					case 9: {
						// 购买成功
						TankCanvas.gold += 10000;
						TankCanvas.saveGame();
						pendingAction = -1;
						return;
					}
					case 10:
						pendingAction = -1;
						return;
					default:
				}
				return;
			}
			case 3: {
				// Whether a base exists picks the text file here, and the same test decides what a
				// success grants below.
				byte result = PayService.pay(MainMIDlet.instance, GameCanvas.canvas, (byte) 1, "FolieTankBuyLifeLive", "/pay/index2.i", TankCanvas.base == null ? "/pay/pay_live.txt" : "/pay/pay_life.txt");

				switch (result) {
					case -1: {
						System.out.println("表示未知原因的错误");
						pendingAction = -1;
						return ;
					}
					case -2: {
						pendingAction = -1;
						return;
					}
					case 9: {
						if (TankCanvas.base == null) {
							TankCanvas.setupBase();
							TankCanvas.screenState = -1;
						} else {
							TankCanvas.lives += 10;
							TankCanvas.saveGame();
							TankCanvas.screenState = -1;
							TankCanvas.heroClass = 3;
							// The type packs class and tier together: heroTier 2 with class 3
							// gives 3 + 2 * 4 = 11.
							TankCanvas.player.setType(TankCanvas.heroClass + TankCanvas.heroTier * 4);
							TankCanvas.messageIndex = 5;
							TankCanvas.messageTimer = 20;
						}
						pendingAction = -1;
						return;
					}
					case 10:
						pendingAction = -1;
						return;
					default:
				}
				return;
			}
		}

	}
}
