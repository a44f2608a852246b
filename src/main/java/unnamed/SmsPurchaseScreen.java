/*
 * Runs an SMS purchase for one option. open picks the price tier from tierLevels, builds the
 * prompt, picks a payMode, and swaps GameScreen.gameState for 0x36 after saving the old value.
 * update and onClose send through OrderSender while state is 0x6A or 0x6C. runTierAction records a
 * success (0x68) and grants the item; showResult records a failure (0x69). Success and confirm
 * paths put savedValue back into gameState. With payMode 4 the purchase takes two successful
 * sends, counted in sentCount, before gold is granted.
 */
package unnamed;

import com.sinaflying.engine.GameMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * SMS purchase flow screen.
 *
 * {@code state} values:
 * <ul>
 *   <li>0x67  (103) — sending SMS</li>
 *   <li>0x68  (104) — SMS sent successfully</li>
 *   <li>0x69  (105) — sending failed, error text shown</li>
 *   <li>0x6A  (106) — initial prompt displayed (ready for confirm / cancel)</li>
 *   <li>0x6C  (108) — handled the same as 0x6A</li>
 * </ul>
 */
public final class SmsPurchaseScreen {

    /* -------------------------------------------------------------- */
    /*  Fields                                                         */
    /* -------------------------------------------------------------- */

    // Price (in yuan) of each purchase option: 1, 2 or 4.
    private static byte[] tierLevels = {
        2, 1, 2, 4,
        1, 1, 1, 2,
        4, 2, 1, 1,
        1, 2, 2, 2,
        1, 2, 2, 2
    };

    /**
     * Static, so each new screen replaces the reference that every instance uses for purchases and
     * round starts.
     */
    public static GameScreen game;
    public int state = 0;
    /**
     * Set from tierLevels[option] in open, and capped at 2 when payMode is 4, so each of the two
     * sends is charged at tier 2.
     */
    private int priceTier;
    /**
     * Option number prefixed with "0": option 3 gives "03", and option 12 gives "012".
     */
    private String sendCode;
    /**
     * Index into tierLevels, so open throws for values outside 0..19.
     */
    private int option;
    private PurchaseManager settings;
    private GameCanvas keyState;
    private String prefix;                    // header text
    private String messageSuffix = null;
    /**
     * 1 sends through sendDoOrder with the option; any other value sends through sendOrder with
     * the tier and code.
     */
    private int sendMode;                     // from OrderSender.getPaymentMode
    private int savedValue;                   // previous GameScreen.gameState snapshot
    /**
     * Raised only in runTierAction's option 3 branch; open resets it.
     */
    private int sentCount;
    private MessageBox messagePanel;
    /**
     * 0 before open; open sets 1 for a single send or 4 for a purchase that needs two.
     */
    private int payMode;

    // payMode 4 = the purchase needs two messages to be sent

    private static final String[] messages = {
        "\u53d1\u9001\u4e2d...",
        "\u77ed\u4fe1\u53d1\u9001\u6210\u529f!",
        "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25!",
        "\u4ec5\u97001\u5143\u5373\u53ef\u4eab\u53d7\u6b64\u670d\u52a1\uff0c\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u4fe1\u606f\u8d391\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u611f\u8c22\u60a8\u7684\u652f\u6301\uff0c\u795d\u6e38\u620f\u6109\u5feb\uff01",
        "\u4ec5\u97002\u5143\u5373\u53ef\u4eab\u53d7\u6b64\u670d\u52a1\uff0c\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u611f\u8c22\u60a8\u7684\u652f\u6301\uff0c\u795d\u6e38\u620f\u6109\u5feb\uff01",
        "\u97004\u5143\u5373\u53ef\u4eab\u53d7\u6b64\u81f3\u5c0a\u670d\u52a1\uff0c\u53d1\u90012\u6761\u77ed\u4fe1\uff0c\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u611f\u8c22\u60a8\u7684\u652f\u6301\uff0c\u795d\u6e38\u620f\u6109\u5feb\uff01",
        "\u97004\u5143\u5373\u53ef\u4eab\u53d7\u6b64\u81f3\u5c0a\u670d\u52a1\uff0c\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u4fe1\u606f\u8d394\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u611f\u8c22\u60a8\u7684\u652f\u6301\uff0c\u795d\u6e38\u620f\u6109\u5feb\uff01"
    };
    // Index: 0 = "sending", 1 = "SMS sent", 2 = "SMS failed",
    // 3 = 1-yuan prompt, 4 = 2-yuan prompt, 5 = 4-yuan prompt (two messages),
    // 6 = 4-yuan prompt (one message).

    private static final String[] codes = {
        "13", "06", "02", "04",
        "14", "17", "17", "17",
        "03", "15", "17", "03",
        "12", "12", "11", "11",
        "11",
        "06", "17", "17", "17", "03",
        "17", "17"
    };

    /**
     * checkAllowed shows entry 0 for VIP and entry 2 for the weapon.
     */
    private static String[] hints = {
        "\u529f\u80fd\u5df2\u5f00\u542f",                                 // "functionality already enabled"
        "\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u6574\u7406\u80cc\u5305\u540e\u518d\u884c\u8d2d\u4e70\u3002", // "bag is full - organize then re-purchase"
        "\u5df2\u8d2d\u4e70\u3002",                                        // "already purchased"
        "\u5df2\u8fbe\u7b49\u7ea7\u4e0a\u9650\u3002",                      // "already at max level"
        "\u5df2\u8fbe\u91d1\u94b1\u4e0a\u9650\u3002",                      // "already at max gold"
        "\u5df2\u8fbe\u5c5e\u6027\u70b9\u4e0a\u9650\u3002",                // "already at max stat points"
        "\u5df2\u8fbe\u6280\u80fd\u70b9\u4e0a\u9650\u3002",                // "already at max skill points"
        "\u5df2\u81ea\u52a8\u5b58\u6863\uff01"                             // "auto-saved!"
    };

    // ── Constructor ────────────────────────────────────────────────────────────
    public SmsPurchaseScreen(GameScreen game) {
        SmsPurchaseScreen.game = game;
        settings = new PurchaseManager(this, game);
        // Read once here, so open and sendSms use the mode as it was when the screen was built.
        sendMode = OrderSender.getPaymentMode(GameMIDlet.getInstance());
        keyState = GameCanvas.getInstance();
    }

    /* -------------------------------------------------------------- */
    /*  open()                                                         */
    /* -------------------------------------------------------------- */
    public final void open(int option, String prefix, int extra) {
        // Recreated if cleared, because runTierAction and checkAllowed call through settings.
        if (this.settings == null) {
            this.settings = new PurchaseManager(this, game);
        }
        this.state = 0x6A;           // initial state: "ready to send"
        this.prefix = null;
        this.sendCode = null;
        this.payMode = 0;
        GameScreen.sceneRenderer.scrollY = 0;
        this.sentCount = 0;

        this.option = option;
        this.sendCode = "0" + this.option;
        // Tier 1 or 2 picks prompt messages[3] or [4]; tier 4 picks [5] or [6] below.
        this.priceTier = tierLevels[option];

        // Kept so that finishing or confirming can return to the previous game state.
        this.savedValue = GameScreen.gameState;
        GameScreen.gameState = 0x36;
        this.prefix = prefix;

        // Example: option 3 has tier 4. With sendMode 1 it gets messages[6] and one send (payMode
        // 1). Otherwise it gets messages[5], priceTier drops to 2 and payMode is 4, so two sends
        // are needed.
        if (this.sendMode == 1) {
            if (this.priceTier > 2) {
                this.messageSuffix = messages[6];
                this.payMode = 1;
            } else {
                this.messageSuffix = messages[2 + this.priceTier];
                this.payMode = 1;
            }
        } else if (this.priceTier > 2) {
            this.messageSuffix = messages[5];
            this.priceTier = 2;
            this.payMode = 4;
        } else {
            this.messageSuffix = messages[2 + this.priceTier];
            this.payMode = 1;
        }

        this.sentCount = 0;
        this.messagePanel = null;
        // A new panel is built on each open, so text from an earlier purchase is not kept.
        this.messagePanel = new MessageBox(this, Font.getFont(0, 0, 8));
        this.messagePanel.setBounds(0, 0, 240, 320, 5, 5);
        // The prompt comes first, then the sending, sent and failed texts in messages order.
        this.messagePanel.setTexts(this.prefix + this.messageSuffix,
                messages[0], messages[1], messages[2]);
    }

    public final void paint(Graphics graphics) {
        this.messagePanel.draw(graphics);
    }

    /**
     * In mode 1 the tier argument is not used; the option identifies the purchase.
     */
    private void sendSms(int tier) {
        if (this.sendMode == 1) {
            OrderSender.sendDoOrder(GameMIDlet.getInstance(), this.option, this);
        } else {
            OrderSender.sendOrder(GameMIDlet.getInstance(), tier,
                    this.sendCode, this.sendCode, this);
        }
    }

    // ── runTierAction(int, String) ── grants the purchase selected by `option` ─
    public final void runTierAction(int option, String text) {
        // Set before the switch, so with payMode 4 the first send of option 3 leaves state 0x68
        // without buyGold; onClose then sees sentCount 1 and sends again.
        this.state = 0x68;

        // Switches on the field set by open, not on the parameter.
        switch (this.option) {
            case 0:  this.settings.setVip();            break;
            case 1:  this.settings.grantCoins();        break;
            case 2:  this.settings.buyWeapon();         break;
            case 3:
                this.sentCount++;
                if (this.payMode == 4) {
                    // Gold is granted only after the second success; the first only raises
                    // sentCount.
                    if (this.sentCount == 2) {
                        this.state = 0x68;
                        this.settings.buyGold();
                    }
                } else {
                    this.state = 0x68;
                    this.settings.buyGold();
                }
                break;
            case 4:  Sprite.player.revive();     break;
            default: break;
        }

        StringBuffer buf = new StringBuffer();
        // With payMode 4 and one success the text asks for one more send; in every other case it
        // reminds the player to save.
        if (this.payMode == 4) {
            if (this.sentCount == 1) {
                buf.append("\uff0c\u8fd8\u9700\u53d1\u9001\u4e00\u6b21\u3002"); // "need one more send"
            } else {
                buf.append("\uff0c\u8bf7\u6ce8\u610f\u53ca\u65f6\u5b58\u6863\uff0c\u4eab\u53d7\u7cbe\u5f69\u6e38\u620f\uff01"); // "save in time!"
            }
        } else {
            buf.append("\uff0c\u8bf7\u6ce8\u610f\u53ca\u65f6\u5b58\u6863\uff0c\u4eab\u53d7\u7cbe\u5f69\u6e38\u620f\uff01");
        }
        this.messagePanel.showWithPrefix(buf.toString());
    }

    /* -------------------------------------------------------------- */
    /*  showResult(int, String)                                        */
    /* -------------------------------------------------------------- */
    public final void showResult(int option, String text) {
        // Failure: update or onClose moves 0x69 back to 0x6A, so the prompt state returns.
        this.state = 0x69;
        this.messagePanel.showWithSuffix(text);
    }

    /* -------------------------------------------------------------- */
    /*  loadSettings()                                                 */
    /* -------------------------------------------------------------- */
    public final void loadSettings() {
        // Flags come from record 1: slot 0 is the gold flag, and the named slots hold the weapon
        // and VIP flags.
        PurchaseManager.saveFlags = game.buttonPanel.readRecord(1);
        PurchaseManager.goldBought   = PurchaseManager.saveFlags[0] == 1;
        PurchaseManager.weaponBought = PurchaseManager.saveFlags[PurchaseManager.SLOT_WEAPON] == 1;
        PurchaseManager.vipActive    = PurchaseManager.saveFlags[PurchaseManager.SLOT_VIP]    == 1;
    }

    /* -------------------------------------------------------------- */
    /*  checkAllowed(int, boolean)                                     */
    /* -------------------------------------------------------------- */
    public final boolean checkAllowed(int tier, boolean verbose) {
        // -1 is always refused; 0 while VIP is active and 2 while the weapon is unavailable are
        // refused with a toast; 3 once gold is bought is refused with no toast; any other tier is
        // allowed.
        switch (tier) {
            case -1:
                return false;
            case 0:
                if (!PurchaseManager.isVipInactive()) {
                    GameScreen.sceneRenderer.showToast(hints[0], 2374762, 16711125);
                    return false;
                }
                break;
            case 2:
                if (!this.settings.isWeaponAvailable()) {
                    GameScreen.sceneRenderer.showToast(hints[2], 2374762, 16711125);
                    return false;
                }
                break;
            case 3:
                if (PurchaseManager.goldBought) return false;
                break;
            default:
                break;
        }
        return true;
    }

    /* -------------------------------------------------------------- */
    /*  update()                                                       */
    /* -------------------------------------------------------------- */
    public final void update() {
        // The three checks are separate ifs, not else-ifs, so a state changed during sendSms is
        // handled later in the same call.
        if (this.state == 0x6A || this.state == 0x6C) {
            this.state = 0x67;
            sendSms(this.priceTier);
        }
        if (this.state == 0x68) {
            GameScreen.sceneRenderer.refresh();
            GameScreen.gameState = this.savedValue;
        }
        // After a failure the next update call finds 0x6A and sends again.
        if (this.state == 0x69) {
            this.state = 0x6A;
        }
    }

    /* -------------------------------------------------------------- */
    /*  onConfirmKey()                                                 */
    /* -------------------------------------------------------------- */
    public final void onConfirmKey() {
        // Acts only in the prompt states; options 3 and 4 start a game round and reset keys, and
        // all others go back to the saved game state.
        if (this.state == 0x6A || this.state == 0x6C) {
            switch (this.option) {
                case 3:
                case 4:
                    game.startGameRound();
                    this.keyState.resetKeys();
                    this.messagePanel.update();
                    break;
                default:
                    GameScreen.gameState = this.savedValue;
                    this.messagePanel.update();
                    break;
            }
        }
    }

    /* -------------------------------------------------------------- */
    /*  onClose(boolean)                                               */
    /* -------------------------------------------------------------- */
    public final void onClose(boolean force) {
        if (this.state == 0x6A || this.state == 0x6C) {
            this.state = 0x67;
            sendSms(this.priceTier);
        }
        // On success, payMode 4 with one send done sends the second message; otherwise the scene
        // is refreshed and the saved game state restored.
        if (this.state == 0x68) {
            if (this.payMode == 4) {
                if (this.sentCount == 1) {
                    this.state = 0x67;
                    // Tier 2 is the same value priceTier was capped at in open for payMode 4.
                    sendSms(2);
                } else {
                    GameScreen.sceneRenderer.refresh();
                    this.messagePanel.update();
                    GameScreen.gameState = this.savedValue;
                }
            } else {
                GameScreen.sceneRenderer.refresh();
                this.messagePanel.update();
                GameScreen.gameState = this.savedValue;
            }
        }
        if (this.state == 0x69) {
            this.state = 0x6A;
            this.messagePanel.update();
        }
    }

    /* -------------------------------------------------------------- */
    /*  readKeyCode()  →  int                                          */
    /* -------------------------------------------------------------- */
    public final int readKeyCode() {
        // The local variable hides the keyState field. Only a state exactly equal to 4, 8, 65536
        // or 131072 maps to a result, so combined bits such as 12 give -10.
        int keyState = this.keyState.getKeyState();
        int result = -10;
        switch (keyState) {
            case 4:     result = 2;  break;
            case 8:     result = 3;  break;
            case 65536: result = 0;  break;
            case 131072: result = 1; break;
            default:    break;
        }
        // The key state is cleared and reset after every read, whether or not a key matched.
        this.keyState.clearKeyState();
        this.keyState.resetKeys();
        return result;
    }

    /* -------------------------------------------------------------- */
    /*  releaseKeyState()                                              */
    /* -------------------------------------------------------------- */
    public final void releaseKeyState() {
        this.keyState.clearKeyState();
        this.keyState.resetKeys();
    }
}
