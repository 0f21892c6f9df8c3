/**
 * Declares a per-item int value, getValue, and a per-item test, accepts.
 */
public interface Selector {

	public int getValue(int item);
	public boolean accepts(int item);
	
}
