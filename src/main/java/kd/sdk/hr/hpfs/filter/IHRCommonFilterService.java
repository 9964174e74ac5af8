package kd.sdk.hr.hpfs.filter;

import java.util.Map;
import java.util.Set;

/**
 * 人员通用过滤扩展服务。
 */
public interface IHRCommonFilterService {

    /**
     * Bill entity number to the field paths by which its bills are filtered on employee id
     * instead of person number.
     */
    Map<String, Set<String>> hisFieldsMap();
}
