/**
 * Holds eight short fields and has two bulk helpers. setAll casts one int to short and writes it
 * into every field, so an input outside the short range wraps: 40000 becomes -25536. copyFrom
 * copies each field from another instance.
 */
public class PlayerStats {

    public short recipeType, recipe, state, stock, restockTimer, sold, agility, stamina;

    public void setAll(int value) {
        recipeType = (short)value; recipe = (short)value; state = (short)value; stock = (short)value;
        restockTimer = (short)value; sold = (short)value; agility = (short)value; stamina = (short)value;
    }

    public void copyFrom(PlayerStats other) {
        recipeType = other.recipeType; recipe = other.recipe; state = other.state; stock = other.stock;
        restockTimer = other.restockTimer; sold = other.sold; agility = other.agility; stamina = other.stamina;
    }

}
