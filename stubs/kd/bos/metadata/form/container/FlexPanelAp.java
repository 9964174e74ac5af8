// Stand-in for the platform's flex panel metadata.
package kd.bos.metadata.form.container;

public class FlexPanelAp extends ContainerAp {

    public void setAlignContent(String alignContent) {
        put("alignContent", alignContent);
    }

    public void setJustifyContent(String justifyContent) {
        put("justifyContent", justifyContent);
    }

    public void setCustomeStyles(String customeStyles) {
        put("customeStyles", customeStyles);
    }
}
