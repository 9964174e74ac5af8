package kd.hr.hpfs.business.perchg.executor.model;

/**
 * 外部系统变动数据：一个业务对象变动前后的 id 与版本 id，由 JSON 解析而来。
 */
public class ChgExternalDataEntryDto extends kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto {
}
