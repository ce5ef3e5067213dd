// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.action;

import java.util.Arrays;
import java.util.Map;

import josf.test.TestContext;

/**
 * The base of every action: the host hands it one test step and a test context, calls execute()
 * and reads the result that the action set.
 */
public abstract class BaseAction {

    private String subActionId = "";
    private String object = "";
    private String data = "";
    private Map<String, String> options = Map.of();
    private TestContext context;
    private Status resultStatus = Status.UNDEFINED;
    private String resultMessage = "";

    public abstract BaseAction execute();

    /** Hands this action the test step to run next, as the host does before execute(). */
    public void setStep(String subActionId, String object, String data, Map<String, String> options, TestContext context) {
        this.subActionId = subActionId;
        this.object = object;
        this.data = data;
        this.options = options;
        this.context = context;
        setResult(Status.UNDEFINED, "");
    }

    public String getSubActionId() {
        return subActionId;
    }

    /** The data field, "" when it is empty. */
    public String getData() {
        return data;
    }

    /** The object field's text. */
    public Object getObject() {
        return object;
    }

    /**
     * The value given for this step, else the initial value that the current sub-action declares
     * for the option, else false, 0 or "" for an option that the sub-action does not declare.
     */
    public <T> T getOption(String name, Class<T> type) {
        String value = options.containsKey(name) ? options.get(name) : initialValue(name);
        if (type == Boolean.class) {
            return type.cast(Boolean.valueOf(value));
        }
        if (type == Integer.class) {
            return type.cast(value.isBlank() ? 0 : Integer.valueOf(value.trim()));
        }
        return type.cast(value);
    }

    private String initialValue(String name) {
        return Arrays.stream(getClass().getAnnotation(JosfAction.class).subActions())
                .filter(subAction -> subAction.subActionId().equalsIgnoreCase(subActionId))
                .flatMap(subAction -> Arrays.stream(subAction.options()))
                .filter(option -> option.name().equals(name))
                .map(JosfActionOption::initialValue)
                .findFirst().orElse("");
    }

    public TestContext getContext() {
        return context;
    }

    public void setResult(Status status, String message) {
        resultStatus = status;
        resultMessage = message;
    }

    public Status getResultStatus() {
        return resultStatus;
    }

    public String getResultMessage() {
        return resultMessage;
    }
}
