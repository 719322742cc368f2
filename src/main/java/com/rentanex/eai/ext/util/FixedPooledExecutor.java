/*
 * Provides a dl.util.concurrent PooledExecutor with a fixed thread count. Every constructor calls
 * init, which sets the minimum and maximum to the same size, keeps idle threads alive with a
 * negative keep-alive, installs a naming thread factory and starts that many threads at once.
 * getActiveThreadList gives a snapshot of the worker threads, and close stops the pool
 * immediately.
 */
package com.rentanex.eai.ext.util;

import EDU.oswego.cs.dl.util.concurrent.Channel;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 增加固定长度的初始化方式
 */
public class FixedPooledExecutor extends PooledExecutor {
	private static Logger logger = Logger.getLogger(FixedPooledExecutor.class);

	public FixedPooledExecutor() {
		super();
		// The no-argument constructor starts five threads, while the channel-only constructor and
		// init() use 35.
		init(5);
	}

	/**
	 * @param poolSize
	 */
	public FixedPooledExecutor(int poolSize) {
		// super(poolSize) sets only the maximum, so init is needed to pin the minimum to the same
		// value and start the threads.
		super(poolSize);
		init(poolSize);
	}

	/**
	 * @param channel
	 */
	public FixedPooledExecutor(Channel channel) {
		super(channel);
		init(35);
	}

	/**
	 * @param channel
	 * @param poolSize
	 */
	public FixedPooledExecutor(Channel channel, int poolSize) {
		super(channel, poolSize);
		init(poolSize);
	}
	
	public void init(){
		init(35);
	}
	
	protected void init(int poolSize){
		logger.info("initing with PoolSize is: "+poolSize);
		setMaximumPoolSize(poolSize);
		setMinimumPoolSize(poolSize);
		//恒为-1,除非直接调用shutdownNow或者shutdownAfterProcessingCurrentlyQueuedTasks
		setKeepAliveTime(-1);
		setThreadFactory(new EnhancedThreadFactory("Fixed.Thread.Pool"));
		createThreads(poolSize);
		logger.info("initing end");
	}
	
	/**
	 * 取得线程集合
	 */
	public synchronized List getActiveThreadList(){
		// Copies the values of the inherited threads_ map into a new list, so the caller gets a
		// snapshot that does not change as workers start or exit; the capacity is only a size
		// hint.
		List threadLs= new ArrayList(maximumPoolSize_);
		Collection threadColl = threads_.values();
		Iterator iter = threadColl.iterator();
		while (iter.hasNext()) {
			Thread thread = (Thread) iter.next();
			threadLs.add(thread);
		}
		return threadLs;
	}
	
	public static class EnhancedThreadFactory implements ThreadFactory{
		private static Logger logger = Logger.getLogger(EnhancedThreadFactory.class);
		private int count = 0;
		public String name="Enhanced.Thread";
		public Thread newThread(Runnable command) {
			// Names run name-0, name-1 and so on, so threads from init are named
			// Fixed.Thread.Pool-0, Fixed.Thread.Pool-1, and so on.
			String newName = name+"-"+(count++);
			logger.info("create Thread with name: "+newName+" to run first-command: "+command);
			return new Thread(command,newName);
		}
		public EnhancedThreadFactory(String name){
			this.name = name;
		}
		public EnhancedThreadFactory(){
			
		}
	}
	
	public void close(){
		// Interrupts the workers and stops new threads from being made, rather than waiting for
		// queued tasks to finish.
		super.shutdownNow();
	}
	
}
