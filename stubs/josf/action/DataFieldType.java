// Stand-in of the test-automation host (see README): only what the actions and the example runner use.
package josf.action;

/** What the data field holds, which tells the host how to edit it. */
public enum DataFieldType {
    text, file, folder, code
}
