/*
 * Checks addresses on save. It checks the format of the optional phone and email fields and
 * whether the chosen administrative division is detailed enough. All division ids are fetched in
 * one query and kept in a map by id, then each address is checked against its entry. Divisions in
 * China must reach level 3, or level 2 for the four municipalities; divisions elsewhere only need
 * level 1 or above.
 */
package kd.scm.pur.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ValidateMatchUtil;

/**
 * 地址校验
 */
public class AddressSaveValidator extends AbstractValidator {
    /**
     * DynamicObject 中定义的字段
     */
    @Override
    public Set<String> preparePropertys() {
        // Adds the fields validate reads, including the division's level, full name and country
        // codes, so they are loaded with the data entities.
        Set<String> set = super.preparePropertys();
        set.add("admindivision");
        set.add("admindivision.fullname");
        set.add("admindivision.level");
        set.add("admindivision.country");
        set.add("admindivision.country.number");
        set.add("admindivision.country.twocountrycode");
        set.add("billno");
        set.add("revphone");
        set.add("email");
        return set;
    }

    /**
     * 地址校验<br/>
     * . 联系方式校验<br/>
     * . 邮箱校验<br/>
     * . 行政区域完整性校验
     */
    @Override
    public void validate() {
        // 行政区域ID
        Set<Long> admindivisionIdSet = new HashSet<>(dataEntities.length);
        // Ids are deduplicated so that the query below lists each division once.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject addressDyn = dataEntity.getDataEntity();
            admindivisionIdSet.add(addressDyn.getLong("admindivision"));
        }

        // 获取行政区域信息
        DynamicObjectCollection admindivisionDyns = QueryServiceHelper.query("bd_admindivision",
                "id,fullname,level,country.number,country.twocountrycode",
                new QFilter[] {new QFilter("id", "in", admindivisionIdSet.toArray())});
        // 行政区域信息按 ID 存入 map
        Map<Object, DynamicObject> admindivisionDynMap = new HashMap<>();
        // Keys come from the row's raw id value, while the later lookup uses the address's
        // division as a long.
        for (DynamicObject admindivisionDyn : admindivisionDyns) {
            admindivisionDynMap.put(admindivisionDyn.get("id"), admindivisionDyn);
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 联系方式合法性校验
            DynamicObject addressDyn = dataEntity.getDataEntity();
            String phone = addressDyn.getString("revphone");
            // An empty phone is accepted. A non-empty phone passes if either the telephone check
            // or the phone-number check accepts it.
            if (StringUtils.isNotEmpty(phone) && !ValidateMatchUtil.isTel(phone)
                    && !StringUtils.isPhoneNumberValid(phone)) {
                // “联系方式”填写有误，请重新填写您的手机号码或固定电话。
                addErrorMessage(dataEntity, ResManager.loadKDString("“联系方式”填写有误，请重新填写您的手机号码或固定电话。",
                        "AddressSaveValidator_1", "scm-pur-opplugin", new Object[] {}));
            }

            // 邮箱格式校验
            String email = addressDyn.getString("email");
            // An empty email is accepted. Otherwise it must pass the email format check.
            if (StringUtils.isNotEmpty(email) && !ValidateMatchUtil.isEmail(email)) {
                // “邮箱”格式不正确。
                addErrorMessage(dataEntity, ResManager.loadKDString("“邮箱”格式不正确。",
                        "AddressSaveValidator_2", "scm-pur-opplugin", new Object[] {}));
            }

            // 获取地址对应的行政区域
            DynamicObject admindivisionDyn = admindivisionDynMap.get(addressDyn.getLong("admindivision"));
            // An address whose division was not found by the query gets no completeness check.
            if (admindivisionDyn != null) {
                // 行政区域层级
                int level = admindivisionDyn.getInt("level");
                String fullName = admindivisionDyn.getString("fullname");
                // 面向国内地址
                if (level < 3 && ("001".equals(admindivisionDyn.getString("country.number"))
                        || "CN".equals(admindivisionDyn.getString("country.twocountrycode")))) {
                    // For a domestic division below level 3, a municipality still passes at level
                    // 2, but any other division fails. For example, a level-2 division whose full
                    // name does not contain one of the four cities is rejected.
                    if (isMunicipality(fullName)) {
                        if (level < 2) {
                            // 请填写完整“省/市/区”。
                            addErrorMessage(dataEntity, ResManager.loadKDString("请填写完整“省/市/区”。",
                                    "AddressSaveValidator_0", "scm-pur-opplugin", new Object[] {}));
                        }
                    } else {
                        // 请填写完整“省/市/区”。
                        addErrorMessage(dataEntity, ResManager.loadKDString("请填写完整“省/市/区”。",
                                "AddressSaveValidator_0", "scm-pur-opplugin", new Object[] {}));
                    }
                } else if (level < 1) {
                    // 请填写完整“省/市/区”。
                    addErrorMessage(dataEntity, ResManager.loadKDString("请填写完整“省/市/区”。",
                            "AddressSaveValidator_0", "scm-pur-opplugin", new Object[] {}));
                }
            }
        }
    }

    /**
     * 根据输入名称，判断是否是直辖市 <br/>
     *
     * @param addressName 地址名称
     * @return 是否是直辖市 true=直辖市,false=非直辖市
     */
    public boolean isMunicipality(String addressName) {
        // A missing name is never treated as a municipality.
        if (addressName == null) {
            return false;
        }
        // The pattern is loaded as a localizable resource, so the list of city names can differ by
        // language.
        String regex =
                ResManager.loadKDString(".*(重庆|北京|上海|天津).*", "AddressSaveValidator_3", "scm-pur-opplugin", new Object[] {});
        // String.matches must match the whole name, so the leading and trailing wildcards let a
        // city name appear anywhere in the full name.
        return addressName.matches(regex);
    }
}
