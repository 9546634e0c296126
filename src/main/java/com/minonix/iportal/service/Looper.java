/*
 * Drives a loop one step at a time so that a step may finish asynchronously. The LoopBlock body
 * receives the Looper and either advances it by calling continueLoop again or stops it with
 * breakLoop. doWhile and doFor run only the first step, while doSyncWhile keeps stepping on the
 * calling thread until the loop ends.
 */
package com.minonix.iportal.service;

public class Looper {
	private boolean end;
	private LoopBlock block;
	private Looper(LoopBlock block) {
		this.block = block;
	}
	public static interface LoopBlock {
		public boolean testCondition();
		public void loop(Looper l);
		public void afterLoop();
	}
	public static abstract class ForBlock implements LoopBlock {
		private int index;
		private int count;
		public ForBlock(int count) {
			this.count = count;
		}
		@Override
		public boolean testCondition() {
			return index < count;
		}

		@Override
		public void loop(Looper l) {
			// Passes the current index and then increments it, so with count 3 the body sees 0, 1
			// and 2 and afterLoop gets 3; a breakLoop inside loop(1, l) reports 2.
			loop(index++, l);
		}

		@Override
		public void afterLoop() {
			afterLoop(index);
		}
		public abstract void loop(int i, Looper l);
		public abstract void afterLoop(int index) ;
	}
	public static void doWhile(LoopBlock block) {
		Looper looper = new Looper(block);
		looper.continueLoop();
	}
	public static void doFor(ForBlock block) {
		Looper looper = new Looper(block);
		looper.continueLoop();
	}
	public static void doSyncWhile(LoopBlock block) {
		Looper looper = new Looper(block);
		while(!looper.end) {
			looper.continueLoop();
		}
	}
	
	/**
	 * Runs one step: a true condition runs the body, and a false one ends the loop and fires
	 * afterLoop. Any call after the end throws.
	 */
	public void continueLoop() {
		if(end) {
			throw new RuntimeException("The looper is over.");
		}
		if(block.testCondition()) {
			block.loop(this);
		} else {
			breakLoop();
		}
	}
	
	public void breakLoop() {
		if(end) {
			throw new RuntimeException("The looper is over.");
		}
		end = true;
		block.afterLoop();
	}
}
