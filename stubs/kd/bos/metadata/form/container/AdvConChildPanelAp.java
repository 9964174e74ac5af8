// Stand-in for the platform's advanced container child panel metadata.
package kd.bos.metadata.form.container;

public class AdvConChildPanelAp extends ContainerAp {
}
