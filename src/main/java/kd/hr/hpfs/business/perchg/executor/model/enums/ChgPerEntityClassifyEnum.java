/*
 * Maps each classify code, such as "perattached", to a dotted field path and an hrpi entity name.
 * getQueryFieldByClassify finds a constant by its code using HRStringUtils.equals.
 */
package kd.hr.hpfs.business.perchg.executor.model.enums;

import java.util.Arrays;

import kd.hr.hbp.common.util.HRStringUtils;

@Deprecated
public enum ChgPerEntityClassifyEnum {
    /**
     * PERSON_MODEL pairs "boid" with an empty entity name, while every other constant pairs an
     * "<x>.id" path with an hrpi entity.
     */
    PERSON_MODEL("personmodel","boid",""),
    PERSON_ATTACHED("perattached","person.id","hrpi_person"),
    EMPLOYEE_ATTACHED("empattached","employee.id","hrpi_employee"),
    CMP_ATTACHED("cmpempattached","cmpemp.id","hrpi_cmpemp"),
    DEP_ATTACHED("depempattached","depemp.id","hrpi_depemp");
    private String classify;

    private String foreign;

    private String idField;

    /**
     * Returns the first constant whose classify equals the argument, for example "empattached"
     * gives EMPLOYEE_ATTACHED. It returns null when nothing matches, so callers must check for
     * null.
     */
    public static  ChgPerEntityClassifyEnum getQueryFieldByClassify(String classify){
        return Arrays.stream(ChgPerEntityClassifyEnum.values()).filter(row -> HRStringUtils.equals(row.getClassify(), classify))
                .findFirst().orElse(null);
    }
    ChgPerEntityClassifyEnum(String classify,String foreign,String idField) {
        this.classify = classify;
        this.foreign = foreign;
        this.idField = idField;
    }

    public String getClassify() {
        return classify;
    }

    public void setClassify(String classify) {
        this.classify = classify;
    }

    public String getForeign() {
        return foreign;
    }

    public void setForeign(String foreign) {
        this.foreign = foreign;
    }

    public String getIdField() {
        return idField;
    }

    public void setIdField(String idField) {
        this.idField = idField;
    }
}
