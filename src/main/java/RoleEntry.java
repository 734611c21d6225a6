// One script variable ('7' name,value); GameCanvas.variables holds them and the save stores each value.
public class RoleEntry {
    public String name;
    public int value;
}
