// Stand-in for the platform's form show types (only the one the module uses).
package kd.bos.form;

public enum ShowType {
    InContainer
}
