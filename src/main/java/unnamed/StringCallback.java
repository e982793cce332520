package unnamed;

/**
 * <p>
 * Callback used for returning text.
 * </p>
 * 
 */
public interface StringCallback
{
	/**
	 * Receives the text produced by the caller.
	 */
	void accept(String val);
}
