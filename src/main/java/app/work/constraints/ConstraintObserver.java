/*
 * Turns each tracker state passed to publish into a constraint status and offers it to the
 * producer channel.
 */
package app.work.constraints;

import app.dictation.ConstraintBlocked;
import app.dictation.ConstraintMet;
import app.dictation.ConstraintStatus;

import app.flow.channel.Producer;
import app.flow.channel.ProducerChannel;

/**
 * Forwards each tracker state to a producer, as blocked (with the controller's id) or met.
 */
public final class ConstraintObserver {
   public final BaseConstraintController controller;
   public final Producer listener;

   public ConstraintObserver(BaseConstraintController controller, Producer listener) {
      this.controller = controller;
      this.listener = listener;
   }

   public final void publish(Object value) {
      BaseConstraintController controller = this.controller;
      // When isSatisfiedBy returns true, the status is a ConstraintBlocked carrying
      // getConstraintId, for example 7 for the network controllers. When it returns false, the
      // shared ConstraintMet instance is sent.
      ConstraintStatus status = controller.isSatisfiedBy(value)
            ? new ConstraintBlocked(controller.getConstraintId())
            : ConstraintMet.INSTANCE;
      // The listener must be a ProducerChannel, because offer is reached through this cast.
      ProducerChannel channel = (ProducerChannel) this.listener;
      channel.offer(status);
   }
}
