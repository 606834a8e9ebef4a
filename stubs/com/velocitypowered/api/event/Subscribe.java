// Stand-in for Velocity.
package com.velocitypowered.api.event;

import java.lang.annotation.*;

/**
 * Unlike Velocity's, this annotation has no method-only target.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Subscribe {
  PostOrder order() default PostOrder.NORMAL;
}
