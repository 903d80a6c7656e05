package com.selvorix.mayhem.engine;

/**
 * Singly linked node; value -1 marks the head sentinel and unfilled nodes.
 */
final class ListNode {
	final ShuffledIndexTable tableContext;
	
	public int value;
	public ListNode next;

	/**
	 * Instantiates a new list node.
	 *
	 * @param context the context
	 */
	ListNode(ShuffledIndexTable context) {
		tableContext = context;
		value = -1;
		next = null;
	}
}
