package com.taltarix.hypertree;

import java.awt.Component;

/**
 *
 * Thread which, after a delay, animates a target link or point to the
 * center of the tree and repaints the component.
 *
 */

class AnimationThread extends Thread {

	private Component component;
	private volatile boolean finished;
	private boolean terminated;
	private HyperbolicTree tree;
	private Link focusLink;
	private int targetX, targetY;
	private long startTime, elapsed;
	private int delay = 200;

	/**
	 * Records the target, restarts the timer and wakes run. Clearing finished lets centering
	 * happen unless markFinished is called before the delay ends.
	 */
	synchronized void start(int x, int y, Link l) {
		this.targetX = x;
		this.targetY = y;
		this.focusLink = l;
		finished = false;
		startTime = System.currentTimeMillis();
		elapsed = 0;
		notify();
	}

	synchronized void setDelay(int delayMS) {
		this.delay = delayMS;
	}	

	public void run()	{
		while(true) {

			synchronized(this) {
				// Wait for a new target or for termination, unless start already gave one
				try { if(!terminated && finished) wait(); } 
				catch(InterruptedException _e) {}
			}

			// terminate sets this flag and wakes the thread, which then leaves the loop.
			if(terminated) 	
				break; 

			// Set low priority for animation
			setPriority(MIN_PRIORITY);

			// Try to sleep as long as delay
			try { Thread.sleep(delay); } 
			catch(InterruptedException _e) {}

			// Let go until the delay actually elapsed
			// Interrupt if the client says we are finished (via markFinished)
			while(true) {
				// Keeps yielding until the delay, measured from start, has really passed, since
				// sleep can end early on interrupt.
				elapsed = System.currentTimeMillis() - startTime;
				if(isFinished() || elapsed > delay)
					break;
				Thread.yield();			
			}		

			// Raise priority for the centering step
			setPriority(MAX_PRIORITY);			

			// If we finished centering because we overran the delay, 
			// not because of a cancel...
			if(!isFinished()) {
				
				// Animate original target point to the center
				if(focusLink != null)
					tree.animateNodeToCenter(focusLink, 0.0, 0);
				else {

					// For a StdPainter the target is shifted by its left and top margins before
					// centering.
					if(tree.getPainter() instanceof StdPainter) {
						StdPainter painter = (StdPainter)tree.getPainter();
						targetX -= painter.getLeftMargin();
						targetY -= painter.getTopMargin();
					}
					tree.animatePointToCenter(targetX, targetY, 0.0, 0);
				}

				component.repaint();

				markFinished();
			}
		}
		stop();
	}

	synchronized void terminate() {
		this.terminated = true;
		notify();
	}

	/**
	 * Marks the pending centering as finished, so that it is not performed.
	 */

	void markFinished()	{

		this.finished = true;

	}

	/**
	 * Returns if the client has explicitly finished.
	 * @return If the client has already finished
	 */
	boolean isFinished() 	{

		return this.finished;

	}

	synchronized int getDelay() {
		return delay;
	}
	/**
	 * Create a new AnimationThread
	 * @param component The component to be repainted...
	 */

	public AnimationThread(HyperbolicTree tree, Component component) {
		this.component = component;
		this.tree = tree;
		// Starts as finished, so nothing is centred until start is called.
		this.finished = true;
		this.terminated = false;
	}

}// AnimationThread
