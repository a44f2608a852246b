package unnamed;

import java.io.DataInputStream;

/**
 * A weapon or item record of /res/string.bin section 2. The record id is its index in
 * Scene.itemTypes, which is also the id the bags store.
 */
public final class UnitDef {
    public int id;
    public String name;
    public String subtitle;
    String label;
    public int type;
    public int tier;
    public int kind;
    public int range;
    int color;
    public int icon;
    public int defense;
    int sockets;
    int attack;
    // Crit chance in percent.
    public int critChance;
    public int level;
    int price;

    /**
     * Fields must be read in exactly this order. On a read error the fields read so far are kept,
     * and the rest stay at defaults.
     */
    public UnitDef(DataInputStream stream, int id) {
        this.id = id;
        try {
            this.name = stream.readUTF();
            this.subtitle = stream.readUTF();
            this.label = stream.readUTF();
            this.type = stream.readByte();
            this.tier = stream.readByte();
            this.kind = stream.readByte();
            this.range = stream.readByte();
            this.color = stream.readInt();
            this.icon = stream.readByte();
            this.defense = stream.readByte();
            this.sockets = stream.readByte();
            this.attack = stream.readShort();
            this.critChance = stream.readByte();
            this.level = stream.readByte();
            this.price = stream.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final String getName() {
        return this.name;
    }

    public final String getLabel() {
        return this.label;
    }

    public final int getColor() {
        return this.color;
    }

    /** The icon frame of sprite 27. */
    public final int getIcon() {
        return this.icon;
    }

    /** The grade, drawn as a pose of animation 64. */
    public final int getDefense() {
        return this.defense;
    }

    public final int getSight() {
        return this.sockets;
    }

    public final int getSocketCount() {
        return this.sockets;
    }

    public final int getMaxSockets() {
        return this.sockets;
    }

    public final int getLimit() {
        return this.attack;
    }

    public final int getAttack() {
        return this.attack;
    }

    public final int getCount() {
        return this.critChance;
    }

    public final int getCritChance() {
        return this.critChance;
    }

    public final int getLevel() {
        return this.level;
    }

    /** The price in gold. */
    public final int getCost() {
        return this.price;
    }
}
