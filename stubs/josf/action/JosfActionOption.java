// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.action;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JosfActionOption {
    String name();
    Class<?> type() default String.class;
    String description() default "";
    String initialValue() default "";
}
