/*
 * Supplies the HR common filter service with a fixed table that maps bill entity numbers to sets
 * of field paths, each ending in ".id", for the organisation, company, job and position references
 * on those bills. A static initializer builds the table once, when the class loads, and
 * hisFieldsMap returns that same map on every call. Groups of related bills share a single Set
 * instance, so one shared set defines their fields.
 */
package kd.hr.hpfs.business.service.filter;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.sdk.hr.hpfs.filter.IHRCommonFilterService;

/**
 * The type Hr common filter service extend service.
 * 通过此扩展点实现业务接口时，可以在FormFilterParameter.getCustomInfo()中获取以下参数：
 * 1、key:filterService value:IHRCommonFilterService的实例对象
 * 2、key:onTheJob value:在职人员过滤条件
 * 3、key:quitEmployee value:离职中人员过滤条件
 * 4、key:settling value:待入职人员过滤条件
 * 5、key:past value:曾任职人员过滤条件
 * 6、key:hisPersonFields value:不涉及到人员编号（员工编号）的工作经历单据，按员工ID过滤
 */
public class HRCommonFilterServiceExtendServiceImpl implements IHRCommonFilterService {

  /**
   * Keyed by bill entity number; the HashMap is filled only in the static block below and is then
   * handed out directly by hisFieldsMap, not copied.
   */
  private static final Map<String, Set<String>> HIS_FIELDS_MAP = new HashMap<>();

  static {
    //调动起始单、调动变动单
    HashSet<String> transferBillFieldSet = Sets.newHashSet("baffiliateorg.id",
        "bevaluationjob.id", "aevaluationjob.id", "aplancompany.id", "aplanorg.id",
        "aplanjob.id", "aplanposition.id", "aplanstposition.id", "acompany.id",
        "aorg.id", "aposition.id", "astposition.id", "ajob.id", "bcompany.id",
        "borg.id", "bposition.id", "bstposition.id", "bjob.id", "arealitycompany.id",
        "arealityorg.id", "arealityjob.id", "arealityposition.id", "arealitystposition.id");
    // The four transfer bills below reuse one Set object, so every one of them maps to identical
    // fields; the transfer batch bill gets a separate set holding the same fields plus
    // "affiliationord.id".
    HIS_FIELDS_MAP.put("hdm_transferinbill", transferBillFieldSet);
    HIS_FIELDS_MAP.put("hdm_transferoutbill", transferBillFieldSet);
    HIS_FIELDS_MAP.put("hdm_transferapply", transferBillFieldSet);
    HIS_FIELDS_MAP.put("hdm_mytransferbill", transferBillFieldSet);
    //调动批量单
    HIS_FIELDS_MAP.put("hdm_transferbatch", Sets
        .newHashSet("affiliationord.id", "baffiliateorg.id", "bevaluationjob.id",
            "aevaluationjob.id", "aplancompany.id", "aplanorg.id",
            "aplanjob.id", "aplanposition.id", "aplanstposition.id", "acompany.id",
            "aorg.id", "aposition.id", "astposition.id", "ajob.id", "bcompany.id",
            "borg.id", "bposition.id", "bstposition.id", "bjob.id", "arealitycompany.id",
            "arealityorg.id", "arealityjob.id", "arealityposition.id", "arealitystposition.id"));
    //派出单、联动派入单
    HashSet<String> dispatchFieldSet = Sets
        .newHashSet("companyout.id", "deptout.id", "plancompanyin.id", "plandepin.id",
            "companyin.id", "deptin.id", "adminorgout.id", "adminorgin.id",
            "positionout.id", "planpositionin.id", "positionin.id", "planstandardposin.id",
            "standardposin.id", "standardposout.id", "jobin.id", "jobout.id", "planjob.id");
    // Outbound and inbound dispatch bills share one set of seventeen fields covering the sides
    // before and after the dispatch.
    HIS_FIELDS_MAP.put("ham_dispatchout", dispatchFieldSet);
    HIS_FIELDS_MAP.put("ham_dispatchin", dispatchFieldSet);
    //派出返回单
    HIS_FIELDS_MAP.put("ham_dispback",
        Sets.newHashSet("companyback.id", "deptback.id", "companyin.id", "deptin.id",
            "adminorgin.id", "adminorgin.id", "positionout.id", "adminorgback.id",
            "positionback.id", "positionin.id", "poststandardback.id", "poststandardin.id"));
    //兼职申请单
    HashSet<String> partTimeFieldSet = Sets.newHashSet("bjob.id", "aposition.id", "astdposition.id");
    // The part-time application bill uses its own set of only three fields: new job, original
    // position and a standard position.
    HIS_FIELDS_MAP.put("hdm_parttimeapplybill", partTimeFieldSet);
    //入职单
    HashSet<String> onBrdFieldSet = Sets.newHashSet("aadminorg.id", "acompany.id", "ajob.id",
        "aposition.id", "stdposition.id");
    // All five onboarding-stage bills (all-in-one, waiting to start, waiting for onboarding,
    // onboarded and onboarding broken off) share this single set of five fields.
    HIS_FIELDS_MAP.put("hom_personallonbrd", onBrdFieldSet);
    HIS_FIELDS_MAP.put("hom_personwaitstart", onBrdFieldSet);
    HIS_FIELDS_MAP.put("hom_personwaitonbrd", onBrdFieldSet);
    HIS_FIELDS_MAP.put("hom_personhasonbrd", onBrdFieldSet);
    HIS_FIELDS_MAP.put("hom_personbreakuponbrd", onBrdFieldSet);
  }

  /**
   * 此方法返回值可以返回History实体中「不涉及到人员编号（员工编号）的工作经历单据」
   * （数据量：一单据对应多分录，一分录对应多条件字段）。
   * 注意：若不返回此方法中实例对象中的HIS_FIELDS_MAP,系统默认从BOS参数中获取设置。
   * <p>
   * 中文标识对照为: <br>
   * baffiliateorg 调动后所属组织<br>
   * bevaluationjob 调动后序列<br>
   * aevaluationjob 调动前序列<br>
   * aplancompany "计划任职信息→公司"<br>
   * aplanorg 计划任职信息→部门<br>
   * aplanjob  计划任职信息→职务序列<br>
   * aplanposition 计划任职信息→职务<br>
   * aplanstposition 计划任职信息→岗位<br>
   * acompany 原任职信息→公司<br>
   * aorg 原任职信息→部门<br>
   * aposition 原任职信息→职务<br>
   * astposition 原任职信息→岗位<br>
   * ajob 原任职信息→职务序列<br>
   * bcompany 新任职信息→公司 <br>
   * borg 新任职信息→部门 <br>
   * bposition 新任职信息→职务<br>
   * bstposition 新任职信息→岗位<br>
   * bjob 新任职信息→职务序列<br>
   * arealitycompany 调动前实际任职情况→公司<br>
   * arealityorg 调动前实际任职情况→部门 <br>
   * arealityjob 调动前实际任职情况→职务序列<br>
   * arealityposition 调动前实际任职情况→职务<br>
   * arealitystposition 调动前实际任职情况→岗位<br>
   * <p>
   * example:<br>
   * map.put("调动起始单",Sets.newHashSet("baffiliateorg.id","bevaluationjob.id","aevaluationjob.id"));<br>
   * map.put("调动变动单",Sets.newHashSet("baffiliateorg.id","bevaluationjob.id","aevaluationjob.id"));
   */
  @Override
  public Map<String, Set<String>> hisFieldsMap() {
    // Returns the static map itself, so each call yields the same instance, already filled with
    // all thirteen bill entries at class initialization.
    return HIS_FIELDS_MAP;
  }
}
