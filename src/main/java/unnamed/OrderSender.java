/*
 * Builds and sends SMS billing messages through SmsSender, after checking in BillingConfig that
 * the configured payment mode matches the call. sendOrder needs mode 0 and composes a
 * space-separated order text from config values and its arguments. sendDoOrder needs mode 1 and
 * sends only the sender's tag to an address looked up per fee point index. Each method prints a
 * console message and returns false when a check fails, and returns true once start2 has been
 * called.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class OrderSender
{
  private static String[] defaultCodes = {
	  "63",
      "106662269"};
  
  private static String[] defaultGateways = {
	  "JG",
      "1066170073"};
  
  /**
   * codesOrg[0] becomes the second SmsSender argument and codesOrg[1] the first. When either is
   * null or empty, a built-in pair is used instead, chosen by whether paymentMode is 1.
   */
  public static boolean sendOrder(MIDlet midlet, int paymentMode, String feeType, String appId, SmsPurchaseScreen screen)
  {
    String prid = null;
    String serious = null;
    BillingConfig cfg = new BillingConfig(midlet);

    int payment = cfg.getPaymentMode();
    if (payment != 0) {
      System.out.println("当前配置的计费模式不是短代模式。");
      return false;
    }

    String[] codesOrg = cfg.getCodes(paymentMode);

    if ((codesOrg.length <= 0) || (codesOrg[0] == null | codesOrg[1] == null) || (codesOrg[0].length() <= 0)
        || (codesOrg[1].length() <= 0)) {
      if (paymentMode == 1) {
        serious = defaultCodes[1];
        prid = defaultCodes[0];
      } else {
        serious = defaultGateways[1];
        prid = defaultGateways[0];
      }
    } else {
      serious = codesOrg[1];
      prid = codesOrg[0];
    }

    String serialNum = cfg.getAppId();
    String _spid = cfg.getChannel();
    String _prid = cfg.getPackageId();
    String _prev = cfg.getVersion();
    String _exsp = cfg.getExtra();
    String GameID = AppPropertyReader.readProperty(midlet, "GameID");

    // GameID must be exactly 3 characters long, and feeType and appId exactly 2; only the length
    // is checked.
    if ((GameID.equals("")) || (GameID.length() != 3)) {
      System.out.println("GameID 必须为3位数字。");
      return false;
    }
    if ((feeType.equals("")) || (feeType.length() != 2)) {
      System.out.println("feePointType 必须为2位数字。");
      return false;
    }
    if ((appId.equals("")) || (appId.length() != 2)) {
      System.out.println("feePointIndex 必须为2位数字。");
      return false;
    }

    SmsSender sender = new SmsSender(serious, prid, null, screen);
    
    // Fields are joined with single spaces, starting with the sender's tag and ending with a
    // second "Z600". Reordering the appends changes the text that is sent.
    sender.message.append(sender.tag).append(" ").append("115").append(" ").append(GameID).append(" ").append("Z600")
        .append(" ").append(serialNum).append(" ").append(_spid).append(" ").append(_prid).append(" ").append(_prev).append(" ")
        .append(_exsp).append(" ").append(feeType).append(" ").append(appId).append(" ").append("Z600");
    
    sender.start2();

    return true;
  }
  
  public static boolean sendDoOrder(MIDlet midlet, int feePointIndex, SmsPurchaseScreen screen) {
    BillingConfig cfg = new BillingConfig(midlet);

    int payment = cfg.getPaymentMode();
    if (payment != 1) {
      System.out.println("当前配置的计费模式不是do模式。");
      return false;
    }
    
    if (feePointIndex < 1) {
      System.out.println("do模式中，计费点索引应从1开始。");
      return false;
    }

    // Looks up codes at feePointIndex with 115; indexes below 1 were rejected above. codes[1]
    // becomes the target and codes[0] the second argument.
    String[] codes = cfg.getCodesAt(feePointIndex, 115);
    String sn = null;
    String target = null;
    if ((codes == null) || (codes.length <= 0) || (codes[0] == null | codes[1] == null) || (codes[0].length() <= 0)
        || (codes[1].length() <= 0)) {
      System.out.println("do模式中，取指令和目标地址失败。");
      return false;
    }
    target = codes[1];
    sn = codes[0];
    

    SmsSender sender = new SmsSender(target, sn, null, screen);
    
    sender.message.append(sender.tag);
    
    sender.start2();
    
    return true;
  }
  

  /**
   * Reads the mode from a new BillingConfig on each call; 0 and 1 are the modes the send methods
   * accept.
   */
  public static int getPaymentMode(MIDlet midlet)
  {
    BillingConfig cfg = new BillingConfig(midlet);


    return cfg.getPaymentMode();
  }
  
  private OrderSender() {}
}
