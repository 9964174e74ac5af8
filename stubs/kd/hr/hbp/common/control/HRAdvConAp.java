// Stand-in for the HR platform's advanced container builder: a Builder that sets the given
// properties on a new AdvConAp.
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.AdvConAp;

public class HRAdvConAp {

    public static class Builder {

        private final AdvConAp container = new AdvConAp();

        public Builder(String key) {
            container.setKey(key);
        }

        public Builder setBackColor(String backColor) {
            container.setBackColor(backColor);
            return this;
        }

        public Builder setCollapsible(boolean collapsible) {
            container.setCollapsible(collapsible);
            return this;
        }

        public Builder setGrow(int grow) {
            container.setGrow(grow);
            return this;
        }

        public Builder setName(String name) {
            container.setName(new LocaleString(name));
            return this;
        }

        public Builder setShrink(int shrink) {
            container.setShrink(shrink);
            return this;
        }

        public Builder setWidth(String width) {
            container.setWidth(new LocaleString(width));
            return this;
        }

        public AdvConAp build() {
            return container;
        }
    }
}
