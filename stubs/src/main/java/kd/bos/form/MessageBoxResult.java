// Stand-in for the host platform: the answer to a confirmation.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
