// Stand-in for the platform's advanced container metadata (a titled, collapsible panel).
package kd.bos.metadata.form.container;

public class AdvConAp extends ContainerAp {
}
