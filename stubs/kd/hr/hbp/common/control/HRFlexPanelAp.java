// Stand-in for the HR platform's flex panel builder: a Builder that sets the given properties on a
// new FlexPanelAp (margins as the panel's style).
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;

public class HRFlexPanelAp {

    public static class Builder {

        private final FlexPanelAp panel = new FlexPanelAp();

        private Margin margin;

        public Builder(String key) {
            panel.setKey(key);
        }

        public Builder setAlignContent(String alignContent) {
            panel.setAlignContent(alignContent);
            return this;
        }

        public Builder setAlignItems(String alignItems) {
            panel.setAlignItems(alignItems);
            return this;
        }

        public Builder setBackColor(String backColor) {
            panel.setBackColor(backColor);
            return this;
        }

        public Builder setCollapsible(boolean collapsible) {
            panel.setCollapsible(collapsible);
            return this;
        }

        public Builder setDirection(String direction) {
            panel.setDirection(direction);
            return this;
        }

        public Builder setGrow(int grow) {
            panel.setGrow(grow);
            return this;
        }

        public Builder setHeight(String height) {
            panel.setHeight(new LocaleString(height));
            return this;
        }

        public Builder setJustifyContent(String justifyContent) {
            panel.setJustifyContent(justifyContent);
            return this;
        }

        public Builder setMarginBottom(String marginBottom) {
            margin().setBottom(marginBottom);
            return this;
        }

        public Builder setMarginLeft(String marginLeft) {
            margin().setLeft(marginLeft);
            return this;
        }

        public Builder setMarginTop(String marginTop) {
            margin().setTop(marginTop);
            return this;
        }

        public Builder setName(String name) {
            panel.setName(new LocaleString(name));
            return this;
        }

        public Builder setOverflow(String overflow) {
            panel.setOverflow(overflow);
            return this;
        }

        public Builder setShrink(int shrink) {
            panel.setShrink(shrink);
            return this;
        }

        public Builder setWidth(String width) {
            panel.setWidth(new LocaleString(width));
            return this;
        }

        public Builder setWrap(boolean wrap) {
            panel.setWrap(wrap);
            return this;
        }

        private Margin margin() {
            if (margin == null) {
                margin = new Margin();
                Style style = new Style();
                style.setMargin(margin);
                panel.setStyle(style);
            }
            return margin;
        }

        public FlexPanelAp build() {
            return panel;
        }
    }
}
