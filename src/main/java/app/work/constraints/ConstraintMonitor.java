package app.work.constraints;

import app.flow.ChannelFlowSource;
import app.util.JobSpec;
import app.work.core.JobConstraints;

/** A source of constraint state, tracked as a flow. */
public interface ConstraintMonitor {
   /**
    * isMet in the base controller checks this before reading tracker state.
    */
   boolean matches(JobSpec workSpec);

   boolean isMet(JobSpec workSpec);

   ChannelFlowSource track(JobConstraints constraints);
}
