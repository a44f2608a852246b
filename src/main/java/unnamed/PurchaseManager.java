/*
 * Holds three purchase flags as statics. buyGold and buyWeapon set their flag; the weapon purchase
 * also adds weapon type 13 and sets Player2.paused, and grantCoins adds 20000 gold. Each of these
 * shows a toast and then saves.
 */
package unnamed;

public final class PurchaseManager {
    public static boolean goldBought;
    public static boolean weaponBought;
    private static int weaponSlot = 13;
    public static boolean vipActive;
    protected static byte SLOT_GOLD = 0;
    protected static byte SLOT_WEAPON = 1;
    protected static byte SLOT_VIP = 2;
    public static byte[] saveFlags = new byte[20];


    public PurchaseManager(SmsPurchaseScreen screen, GameScreen gameScreen) {
    }

    public final void buyGold() {
        goldBought = true;
        GameScreen.sceneRenderer.showToast("购买剧情成功！", 2374762, 16711125);
        this.saveState();
    }

    public final void buyWeapon() {
        weaponBought = true;
        Sprite.player.weapons.addNewItem(weaponSlot);
        Player2.paused = true;
        GameScreen.sceneRenderer.showToast("购买神器成功！", 2374762, 16711125);
        this.saveState();
    }

    public final boolean isWeaponAvailable() {
        return !weaponBought;
    }

    public final void grantCoins() {
        Sprite.player.addGold(20000);
        GameScreen.sceneRenderer.showToast("得到金钱：20000", 2374762, 16711125);
        this.saveState();
    }

    public static boolean isVipInactive() {
        return !vipActive;
    }

    public final void setVip() {
        vipActive = true;
    }

    /**
     * Writes the three flags as 0 or 1 into slots 0, 1 and 2 of saveFlags and stores the whole
     * array as record 1. setVip sets its flag without saving.
     */
    private void saveState() {
        saveFlags[0] = goldBought ? (byte) 1 : (byte) 0;
        saveFlags[SLOT_WEAPON] = weaponBought ? (byte) 1 : (byte) 0;
        saveFlags[SLOT_VIP] = vipActive ? (byte) 1 : (byte) 0;
        SmsPurchaseScreen.game.buttonPanel.writeRecord(saveFlags, 1);
    }
}
