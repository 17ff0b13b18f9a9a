package org.alnezo.mobile.generated;

// Stand-in for the globe library's PeriodicalTask: the widget runs _task every _interval on the
// main looper for as long as it lives.
public class PeriodicalTask
{
	public final TimeInterval _interval;
	public final GTask _task;

	public PeriodicalTask(TimeInterval interval, GTask task)
	{
		_interval = interval;
		_task = task;
	}
}
