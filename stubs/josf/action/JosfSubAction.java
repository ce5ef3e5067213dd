// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.action;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JosfSubAction {
    String name();
    String subActionId();
    String description() default "";
    String extendedDescription() default "";
    JosfActionOption[] options() default {};
    JosfDataFieldOptions dataFieldOptions() default @JosfDataFieldOptions;
    JosfObjectFieldOptions objectFieldOptions() default @JosfObjectFieldOptions;
}
