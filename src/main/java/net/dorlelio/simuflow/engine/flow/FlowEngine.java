/*
 * Runs a flow's tasks, possibly blocking and being interrupted while waiting.
 */
package net.dorlelio.simuflow.engine.flow;

import net.dorlelio.simuflow.model.flow.Flow;

public interface FlowEngine {


	void execute(Flow flow) throws InterruptedException;

}
