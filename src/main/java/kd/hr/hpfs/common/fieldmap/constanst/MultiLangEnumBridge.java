/*
 * Holds a default text, a resource id and a resource project for an enum label, and resolves the
 * localized text through ResManager only when it is asked for.
 */
package kd.hr.hpfs.common.fieldmap.constanst;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举的多语言文本：保存文本与资源id，取用时按当前语言加载。
 */
public class MultiLangEnumBridge {

    private final String description;

    private final String resourceId;

    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    /**
     * The text is looked up on each call, so it follows the language in effect at call time, not
     * when the enum was created.
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}
