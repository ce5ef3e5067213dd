// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class as an action that the host finds, creates and runs. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JosfAction {
    String name();
    String actionId();
    String icon() default "";
    String description() default "";
    String actionPack() default "";
    String category() default "";
    JosfSubAction[] subActions();
    String[] tags() default {};
    int version() default 1;
    boolean requiresLicence() default false;
}
