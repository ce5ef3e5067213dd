// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.action.file;

import josf.action.BaseAction;

/** The base of file actions, which need no browser. */
public abstract class FileAction extends BaseAction {
}
