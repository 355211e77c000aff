/*
 * Post-processes module delivery bills after a conversion. It first fills the supplier contact
 * fields, then clears the supplier lot on material rows whose material does not use lot management
 * in the bill's organization. Materials are grouped by organization id across all bills, so
 * inventory info is queried once per organization rather than once per bill. The results are
 * merged into one map keyed by material id, which the last pass over the rows reads.
 */
package kd.scm.pur.opplugin.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.util.StringUtils;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.PurSupplierContacterUtils;

/**
 * 模块交货计划下推插件
 */
public final class PurModuleDeliveryConvertPlugin extends AbstractConvertPlugIn {
	/**
	 * 下推后设置默认联系人，并清除未启用批号管理物料的供应商批号
	 */
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		//获取目标单据数据包
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("pur_moduledelivery");
		PurSupplierContacterUtils.setSupplierContacter(entitys, "contacter", "contacter_id");
		if (entitys == null || entitys.length < 1) {
			return;
        }
		// Maps org id to material ids. Example: bill A (org 1, materials 10 and 11) and bill B
		// (org 1, material 12) give {1: {10, 11, 12}}.
		Map<Long, Set<Long>> orgMaterialSet = new HashMap<>(8);
		for (ExtendedDataEntity entity : entitys) {
			DynamicObject dataEntity = entity.getDataEntity();
			// Every bill must have an org; a missing one throws NullPointerException here.
			long orgid = Long.parseLong(dataEntity.getDynamicObject("org").getPkValue().toString());
            DynamicObjectCollection col = dataEntity.getDynamicObjectCollection("materialentry");
            Set<Long> materialSet = new HashSet<>(col.size());
            for (DynamicObject entry : col) {
                DynamicObject material = entry.getDynamicObject("material");
                // Rows without a material are skipped both here and in the clearing pass below.
                if (material == null) {
                    continue;
                }
                materialSet.add(Long.parseLong(material.getPkValue().toString()));
            }
			Set<Long> set = orgMaterialSet.get(orgid);
            if (set == null) {
                set = new HashSet<>(8);
                set.addAll(materialSet);
            } else {
                set.addAll(materialSet);
            }
			orgMaterialSet.put(orgid, set);
		}
		Map<Object, DynamicObject> materialMap = new HashMap<>(8);
		for (Map.Entry<Long, Set<Long>> entry : orgMaterialSet.entrySet()) {
			long orgid = entry.getKey();
            Set<Long> materialSet = entry.getValue();
			Map<Object, DynamicObject> map = MaterialUtil.getMaterialInventoryinfo(materialSet, orgid, "materialid,id,enablelot,enableshelflifemgr");
			// If a material appears under two orgs, the record from the org processed later
			// replaces the earlier one in this map.
			materialMap.putAll(map);
		}
		DynamicObject materialInvInfo = null;
		for (ExtendedDataEntity entity : entitys) {
			DynamicObject dataEntity = entity.getDataEntity();
			DynamicObjectCollection col = dataEntity.getDynamicObjectCollection("materialentry");
			for (DynamicObject row : col) {
				DynamicObject material = row.getDynamicObject("material");
				if (material == null) {
					continue;
				}
				String suplot = row.getString("suplot");
				// Rows that have no supplier lot need no check.
				if (StringUtils.isEmpty(suplot)) {
					continue;
				}
				materialInvInfo = materialMap.get(material.getPkValue());
				// The supplier lot is kept only when inventory info exists and enablelot is true;
				// a missing record or disabled lot tracking clears it.
				if (materialInvInfo == null) {
					row.set("suplot",null);
				}
				if (materialInvInfo != null && !materialInvInfo.getBoolean("enablelot")) {
					row.set("suplot",null);
				}
			}
		}
	}
}
