package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {

    String tag;
    private String phoneNumber;
    /**
     * Starts empty and is read once in run(), so the text must be appended before start2().
     */
    StringBuffer message;
    private SmsPurchaseScreen callback;
    private MessageConnection connection;

    public SmsSender(String phone, String tag, String name, SmsPurchaseScreen callback) {
        phoneNumber = phone;
        this.tag = tag;
        message = new StringBuffer();
        this.callback = callback;
    }

    public final void start2() {
        new Thread(this).start();
    }

    private void closeQuietly() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        callback = null;
        connection = null;
    }

    public final void run() {
        try {
            connection = (MessageConnection) Connector.open(new StringBuffer()
                    .append("sms://")
                    .append(phoneNumber)
                    .toString());
            if (connection != null) {
                TextMessage msg = (TextMessage) connection.newMessage("text");
                msg.setAddress(new StringBuffer()
                        .append("sms://")
                        .append(phoneNumber)
                        .toString());
                msg.setPayloadText(message.toString());
                System.out.println(new StringBuffer()
                        .append("phoneNumber:")
                        .append(phoneNumber)
                        .append(" message:")
                        .append(message.toString())
                        .toString());
                connection.send(msg);
                callback.runTierAction(0, "");
            } else {
                callback.showResult(0, "");
            }
        } catch (Exception e) {
            callback.showResult(-1, "");
            e.printStackTrace();
        } finally {
            closeQuietly();
        }
    }
}
