/*
 * Callback that receives each parsed reader reply as a JSON-style string.
 */
package gartero;

public interface OnReadMessage {
	public void OnReadMessage(String szMsg);
}
