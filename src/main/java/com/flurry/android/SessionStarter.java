package com.flurry.android;

import android.content.Context;

/**
 * A task which starts a new session.
 */
final class SessionStarter implements Runnable {

	private FlurryAgent agent;

	private Context context;

	private boolean force;

	/**
	 * Creates a new session starter.
	 * 
	 * @param agent
	 *            The Flurry agent.
	 * @param context
	 *            The context passed on to the agent.
	 * @param force
	 *            The flag passed on to the agent.
	 */
	SessionStarter(FlurryAgent agent, Context context, boolean force) {
		this.agent = agent;
		this.context = context;
		this.force = force;
	}

	@Override
	public final void run() {
		// Posts the session first if it has not been posted yet, so startSession always runs after
		// a posted session.
		if (!agent.sessionPosted) {
			FlurryAgent.postSession(agent, context);
		}

		FlurryAgent.startSession(agent, context, force);
	}
}
