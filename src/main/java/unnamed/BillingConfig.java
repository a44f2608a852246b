package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The SMS-billing settings, read from the application properties (Billing-*). A missing
 * property gives null; a missing or bad Billing-Mode gives mode -1, which no order path takes.
 */
public final class BillingConfig {
    private MIDlet midlet;

    public BillingConfig(MIDlet midlet) {
        this.midlet = midlet;
    }

    private String get(String key) {
        return AppPropertyReader.readProperty(this.midlet, "Billing-" + key);
    }

    public final int getPaymentMode() {
        try {
            return Integer.parseInt(get("Mode"));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The command and the target number of a price tier: Billing-Code-n and Billing-Address-n.
     */
    public final String[] getCodes(int tier) {
        return codes(String.valueOf(tier));
    }

    /**
     * The same for a fee point of one game: Billing-Code-n-g and Billing-Address-n-g.
     */
    public final String[] getCodesAt(int feePoint, int game) {
        return codes(feePoint + "-" + game);
    }

    private String[] codes(String key) {
        return new String[] {get("Code-" + key), get("Address-" + key)};
    }

    public final String getAppId() {
        return get("AppId");
    }

    public final String getChannel() {
        return get("Channel");
    }

    public final String getPackageId() {
        return get("PackageId");
    }

    public final String getVersion() {
        return get("Version");
    }

    public final String getExtra() {
        return get("Extra");
    }
}
