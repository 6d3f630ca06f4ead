public class PlayerStats {

    public short hp, mp, attack, defense, speed, luck, agility, stamina;

    /**
     * The int is cast to short, so values outside -32768..32767 wrap around.
     */
    public void setAll(int value) {
        hp = (short)value; mp = (short)value; attack = (short)value; defense = (short)value;
        speed = (short)value; luck = (short)value; agility = (short)value; stamina = (short)value;
    }

    /**
     * The fields are copied one by one, so other keeps its own values and the two objects stay
     * separate.
     */
    public void copyFrom(PlayerStats other) {
        hp = other.hp; mp = other.mp; attack = other.attack; defense = other.defense;
        speed = other.speed; luck = other.luck; agility = other.agility; stamina = other.stamina;
    }

}
