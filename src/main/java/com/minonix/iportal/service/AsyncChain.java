package com.minonix.iportal.service;

/**
 * Provide a form of Loop to Asynchronously daisy chaining code without keyword return. 
 */
public abstract class AsyncChain {
	static class ChainContext{
		
	}
	protected ChainContext context=new ChainContext();
	
	public void invokeChain(Runnable... tasks){
		for(Runnable task:tasks){
			task.run();
			if(!next()) break;
		}
	}
	/**
	 * Decides whether the chain continues with the next task
	 */
	abstract public boolean next();
}
