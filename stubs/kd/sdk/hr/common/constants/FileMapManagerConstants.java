// Stand-in for the HR SDK's field-mapping constants interface (no constant is used by the module).
package kd.sdk.hr.common.constants;

public interface FileMapManagerConstants {
}
