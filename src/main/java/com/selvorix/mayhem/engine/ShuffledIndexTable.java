/*
 * Builds a table of the values 0..nodeCount-1 in which no value follows itself, and no ordered
 * pair of neighbours repeats after the last reset point. A linked list keeps values in order of
 * last use. Each step picks among its first few nodes, widens the choice on rejection, and moves
 * the pick to the tail.
 */
package com.selvorix.mayhem.engine;

import java.util.Random;

public final class ShuffledIndexTable {
	private int nodeCount;
	private int maxStep;
	private long seed = 0;
	
	public int[] table;
	public int length;
	public int cursor;
	
	private ShuffledIndexTable(int nodeCount, int maxStep, long seed) {
		this.nodeCount = nodeCount;
		this.maxStep = maxStep;
		this.length = 0;
		if (this.length <= 0)
			this.length=(nodeCount - 1)*nodeCount;
		// With a seed of 0, generate uses an unseeded Random and the table differs each run; the
		// two-argument constructor always passes the same seed.
		if (seed != 0)
			this.seed = seed;
		cursor = 0;
		generate();
	}
	
	public ShuffledIndexTable() {
		this(9,3, 0);
	}
	
	public ShuffledIndexTable(int nodeCount, int maxStep) {
		this(nodeCount,maxStep, 19861003L);
	}
	
	public final int valueAt(int index) {
		return table[index % length];
	}
	
	private void generate() {
		int start = 0;
		java.util.Random random = new java.util.Random();
		if (seed != 0) {
			random.setSeed(seed);
		}
		table = new int[length];
		for (int i=0; i < length; i++)
			table[i] = -1;
		
		ListNode head = new ListNode(this);
		head.value = -1;
		ListNode tail = head;
		for (int i=0; i < nodeCount; i++) {
			ListNode newNode = new ListNode(this);
			newNode.value =  pickUnused(random,head);
			tail.next = newNode;
			tail = newNode;
		}
		
		int selected = 0;
		ListNode beforeNode = tail;
		for (int i=0; i < length; i++) {
			int maxSelection = maxStep;
			ListNode selectedNode = null;
			while (selectedNode == null || !isValidChoice(table,i,selectedNode.value,start)) {
				// Once the window reaches nodeCount it shrinks back and start moves to i, so
				// isValidChoice drops earlier pairs and only the repeat rule can reject.
				if (maxSelection == nodeCount) {
					maxSelection = maxStep;
					start = i;
				}
				selected = random.nextInt(maxSelection)+1;
				beforeNode = null;
				selectedNode = head;
				while (selected > 0) {
					beforeNode = selectedNode;
					selectedNode = selectedNode.next;
					selected--;
				}
				maxSelection++;
				
			}
			table[i] = selectedNode.value;
			// move the chosen node to the end of the list
			beforeNode.next = selectedNode.next;
			selectedNode.next = null;
			tail.next = selectedNode;
			tail = selectedNode;
		}		
	}	
		
	private static boolean isValidChoice(int[] table, int index, int value, int from) {
		if (index > 0 && table[index-1] == value)
			return false;
		// With table [0,1,2,0], value 1 at index 4 is rejected because the pair (0,1) already
		// starts at index 0.
		for (int i=from; i < index; i++) {
			if (table[i] == table[index-1] && table[i+1] == value)
				return false;
		}
		return true;
	}
	
	
	private int pickUnused(Random random, ListNode head) {
		int selected = random.nextInt(nodeCount);
		ListNode node = head;
		while (node != null) {
			if (node.value == selected) {
				selected = random.nextInt(nodeCount);
				node = head;
				continue;
			}
			node = node.next;
		}
		return selected;
	}	
}
