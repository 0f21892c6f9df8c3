/**
 * Default entity values; game_lv is the start level handed to the shop panel.
 */
public class EntityDefault {
	public static final int game_lv = 0;
}
