// Stand-in for the HR platform's label builder: a Builder that sets the given properties on a new
// LabelAp (top margin and left padding as the label's style).
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;

public class HRLabelAp {

    public static class Builder {

        private final LabelAp label = new LabelAp();

        private Style style;

        public Builder(String key) {
            label.setKey(key);
        }

        public Builder setClickable(boolean clickable) {
            label.setClickable(clickable);
            return this;
        }

        public Builder setFontSize(int fontSize) {
            label.setFontSize(fontSize);
            return this;
        }

        public Builder setForeColor(String foreColor) {
            label.setForeColor(foreColor);
            return this;
        }

        public Builder setId(String id) {
            label.setId(id);
            return this;
        }

        public Builder setMarginTop(String marginTop) {
            Margin margin = new Margin();
            margin.setTop(marginTop);
            style().setMargin(margin);
            return this;
        }

        public Builder setName(String name) {
            label.setName(new LocaleString(name));
            return this;
        }

        public Builder setPaddingLeft(String paddingLeft) {
            Padding padding = new Padding();
            padding.setLeft(paddingLeft);
            style().setPadding(padding);
            return this;
        }

        private Style style() {
            if (style == null) {
                style = new Style();
                label.setStyle(style);
            }
            return style;
        }

        public LabelAp build() {
            return label;
        }
    }
}
