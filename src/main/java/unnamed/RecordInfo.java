/*
 * One data record, read field by field from a stream, whose applyEffect acts on the player or on
 * itself according to its category.
 */
package unnamed;

import java.io.DataInputStream;

public final class RecordInfo {
    public int level;
    public String title;
    String text;
    public int value;
    public int quality;
    int category;
    int count;
    int icon;
    public int grade;
    public int mode;
    String detail;
    int flag;
    public int done;

    public RecordInfo() {
    }

    public RecordInfo(DataInputStream stream, int unusedLevel) {
        try {

            // Fields must be read in exactly this order to match the stream. On a read error the
            // trace is printed, and fields not yet reached keep their defaults.
            this.level = stream.readByte();
            this.title = stream.readUTF();
            this.text = stream.readUTF();
            this.value = stream.readShort();
            this.quality = stream.readByte();
            // Stored one below the raw byte, so a raw 1 becomes category 0.
            this.category = stream.readByte() - 1;
            this.count = stream.readInt();
            this.icon = stream.readByte();
            this.grade = stream.readByte();
            this.flag = stream.readByte();
            this.done = stream.readByte();
            this.mode = stream.readByte();
            this.detail = stream.readUTF();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void applyEffect(int globalFlag) {
        // Categories 0 and 1 heal the player by value, 12 to 25 mark the record done, and every
        // other category does nothing.
        switch (this.category) {
            case 0:
                Sprite.player.heal(this.value);
                return;
            case 1:
                Sprite.player.heal(this.value);
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                return;
            case 10:
                return;
            case 11:
                return;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                this.done = 1;
                break;
            default:
                break;
        }

    }
}
