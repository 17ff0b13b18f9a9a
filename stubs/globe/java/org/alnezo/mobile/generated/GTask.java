package org.alnezo.mobile.generated;

// Stand-in for the globe library's task: work run with the widget's context.
public abstract class GTask
{
	public abstract void run(G3MContext context);
}
