package unnamed;

public final class ActionNode extends Node
{
	private boolean started = false;
	private ScriptRunner runner = null;

	public ActionNode(int id, String path)
	{
		super.id = id;
		this.path = path;
		this.started = false;
		this.runner = null;
	}

	@Override
	public final boolean update(DeployAction deployAction, ObjectMap context)
	{
		// The first call only loads the runner and reports not done. Later calls report done once
		// all its nodes have run.
		if (this.started)
			return this.runner.runNodes();
		int scriptId = Integer.parseInt(getSegment(0));
		String scriptName = getSegment(1);
		this.runner = new ScriptRunner(scriptName, scriptId, deployAction,
				context);
		this.runner.load();
		this.started = true;
		return false;
	}

	@Override
	public final void reset()
	{
		// The runner exists only after the first update; before that there is nothing to reset.
		if (this.runner != null)
			this.runner.reset();
	}
}
